/*
 * Holds one device's record as plain mutable data: identity strings plus three nested holders, HMI
 * for live readings and commands, Settings for setpoints and metering options, and Profile for
 * fixed capabilities. The no-argument constructor creates all three holders. The one-argument
 * constructor creates none of them. Many top-level accessors only forward to the HMI holder, so
 * they work only while that holder is non-null. No method checks values or ties one field to
 * another; each setter stores what it is given.
 */
package com.fenvozo.wiserair_android.models;

public class LogicalDevice
{
	/**
	 * Separate from DeviceId and SiteId; it is the only field the one-argument constructor fills
	 * in.
	 */
	private String id;
	private String SiteId;
	private String DeviceId;
	private String DeviceType;
	private String Name;
	/**
	 * The forwarding accessors on LogicalDevice read and write through this reference, so it must
	 * be non-null before any of them is called, or they throw NullPointerException.
	 */
	private HMI Hmi;
	private Settings Settings;
	private Profile Profile;
	
	/**
	 * Every field starts null, so a reader must null-check any reading before use. Most readings
	 * are Attribute objects. Status and Command are bare Strings, and Next, Boost and
	 * Next4Schedule use their own wrapper types. The class has only the implicit public
	 * constructor, so code outside LogicalDevice can create it directly.
	 */
	public static class HMI
	{
		private String Status = null;
		private Attribute CurrentTemperature = null;
		private Attribute HeatingSetpoint = null;
		private Attribute CoolingSetpoint = null;
		private Attribute Mode = null;
		private Attribute Fan = null;
		private Attribute OperatingHCMode = null;
		private Attribute EffectiveHCMode = null;
		private Attribute InstantaneousDemand = null;
		private Attribute CurrentSummationDelivered = null;
		private Attribute CurrentSummationReceived = null;
		private Attribute Now = null;
		private Attribute ControlMode = null;
		private Attribute EcoIQState = null;
		private Attribute CurrentDemandPct = null;
		private NextAttribute Next = null;	
		private BoostAttribute Boost = null;
		private NextScheduleAttribute Next4Schedule = null;
		/**
		 * A plain String rather than an Attribute, so unlike most neighbours it carries no
		 * timestamp or writable flag of its own.
		 */
		private String Command = null;
		private Attribute EmergencyHeat = null;
		private Attribute Humidity = null;
		private Attribute FanCycleDuration = null;
		
		public Attribute getCurrentDemandPct() {return CurrentDemandPct;}
		public void setCurrentDemandPct(Attribute currentDemandPct) {CurrentDemandPct = currentDemandPct;}
		public Attribute getEmergencyHeat() {return EmergencyHeat;}
		public void setEmergencyHeat(Attribute emergencyHeat) {EmergencyHeat = emergencyHeat;}
		public NextScheduleAttribute getNext4Schedule() {return Next4Schedule;}
		public void setNext4Schedule(NextScheduleAttribute next4Schedule) {Next4Schedule = next4Schedule;}
		public String getCommand() {return Command;}
		public void setCommand(String command) {Command = command;}
		public Attribute getNow() {return Now;}
		public void setNow(Attribute now) {Now = now;}
		/**
		 * LogicalDevice's own getControlMode and setControlMode forward here, so the two paths
		 * share one stored value.
		 */
		public Attribute getControlMode()
		{
			return ControlMode;
		}
		public void setControlMode(Attribute controlMode)
		{
			ControlMode = controlMode;
		}
		public NextAttribute getNext() {return Next;}
		public void setNext(NextAttribute next) {Next = next;}
		public BoostAttribute getBoost() {return Boost;}
		public void setBoost(BoostAttribute boost) {Boost = boost;}
		public Attribute getInstantaneousDemand() {return InstantaneousDemand;}
		public void setInstantaneousDemand(Attribute instantaneousDemand) {InstantaneousDemand = instantaneousDemand;}
		public Attribute getCurrentSummationDelivered() {return CurrentSummationDelivered;}
		public void setCurrentSummationDelivered(Attribute currentSummationDelivered) {CurrentSummationDelivered = currentSummationDelivered;}
		public Attribute getCurrentSummationReceived() {return CurrentSummationReceived;}
		public void setCurrentSummationReceived(Attribute currentSummationReceived) {CurrentSummationReceived = currentSummationReceived;}
		public String getStatus() {return Status;}
		public void setStatus(String status) {Status = status;}
		public Attribute getOperatingHCMode() {return OperatingHCMode;}
		public void setOperatingHCMode(Attribute operatingHCMode) {OperatingHCMode = operatingHCMode;}
		public Attribute getEffectiveHCMode() {return EffectiveHCMode;}
		public void setEffectiveHCMode(Attribute effectiveHCMode){EffectiveHCMode = effectiveHCMode;}
		public Attribute getCurrentTemperature(){return CurrentTemperature;}
		public void setCurrentTemperature(Attribute currentTemperature){CurrentTemperature = currentTemperature;}
		public Attribute getHeatingSetpoint(){return HeatingSetpoint;}
		public void setHeatingSetpoint(Attribute heatingSetpoint){HeatingSetpoint = heatingSetpoint;}
		public Attribute getCoolingSetpoint(){return CoolingSetpoint;}
		public void setCoolingSetpoint(Attribute coolingSetpoint) {CoolingSetpoint = coolingSetpoint;}
		public Attribute getMode(){return Mode;}
		public void setMode(Attribute mode){Mode = mode;}
		public Attribute getFan(){return Fan;}
		public void setFan(Attribute fan) {Fan = fan;}
		public Attribute getEcoIQState(){return EcoIQState;}
		public void setEcoIQState(Attribute ecoIQState) {EcoIQState = ecoIQState;}
		public Attribute getHumidity() {return Humidity;}
		public void setHumidity(Attribute humidity) {Humidity = humidity;}
		public Attribute getFanCycleDuration(){return FanCycleDuration;}
		public void setFanCycleDuration(Attribute fanCycleDuration){FanCycleDuration = fanCycleDuration;}
	}
	
	/**
	 * Describes what the device can do: feature flags, identity strings and schedule limits. It
	 * holds data only and computes nothing from these values.
	 */
	public static class Profile
	{
		/**
		 * Unset boolean flags read false and unset int limits read 0. An unpopulated Profile
		 * therefore reports no capability and a zero limit, not an unknown one.
		 */
		private boolean IsMeterable;
		private boolean IsGateway;
		private boolean IsCoordinator;
		private boolean HasSchedule;
		private boolean IsDemandResponseControllable;
		private boolean IsDutyCycleControllable;
		private boolean IsSetpointControllable;
		private boolean HasAutochangeover;
		private boolean HasHeatCoolBlast;
		private String DeviceType;
		private String ModelNumber;
		private String ModelName;
		private String Manufacturer;
		private String CommunicationProtocol;
		private int ProfileVersion;
		private int MaxDailyScheduleTransitions;
		private int MinSchedulableIntervalMinutes;
		private boolean HasEcoIQ;
		private boolean HasFanCycling;
		private boolean HasHumidity;
		
		/**
		 * Private, so in the shown code only LogicalDevice's no-argument constructor calls new
		 * Profile().
		 */
		private Profile(){}
		
		/**
		 * Boolean getters here use a get prefix rather than is, unlike isReverseCT in Settings.
		 */
		public boolean getIsMeterable(){return IsMeterable;}
		public void setIsMeterable(boolean isMeterable){IsMeterable = isMeterable;}
		public boolean getIsGateway(){return IsGateway;}
		public void setIsGateway(boolean isGateway){IsGateway = isGateway;}
		public boolean getIsCoordinator(){return IsCoordinator;}
		public void setIsCoordinator(boolean isCoordinator){IsCoordinator = isCoordinator;}
		public boolean getHasSchedule(){return HasSchedule;}
		public void setHasSchedule(boolean hasSchedule){HasSchedule = hasSchedule;}
		public boolean getIsDemandResponseControllable(){return IsDemandResponseControllable;}
		public void setIsDemandResponseControllable(boolean isDemandResponseControllable){IsDemandResponseControllable = isDemandResponseControllable;}
		public boolean getIsDutyCycleControllable(){return IsDutyCycleControllable;}
		public void setIsDutyCycleControllable(boolean isDutyCycleControllable){IsDutyCycleControllable = isDutyCycleControllable;}
		public boolean getIsSetpointControllable(){return IsSetpointControllable;}
		public void setIsSetpointControllable(boolean isSetpointControllable){IsSetpointControllable = isSetpointControllable;}
		public boolean getHasAutochangeover(){return HasAutochangeover;}
		public void setHasAutochangeover(boolean hasAutochangeover){HasAutochangeover = hasAutochangeover;}
		public boolean getHasHeatCoolBlast(){return HasHeatCoolBlast;}
		public void setHasHeatCoolBlast(boolean hasHeatCoolBlast){HasHeatCoolBlast = hasHeatCoolBlast;}
		public String getDeviceType(){return DeviceType;}
		public void setDeviceType(String deviceType){DeviceType = deviceType;}
		public String getModelName(){return ModelName;}
		public void setModelName(String modelName){ModelName = modelName;}
		public String getModelNumber(){return ModelNumber;}
		public void setModelNumber(String modelNumber){ModelNumber = modelNumber;}
		public String getManufacturer(){return Manufacturer;}
		public void setManufacturer(String manufacturer){Manufacturer = manufacturer;}
		public String getCommunicationProtocol(){return CommunicationProtocol;}
		public void setCommunicationProtocol(String communicationProtocol){CommunicationProtocol = communicationProtocol;}
		public int getProfileVersion(){return ProfileVersion;}
		public void setProfileVersion(int profileVersion){ProfileVersion = profileVersion;}
		public int getMaxDailyScheduleTransitions(){return MaxDailyScheduleTransitions;}
		public void setMaxDailyScheduleTransitions(int maxDailyScheduleTransitions){MaxDailyScheduleTransitions = maxDailyScheduleTransitions;}
		public int getMinSchedulableIntervalMinutes(){return MinSchedulableIntervalMinutes;}
		public void setMinSchedulableIntervalMinutes(int minSchedulableIntervalMinutes){MinSchedulableIntervalMinutes = minSchedulableIntervalMinutes;}
		public boolean getHasEcoIQ() {return HasEcoIQ;}
		public void setHasEcoIQ(boolean hasEcoIQ) {HasEcoIQ = hasEcoIQ;}
		public boolean getHasFanCycling() {return HasFanCycling;}
		public void setHasFanCycling(boolean hasFanCycling) {HasFanCycling = hasFanCycling;}
		public boolean getHasHumidity() {return HasHumidity;}
		public void setHasHumidity(boolean hasHumidity) {HasHumidity = hasHumidity;}
	}
	
	/**
	 * Per-device configuration: paired cool and heat setpoints for each named profile, metering
	 * options, comfort and limit values, and capability flags wrapped as Attribute.
	 */
	public static class Settings
	{
		private Attribute HomeCoolSetpoint = null;
		private Attribute HomeHeatSetpoint = null;
		private Attribute SleepCoolSetpoint = null;
		private Attribute SleepHeatSetpoint = null;
		private Attribute AwayCoolSetpoint = null;
		private Attribute AwayHeatSetpoint = null;
		private Attribute VacationCoolSetpoint = null;
		private Attribute VacationHeatSetpoint = null;
		private Attribute TemperatureUnits = null;
		private Attribute Meter = null;
		/**
		 * MeterType and UnitOfMeasure are bare Strings with no Attribute wrapper, so they carry no
		 * extra metadata.
		 */
		private String MeterType;
		private String UnitOfMeasure;
		/**
		 * Defaults to 0.0 until set, so a multiplier read from an unpopulated Settings is zero,
		 * not one.
		 */
		private double BalancedCircuitMultiplier;
		/**
		 * Defaults to false when never set.
		 */
		private boolean ReverseCT;
		private Attribute EcoIQCoolingComfortTemperature = null;
		private Attribute EcoIQHeatingComfortTemperature = null;
		private Attribute EcoIQLimitOffset = null;
		/**
		 * Has no explicit initializer, but as an object field it still starts null, like its
		 * neighbours.
		 */
		private Attribute TemperatureCalibaration;
		private Attribute CoolingCapable = null;
		private Attribute HeatingCapable = null;
		private Attribute EmergencyHeatCapable = null;
		
		/**
		 * Private, so within the shown code only LogicalDevice's no-argument constructor creates
		 * Settings.
		 */
		private Settings(){}
		
		public Attribute getCoolingCapable() {return CoolingCapable;}
		public void setCoolingCapable(Attribute coolingCapable){CoolingCapable = coolingCapable;}
		public Attribute getHeatingCapable() {return HeatingCapable;}
		public void setHeatingCapable(Attribute heatingCapable){HeatingCapable = heatingCapable;}
		public Attribute getEmergencyHeatCapable(){return EmergencyHeatCapable;}
		public void setEmergencyHeatCapable(Attribute emergencyHeatCapable){EmergencyHeatCapable = emergencyHeatCapable;}
		public Attribute getTemperatureUnits(){return TemperatureUnits;}
		public void setTemperatureUnits(Attribute temperatureUnits){TemperatureUnits = temperatureUnits;}
		public Attribute getTemperatureCalibaration() {return TemperatureCalibaration;}
		public void setTemperatureCalibaration(Attribute temperatureCalibaration) {TemperatureCalibaration = temperatureCalibaration;}
		public Attribute getMeter(){return Meter;}
		public void setMeter(Attribute meter) {Meter = meter;}
		public String getMeterType() {return MeterType;}
		public void setMeterType(String meterType) {MeterType = meterType;}
		public String getUnitOfMeasure() {return UnitOfMeasure;}
		public void setUnitOfMeasure(String unitOfMeasure) {UnitOfMeasure = unitOfMeasure;}
		public double getBalancedCircuitMultiplier() {	return BalancedCircuitMultiplier;}
		public void setBalancedCircuitMultiplier(double balancedCircuitMultiplier) {BalancedCircuitMultiplier = balancedCircuitMultiplier;}
		public boolean isReverseCT() {return ReverseCT;}
		public void setReverseCT(boolean reverseCT) {ReverseCT = reverseCT;}
		public Attribute getHomeCoolSetpoint() {return HomeCoolSetpoint;}
		public void setHomeCoolSetpoint(Attribute homeCoolSetpoint) {HomeCoolSetpoint = homeCoolSetpoint;}
		public Attribute getHomeHeatSetpoint() {return HomeHeatSetpoint;}
		public void setHomeHeatSetpoint(Attribute homeHeatSetpoint) {HomeHeatSetpoint = homeHeatSetpoint;}
		public Attribute getSleepCoolSetpoint() {return SleepCoolSetpoint;}
		public void setSleepCoolSetpoint(Attribute sleepCoolSetpoint) {SleepCoolSetpoint = sleepCoolSetpoint;}
		public Attribute getSleepHeatSetpoint() {return SleepHeatSetpoint;}
		public void setSleepHeatSetpoint(Attribute sleepHeatSetpoint) {SleepHeatSetpoint = sleepHeatSetpoint;}
		public Attribute getAwayCoolSetpoint() {return AwayCoolSetpoint;}
		public void setAwayCoolSetpoint(Attribute awayCoolSetpoint) {AwayCoolSetpoint = awayCoolSetpoint;}
		public Attribute getAwayHeatSetpoint() {return AwayHeatSetpoint;}
		public void setAwayHeatSetpoint(Attribute awayHeatSetpoint) {AwayHeatSetpoint = awayHeatSetpoint;}
		public Attribute getVacationCoolSetpoint() {return VacationCoolSetpoint;}
		public void setVacationCoolSetpoint(Attribute vacationCoolSetpoint){VacationCoolSetpoint = vacationCoolSetpoint;}
		public Attribute getVacationHeatSetpoint() {return VacationHeatSetpoint;}
		public void setVacationHeatSetpoint(Attribute vacationHeatSetpoint) {VacationHeatSetpoint = vacationHeatSetpoint;}
		public Attribute getEcoIQCoolingComfortTemperature() {return EcoIQCoolingComfortTemperature;}
		public void setEcoIQCoolingComfortTemperature(Attribute ecoIQCoolingComfortTemperature) {EcoIQCoolingComfortTemperature = ecoIQCoolingComfortTemperature;}
		public Attribute getEcoIQHeatingComfortTemperature() {	return EcoIQHeatingComfortTemperature;}
		public void setEcoIQHeatingComfortTemperature(Attribute ecoIQHeatingComfortTemperature) {EcoIQHeatingComfortTemperature = ecoIQHeatingComfortTemperature;}
		public Attribute getEcoIQLimitOffset() {return EcoIQLimitOffset;}
		public void setEcoIQLimitOffset(Attribute ecoIQLimitOffset){EcoIQLimitOffset = ecoIQLimitOffset;}
	}

	/**
	 * Sets only id and leaves Hmi, Settings and Profile null. Every forwarding accessor such as
	 * getMode or setStatus throws NullPointerException until setHmi supplies a holder.
	 */
	public LogicalDevice(String id){super();this.id = id;}
	/**
	 * Creates empty HMI, Settings and Profile holders so the forwarding accessors work at once.
	 * The identity fields, including id, stay null.
	 */
	public LogicalDevice(){
		this.Hmi = new LogicalDevice.HMI();
		this.Settings = new LogicalDevice.Settings();
		this.Profile = new LogicalDevice.Profile();
	}
	
	/**
	 * Forwards to the HMI holder, so it reads the same value as getHmi().getControlMode().
	 */
	public Attribute getControlMode(){return this.Hmi.getControlMode();}
	public void setControlMode(Attribute controlMode){this.Hmi.setControlMode(controlMode);}
	public String getId(){return id;}
	public void setId(String id){this.id = id;}
	public String getDeviceId(){return DeviceId;}
	public void setDeviceId(String deviceId){DeviceId = deviceId;}
	public String getSiteId(){return SiteId;}
	public Attribute getHeatingSetpoint(){return Hmi.getHeatingSetpoint();}
	public void setHeatingSetpoint(Attribute heatingSetpoint){Hmi.setHeatingSetpoint(heatingSetpoint);}
	public Attribute getCoolingSetpoint(){return Hmi.getCoolingSetpoint();}
	public void setCoolingSetpoint(Attribute coolingSetpoint){Hmi.setCoolingSetpoint(coolingSetpoint);}
	public void setSiteId(String siteId){SiteId = siteId;}
	public String getDeviceType(){return DeviceType;}
	public void setDeviceType(String deviceType){DeviceType = deviceType;}
	public String getName(){return Name;}
	public void setName(String name){Name = name;}
	/**
	 * Returns the held object itself. Changes made through it show up in the forwarding accessors,
	 * and the reverse is also true.
	 */
	public LogicalDevice.HMI getHmi(){return Hmi;}
	/**
	 * Replaces the whole holder. The forwarding accessors then work on the new object, and passing
	 * null makes them throw.
	 */
	public void setHmi(HMI hmi){Hmi = hmi;}
	public LogicalDevice.Settings getSettings(){return Settings;}
	/**
	 * Replaces the Settings holder with the object given. A null argument is stored as is, and
	 * later calls to getSettings return null.
	 */
	public void setSettings(Settings settings){Settings = settings;}
	public LogicalDevice.Profile getProfile(){return Profile;}
	public void setProfile(Profile profile){Profile = profile;}
	
	/**
	 * Forwards to the HMI CurrentTemperature reading despite the shorter name, so both read and
	 * write the same stored Attribute.
	 */
	public Attribute getCurrentTemp(){return Hmi.getCurrentTemperature();}
	public void setCurrentTemp(Attribute currentTemp){Hmi.setCurrentTemperature(currentTemp);}
	public Attribute getOperatingHCMode(){return Hmi.getOperatingHCMode();}
	public void setOperatingHCMode(Attribute operatingHCMode){Hmi.setOperatingHCMode(operatingHCMode);}	
	public Attribute getEffectiveHCMode(){return Hmi.getEffectiveHCMode();}
	/**
	 * The parameter name says operating, but the value is stored as the EffectiveHCMode reading,
	 * not OperatingHCMode.
	 */
	public void setEffectiveHCMode(Attribute operatingEffectiveMode){Hmi.setEffectiveHCMode(operatingEffectiveMode);}
	public Attribute getMode(){return Hmi.getMode();}
	public void setMode(Attribute Mode){Hmi.setMode(Mode);}
	public Attribute getFan(){return Hmi.getFan();}
	public void setFan(Attribute fan){Hmi.setFan(fan);}
	/**
	 * Status is a bare String in HMI, so this returns no Attribute wrapper and is null until set.
	 */
	public String getStatus(){return Hmi.getStatus();}
	public void setStatus(String status){Hmi.setStatus(status);}
}
