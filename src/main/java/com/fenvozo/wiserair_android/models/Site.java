package com.fenvozo.wiserair_android.models;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Basic Data object that is used throughout the site to hold information
 * about a user's site.  Each site will hold a list of devices and
 * a list of logical devices
 * @see Device
 * @see LogicalDevice
 */
public class Site {
    private String id;
    private String CreateDate;
    private String SiteName;
    private Address SiteAddress;
    private ArrayList<Site.Invite> Invites;
    private int SquareFootage;
    private AccessToken Access;
    private Utility Utility;
    /**
     * Transient fields are left out of serialized form and are filled in memory through their
     * setters.
     */
    private transient Weather weather;

    private transient int badgeCount;
    private transient Theme theme;
    private String Subscription;
    private transient String photoCredit;
    private transient Drawable image;

    private transient DemandResponseEvents DemandResponseEvents;

    public ArrayList<String> getDeviceIds() {
        return devices;
    }

    /**
     * Ids of the site's devices, kept apart from Devices: this list is serialized, while the
     * Device objects in Devices are transient. Nothing in this class keeps the two in step.
     */
    private ArrayList<String> devices;

    private transient ArrayList<Device> Devices;
    /**
     * Both constructors and clear() reset this to false; only setLogicalDevicesLoaded sets it
     * true.
     */
    private transient boolean logicalDevicesLoaded;

    public ArrayList<String> getLogicalDeviceIds() {
        return logicalDevices;
    }

    public void setLogicalDeviceIds(ArrayList<String> logicalDevices) {
        this.logicalDevices = logicalDevices;
    }

    /**
     * Ids of the logical devices. LogicalDevices holds the objects and, being transient, is not
     * serialized.
     */
    private ArrayList<String> logicalDevices;

    private transient ArrayList<LogicalDevice> LogicalDevices;

    /**
     * Default Constructor
     */
    public Site() {
        // Every reference field gets an empty object, so the null-guarded accessors below take
        // their non-null branch until a setter stores null.
        this.Devices = new ArrayList<>();
        this.LogicalDevices = new ArrayList<>();
        this.SiteAddress = new Address();
        this.Access = new AccessToken();
        this.devices = new ArrayList<>();
        this.Utility = new Utility();
        this.theme = new Theme();
        this.weather = new Weather();
        this.logicalDevices = new ArrayList<>();
        this.Invites = new ArrayList<>();
        this.logicalDevicesLoaded = false;
        DemandResponseEvents = new DemandResponseEvents();
    }

    /**
     * overloaded contructor that sets the site's id
     *
     * @param id
     */
    public Site(String id) {
        // Unlike Site(), this leaves theme, Invites, logicalDevices and DemandResponseEvents null.
        // Until they are set, getTransColor and the other theme-backed colours return 0,
        // getBrandLogo returns null and getInvites returns null.
        this.id = id;
        this.Devices = new ArrayList<>();
        this.LogicalDevices = new ArrayList<>();
        this.SiteAddress = new Address();
        this.devices = new ArrayList<>();
        this.Access = new AccessToken();
        this.Utility = new Utility();
        this.weather = new Weather();
        this.logicalDevicesLoaded = false;

    }

    /**
     * getId returns the Site Id string.
     *
     * @return site id string
     */
    public String getId() {
        return id;
    }

    /**
     * getCreateDate returns the Site create date string.
     *
     * @return site create date string
     */
    public String getCreateDate() {
        return CreateDate;
    }

    /**
     * getSiteName returns the Site Name string
     *
     * @return site name string
     */
    public String getSiteName() {
        return SiteName;
    }

    /**
     * getSiteAddress returns Site Physicaladdress object.
     * Note: contains a normalized and non-normalized address
     *
     * @return Address object of the Site's physical address
     */
    public Address getSiteAddress() {
        return SiteAddress;
    }

    /**
     * getDevices returns all the devices associated with the site
     *
     * @return return list of Devices
     */
    public ArrayList<Device> getDevices() {
        return Devices;
    }

    /**
     * getLogicalDevices returns a list of all the logical devices that are being used in the site
     *
     * @return returns a list of all the Logcal Device objects in the Site
     */
    public ArrayList<LogicalDevice> getLogicalDevices() {
        return LogicalDevices;
    }

    /**
     * getSquareFootage returns site's square footage as an int.
     *
     * @return int square footage of site.  0 is default
     */
    public int getSquareFootage() {
        return SquareFootage;
    }

    /**
     * getWeather returns the Weather object that is associated with the site.
     *
     * @return Site's Weather object
     */
    public Weather getWeather() {
        return weather;
    }

    /**
     * getAccess returns the access level that the user logged in to the application has to the
     * currently active site.
     *
     * @return AccessToken object that represents the level of access that a user has.
     */
    public AccessToken getAccess() {
        return Access;
    }

    /**
     * getUtilty returns the Utility object that represents the site's Utility information.
     *
     * @return returns the Utility object that represents a site's Utility Bill information
     */
    public Utility getUtility() {
        return Utility;
    }

    /**
     * getDemandResponseEvents returns the demand response events of the site.
     *
     * @return the site's DemandResponseEvents
     */

    public DemandResponseEvents getDemandResponseEvents() {
        return DemandResponseEvents;
    }

    public int getBadgeCount() {
        return badgeCount;
    }

    public Theme getTheme() {
        return theme;
    }

    public String getSubscription() {
        return Subscription;
    }

    public String getPhotoCredit() {
        return photoCredit;
    }

    public Drawable getImage() {
        return image;
    }

    public boolean isLogicalDevicesLoaded() {
        return logicalDevicesLoaded;
    }

    public ArrayList<Invite> getInvites() {
        return Invites;
    }


    public void setId(String id) {
        this.id = id;
    }

    public void setCreateDate(String createDate) {
        CreateDate = createDate;
    }

    public void setSiteName(String siteName) {
        SiteName = siteName;
    }

    public void setSiteAddress(Site.Address siteAddress) {
        SiteAddress = siteAddress;
    }

    public void setDevices(ArrayList<Device> devices) {
        Devices = devices;
    }

    public void setDeviceIds(ArrayList<String> devices) { this.devices = devices; }

    public void setLogicalDevices(ArrayList<LogicalDevice> logicalDevices) {
        LogicalDevices = logicalDevices;
    }

    public void setSquareFootage(int squareFootage) {
        SquareFootage = squareFootage;
    }

    public void setWeather(Weather weather) {
        this.weather = weather;
    }

    public void setAccess(AccessToken access) {
        Access = access;
    }

    public void setUtility(Utility utility) {
        Utility = utility;
    }

    public void setDemandResponseEvents(DemandResponseEvents demandResponseEvent) {
        this.DemandResponseEvents = demandResponseEvent;
    }

    public void setBadgeCount(int badgeCount) {
        this.badgeCount = badgeCount;
    }

    public void setTheme(Theme theme) {
        this.theme = theme;
    }

    public void setSubscription(String subscription) {
        Subscription = subscription;
    }

    public void setPhotoCredit(String photoCredit) {
        this.photoCredit = photoCredit;
    }

    public void setImage(Drawable im) {
        image = im;
    }

    public void setLogicalDevicesLoaded(boolean logicalDevicesLoaded) {
        this.logicalDevicesLoaded = logicalDevicesLoaded;
    }

    public void setInvites(ArrayList<Invite> invites) {
        this.Invites = invites;
    }

    /**
     * getTimezone returns the Relative UTC offset for the
     * site
     *
     * @return double utc offset value for timezone
     */
    public double getTimezone() {
        // Returns 0 when there is no address.
        return (SiteAddress == null) ? 0 : SiteAddress.getTimeZoneUTCOffset();
    }

    /**
     * setLogicalDeviceById replaces the logical device with the given id by the passed in one.
     */
    public void setLogicalDeviceById(String id, LogicalDevice ld) {
        // Replaces every entry whose id matches, not only the first. With no match the list is
        // unchanged, and a null list is skipped. Each stored entry must have a non-null id.
        if (LogicalDevices != null) {
            for (int i = 0; i < LogicalDevices.size(); i++) {
                if (LogicalDevices.get(i).getId().equals(id))
                    LogicalDevices.set(i, ld);
            }
        }
    }

    /**
     * addLogicalDevice adds a logical device to the site's list of logical devices.
     * This is an append operation.
     */
    public void addLogicalDevice(LogicalDevice ld) {
        // Relies on LogicalDevices being non-null, which both constructors ensure unless
        // setLogicalDevices(null) was called. Duplicates are not rejected.
        LogicalDevices.add(ld);
    }

    /**
     * getLogicalDeviceById returns a Logical Device object.
     *
     * @param id wanted from site list of logical devices
     * @return LogicalDevice found with matching id else null
     */
    public LogicalDevice getLogicalDeviceById(String id) {
        // Returns the first match. Returns null when the list is null or nothing matches. Stored
        // entries must have non-null ids.
        if (LogicalDevices != null) {
            for (int i = 0; i < LogicalDevices.size(); i++) {
                if (LogicalDevices.get(i).getId().equals(id))
                    return LogicalDevices.get(i);
            }
        }
        return null;
    }

    /**
     * getLogicalDeviceByDeviceId returns a Logical Device object that uses the device with the passed in id.
     *
     * @param deviceId is the id of the Device being used in the Logical Device
     * @return LogicalDevice found with matching device id else null
     */
    public LogicalDevice getLogicalDeviceByDeviceId(String deviceId) {
        // Returns the first logical device using that device. Returns null when the list is null
        // or nothing matches. Each stored entry must return a non-null device id.
        if (LogicalDevices != null) {
            for (int i = 0; i < LogicalDevices.size(); i++) {
                if (LogicalDevices.get(i).getDeviceId().equals(deviceId))
                    return LogicalDevices.get(i);
            }
        }
        return null;
    }

    /**
     * getLogicalDeviceByName returns the Logical Device object with the passed in name.
     *
     * @param name of the wanted logical device
     * @return LogicalDevice found with matching name else null
     */
    public LogicalDevice getLogicalDeviceByName(String name) {
        // Returns the first match by name, or null. Each stored entry must have a non-null name.
        if (LogicalDevices != null) {
            for (int i = 0; i < LogicalDevices.size(); i++) {
                if (LogicalDevices.get(i).getName().equals(name))
                    return LogicalDevices.get(i);
            }
        }
        return null;
    }

    /**
     * getNormalAddressString returns a normalized address for the Site
     *
     * @return string representation of the normal address for the site
     */
    public String getNormalAddressString() {
        // Returns null rather than throwing when SiteAddress is null. The address setters below
        // likewise do nothing in that case.
        return (SiteAddress == null) ? null : SiteAddress.getNormalAddressString();
    }

    /**
     * getTimezoneName returns the common name for the site's timezone. eg. MDT
     *
     * @return string for the common name of the site's timezone
     */
    public String getTimezoneName() {
        return (SiteAddress == null) ? null : SiteAddress.getTimeZoneName();
    }

    /**
     * setTimezoneName sets the address object timezone name
     *
     * @param timezoneName is the common name of the site's timezone
     */
    public void setTimezoneName(String timezoneName) {
        if (SiteAddress != null)
            SiteAddress.setTimeZoneName(timezoneName);
    }

    public void setNormalAddressString(String normalAddressString) {
        if (SiteAddress != null)
            SiteAddress.setNormalAddressString(normalAddressString);
    }

    public boolean isUnnormalized() {
        // Requires a non-null SiteAddress. The constructors and clear() always create one, but
        // setSiteAddress(null) would leave it null.
        return SiteAddress.isUnnormalized();
    }

    public void setUnnormalized(boolean isUnnormalized) {
        if (SiteAddress != null)
            SiteAddress.setUnnormalized(isUnnormalized);
    }

    public int getSecondTransColor() {
        // Returns 0 when there is no theme, like the other theme-backed colours.
        return (theme == null) ? 0 : theme.getSecondaryTransColor();
    }

    public void setSecondTransColor(int secondTransColor) {
        if (theme != null)
            theme.setSecondaryTransColor(secondTransColor);
    }

    public int getTransColor() {
        // Returns 0 when there is no theme, the same value as a theme whose colour is unset.
        return (theme == null) ? 0 : theme.getPrimaryTransColor();
    }

    public void setTransColor(int transColor) {
        if (theme != null) {
            theme.setPrimaryTransColor(transColor);
        }
    }

    public Drawable getBrandLogo() {
        if (theme != null)
            return theme.getBrandLogo();
        else
            return null;
    }

    public void setBrandLogo(Drawable brandLogo) {
        if (theme != null) {
            theme.setBrandLogo(brandLogo);
        }
    }

    public int getPrimaryColor() {
        return (theme == null) ? 0 : theme.getPrimeColor();

    }

    public int getSecondColor() {
        return (theme == null) ? 0 : theme.getSecondColor();
    }

    public int getTertColor() {
        return (theme == null) ? 0 : theme.getTertColor();
    }

    public void setHourlyWeather(ArrayList<Weather.Hourly> hourly) {
        if (weather != null)
            weather.setHourly(hourly);

    }

    public String getCurrentTime() {
        return (weather == null) ? null : weather.getCurrentTime();
    }

    public ArrayList<Weather.Hourly> getHourlyWeather() {
        return (weather == null) ? null : weather.getHourly();
    }

    public ArrayList<Weather.Daily> getDailyWeather() {
        return (weather == null) ? null : weather.getDailyForecast();
    }

    /**
     * Reads and writes the same SquareFootage field as getSquareFootage and setSquareFootage.
     */
    public int getSqFoot() {
        return SquareFootage;
    }

    public void setSqFoot(int sqFoot) {
        this.SquareFootage = sqFoot;
    }

    public Device getDeviceById(String id) {
        // Requires Devices to be non-null. Returns the first device with a matching id, or null.
        for (int i = 0; i < Devices.size(); i++) {
            if (Devices.get(i).getId().equals(id))
                return Devices.get(i);
        }
        return null;
    }

    /**
     * addDevice device adds a Device to the site's list of devices
     */
    public void addDevice(Device dev) {
        // Drops the device when the list is null. Does not add its id to the devices id list.
        if (Devices != null)
            Devices.add(dev);
    }

    /**
     * addDeviceId adds a device id to the site's list of devices ids
     */
    public void addDeviceId(String dev) {
        if (devices != null)
            devices.add(dev);
    }

    /**
     * clear resets the Site's fields to their empty values
     */
    public void clear() {
        // Resets identity, address, image, subscription, demand response, theme, weather, access
        // and devices. Invites, CreateDate, Utility, both logical device lists and the device id
        // list are kept as they were.
        this.id = null;
        this.SiteName = null;
        this.SiteAddress = new Address();
        this.image = null;
        this.photoCredit = null;
        this.badgeCount = 0;
        this.Subscription = null;
        this.DemandResponseEvents = new DemandResponseEvents();
        this.SquareFootage = 0;

        // Each old Device is cleared in place before the list is replaced, so any other holder of
        // those same objects sees them cleared too. Requires Devices to be non-null.
        for (Device d : Devices)
            d.clear();

        this.theme = new Theme();
        this.weather = new Weather();
        this.Access = new AccessToken();

        this.Devices = new ArrayList<>();
        this.logicalDevicesLoaded = false;

    }

    public double getCurrentTemp() {
        return (weather == null) ? 0 : weather.getCurrentTemp();
    }

    public int getWeatherCode() {
        return (weather == null) ? 0 : weather.getCurrentCode();
    }

    public ArrayList<Weather.Daily> getDaily() {
        return (weather == null) ? null : weather.getDailyForecast();
    }

    public Weather.WeatherAlert getWeatherAlert() {
        return (weather == null) ? null : weather.getWeatherAlert();
    }

    public boolean isDaytime() {
        boolean isDay;
        // The pattern is a date, 'T', a time to the second, then a zone such as GMT-07:00; parsing
        // also accepts the form -0700. Locale.US keeps parsing independent of the device locale. A
        // new formatter is built per call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:sszzzzz", Locale.US);
        try {
            Date current = df.parse(weather.getCurrentTime());
            // Uses the first daily forecast entry as today. Requires weather to be non-null with
            // at least one daily entry, since only ParseException is caught below.
            Date sunrise = df.parse(weather.getDailyForecast().get(0).getSunrise());
            Date sunset = df.parse(weather.getDailyForecast().get(0).getSunset());


            // Date.compareTo compares instants, so different zones in the three strings still
            // compare correctly. A time exactly at sunrise or sunset counts as night.
            isDay = current.compareTo(sunrise) > 0 && current
                    .compareTo(sunset) < 0;

        } catch (ParseException e) {
            e.printStackTrace();
            // A time that cannot be parsed falls back to daytime.
            isDay = true;
        }
        return isDay;
    }

    public boolean isDaytime(int index) {
        // Returns false when there is no weather.
        return (weather == null) ? false : weather.isDaytime(index);
    }

    /**
     * Address class the represents a physical or billing address of the site
     */
    public static class Address {
        public String AddressLine1;
        public String AddressLine2;
        public String City;
        public String StateProvince;
        public String PostalCode;
        public String Country;

        /**
         * YahooWoeId is a unique id for a physical location within YahooDB location database.
         * To be used with Yahoo weather APIs
         */
        public String YahooWoeId;
        public String TimeZoneName;
        public String NormalAddressString;
        /**
         * Stored as a double so fractional offsets such as 5.5 or -3.5 are kept.
         */
        public double TimeZoneUTCOffset;
        public double Latitude;
        public double Longitude;
        public boolean IsUnnormalized;

        /**
         * get/setWoeId read and write YahooWoeId; the accessor name differs from the field.
         */
        public String getWoeId() {
            return YahooWoeId;
        }

        public void setWoeId(String woeId) {
            YahooWoeId = woeId;
        }

        public String getAddressLine1() {
            return AddressLine1;
        }

        public void setAddressLine1(String addressLine1) {
            AddressLine1 = addressLine1;
        }

        public String getAddressLine2() {
            return AddressLine2;
        }

        public void setAddressLine2(String addressLine2) {
            AddressLine2 = addressLine2;
        }

        public String getCity() {
            return City;
        }

        public void setCity(String city) {
            this.City = city;
        }

        public String getStateProvince() {
            return StateProvince;
        }

        public void setStateProvince(String stateProvince) {
            this.StateProvince = stateProvince;
        }

        public String getPostalCode() {
            return PostalCode;
        }

        public void setPostalCode(String postalCode) {
            this.PostalCode = postalCode;
        }

        public String getCountry() {
            return Country;
        }

        public void setCountry(String country) {
            Country = country;
        }

        public String getTimeZoneName() {
            return TimeZoneName;
        }

        public void setTimeZoneName(String timeZoneName) {
            TimeZoneName = timeZoneName;
        }

        public String getNormalAddressString() {
            return NormalAddressString;
        }

        public void setNormalAddressString(String normalAddressString) {
            this.NormalAddressString = normalAddressString;
        }

        public double getTimeZoneUTCOffset() {
            return TimeZoneUTCOffset;
        }

        public void setTimeZoneUTCOffset(double timeZoneUTCOffset) {
            TimeZoneUTCOffset = timeZoneUTCOffset;
        }

        public double getLatitude() {
            return Latitude;
        }

        public void setLatitude(double latitude) {
            Latitude = latitude;
        }

        public double getLongitude() {
            return Longitude;
        }

        public void setLongitude(double longitude) {
            Longitude = longitude;
        }

        public boolean isUnnormalized() {
            return IsUnnormalized;
        }

        public void setUnnormalized(boolean isUnnormalized) {
            IsUnnormalized = isUnnormalized;
        }
    }

    /**
     * Invite is a class that holds information about the email invite priviledges
     * for a site
     */
    public static class Invite {
        String id;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getEmail() {
            return Email;
        }

        public void setEmail(String email) {
            Email = email;
        }

        public String getSiteId() {
            return SiteId;
        }

        public void setSiteId(String siteId) {
            SiteId = siteId;
        }

        public String getSiteRole() {
            return SiteRole;
        }

        public void setSiteRole(String siteRole) {
            SiteRole = siteRole;
        }

        String Email;
        String SiteId;
        String SiteRole;
    }

    /**
     * Utility class represents the data and meter information specific to the site utility.
     */
    public static class Utility implements Parcelable {

        /**
         * Parcelable methods
         */
        private Utility(Parcel in) {
            // Reads fields in exactly the order writeToParcel writes them, so the two must change
            // together. RatePlan, UtilityRatePlan and UtilityRatePlans are not parcelled and come
            // back null.
            this.id = in.readString();
            this.CompanyName = in.readString();
            this.Description = in.readString();
            this.AccountNumber = in.readString();
            this.ContactName = in.readString();
            this.ContactNumber = in.readString();
        }

        public static final Parcelable.Creator<Utility> CREATOR
                = new Parcelable.Creator<Utility>() {
            public Utility createFromParcel(Parcel in) {
                return new Utility(in);
            }

            public Utility[] newArray(int size) {
                return new Utility[size];
            }
        };

        /**
         * describeContents will describe if the Parcelable object contains a FileDescriptor
         *
         * @return returns a bitmask indicating the set of special object types contained in the
         * marshalled form of the object
         * @see Parcelable.Creator
         */
        @Override
        public int describeContents() {
            // Returns 0 because no file descriptors are written.
            return 0;
        }

        /**
         * writeToParcel writes this object to a Parcel so it can be sent
         * through Intents.
         *
         * @param dest  is the Parcel to write to
         * @param flags Additional flags for flattening
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must match Utility(Parcel).
            dest.writeString(id);
            dest.writeString(CompanyName);
            dest.writeString(Description);
            dest.writeString(AccountNumber);
            dest.writeString(ContactName);
            dest.writeString(ContactNumber);
        }


        String id;
        String CompanyName;
        String Description;
        String AccountNumber;
        String ContactName;
        String ContactNumber;
        String RatePlan;
        com.fenvozo.wiserair_android.models.Site.Utility.UtilityRatePlan UtilityRatePlan;
        ArrayList<com.fenvozo.wiserair_android.models.Site.Utility.UtilityRatePlan> UtilityRatePlans;

        public Utility(String id, String companyName, String description,
                       String accountNumber, String contactName, String contactNumber,
                       UtilityRatePlan utilityRatePlan) {
            this.id = id;
            CompanyName = companyName;
            Description = description;
            AccountNumber = accountNumber;
            ContactName = contactName;
            ContactNumber = contactNumber;
            // A null plan leaves UtilityRatePlan null. This constructor also leaves
            // UtilityRatePlans null, unlike Utility().
            if (utilityRatePlan != null) {
                UtilityRatePlan = utilityRatePlan;
            }
        }

        public Utility() {
            // Both plan fields start non-null here.
            UtilityRatePlan = new UtilityRatePlan();
            UtilityRatePlans = new ArrayList<UtilityRatePlan>();

        }

        public String getId() {
            return id;
        }

        public String getCompanyName() {
            return CompanyName;
        }

        public String getDescription() {
            return Description;
        }

        public String getAccountNumber() {
            return AccountNumber;
        }

        public String getContactName() {
            return ContactName;
        }

        public String getContactNumber() {
            return ContactNumber;
        }

        public String getRatePlan() {
            return RatePlan;
        }

        public UtilityRatePlan getUtilityRatePlan() {
            return UtilityRatePlan;
        }

        public ArrayList<UtilityRatePlan> getUtilityRatePlans() {
            return UtilityRatePlans;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setCompanyName(String companyName) {
            CompanyName = companyName;
        }

        public void setDescription(String description) {
            Description = description;
        }

        public void setAccountNumber(String accountNumber) {
            AccountNumber = accountNumber;
        }

        public void setContactName(String contactName) {
            ContactName = contactName;
        }

        public void setContactNumber(String contactNumber) {
            ContactNumber = contactNumber;
        }

        public void setRatePlan(String ratePlan) {
            RatePlan = ratePlan;
        }

        public void setUtilityRatePlan(UtilityRatePlan utilityRatePlan) {
            UtilityRatePlan = utilityRatePlan;
        }

        public void setUtilityRatePlans(ArrayList<UtilityRatePlan> utilityRatePlans) {
            UtilityRatePlans = utilityRatePlans;
        }

        public static class UtilityRatePlan {



            public UtilityRatePlan() {

            }

            public UtilityRatePlan(String id, String utilityId, String name, String description) {
                this.id = id;
                UtilityId = utilityId;
                Name = name;
                Description = description;
            }

            private String id;

            public String getId() {
                return id;
            }

            public String getUtilityId() {
                return UtilityId;
            }

            public String getName() {
                return Name;
            }

            public String getDescription() {
                return Description;
            }

            public void setId(String id) {
                this.id = id;
            }

            public void setUtilityId(String utilityId) {
                UtilityId = utilityId;
            }

            public void setName(String name) {
                Name = name;
            }

            public void setDescription(String description) {
                Description = description;
            }

            private String UtilityId;
            private String Name;
            private String Description;


        }
    }
}
