/*
 * Holds the app's shared constants: build-type codes and the chosen environment, font asset paths,
 * JSON and preference keys, REST path fragments, screen and fragment labels, event tokens, status
 * values and validation regexes. Interface fields are implicitly public static final. Primitive
 * and String values here are compile-time constants that are inlined into the classes using them,
 * so a changed value only takes effect in classes that are recompiled.
 */
package com.fenvozo.wiserair_android.global;

public interface Constants {

    // ENVIRONMENT Build types
    int BUILD_TYPE_PROD = 0;
    /**
     * The build types form the contiguous codes 0 through 5, one per environment.
     */
    int BUILD_TYPE_UAT = 1;
    int BUILD_TYPE_TEST = 2;
    int BUILD_TYPE_DEV = 3;
    int BUILD_TYPE_LOCAL = 4;
    int BUILD_TYPE_LAB01 = 5;

    /**
     * Set to 0, which is the value of BUILD_TYPE_PROD.
     */
    int ENVIRONMENT = 0;

    /**
     * A constant false, so code guarded by if (LOG_DEBUG_MESSAGE) is dead at compile time and can
     * be dropped by javac.
     */
    boolean LOG_DEBUG_MESSAGE = false;

    /**
     * These are relative paths with a "fonts/" prefix, not absolute file paths.
     */
    String LATO_HAIRLINE = "fonts/Lato-Hairline.ttf";
    String LATO_LIGHT = "fonts/Lato-Light.ttf";
    String LATO_REGULAR = "fonts/Lato-Regular.ttf";
    String LATO_BOLD = "fonts/Lato-Bold.ttf";
    String LATO_BLACK = "fonts/Lato-Black.ttf";
    String SCHNEIDER_ICO = "fonts/schneider-ico.ttf";

    String USERNAME = "username";
    String PASSWORD_TOKEN = "pwtoken";
    String SECRET = "secret";
    String ERROR = "error";
    String ERROR_DESCRIPTION = "error_description";
    String ACCESS_TOKEN = "access_token";
    String TOKEN = "token";
    String USER_TYPE = "userType";
    String REFRESH_TOKEN = "refresh_token";
    String NOTIFICATION = "notification";
    String ID = "id";
    String STOP = "stop";
    String START = "start";
    /**
     * These hold only the scheme word with no trailing space. A caller must add the separator, as
     * WiserRequest does with its own "Bearer " literal.
     */
    String BASIC_AUTH = "Basic";
    String BEARER_AUTH = "Bearer";
    /**
     * The value is "NO", not "None".
     */
    String NONE = "NO";
    String DEFAULT = "Default";

    // Login Types
    String PASSWORD_LOGIN_TYPE = "password";
    String FACEBOOK_LOGIN_TYPE = "facebook";

    // Serialized Preference Constants
    String PREFS_PATH = "WiserAndroidPrefs";
    /**
     * The persisted key is the string value, not the field name. Renaming a field is harmless, but
     * changing a value such as "seamlessLoginToken" means previously stored entries are no longer
     * found under the new key.
     */
    String PREFS_SESSIONTOKEN = "sessionToken";
    String PREFS_CUSTOMERID = "customerId";
    String PREFS_SILENTLOGINTOKEN = "seamlessLoginToken";
    String PREFS_EXPIRATION = "refreshExpiration";

    // Content Type for API requests and URL encoding
    String URLENCODED = "application/x-www-form-urlencoded";
    /**
     * URL_ENCODING and UTF_8 hold the same string "utf-8".
     */
    String URL_ENCODING = "utf-8";
    String JSON = "application/json";
    String CONTENT_TYPE = "Content-Type";

    // General
    String PERSON = "person";
    String PHOTO = "photo";
    String RESOURCE_FORBIDDEN = "Resource is Forbidden";
    /**
     * These are status codes kept as strings, for comparison against text rather than against int
     * response codes.
     */
    String _403 = "403";
    String _500 = "500";
    String UTF_8 = "utf-8";
    String NAME = "Name";
    String DATA = "Data";
    String WISER_AIR_LABEL = "Wiser Air";

    // Home Screens
    int SCREEN_HOME = 0;
    /**
     * Home, away and sleep screens take the indices 0, 1 and 2.
     */
    int SCREEN_AWAY = 1;
    int SCREEN_SLEEP = 2;
    String SCREEN_NUMBER = "Screen_number";

    // Modes
    String HEAT = "Heat";
    String OFF = "Off";
    String COOL = "Cool";
    String AUTO = "Auto";
    /**
     * The field is named COMFORT, but its value is "Manual".
     */
    String COMFORT = "Manual";
    String EMERGENCY_HEAT = "Emergency Heat";
    String SLEEP = "Sleep";
    String FULL = "FULL";
    String CIRCLE = "Circle";
    String LEAF = "Leaf";
    String ON = "On";
    String AWAY = "Away";
    String FARM = "farm";
    String CYCLE = "Cycle";
    /**
     * These are the strings "true" and "false", not booleans. Boolean.parseBoolean(TRUE) yields
     * true.
     */
    String TRUE = "true";
    String FALSE = "false";
    String HEATING = "Heating";
    String COOLING = "Cooling";
    String INSIDE_TEMP = "InsideTemp";
    String OUTSIDE_TEMP = "OutsideTemp";
    /**
     * Language codes are two uppercase letters.
     */
    String ENGLISH = "EN";
    String FRENCH = "FR";
    String SPANISH = "ES";


    // Fan Cycle Options
    String CYCLE_15 = "15.0";
    String CYCLE_30 = "30.0";
    String CYCLE_45 = "45.0";

    // Schedules
    String MONDAY = "Mon";
    /**
     * Single days use three-letter abbreviations. The groups at WEEKDAYS, WEEKENDS and ALLDAYS are
     * longer words.
     */
    String TUESDAY = "Tue";
    String WEDNESDAY = "Wed";
    String THURSDAY = "Thu";
    String FRIDAY = "Fri";
    String SATURDAY = "Sat";
    String SUNDAY = "Sun";
    String WEEKDAYS = "Weekday";
    String WEEKENDS = "Weekend";
    String ALLDAYS = "All";
    String SETTINGS_FRAGMENT = "Settings Fragment";

    // Boost Modes
    String CELSIUS = "C";
    String FAHRENHEIT = "F";
    /**
     * The boost values are uppercase, so BOOST_HEAT "HEAT" does not equal HEAT "Heat" under
     * equals(), only under equalsIgnoreCase().
     */
    String BOOST = "BOOST";
    String BOOST_COOL = "COOL";
    String BOOST_HEAT = "HEAT";
    String BOOST_OFF = "OFF";

    // Error Messages
    String WISER_UNAUTHORIZED = "wiser_unauthorized";
    String INVITE_NOT_FOUND = "invite_not_found";
    /**
     * INVITE_NOT_FOUND is a code token, while this is human-readable text including the trailing
     * period.
     */
    String CONTAINS_INVITE_NOT_FOUND = "Invite not found.";

    String LABEL = "label";
    /**
     * HOME and HOME_SCREEN share the value "Home", so they cannot be told apart by value.
     */
    String HOME = "Home";
    String ACCOUNT_SETTINGS_SCREEN = "Account Settings";
    String HOME_SCREEN = "Home";
    String SCHEDULE_SCREEN = "Schedule";
    /**
     * Path fragments start with "/" so they can be appended to a base URL. Unlike most paths
     * below, this one has no "/api" prefix.
     */
    String HISTORICAL_DATA_PATH = "/HistoricalData";
    String SCHEDULE_FRAGMENT = "Schedule Fragment";
    String ACCESS_UPDATED = "AccessUpdated";
    String PICK_ADDRESS = "Pick Address";
    String IMPERSONATION_LOGIN = "ImpersonationLogin";
    /**
     * CONNECTED is "ONLINE", while OFFLINE further down is "Offline". The two differ in case and
     * are not paired values.
     */
    String CONNECTED = "ONLINE";
    String DISCONNECTED = "OFFLINE";
    String COMPANY_NAME = "CompanyName";
    /**
     * Continues the wizard indices BASIC_INFO_INDEX through DEVICE_INFO_INDEX (0 to 3), making 4
     * the last step.
     */
    int SETUP_COMPLETE_INDEX = 4;
    String SETUP_COMPLETE_SCREEN = "Setup Complete";
    String SYNC_DEVICE_SCREEN = "Sync Device";
    String SERVER = "server";
    String CONFIGURE_EVENT = "Configure";
    String MOBILE_PHONE = "MobilePhone";
    String ACCOUNT_NUMBER = "AccountNumber";
    String BRAND_LOGO_REF = "BrandLogoRef";
    String ACCOUNT_ID = "AccountId";
    String ACCOUNT_VERIFICATION_SCREEN = "Account Verification";
    String DEVICE_NAME_FRAGMENT = "Device Name";
    String FIRST_NAME_FRAGMENT = "First Name";
    String SETUP = "setup";

    // First Time Wizard Responsive TextViews
    String WELCOME_TV = "welcome_tv";
    String FIRST_NAME_TV = "first_name_tv";
    String LAST_NAME_TV = "last_name_tv";
    String MESSAGE_LAYOUT = "message_layout";

    // Home Fragment
    String READY_MODES_CATEGORY = "Ready Modes";
    String ECO_IQ_FRAGMENT = "Eco IQ";
    String ECO_IQ_CATEGORY = "Eco IQ";
    String ECO_IQ_DOWN = "ECOIQ DOWN";
    String ECO_IQ_UP = "ECOIQ UP";
    String MESSAGE = "Message";
    String ECO_IQ_TAG = "Eco_IQ_";
    String ECOIQ = "ECOIQ";

    // Shared Event Token Constants
    String COOL_EVENT = "Cool";
    /**
     * The event tokens are title-case. COOL_EVENT and HEAT_EVENT equal COOL and HEAT in value.
     */
    String HEAT_EVENT = "Heat";
    String UPDATE_EVENT = "Update";
    String ENABLE_EVENT = "Enable";
    String DISABLE_EVENT = "Disable";
    String UP_EVENT = "Up";
    String DOWN_EVENT = "Down";

    // Intent Name Constants
    String SETPOINT_CHANGE_CATEGORY = "Setpoint Change";
    String DESCRIPTION = "Description";
    String SCHEDULE_CATEGORY = "Schedule";
    /**
     * These are two-letter access-level tokens. OWNER sits with them but is a full uppercase word.
     */
    String READ_ONLY = "RO";
    String READ_WRITE = "RW";
    String OWNER = "OWNER";

    // Comfort Boost Constants
    String COMFORT_BOOST_CATEGORY = "Comfort Boost";

    // Tutorial Intents
    String TUTORIALS_CATEGORY = "Tutorials";
    String TUTORIAL = "Tutorial";

    // Account Activation
    String ACCOUNT_ACTIVATION_STATUS = "AccountActivationStatus";
    String ACCOUNT_TYPE = "AccountType";
    String ACCOUNT_CATEGORY = "Account";

    String METER = "METER";
    String THERMOSTAT = "THERMOSTAT";

    // Device information intent
    String NOTIFICATION_CATEGORY = "Notification";
    String DEVICE_CATEGORY = "Device";
    String SITE_CATEGORY = "Site";
    /**
     * These keys are camelCase, unlike PascalCase keys such as TEMPERATURE_UNIT.
     */
    String SITE_ID = "siteId";
    String DEVICE_ID = "deviceId";
    String TEMPERATURE_UNIT = "TemperatureUnit";

    // Constant Names
    String SITE_CREATED = "SiteCreated";
    String DEVICE_ADDED = "DeviceAdded";
    String SITE_UPDATED = "SiteUpdated";
    String DEVICE_REMOVED = "DeviceRemoved";


    // Data Facility Tokens
    String CURRENT_TEMP = "currentTemp";
    String IS_TEST_DATA = "IsTestData";
    String SET_TEMP = "setTemp";
    String DT_CREATE = "dtcreate";
    String UOM = "UoM";

    // Thermostat Modes
    String BOOST_HEAT_RECOVERY = "HEAT RECOVERY";
    String BOOST_COOL_RECOVERY = "COOL RECOVERY";
    String ADJUST_BOOST_FRAGMENT = "Adjust Boost";

    String INVITE_EMAIL_PARAM = "email";
    String SEND_DATE = "sendDate";

    // Schedule Views & Button Labels
    String NOW_CATEGORY = "Now";
    String ADD_SCHEDULE_FRAGMENT = "Add Schedule";
    String NEXT_CATEGORY = "Next";

    // WISER BASE UNIT
    String ALERT = "Alert";
    String BADGES = "badges";
    String PHOTOS = "photos";
    String LOAD_BADGES = "load_badges";
    String WISER_FRAGMENT = "Wiser Fragment";
    String TIME = "Time";

    // Permissions
    String PERMISSIONS = "permissions";
    String READ_ONLY_LOGIN = "ReadOnlyLogin";
    String ACCESS_PATH = "/api/Access";

    String PEAK_PAYBACKS_SCREEN = "Peak Paybacks";
    String REPORTS_SCREEN = "Reports";
    String SETTINGS_SCREEN = "Settings";

    String ACCOUNT_EXISTS_PATH = "/api/Account/Exists";
    String PREFERRED_LANGUAGE = "PreferredLanguage";
    String UTILITY_PATH = "/api/Utility";
    String ADDRESS_LINE_1 = "AddressLine1";
    String UTILITY_RATE_PLAN = "UtilityRatePlan";
    String ADDRESS_LINE_2 = "AddressLine2";
    String DEVICES = "Devices";
    String LOGIN_TYPE = "LoginType";
    /**
     * The value begins with a dot.
     */
    String EXPIRES = ".expires";
    String CONTACT_NUMBER = "ContactNumber";
    String CONTACT_NAME = "ContactName";
    String DEVICE_ROLES = "DeviceRoles";
    String LOGICAL_DEVICE_PATH = "/api/LogicalDevice";
    String ACCOUNT_PATH = "/api/Account";
    String LOGIN_PATH = "/Login";
    String SITE_PATH = "/api/Site";
    String LOGICAL_DEVICES = "LogicalDevices";
    String HOURLY_WEATHER_SCREEN = "Hourly Weather";
    String DAILY_WEATHER_SCREEN = "Daily Weather";
    String LOCATION_SETTINGS_SCREEN = "Location Settings";
    String SCHEDULE_PERIOD_PATH = "/SchedulePeriod";
    String DEVICE_PATH = "/api/Device";
    String THEME_PATH = "/api/Theme";
    String EMAIL_VERIFY_PATH = "/api/Email/VerifyEmail";
    String PASSWORD_CHANGE_PATH = "/api/Account/ChangePassword";
    String REGISTER_PATH = "/api/Account/Register";
    String SCHEDULE_TEMPLATE_PATH = "/ScheduleTemplate";
    String SCHEDULE_TEMPLATE_ROLLUP = "/ScheduleTemplateRollup";
    String FORGOT_PASSWORD_PATH = "/api/Account/ForgotPassword";
    String VERIFY_PATH = "/api/Account/VerifyEmail";
    String CANCEL_EVENT = "Cancel";
    String RESEND_PATH = "/api/Account/ResendVerification";
    String SEND_EVENT = "Send";
    /**
     * The paths without a slash here have slash-prefixed counterparts named with a leading
     * underscore further down. Pick the variant that matches how the base is joined, or a double
     * or missing slash results.
     */
    String STATIC_EMAIL_VERIFY = "static/emailVerify";
    String ADD_DEVICE_PATH = "/api/Site/AddDevice";
    String STATIC_INVITATION = "static/invitation";
    /**
     * HTTP method names are kept as strings here and with GET, PUT, DELETE and HEAD at the end.
     * They are not the Volley int codes that WiserRequest takes.
     */
    String PATCH = "PATCH";
    String STATIC_FORGOT_PASSWORD = "static/forgotPassword";
    String DELETE_EVENT = "Delete";
    String NOTIFICATIONS_BADGES_PATH = "/api/SiteNotifications/BadgeCount";
    String NOTIFICATIONS_OPTIONS_PATH = "/api/SiteNotifications/Options";
    String NOTIFICATIONS_FEED_PATH = "/api/SiteNotifications/Feed";
    String NOTIFICATIONS_FRAGMENT = "Notifications";
    String EMAIL_TV = "email_tv";
    String PASSWORD_TV = "pw_tv";
    String CONF_EMAIL_TV = "conf_email_tv";
    String CONF_PASSWORD_TV = "conf_pw_tv";
    String PHONE_TV = "phone_tv";
    String LOCATION_MESSAGE_TV = "location_message_tv";
    String NOTIFICATIONS_CLEAR_BADGES_PATH = "/api/SiteNotifications/ClearBadges";
    /**
     * Lowercase "down" and "up" differ from DOWN_EVENT "Down" and UP_EVENT "Up" under equals().
     */
    String DOWN = "down";
    String UP = "up";
    String DEMAND_RESPONSE_PATH = "/api/DemandResponse";
    String NO_EMAIL = "no_email";
    String NO_SITES = "no_sites";
    String OPT_IN = "IN";
    String OPT_OUT = "OUT";
    String OPTIONS = "OPTIONS";
    String INITIALIZE_EVENT = "Initialize";
    String MENU_SCREEN = "Menu";
    String BASIC_INFORMATION_SCREEN = "Basic Information";
    String ADDRESS_FRAGMENT = "Address";
    String NOW_DIALOG_FRAGMENT = "Now Dialog";
    String NEXT_DIALOG_FRAGMENT = "Next Dialog";
    String ADDRESS_VALIDATION_SCREEN = "Address Validation";
    String REPORTS_FRAGMENT = "Reports Fragment";
    String VERIFICATION_FAILED_FRAGMENT = "Verification Failed";
    /**
     * These are ordered wizard step indices 0 to 3, with SETUP_COMPLETE_INDEX 4 as the final step.
     */
    int BASIC_INFO_INDEX = 0;
    int ACCT_VERIF_INDEX = 1;
    int SITE_INFO_INDEX = 2;
    int DEVICE_INFO_INDEX = 3;

    // Settings
    String ACCEPT_EVENT = "Accept";
    String OPEN_EVENT = "Open";
    String SKIP_EVENT = "Skip";
    String OPT_OUT_EVENT = "Opt Out";
    String PAUSE_EVENT = "Pause";
    String COMPLETE_EVENT = "Complete";
    String PEAK_TIME_EVENT = "PeakTimeEvent";
    String NO_ACTION_EVENT = "No Action";
    String SYSTEM_OFF_EVENT = "System Off";
    String WISER_NOTIFICATION = "wisernotif";
    String PRODUCTION_WISER_NOTIFICATION = "prodwisernotif";
    /**
     * A suffix beginning with a hyphen, to be appended to another name.
     */
    String _TUTORIAL = "-tutorial";
    String DEMAND_RESPONSE_EVENTS = "DemandResponseEvents";
    String CURRENT_EVENTS = "CurrentEvents";
    String PAST_EVENTS = "PastEvents";
    String FUTURE_EVENTS = "FutureEvents";
    String MOCK_STAT = "Mock Stat";
    String PEAK_PAYBACKS_FRAGMENT = "PeakPaybacks Fragment";
    String CURRENT_EMAIL = "CurrentEmail";
    String TAGS = "Tags";
    String NORMALIZE_SITE_PATH = "/api/Site/GetNormalizedAddress";
    String NO_ADDRESS_FOUND = "No Address Found";
    String INVITE_PATH = "/api/Invite";
    String INVITE_ID = "inviteId";
    String INVITE_EMAIL = "inviteEmail";
    String USER_INVITE_SENT = "UserInviteSent";
    String ACCEPT_INVITE = "accept_invite";
    String INVITE_ID_PARAM = "invId";
    String ACCEPT_LANGUAGE = "Accept-Language";
    String INVITE_ACCEPT_PARAM = "accept";
    String SQUARE_FOOTAGE_FRAGMENT = "Square Footage";
    String DELETE_ACCOUNT_FRAGMENT = "Delete Account";
    String DELETE_LOCATION_FRAGMENT = "Delete Location";
    String DELETE_DEVICE_FRAGMENT = "Delete Device";
    String LOCATION_NAME_FRAGMENT = "Location Name";
    String VERIFY = "verify";
    String TERMS_AND_CONDITIONS_FRAGMENT = "Terms and Conditions";
    String INVITE_FRAGMENT = "Invite";
    String INVITES = "invites";
    String INVITE_CATEGORY = "Invite";
    String USER_REMOVED = "UserRemoved";
    String SYSTEM_MODE_CATEGORY = "System Mode";
    String SYSTEM_MODE_FRAGMENT = "System Mode";
    String MAIN_FRAGMENT = "Main Fragment";
    String GREETING_MESSAGE = "greeting_message";
    String EMAIL_CHANGE_PATH = "/api/Account/ChangeEmail";
    String MOBILE_NUMBER_FRAGMENT = "Mobile Number";
    String USER_INVITE_ACCEPTED = "UserInviteAccepted";
    String FAN_MODE_FRAGMENT = "Fan Mode";
    String FAN_CYCLE_DURATION_FRAGMENT = "Fan Cycle Duration";
    String GREETING_NOTIFICATION_CATEGORY = "Greeting Notification";
    String LAST_NAME_FRAGMENT = "Last Name";
    String SITES = "Sites";
    String THUNDERSTORM = "thunderstorm";
    String RAIN = "rain";
    String TERMS_AND_CONDITIONS_URL = "https://www.vendor.example/terms";
    String FREEZING_RAIN = "freezing rain";
    String SNOW = "snow";
    String SLEET = "sleet";
    String FOG = "fog";
    String CLOUDY = "cloudy";
    String SUNNY = "sunny";
    String NIGHT = "night";
    String EMAIL_FRAGMENT = "Email";
    String PASSWORD_FRAGMENT = "Password";
    /**
     * Anchored match: a local part of letters, digits and listed symbols, then "@", then
     * dot-separated labels of 1 to 63 characters that start and end alphanumeric with hyphens
     * allowed inside. The dot groups are optional, so "a@b" matches, while "a@-b.com" fails
     * because a label cannot start with "-".
     */
    String EMAIL_PATTERN = "^[a-zA-Z0-9.!#$%&'*+\\/=?^_`{|}~-]+@[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?" +
            "(?:\\.[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*$";
    /**
     * Three lookaheads require at least one digit, one lowercase and one uppercase letter, and the
     * length must be 8 to 30. "Abcdefg1" passes, "abcdefg1" fails for lack of an uppercase letter,
     * and "Abc1" fails on length.
     */
    String PASSWORD_PATTERN = "^(?=.*\\d)(?=.*[a-z])(?=.*[A-Z]).{8,30}$";
    /**
     * Expects a leading group of 1 to 3 digits, an optional "-" or space, an optional "(", 3
     * digits, an optional ")", "-", space, ")-" or ") ", 3 digits, an optional "-" or space, then
     * 4 digits. For "1-555-123-4567" the groups are 1, -, 555, -, 123, -, 4567.
     */
    String PHONE_PATTERN = "^([0-9]{1}|[0-9]{2}|[0-9]{3}?)(-| ?)(\\()?([0-9]{3})(\\)|-| |\\)-|\\) )?([0-9]{3})(-| )?([0-9]{4}|[0-9]{4})$";
    String POST = "POST";
    String OFFLINE = "Offline";
    /**
     * The first alternative takes 3 to 5 digits with an optional "-" and 4 digits, such as
     * "12345-6789". The second takes a letter from the listed set, digit, letter, any spaces, then
     * digit, letter, digit. "K1A 0B1" matches because K is in the set.
     */
    String US_ZIP_PATTERN = "(^\\d{3,5}(-\\d{4})?$)|(^[abceghjklmnprstvxyABCEGHJKLMNPRSTVXY]{1}\\d{1}[a-zA-Z]{1} *\\d{1}[a-zA-Z]{1}\\d{1}$)";
    /**
     * This pattern is unanchored, uppercase-only and three characters long, so String.matches
     * accepts only strings like "K1A", while Matcher.find would also hit inside longer text.
     */
    String CN_ZIP_PATTERN = "[ABCEGHJKLMNPRSTVXY]{1}\\d{1}[A-Z]{1}";
    String LOGICAL_DEVICE_ID = "logicalDeviceId";
    String UTILITY_PROVIDERS_FRAGMENT = "Utility Providers";
    String SITE_ROLE = "SiteRole";
    String UTILITY_ID = "UtilityId";
    /**
     * The status values are uppercase words and need exact-case comparison.
     */
    String ENABLED = "ENABLED";
    String SUSPENDED = "SUSPENDED";
    String DISABLED = "DISABLED";

    String ABOUT_YOUR_HOME_SCREEN = "About Your Home";
    String DEVICE_SETTINGS_SCREEN = "Device Settings";
    String ADD_DEVICE = "add_device";
    String ADD_EVENT = "Add";
    /**
     * Uppercase tokens in the same style as OWNER.
     */
    String ADMIN = "ADMIN";
    String LIMITED = "LIMITED";
    String BACKGROUND_COLOR = "backgroundColor";
    String DESTINATION = "dest";
    String EXIT = "EXIT";
    String FIRST_NAME = "FirstName";
    String LAST_NAME = "LastName";
    /**
     * The value is lowercase "owner", so it does not equal OWNER "OWNER" under equals().
     */
    String OWNER_FLICKR = "owner";
    String SCHEDULE = "Schedule";
    String SETPOINT = "Setpoint";
    String UTILITY = "Utility";
    String LOGOUT_PATH = "/api/Account/Logout";
    String RESET_PASSWORD_PATH = "/api/Account/SetForgotPassword";
    String _STATIC_EMAIL_VERIFY = "/static/emailVerify";
    String _STATIC_FORGOT_PASSWORD = "/static/forgotPassword";
    String _STATIC_INVITATION = "/static/invitation";

    // HTTP methods
    String GET = "GET";
    String PUT = "PUT";
    String DELETE = "DELETE";
    String HEAD = "HEAD";
}
