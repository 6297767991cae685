/*
 * Holds one device's state, parsed from a JSON record. The constructor copies keys into string
 * fields once. Most getters then return those fields, but swap a null or rejected value for a
 * fixed fallback and either log it or note it in mDebugString. Setters and the on/off helpers
 * change the local copy, writing whichever field means "on" for the device's type string.
 * doNotUpdate and its timer flip the public mShouldUpdate flag so callers can hold off refreshing
 * for a while. getCamType ranks camera checks that also consult GlobalInfo and the current flavor,
 * and the record itself is kept for toString and getImageTree.
 */
package com.garlenex.fourSecure.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device data model
 */
public class Device {

    /**
     * Type strings are compared with equals against the value read from the "type" key. getType,
     * isSwitchedOn, setSwitchedOn, setSwitchedOff and the camera checks all use them, so a device
     * matches only on the exact string.
     */
    public static final String TYPE_UNKNOWN = "device_type.unknown";
    public static final String TYPE_808RV = "device_type.808rv";
    public static final String TYPE_FIX_PANIC = "device_type.fix_panic";
    public static final String TYPE_BRPD = "device_type.brpd";
    public static final String TYPE_PANEL = "device_type.panel";
    public static final String TYPE_WTR = "device_type.wtr";
    public static final String TYPE_WTRV = "device_type.wtrv";
    public static final String TYPE_BGM = "device_type.bgm";
    public static final String TYPE_BGPM = "device_type.bgpm";
    public static final String TYPE_BPM = "device_type.bpm";
    public static final String TYPE_EP = "device_type.ep";
    /**
     * TYPE_LOCK and TYPE_DOOR_LOCK hold the same string, so a comparison against either matches
     * the same devices; isSwitchedOn and the switch setters test TYPE_LOCK.
     */
    public static final String TYPE_LOCK = "device_type.door_lock";
    public static final String TYPE_LOCKS = "device_type.door_lock_secure";
    public static final String TYPE_DOOR_LOCK = "device_type.door_lock";
    public static final String TYPE_DC = "device_type.door_contact";
    public static final String TYPE_WINDOW_COVERING = "device_type.window_covering";
    public static final String TYPE_GLASS = "device_type.glass";
    public static final String TYPE_GLASS_SENSOR = "device_type.glass_sensor";
    public static final String TYPE_IRS = "device_type.ir_sensor";
    public static final String TYPE_SWITCH = "device_type.switch";
    public static final String TYPE_HRRS = "device_type.hrrs";
    public static final String TYPE_HD = "device_type.heat_detector";
    public static final String TYPE_SS = "device_type.smoke_sensor";
    public static final String TYPE_GAS = "device_type.gas";
    public static final String TYPE_CO = "device_type.co_detector";
    public static final String TYPE_CO2 = "device_type.co2_detector";
    public static final String TYPE_SHUTTER = "device_type.shutter";
    public static final String TYPE_HEATER = "device_type.heater";
    public static final String TYPE_SIREN = "device_type.siren";
    public static final String TYPE_UT = "device_type.ut";
    public static final String TYPE_FALLC = "device_type.fallc";
    public static final String TYPE_FS = "device_type.fall_sensor";                 // FS
    public static final String TYPE_BX = "device_type.bx";
    public static final String TYPE_EIR = "device_type.eir";
    public static final String TYPE_AQS = "device_type.aqs";
    public static final String TYPE_PCTR = "device_type.pct_r";
    public static final String TYPE_PCU = "device_type.pcu";
    public static final String TYPE_WS = "device_type.water_sensor";
    public static final String TYPE_SD = "device_type.smoke_detector";
    public static final String TYPE_HUE = "device_type.hue";
    public static final String TYPE_DIMMER = "device_type.dimmer";
    public static final String TYPE_IRCAM = "device_type.ir_camera";                // IR Camera
    public static final String TYPE_WIREDS = "device_type.wired_sensor";
    public static final String TYPE_RC = "device_type.remote_controller";
    public static final String TYPE_VDP = "device_type.vdp";
    public static final String TYPE_UPIC = "device_type.upic";
    public static final String TYPE_FALLA = "device_type.falla";
    public static final String TYPE_LIGHT_METER = "device_type.light_meter";
    public static final String TYPE_PANIC = "device_type.panic_button";
    /**
     * TYPE_IPCAM and TYPE_VDP are the types the camera checks isR1IPcam, isR3Cam and isVDPCam test
     * for.
     */
    public static final String TYPE_IPCAM = "device_type.ipcam";
    public static final String TYPE_IR = "device_type.ir";
    public static final String TYPE_EAR_THERMOMETER = "device_type.ear_thermometer";
    public static final String TYPE_TAG_READER = "device_type.tag_reader";
    /**
     * Thermostats and radiators take their on/off state from the thermostat mode, not from the
     * switch status.
     */
    public static final String TYPE_THERMOSTAT = "device_type.thermostat";
    public static final String TYPE_RADIATOR = "device_type.radiator";
    public static final String TYPE_SCS = "device_type.scs";
    public static final String TYPE_KEYPAD = "device_type.keypad";
    public static final String TYPE_OV = "device_type.out_view";
    public static final String TYPE_RKEYPAD = "device_type.remote_keypad";
    public static final String TYPE_DIMMER_METER = "device_type.dimmer_meter";
    public static final String TYPE_PIC = "device_type.pic";
    public static final String TYPE_RADON = "device_type.radon";
    public static final String TYPE_DBT = "device_type.dbt";
    public static final String TYPE_PENDANT = "device_type.pendant";
    public static final String TYPE_KHL = "device_type.khl";
    public static final String TYPE_LMHT = "device_type.lmht";
    public static final String TYPE_DECT = "device_type.dect";
    public static final String TYPE_CGMS = "device_type.cgms";
    public static final String TYPE_ROOM_SENSOR = "device_type.room_sensor";
    public static final String TYPE_RH = "device_type.relative_humidity";
    public static final String TYPE_PIR = "device_type.pir";
    public static final String TYPE_POVS = "device_type.occupancy_sensor";
    public static final String TYPE_HEAT_METER = "device_type.heat_meter";
    public static final String TYPE_NT = "device_type.nt";
    public static final String TYPE_DIDO50 = "device_type.dido50";
    public static final String TYPE_TEMPERATURE = "device_type.temperature_sensor";
    public static final String TYPE_WTX = "device_type.wrist_tx";
    public static final String TYPE_WATER_METER = "device_type.water_meter";
    public static final String TYPE_VCM = "device_type.vcm";
    public static final String TYPE_TX = "device_type.universal_tx";
    public static final String TYPE_IRCAMCORDER = "device_type.ir_camcoder";
    public static final String TYPE_SDX = "device_type.sdx";
    public static final String TYPE_DIO52_DI = "device_type.dio52_di";
    public static final String TYPE_DIO52_DO = "device_type.dio52_do";
    public static final String TYPE_SVGS = "device_type.svgs";
    public static final String TYPE_GM = "device_type.gas_meter";
    public static final String TYPE_POWER_METER = "device_type.power_meter";
    public static final String TYPE_WEIGHT_SCALE = "device_type.weight_scale";
    public static final String TYPE_PVT = "device_type.pvt";
    // for Taiseia HVAC
    public static final String TYPE_TAISEIA = "device_type.taiseia_hvac";
    public static final String TYPE_POWER_SWITCH_METER = "device_type.power_switch_meter";
    public static final String TYPE_POWER_SWITCH_SENSOR = "device_type.power_switch_sensor";
    public static final String TYPE_REPEATER = "device_type.repeater";
    public static final String TYPE_NIGHT_SWITCH = "device_type.night_switch";

    public static final String TYPE_718 = "device_type.718";

    public static final String TYPE_WSS = "device_type.wss";
    public static final String TYPE_WTGGPS = "device_type.wtggps";

    public static final String TYPE_TG9 = "device_type.tg9";

    // all device status value
    public static final String STATUS_DC_CLOSED = "device_status.dc_close";
    /**
     * These are the status strings for the first entry of "status_open". For locks, isSwitchedOn
     * compares it with STATUS_LOCKED, and setSwitchedOn or setSwitchedOff write STATUS_LOCKED or
     * STATUS_UNLOCKED.
     */
    public static final String STATUS_DC_OPEN = "device_status.dc_open";
    public static final String STATUS_WS_CLOSED = "device_status.ws_close";
    public static final String STATUS_WS_OPEN = "device_status.ws_open";
    /**
     * These switch-status values decide on/off in isSwitchedOn and the switch setters for every
     * type that is not a thermostat, radiator or lock.
     */
    public static final String STATUS_ON = "device_status.on";
    public static final String STATUS_OFF = "device_status.off";
    public static final String STATUS_UNLOCKED = "device_status.unlock";
    public static final String STATUS_LOCKED = "device_status.lock";

    // thermo mode
    public static final String STATUS_THERMO_MODE_OFF_PREFIX = "9";
    public static final String STATUS_THERMO_MODE_OFF = "0";
    public static final String STATUS_THERMO_MODE_AUTO = "1";
    public static final String STATUS_THERMO_MODE_COOL = "3";
    public static final String STATUS_THERMO_MODE_HEAT = "4";
    /**
     * Away is three characters, so its off form is "9240".
     */
    public static final String STATUS_THERMO_MODE_AWAY = "240";
    /**
     * getThermoFanMode falls back to the fan auto value, and getThermoScheduleSetting to the
     * no-schedule value, when the field is null or empty.
     */
    public static final String STATUS_THERMO_FAN_MODE_AUTO = "0";
    public static final String STATUS_THERMO_FAN_MODE_ON = "1";
    public static final String STATUS_THERMO_REMOTE_MODE_OFF = "0";
    public static final String STATUS_THERMO_REMOTE_MODE_ON = "1";
    public static final String STATUS_THERMO_SCHEDULE_NO_SCHEDULE = "0";
    public static final String STATUS_THERMO_SCHEDULE_NORMAL = "1";
    public static final String STATUS_THERMO_SCHEDULE_HOLDE = "2";
    /**
     * The constructor stores the Celsius value when "status_temp_format" is absent from the
     * record.
     */
    public static final String STATUS_TEMP_CELCIUS = "C";
    public static final String STATUS_TEMP_FAREINHIGH = "F";
    /**
     * getTaiseiaMode falls back to STATUS_TAISEIA_MODE_AUTO when the mode is null or "-1".
     */
    public static final String STATUS_TAISEIA_MODE_COOL = "0";
    public static final String STATUS_TAISEIA_MODE_DRY = "1";
    public static final String STATUS_TAISEIA_MODE_FAN = "2";
    public static final String STATUS_TAISEIA_MODE_AUTO = "3";
    public static final String STATUS_TAISEIA_MODE_HEAT = "4";

    // device status value
    public static final String REQUEST_VALUE_STATUS_OFF = "0";
    public static final String REQUEST_VALUE_STATUS_ON = "1";

    // Window Covering status value
    public static final String REQUEST_VALUE_SHUTTER_DOWN = "0";
    public static final String REQUEST_VALUE_SHUTTER_UP = "1";
    public static final String REQUEST_VALUE_SHUTTER_STOP = "2";

    // WCS
    public static final String REQUEST_WCS_CONTROL_TOGGLE = "2";

    // Live video request value
    public static final String REQUEST_VALUE_IMAGE = "img";
    public static final String REQUEST_VALUE_VIDEO = "video";

    // device status fault value
    public static final String STATUS_FAULT_LOW_BATTERY = "device_status.low_battery";
    public static final String STATUS_FAULT_SUPERVISION_ERROR = "device_status.supervision_error";
    public static final String STATUS_FAULT_CONTROL_ERROR = "device_status.control_error";
    public static final String STATUS_FAULT_BY_PASS = "device_status.by_pass";
    public static final String STATUS_FAULT_TAMPER_OPEN = "device_status.tamper_open";

    // device mac
    private String mMac;
    // device sid
    private String mSid;
    // device name
    private String mName;
    /**
     * If the constructor's try block stops before reaching these fields, they stay null. Their
     * getters then substitute "0".
     */
    private String mType;
    private String mZone;
    private String mArea;
    private String mBindDeviceTag;
    /**
     * Starts as "" so getStatusOpen returns a string even when "status_open" is empty or parsing
     * stops early.
     */
    private String mStatusOpen = "";
    private String mTypeID;
    private String mStatusPower;
    private String mStatusSwitch;
    private String mStatusTotalEnergy;
    private String mStatusDimLevel;
    // PANIC BUTTON
    private String mSrespButton1;
    private String mSrespButton2;
    private String mSrespButton3;
    private String mSrespButton4;
    private String mStatus1;
    private String mHwver;
    private String mFwver;
    private String mSDRecord;
    /**
     * mBypass and mTempBypass are set only when the record holds a non-blank value. isBypassed and
     * isTempBypassed treat exactly "1" as true.
     */
    private String mBypass;
    private String mTempBypass;
    /**
     * The constructor sets Celsius when the key is missing. The field can still be null if parsing
     * aborted before this key, and getTempFormat then substitutes "0".
     */
    @Nullable
    private String mTempFormat;
    // Thermostat
    private String mThermoMode;
    private String mStatusHue;
    private String mStatusCmode;
    private String mStatusCtemp;
    private String mStatusSaturation;
    private String mLightness;

    private String mHumidity;
    private String mThermoSetpointHeat;
    private String mThermoSetpointCool;
    private String mThermoSetpointHeatAway;
    private String mThermoSetpointCoolAway;
    private String mThermoRemote;
    // Taiseia
    private String mTaiseiaPower;
    private String mTaiseiaMode;
    private String mTaiseiaFan;
    private String mTaiseiaTemp;
    private String mTaiseiaRoomTemp;
    private String mTaiseiaEnergy;
    // Scene controller trigger
    private String mSceneTrigger;
    // CO2 sensor level
    private String mCO2Level;
    private String mAQSLevel;
    private String mTemperature;

    /**
     * Built fresh in the constructor from "status_fault". getStatusFault returns this same list,
     * so changes made through it change the device.
     */
    private ArrayList<String> mStatusFault;
    // UPIC custom names
    private ArrayList<String> mUPICName;
    // UPIC camera device type
    private ArrayList<Character> mUPICType;

    // debug string
    @NonNull
    public String mDebugString = "";
    /**
     * doNotUpdate sets this to the count it is given, and canUpdate resets it to 0. This class
     * writes it but never reads it.
     */
    public int mUserInteractedTimesLeft = 0;
    /**
     * doNotUpdate clears this flag and canUpdate sets it back. This class stores it without
     * reading it, so callers decide what it holds back.
     */
    public boolean mShouldUpdate = true;
    /**
     * Kept for toString and getImageTree, which read keys that are not copied into fields.
     */
    private JSONObject mJsonData;
    //for DIO52
    private String mDIO52Mode = "";
    private String mDIO52Str0 = "";
    private String mDIO52Str1 = "";
    private String mHWCPin = "";
    /**
     * At most one timer is pending per device: doNotUpdate cancels the previous timer before
     * scheduling, and the task clears this field once it has run.
     */
    private Timer mWaitForCommandFinishTimer;
    private String mDBTmode;

    /**
     * Room and group ids may arrive as the text "null" or as "". Their getters turn both into Java
     * null.
     */
    @Nullable
    private String mRoomID;
    @Nullable
    private String mRoomName;
    @Nullable
    private String mGroupID;
    private String mThermoFanMode;
    private String mThermoScheduleSetting;

    private String mLux;

    /**
     * Reconstruct device
     *
     * @param jsonData
     */
    public Device(JSONObject jsonData) {

        // The reference to the record is stored as given. Later changes to that same JSONObject
        // therefore show up in toString and getImageTree.
        mJsonData = jsonData;

        // Every read sits in one try block. getString throws JSONException for a missing key, and
        // getJSONArray or getJSONObject also throw when the value is not an array or object. The
        // first throw skips every later read. Keys read without a has() check must therefore be
        // present for the rest to load, for example "name", "status1", "thermo_mode",
        // "status_lux", "status_humi", "status_open" and "status_fault".
        try {

            mName = mJsonData.getString("name");
            mType = mJsonData.getString("type");
            mArea = mJsonData.getString("area");
            // The record's "no" key becomes the zone, which the log lines and doNotUpdate messages
            // print next to the name.
            mZone = mJsonData.getString("no");
            mMac = mJsonData.getString("mac");
            mSid = mJsonData.getString("device_id");
            // "type_no" is stored separately from the type string. getThermoMode uses it to pick a
            // default mode.
            mTypeID = mJsonData.getString("type_no");
            mStatusPower = mJsonData.getString("status_power");
            mStatusSwitch = mJsonData.getString("status_switch");
            mStatusTotalEnergy = mJsonData.getString("status_total_energy");
            mStatusDimLevel = mJsonData.getString("status_dim_level");
            mSrespButton1 = mJsonData.getString("sresp_button_1");
            mSrespButton2 = mJsonData.getString("sresp_button_2");
            mSrespButton3 = mJsonData.getString("sresp_button_3");
            mSrespButton4 = mJsonData.getString("sresp_button_4");
            mStatus1 = mJsonData.getString("status1");
            // Optional keys are guarded with has(), so their absence neither throws nor stops
            // parsing.
            if (mJsonData.has("bind_device_tag")) {
                mBindDeviceTag = mJsonData.getString("bind_device_tag");
            }
            // Missing hardware and firmware versions become "" rather than null. isR1IPcam and
            // isR3Cam tell cameras apart by whether mHwver is "".
            if (mJsonData.has("hwver")) {
                mHwver = mJsonData.getString("hwver");
            } else {
                mHwver = "";
            }
            if (mJsonData.has("version")) {
                mFwver = mJsonData.getString("version");
            } else {
                mFwver = "";
            }
            // Storing "" here lets isEnableSDRecord return false for records without
            // "loop_record".
            if (mJsonData.has("loop_record")) {
                mSDRecord = mJsonData.getString("loop_record");
            } else {
                mSDRecord = "";
            }
            if (mJsonData.has("status_temp_format")) {
                mTempFormat = mJsonData.getString("status_temp_format");
            } else {
                mTempFormat = STATUS_TEMP_CELCIUS; // default C
            }
            mThermoMode = mJsonData.getString("thermo_mode");
            mStatusHue = mJsonData.getString("status_hue");
            // Colour mode and colour temperature are read only as a pair. If either key is
            // missing, both stay null and their getters return "0".
            if (mJsonData.has("status_cmode") && mJsonData.has("status_ctemp")) {
                mStatusCmode = mJsonData.getString("status_cmode");
                mStatusCtemp = mJsonData.getString("status_ctemp");
            }
            mStatusSaturation = mJsonData.getString("status_saturation");

            // "status_lux" feeds the lightness getter, which returns "0" for a value Helper
            // rejects.
            mLightness = mJsonData.getString("status_lux");
            mHumidity = mJsonData.getString("status_humi");

            // The bypass value is kept only when it is non-blank after trimming. So "" or "   "
            // leave mBypass null and isBypassed false.
            if(mJsonData.has("bypass")) {
                if (mJsonData.getString("bypass") != null && (mJsonData.getString("bypass").trim().length() != 0))
                {
                    mBypass = mJsonData.getString("bypass");
                }
            }

            if(mJsonData.has("temp_bypass")) {
                if (mJsonData.getString("temp_bypass") != null && (mJsonData.getString("temp_bypass").trim().length() != 0))
                {
                    mTempBypass = mJsonData.getString("temp_bypass");
                }
            }
            if (mJsonData.has("thermo_remote")) {
                mThermoRemote = mJsonData.getString("thermo_remote");
            }

            // The nested object is read only when its string form is non-blank. It must then be a
            // JSON object, because getJSONObject throws otherwise and the outer catch ends
            // parsing. Each inner key is optional and leaves its field null when absent.
            if(mJsonData.has("saanet_status")) {
                if(mJsonData.getString("saanet_status") != null && (mJsonData.getString("saanet_status").trim().length() != 0)) {
                    JSONObject taiseiaJSON = mJsonData.getJSONObject("saanet_status");
                    if (taiseiaJSON.has("power")) mTaiseiaPower = taiseiaJSON.getString("power");
                    if (taiseiaJSON.has("mode")) mTaiseiaMode = taiseiaJSON.getString("mode");
                    if (taiseiaJSON.has("fan_speed")) mTaiseiaFan = taiseiaJSON.getString("fan_speed");
                    if (taiseiaJSON.has("temperature")) mTaiseiaTemp = taiseiaJSON.getString("temperature");
                    if (taiseiaJSON.has("room_temperature")) mTaiseiaRoomTemp = taiseiaJSON.getString("room_temperature");
                    if (taiseiaJSON.has("energy_used")) mTaiseiaEnergy = taiseiaJSON.getString("energy_used");
                }
            }


            // Only the first element of "status_open" is used, cast to String. With an empty
            // array, mStatusOpen stays "".
            if (mJsonData.getJSONArray("status_open").length() != 0) {
                mStatusOpen = (String) mJsonData.getJSONArray("status_open").get(0);
            }

            if (mJsonData.has("scene_trigger")) {
                mSceneTrigger = mJsonData.getString("scene_trigger");
            }

            // isNull is true both for a missing key and for JSON null. Either case leaves the
            // field null, and its getter returns its fallback, e.g. "1" for the CO2 level or "900"
            // for the heat setpoint.
            if (!mJsonData.isNull("status_co2_level")) {
                mCO2Level = String.valueOf(mJsonData.getString("status_co2_level"));
            }
            if (!mJsonData.isNull("status_pm2_5_ug_m3_level")) {
                mAQSLevel = String.valueOf(mJsonData.getString("status_pm2_5_ug_m3_level"));
            }

            if (!mJsonData.isNull("status_temp")) {
                mTemperature = String.valueOf(mJsonData.getString("status_temp"));
            }

            // Heat and cool setpoints, each with an away variant, are copied as text. Their
            // getters check them only when read.
            if (!mJsonData.isNull("thermo_setpoint")) {
                mThermoSetpointHeat = String.valueOf(mJsonData.getString("thermo_setpoint"));
            }

            if (!mJsonData.isNull("thermo_c_setpoint")) {
                mThermoSetpointCool = String.valueOf(mJsonData.getString("thermo_c_setpoint"));
            }

            if (!mJsonData.isNull("thermo_setpoint_away")) {
                mThermoSetpointHeatAway = String.valueOf(mJsonData.getString("thermo_setpoint_away"));
            }

            if (!mJsonData.isNull("thermo_c_setpoint_away")) {
                mThermoSetpointCoolAway = String.valueOf(mJsonData.getString("thermo_c_setpoint_away"));
            }

            // Each element becomes its toString form, so numbers become text too: [3, "x"] gives
            // ["3", "x"].
            mStatusFault = new ArrayList<>();
            JSONArray statusFault = mJsonData.getJSONArray("status_fault");
            if (statusFault != null && statusFault.length() > 0) {
                for (int index = 0; index < statusFault.length(); index++) {
                    String fault = statusFault.get(index).toString();
                    mStatusFault.add(fault);
                }
            }

            // The list is created even when "customizeName" is absent, so getUPICName can copy it.
            // Each array element is stored as its toString form.
            mUPICName = new ArrayList<>();
            if (mJsonData.has("customizeName")) {
                JSONArray nameArray = mJsonData.getJSONArray("customizeName");
                if (nameArray != null && nameArray.length() > 0) {
                    for (int index = 0; index < nameArray.length(); index++) {
                        String name = nameArray.get(index).toString();
                        mUPICName.add(name);
                    }
                }
            }

            // Each character of the template string becomes one entry, so "ab1" gives ['a', 'b',
            // '1']. A missing or empty value leaves the list empty.
            mUPICType = new ArrayList<>();
            if (mJsonData.has("equipment_templates")) {
                String typeString = mJsonData.getString("equipment_templates");
                if (typeString != null && typeString.length() > 0) {
                    char[] array = typeString.toCharArray();
                    for (char each : array) {
                        mUPICType.add(each);
                    }
                }
            }

            // The extension is read in two nested layers, each checked as non-blank first. Any
            // dio52 key that is missing falls back to "".
            if (mJsonData.has("extension")) {
                if (mJsonData.getString("extension") != null
                        && (mJsonData.getString("extension").trim().length() != 0))
                {
                    JSONObject extensionObject = mJsonData.getJSONObject("extension");

                    if (!extensionObject.isNull("dio52")) {
                        if (extensionObject.has("dio52")) {
                            if (extensionObject.getString("dio52").trim().length() != 0) {
                                JSONObject dio52 = extensionObject.getJSONObject("dio52");
                                mDIO52Mode = dio52.has("dio52_mode") ? dio52.getString("dio52_mode") : "";
                                mDIO52Str0 = dio52.has("dio52_str0") ? dio52.getString("dio52_str0") : "";
                                mDIO52Str1 = dio52.has("dio52_str1") ? dio52.getString("dio52_str1") : "";
                            }
                        }
                    }
                }
            }

            // The raw DBT mode is stored as text. isDBTmode checks it on read.
            if (mJsonData.has("dbt15_mode")) {
                mDBTmode = mJsonData.getString("dbt15_mode");
            }

            // Room, room name and tag are stored raw. getRoomID, getRoomName and getGroupID later
            // turn "null" and "" into Java null.
            if (mJsonData.has("room_id")) {
                mRoomID = mJsonData.getString("room_id");
            }
            if (mJsonData.has("room_name")) {
                mRoomName = mJsonData.getString("room_name");
            }
            if (mJsonData.has("tag")) {
                mGroupID = mJsonData.getString("tag");
            }
            if (mJsonData.has("thermo_fan_mode")) {
                mThermoFanMode = mJsonData.getString("thermo_fan_mode");
            }

            if (mJsonData.has("thermo_schd_setting")) {
                mThermoScheduleSetting = mJsonData.getString("thermo_schd_setting");
            }
        } catch (JSONException e) {
            LogUtils.INSTANCE.d("app.devices", e.getMessage());
        }
    }

    /**
     * Get hw version
     *
     * @return string
     */
    public String getmHwver() {
        return mHwver;
    }

    /**
     * Get fw version
     *
     * @return string
     */
    public String getmFwver() {
        return mFwver;
    }

    /**
     * Get status enable record
     *
     * @return true if loop record is "1"
     */
    public boolean isEnableSDRecord() {
        // True only for exactly "1". Any other value, including the "" default, gives false.
        return mSDRecord.equals("1");
    }

    public void setmSDRecord(String r) {
        mSDRecord = r;
    }

    /**
     * Null, meaning the key was absent or blank, counts as not bypassed; only "1" counts as
     * bypassed.
     */
    public boolean isBypassed() {
        boolean isBypassed = false;
        if (mBypass != null) {
            isBypassed = mBypass.equals("1");
        }
        return isBypassed;
    }

    /**
     * Same rule as isBypassed, applied to the temporary bypass value.
     */
    public boolean isTempBypassed() {
        boolean isTempBypassed = false;
        if (mTempBypass != null) {
            isTempBypassed = mTempBypass.equals("1");
        }
        return isTempBypassed;
    }

    /**
     * Set device zone
     *
     * @param zone
     */
    public void setZone(String zone) {
        mZone = zone;
    }

    /**
     * Set device area
     *
     * @param area
     */
    public void setArea(String area) {
        mArea = area;
    }

    /**
     * Set device mac
     *
     * @param mac mac
     */
    public void setMac(String mac) {
        mMac = mac;
    }

    /**
     * Get device mac
     * @return mac
     */
    public String getMac() {
        return mMac;
    }

    /**
     * Set device sid
     *
     * @param sid sid
     */
    public void setSid(String sid) {
        mSid = sid;
    }

    /**
     * Set device BindDeviceTag
     *
     * @param tag device tag
     */
    public void setmBindDeviceTag(String tag) {
        mBindDeviceTag = tag;
    }

    /**
     * Set device name
     *
     * @param name name
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * Set device type
     *
     * @param type type
     */
    public void setType(String type) {
        mType = type;
    }

    /**
     * Set device type id
     *
     * @param typeNO typeNO
     */
    public void setTypeID(String typeNO) {
        mTypeID = typeNO;
    }

    /**
     * Get device type id
     *
     * @return typeid
     */
    public String getTypeID() {
        return mTypeID;
    }

    /**
     * Set status thermo remote
     *
     * @param value
     */
    public void setThermoRemote(String value) {
        mThermoRemote = value;
    }

    public String getThermoRemote() {
        return mThermoRemote;
    }

    /**
     * Stop status updates of this device. With 0 updates stay off until
     * re-enabled elsewhere, otherwise they are re-enabled by a timer.
     *
     * @param times rounds to wait
     */
    public void doNotUpdate(int times) {
        // set device status not change
        mShouldUpdate = false;
        // With 0, the flag stays false and no new timer is set, so only a later positive call's
        // timer or code elsewhere sets it back. A timer left pending from an earlier positive call
        // is not cancelled here and still restores updates when it fires.
        if (times == 0) {
            LogUtils.INSTANCE.d("app.devices", mName + " / zone:" + mZone + " doNotUpdate forever ");
        } else {
            // set user changes device status times
            mUserInteractedTimesLeft = times;

            // Cancelling first makes repeated calls restart the 15-second wait instead of stacking
            // tasks. A call at 0 s and another at 10 s restore updates at 25 s, not 15 s.
            if (mWaitForCommandFinishTimer != null) {
                mWaitForCommandFinishTimer.cancel();
                mWaitForCommandFinishTimer = null;
                LogUtils.INSTANCE.d("app.devices", mName + " / zone:" + mZone + " cancels WaitForCommandFinishTimerTask ");
            }
            // Passing true makes the timer thread a daemon, so the pending task does not keep the
            // JVM alive. Each Timer has its own thread, and cancel() ends it.
            mWaitForCommandFinishTimer = new Timer(true);
            // The local task class captures this Device, so run() writes its fields on the timer's
            // thread, not the caller's.
            class WaitForCommandFinishTimerTask extends TimerTask {
                @Override
                public void run () {
                    LogUtils.INSTANCE.d("app.devices", mName + " / zone:" + mZone + " finishes WaitForCommandFinishTimerTask ");
                    // reset status update flag
                    canUpdate();
                    // Nulling the field after the run lets the next doNotUpdate skip its cancel
                    // branch.
                    if (mWaitForCommandFinishTimer != null) {
                        mWaitForCommandFinishTimer.cancel();
                        mWaitForCommandFinishTimer = null;
                    }
                }
            }
            // set timer to 15 seconds
            mWaitForCommandFinishTimer.schedule(new WaitForCommandFinishTimerTask(), 15000);
            LogUtils.INSTANCE.d("app.devices", mName + " / zone:" + mZone + " starts WaitForCommandFinishTimerTask ");
        }
    }

    /**
     * Restores both pieces of state that doNotUpdate changed. The timer task calls it after the
     * wait.
     */
    private void canUpdate() {
        // set device status can update
        mShouldUpdate = true;
        // set user changes device status times
        mUserInteractedTimesLeft = 0;
    }

    /**
     * Get device name
     *
     * @return Device name
     */
    public String getName() {
        // Getters of this kind store "0" back into the field, so the fallback sticks and the debug
        // line is added only once. A setter can replace the value later.
        if (mName == null) {
            mName = "0";
            mDebugString = mDebugString + "mName == null\n";
        }
        return mName;
    }

    /**
     * Get device type
     *
     * @return Device type
     */
    public String getType() {
        if (mType == null) {
            mType = "0";
            mDebugString = mDebugString + "mType == null\n";
        }
        return mType;
    }

    /**
     * Get device area
     *
     * @return area
     */
    public String getArea() {
        if (mArea == null) {
            mArea = "0";
            mDebugString = mDebugString + "area == null\n";
        }
        return mArea;
    }

    /**
     * Get device zone
     *
     * @return Zone
     */
    public String getZone() {
        if (mZone == null) {
            mZone = "0";
            mDebugString = mDebugString + "zone == null\n";
        }
        return mZone;
    }

    /**
     * Get device bind_device_tag
     *
     * @return bind_device_tag
     */
    public String getmBindDeviceTag() {
        if (mBindDeviceTag == null) {
            mBindDeviceTag = "0";
            mDebugString = mDebugString + "bind_device_tag == null\n";
        }
        return mBindDeviceTag;
    }

    /**
     * Get the mStatusOpen value
     *
     * @return Device mStatusOpen string
     * device_status.dc_open: open
     * device_status.dc_close: close
     * device_status.lock: door_lock locked
     * device_status.unlock: door_lock unlocked
     */
    @NonNull
    public String getStatusOpen() {
        // Starts as "" and is replaced from the record or by the lock branches of the switch
        // setters.
        return mStatusOpen;
    }

    /**
     * Get device sid
     *
     * @return sid
     */
    public String getSid() {
        if (mSid == null) {
            mSid = "0";
            mDebugString = mDebugString + "mSid == null\n";
        }
        return mSid;
    }

    /**
     * Get device power
     *
     * @return Power of appliance
     */
    public String getStatusPower() {
        // Numeric getters return the stored value only when Helper.isNonNegativeNumeric accepts
        // it. Otherwise they log the raw value and return a fallback, here "0". The field is left
        // unchanged, so a later valid value set on it is returned as is.
        if(Helper.isNonNegativeNumeric(mStatusPower))
            return mStatusPower;
        else{
            LogUtils.INSTANCE.d("app.devices", mName+" / "+mZone+" mStatusPower is "+mStatusPower);
            return "0";
        }
    }

    /**
     * Get switch status of device
     *
     * @return on/off
     */
    public String getStatusSwitch() {
        if (mStatusSwitch == null) {
            mStatusSwitch = "0";
            mDebugString = mDebugString + "mStatusSwitch == null\n";
        }
        return mStatusSwitch;
    }

    /**
     * setSwitchedOn and setSwitchedOff use this for every type outside the thermostat, radiator
     * and lock branches.
     */
    public void setStatusSwitch(String status) {
        mStatusSwitch = status;
    }

    /**
     * Get device totalEnergy
     *
     * @return string
     */
    public String getStatusTotalEnergy() {
        // Same check as getStatusPower, with "0" returned for a rejected total.
        if(Helper.isNonNegativeNumeric(mStatusTotalEnergy))
            return mStatusTotalEnergy;
        else{
            LogUtils.INSTANCE.d("app.devices", mName+" / "+mZone+" mStatusTotalEnergy is "+mStatusTotalEnergy);
            return "0";
        }
    }

    /**
     * Get status of Wireless Dimmer
     *
     * @return Dimming level
     */
    public String getStatusDimLevel() {
        // The value is checked on read, not when setStatusDimLevel stores it.
        if(Helper.isNonNegativeNumeric(mStatusDimLevel))
            return mStatusDimLevel;
        else{
            LogUtils.INSTANCE.d("app.devices", mName+" / "+mZone+" mStatusDimLevel is "+mStatusDimLevel);
            return "0";
        }
    }

    /**
     * Get status of CO2 sensor
     *
     * @return Status of CO2 sensor, "1" if not numeric
     */
    public String getCO2Level() {
        // Falls back to "1", not "0", when the value is rejected, e.g. a null level from a record
        // with no "status_co2_level".
        if(Helper.isNonNegativeNumeric(mCO2Level))
            return mCO2Level;
        else{
            LogUtils.INSTANCE.d("app.devices", mName+" / "+mZone+" mCO2Level is "+mCO2Level);
            return "1";
        }
    }

    /**
     * Get status of Air Quality sensor
     *
     * @return PM2.5 level in ug/m^3, "1" if not numeric
     */
    public String getAQSLevel() {
        // Same rule as getCO2Level: a rejected PM2.5 value returns "1".
        if (Helper.isNonNegativeNumeric(mAQSLevel))
            return mAQSLevel;
        else {
            LogUtils.INSTANCE.d("app.devices", mName + " / " + mZone + " mAQSLevel is " + mAQSLevel);
            return "1";
        }
    }

    /**
     * Set status of Wireless Dimmer
     *
     * @param value Dimming level
     */
    public void setStatusDimLevel(String value) {
        // Stored without any check. getStatusDimLevel validates it when read.
        mStatusDimLevel = value;
    }

    /**
     * Get fault status of device
     *
     * @return status array
     */
    public ArrayList<String> getStatusFault() {
        // Null only when parsing stopped before the fault array. An empty list is then stored and
        // returned, so callers can iterate without a null check.
        if (mStatusFault == null) {
            mStatusFault = new ArrayList<>();
            mDebugString = mDebugString + "mStatusFault == null\n";
        }
        return mStatusFault;
    }

    /**
     * Get PANIC BUTTON button 1 status
     *
     * @return string
     */
    public String getSrespButton1() {
        // Each button getter fills a null field with "0" and notes it once in mDebugString.
        if (mSrespButton1 == null) {
            mSrespButton1 = "0";
            mDebugString = mDebugString + "mSrespButton1 == null\n";
        }
        return mSrespButton1;
    }

    /**
     * Get PANIC BUTTON button 2 status
     *
     * @return string
     */
    public String getSrespButton2() {
        if (mSrespButton2 == null) {
            mSrespButton2 = "0";
            mDebugString = mDebugString + "mSrespButton2 == null\n";
        }
        return mSrespButton2;
    }

    /**
     * Get PANIC BUTTON button 3 status
     *
     * @return string
     */
    public String getSrespButton3() {
        if (mSrespButton3 == null) {
            mSrespButton3 = "0";
            mDebugString = mDebugString + "mSrespButton3 == null\n";
        }
        return mSrespButton3;
    }

    /**
     * Get PANIC BUTTON button 4 status
     *
     * @return string
     */
    public String getSrespButton4() {
        if (mSrespButton4 == null) {
            mSrespButton4 = "0";
            mDebugString = mDebugString + "mSrespButton4 == null\n";
        }
        return mSrespButton4;
    }

    /**
     * Returns "0" for a null format. The constructor sets "C" when the key is absent, so null here
     * means parsing stopped before that key.
     */
    public String getTempFormat() {
        if (mTempFormat == null) {
            mTempFormat = "0";
            mDebugString = mDebugString + "mTempFormat == null\n";
        }
        return mTempFormat;
    }

    /**
     * Get mTemperature
     *
     * @return temperature, may be null
     */
    public String getTemperature() {
        // Unlike most getters, this one applies no fallback. It is null when "status_temp" was
        // missing or JSON null.
        return mTemperature;
    }

    /**
     * Get status1 of device
     *
     * @return string
     */
    public String getStatus1() {
        if (mStatus1 == null) {
            mStatus1 = "0";
            mDebugString = mDebugString + "mStatus1 == null\n";
        }
        return mStatus1;
    }

    /**
     * Get Thermostat mode
     *
     * @return off/heat/cool/automatic
     */
    public String getThermoMode() {
        // Both null and "-1" count as unset. Type number "100" then gets cool ("3"), and every
        // other type number gets auto ("1"). The choice is stored, so later calls return it
        // without repeating the check.
        if (mThermoMode == null || mThermoMode.equals("-1")) {
            if ("100".equals(mTypeID)){
                mThermoMode = Device.STATUS_THERMO_MODE_COOL;
            } else {
                mThermoMode = Device.STATUS_THERMO_MODE_AUTO;
            }
            mDebugString = mDebugString + "mThermoMode == null\n";
        }
        return mThermoMode;
    }

    /**
     * Get Taiseia mode
     *
     * @return cool/dry/fan/auto/heat
     */
    public String getTaiseiaMode() {
        // Same unset rule as getThermoMode, with auto ("3") as the only fallback.
        if (mTaiseiaMode == null || mTaiseiaMode.equals("-1")) {
            mTaiseiaMode = STATUS_TAISEIA_MODE_AUTO;
            mDebugString = mDebugString + "mTaiseiaMode == null\n";
        }
        return mTaiseiaMode;
    }


    /**
     * Check if a device is on or off
     *
     * @return TRUE if on/locked, FALSE if off/unlocked
     */
    public boolean isSwitchedOn() {
        // getType is used rather than mType, so a null type becomes "0" and falls through to the
        // switch branch. For a thermostat, "9003" reads as off, "3" as on, "0" as off and "240" as
        // on.
        if(getType().equals(TYPE_THERMOSTAT)) {
            return !(getThermoMode().startsWith(STATUS_THERMO_MODE_OFF_PREFIX) || getThermoMode().equals(STATUS_THERMO_MODE_OFF));
        } else if (getType().equals(TYPE_RADIATOR)) {
            return !(getThermoMode().startsWith(STATUS_THERMO_MODE_OFF_PREFIX) || getThermoMode().equals(STATUS_THERMO_MODE_OFF));
        } else if (getType().equals(TYPE_LOCK)) {
            return getStatusOpen().equals(STATUS_LOCKED);
        } else {
            return getStatusSwitch().equals(STATUS_ON);
        }
    }

    /**
     * Set a device to switched on
     */
    public void setSwitchedOn() {
        // A radiator always switches on to heat ("4"), whatever mode it held before.
        if (getType().equals(Device.TYPE_RADIATOR)) {
            mThermoMode = Device.STATUS_THERMO_MODE_HEAT;
        } else if(getType().equals(TYPE_THERMOSTAT)) {
            // Switching on strips the "9" off-prefix from a known off mode, e.g. "9003" becomes
            // cool "3". Any other value, including "0", is left as is, so a thermostat stored as
            // plain "0" still reads as off. mThermoMode must be non-null here, since a switch on a
            // null String throws NullPointerException; getThermoMode fills a null mode.
            switch (mThermoMode) {
                case "9001":
                    mThermoMode = Device.STATUS_THERMO_MODE_AUTO;
                    break;
                case "9003":
                    mThermoMode = Device.STATUS_THERMO_MODE_COOL;
                    break;
                case "9004":
                    mThermoMode = Device.STATUS_THERMO_MODE_HEAT;
                    break;
                case "9240":
                    mThermoMode = Device.STATUS_THERMO_MODE_AWAY;
                    break;
                default:
                    break;
            }
        } else if (getType().equals(TYPE_LOCK)) {
            mStatusOpen = Device.STATUS_LOCKED;
        } else {
            setStatusSwitch(Device.STATUS_ON);
        }
    }

    /**
     * Set a device to switched off
     */
    public void setSwitchedOff() {
        // A radiator always switches off to "9004", the off form of the heat mode that
        // setSwitchedOn restores.
        if (getType().equals(Device.TYPE_RADIATOR)) {
            mThermoMode = "9004";
        } else if(getType().equals(TYPE_THERMOSTAT)) {
            // Switching off adds the "9" prefix to a known active mode, e.g. heat "4" becomes
            // "9004", so setSwitchedOn can restore it later. A mode that is already off, or
            // unknown, is kept. The same non-null rule applies as in setSwitchedOn.
            switch (mThermoMode) {
                case "1":
                    mThermoMode = "9001";
                    break;
                case "3":
                    mThermoMode = "9003";
                    break;
                case "4":
                    mThermoMode = "9004";
                    break;
                case "240":
                    mThermoMode = "9240";
                    break;
                default:
                    break;
            }
        } else if (getType().equals(TYPE_LOCK)) {
            mStatusOpen = Device.STATUS_UNLOCKED;
        } else {
            setStatusSwitch(Device.STATUS_OFF);
        }
    }


    /**
     * Get DIO52 mode
     *
     * @return string
     */
    public String getDIO52Mode() {
        // The DIO52 getters return "" when the record had no dio52 extension.
        return mDIO52Mode;
    }

    /**
     * Get DIO52 str0
     *
     * @return string
     */
    public String getDIO52Str0() {
        return mDIO52Str0;
    }

    /**
     * Get DIO52 str1
     *
     * @return string
     */
    public String getDIO52Str1() {
        return mDIO52Str1;
    }

    /**
     * Get HWC Pin code
     *
     * @return pin
     */
    public String getHWCPin() {
        return mHWCPin;
    }
    /**
     * Get mThermoSetpointHeat value of a device
     *
     * @return string
     */
    public String getThermoSetpointHeat() {
        // Heat setpoints fall back to "900" and cool setpoints to "3200" when the stored value is
        // rejected. Both are returned as text for callers to interpret.
        if(Helper.isNonNegativeNumeric(mThermoSetpointHeat))
            return mThermoSetpointHeat;
        else{
            LogUtils.INSTANCE.d("app.devices", mName+" / "+mZone+" mThermoSetpointHeat is "+mThermoSetpointHeat);
            return "900";
        }
    }

    /**
     * Get mThermoSetpointCool value of a device
     *
     * @return string
     */
    public String getThermoSetpointCool() {
        if(Helper.isNonNegativeNumeric(mThermoSetpointCool))
            return mThermoSetpointCool;
        else{
            LogUtils.INSTANCE.d("app.devices", mName+" / "+mZone+" mThermoSetpointCool is "+mThermoSetpointCool);
            return "3200";
        }
    }

    /**
     * Get mThermoSetpointHeatAway value of a device
     *
     * @return string
     */
    public String getThermoSetpointHeatAway() {
        if(Helper.isNonNegativeNumeric(mThermoSetpointHeatAway))
            return mThermoSetpointHeatAway;
        else{
            LogUtils.INSTANCE.d("app.devices", mName+" / "+mZone+" mThermoSetpointHeatAway is "+mThermoSetpointHeatAway);
            return "900";
        }
    }

    /**
     * Get mThermoSetpointCoolAway value of a device
     *
     * @return string
     */
    public String getThermoSetpointCoolAway() {
        if(Helper.isNonNegativeNumeric(mThermoSetpointCoolAway))
            return mThermoSetpointCoolAway;
        else{
            LogUtils.INSTANCE.d("app.devices", mName+" / "+mZone+" mThermoSetpointCoolAway is "+mThermoSetpointCoolAway);
            return "3200";
        }
    }

    /**
     * Get mTaiseiaPower value of a device
     *
     * @return string
     */
    public String getTaiseiaPower() {
        // Taiseia getters return "" rather than "0" for a rejected or missing value, such as a key
        // absent from "saanet_status".
        if(Helper.isNonNegativeNumeric(mTaiseiaPower))
            return mTaiseiaPower;
        else{
            LogUtils.INSTANCE.d("app.devices", mName+" / "+mZone+" mTaiseiaPower is "+ mTaiseiaPower);
            return "";
        }
    }

    /**
     * Get mTaiseiaRoomTemp value of a device
     *
     * @return string
     */
    public String getTaiseiaRoomTemp() {
        if(Helper.isNonNegativeNumeric(mTaiseiaRoomTemp))
            return mTaiseiaRoomTemp;
        else{
            LogUtils.INSTANCE.d("app.devices", mName+" / "+mZone+" mTaiseiaRoomTemp is "+mTaiseiaRoomTemp);
            return "";
        }
    }

    /**
     * Get mTaiseiaTemp value of a device
     *
     * @return string
     */
    public String getTaiseiaTemp() {
        if(Helper.isNonNegativeNumeric(mTaiseiaTemp))
            return mTaiseiaTemp;
        else{
            LogUtils.INSTANCE.d("app.devices", mName+" / "+mZone+" mTaiseiaTemp is "+mTaiseiaTemp);
            return "";
        }
    }

    /**
     * Get mTaiseiaFan value of a device
     *
     * @return string
     */
    public String getTaiseiaFan() {
        if(Helper.isNonNegativeNumeric(mTaiseiaFan))
            return mTaiseiaFan;
        else{
            LogUtils.INSTANCE.d("app.devices", mName+" / "+mZone+" mTaiseiaFan is "+mTaiseiaFan);
            return "";
        }
    }

    /**
     * Get mTaiseiaEnergy value of a device
     *
     * @return string
     */
    public String getTaiseiaEnergy() {
        if(Helper.isNonNegativeNumeric(mTaiseiaEnergy))
            return mTaiseiaEnergy;
        else{
            LogUtils.INSTANCE.d("app.devices", mName+" / "+mZone+" mTaiseiaEnergy is "+mTaiseiaEnergy);
            return "";
        }
    }

    @Override
    @NonNull
    public String toString() {
        String result = "";
        // Walks every key of the stored record in its iteration order and writes one "key:value"
        // line per key. A key whose get fails is logged and skipped, so the rest still print.
        Iterator<String> keys = mJsonData.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                result += key + ":" + mJsonData.get(key).toString() + "\n";
            } catch (JSONException je) {
                Helper.logExecptionStackTrace(je);
            }
        }
        return result;
    }

    /**
     * The colour getters (hue, colour mode, colour temperature, saturation) return "0" for a
     * rejected value and leave the stored field unchanged.
     */
    public String getStatusHue() {
        if(Helper.isNonNegativeNumeric(mStatusHue))
            return mStatusHue;
        else{
            LogUtils.INSTANCE.d("app.devices", mName+" / "+mZone+" mStatusHue is "+mStatusHue);
            return "0";
        }
    }

    public void setStatusHue(String value) {
        mStatusHue = value;
    }

    public String getStatusCmode() {
        if(Helper.isNonNegativeNumeric(mStatusCmode))
            return mStatusCmode;
        else{
            LogUtils.INSTANCE.d("app.devices", mName+" / "+mZone+" mStatusCmode is "+mStatusCmode);
            return "0";
        }
    }

    public void setStatusCmode(String value) {
        mStatusCmode = value;
    }

    public String getStatusCtemp() {
        if(Helper.isNonNegativeNumeric(mStatusCtemp))
            return mStatusCtemp;
        else{
            LogUtils.INSTANCE.d("app.devices", mName+" / "+mZone+" mStatusCtemp is "+mStatusCtemp);
            return "0";
        }
    }

    public void setStatusCtemp(String value) {
        mStatusCtemp = value;
    }

    public String getStatusSaturation() {
        if(Helper.isNonNegativeNumeric(mStatusSaturation))
            return mStatusSaturation;
        else{
            LogUtils.INSTANCE.d("app.devices", mName+" / "+mZone+" mStatusSaturation is "+mStatusSaturation);
            return "0";
        }
    }

    public void setStatusSaturation(String value) {
        mStatusSaturation = value;
    }

    /**
     * A null scene trigger becomes "0" and is stored, like the identity getters.
     */
    public String getSceneTrigger() {
        if (mSceneTrigger == null) {
            mSceneTrigger = "0";
            mDebugString = mDebugString + "mSceneTrigger == null\n";
        }
        return mSceneTrigger;
    }

    public String getThermoFanMode() {
        // Empty counts as unset here too, so "" becomes fan auto "0" and is stored.
        if (mThermoFanMode == null || mThermoFanMode.isEmpty()) {
            mThermoFanMode = Device.STATUS_THERMO_FAN_MODE_AUTO;
            mDebugString = mDebugString + "mThermoFanMode == null\n";
        }
        return mThermoFanMode;
    }

    public void setThermoFanMode(String value) {
        mThermoFanMode = value;
    }

    public String getThermoScheduleSetting() {
        // Null or "" becomes no-schedule "0" and is stored.
        if (mThermoScheduleSetting == null || mThermoScheduleSetting.isEmpty()) {
            mThermoScheduleSetting = Device.STATUS_THERMO_SCHEDULE_NO_SCHEDULE;
            mDebugString = mDebugString + "mThermoScheduleSetting == null\n";
        }
        return mThermoScheduleSetting;
    }

    public void setThermoScheduleSetting(String value) {
        mThermoScheduleSetting = value;
    }

    @Nullable
    public String getRoomID() {
        // Both the literal text "null" and "" become Java null. The field is overwritten, so later
        // calls return null directly.
        if (mRoomID != null && mRoomID.equals("null")) {
            mRoomID = null;
        }
        if (mRoomID != null && mRoomID.equals("")) {
            mRoomID = null;
        }
        return mRoomID;
    }

    @Nullable
    public String getRoomName() {
        if (mRoomName != null && mRoomName.equals("null")) {
            mRoomName = null;
        }
        if (mRoomName != null && mRoomName.equals("")) {
            mRoomName = null;
        }
        return mRoomName;
    }

    /**
     * A device counts as a group exactly when its "tag" held something other than "", "null" or
     * nothing.
     */
    public boolean isGroup() {
        return getGroupID() != null;
    }

    public String getImageTree() {
        // Reads straight from the stored record. A missing key gives "false", and so does a null
        // record.
        return mJsonData != null ? mJsonData.optString("image_tree", "false") : "false";
    }

    @Nullable
    public String getGroupID() {
        if (mGroupID != null && mGroupID.equals("null")) {
            mGroupID = null;
        }
        if (mGroupID != null && mGroupID.equals("")) {
            mGroupID = null;
        }
        return mGroupID;
    }

    /**
     * Humidity returns "" for a rejected value, while lightness returns "0".
     */
    public String getStatusHumidity() {
        if(Helper.isNonNegativeNumeric(mHumidity))
            return mHumidity;
        else{
            LogUtils.INSTANCE.d("app.devices", mName+" / "+mZone+" mHumidity is "+mHumidity);
            return "";
        }
    }

    public String getLightness() {
        if (Helper.isNonNegativeNumeric(mLightness))
            return mLightness;
        else {
            LogUtils.INSTANCE.d("app.devices", mName + " / " + mZone + " lightness is " + mLightness);
            return "0";
        }
    }
    
    /**
     * Setpoint setters store any string without checks. The getters apply the numeric check and
     * fallbacks when read.
     */
    public void setThermoSetpointHeat(String thermoSetpointHeat) {
        mThermoSetpointHeat = thermoSetpointHeat;
    }

    public void setThermoSetpointCool(String thermoSetpointCool) {
        mThermoSetpointCool = thermoSetpointCool;
    }

    public void setThermoSetpointHeatAway(String thermoSetpointHeatAway) {
        mThermoSetpointHeatAway = thermoSetpointHeatAway;
    }

    public void setThermoSetpointCoolAway(String thermoSetpointCoolAway) {
        mThermoSetpointCoolAway = thermoSetpointCoolAway;
    }

    /**
     * Any string is accepted. Values starting with "9", or plain "0", read as off in isSwitchedOn.
     */
    public void setThermoMode(String thermoMode) {
        mThermoMode = thermoMode;
    }

    /**
     * Taiseia setters are unchecked as well. Their getters return "" for values Helper rejects.
     */
    public void setTaiseiaPower(String taiseiaPower){
        mTaiseiaPower = taiseiaPower;
    }

    public void setTaiseiaMode(String taiseiaMode){
        mTaiseiaMode = taiseiaMode;
    }

    public void setTaiseiaEnergy(String energy){
        mTaiseiaEnergy = energy;
    }

    public void setTaiseiaTemp(String temp){
        mTaiseiaTemp = temp;
    }

    public void setTaiseiaRoomTemp(String roomtemp){
        mTaiseiaRoomTemp = roomtemp;
    }

    public void setTaiseiaFan(String fan){
        mTaiseiaFan = fan;
    }

    /**
     * R1 and R3 cameras are both TYPE_IPCAM and differ only by hardware version. "" means R1,
     * including when "hwver" was absent from the record; anything else means R3.
     */
    public boolean isR1IPcam() {
        return mType.equals(Device.TYPE_IPCAM) && mHwver.equals("");
    }

    public boolean isR3Cam() {
        return mType.equals(Device.TYPE_IPCAM) && !mHwver.equals("");
    }

    public boolean isVDPCam() {
        return mType.equals(Device.TYPE_VDP);
    }

    /**
     * Normalises both ids before comparing. "XF:" and every colon are removed from the sid, colons
     * are removed from GlobalInfo's MAC, and case is ignored. So sid "XF:AB:CD" and MAC "ab:cd"
     * become "ABCD" and "abcd" and match. The firmware version from GlobalInfo must also start
     * with "Z".
     */
    public boolean isZSeriesCam(){
        String sid = getSid();
        String mac = GlobalInfo.INSTANCE.getSMacID().replace(":", "");
        if(sid != null) {
            sid = sid.replace("XF:", "").replace(":", "");
        }
        if(GlobalInfo.INSTANCE.getSFMVersion().startsWith("Z") && mac.equalsIgnoreCase(sid)) {
            return true;
        }
        return false;
    }

    /**
     * True when the normalised sid does not start with "001d94". startsWith is case-sensitive, so
     * an upper-case sid such as "001D94..." also returns true.
     */
    private boolean isNotClimaxCam() {
        String sid = getSid();
        if(sid != null) {
            sid = sid.replace("XF:", "").replace(":", "");

            if( !sid.startsWith("001d94") ){ // vendor MAC prefix
                return true;
            }
        }
        return false;
    }

    /**
     * Checks run in a fixed order and the first match wins, so a VDP is 3 even if its sid lacks
     * the prefix. The non-vendor check (6) applies only when the current flavor enables it. It
     * runs before the Z-series, R1 and R3 checks, so with it enabled a non-vendor IP camera is 6,
     * not 4 or 5.
     */
    public int getCamType() {
        // 2: Z series IPCAM
        // 3: VDP
        // 4: R1 IPCAM
        // 5: R3 IPCAM
        // 6: non-vendor camera
        // -1: none of the above
        int camType = -1;

        if (isVDPCam()) {
            camType = 3;
        } else if (FlavorFactory.getFlavorInstance().isCheckNonClimaxCam() && isNotClimaxCam()) {
            camType = 6;
        } else if (isZSeriesCam()) {
            camType = 2;
        } else if (isR1IPcam()) {
            camType = 4;
        } else if (isR3Cam()) {
            camType = 5;
        }

        return camType;
    }

    public ArrayList<String> getUPICName() {
        // Returns a copy, so callers can change the list without affecting this device. mUPICName
        // must be non-null, which holds once the constructor has reached it.
        return new ArrayList<String>(mUPICName);
    }

    public ArrayList<Character> getUPICType() {
        return new ArrayList<Character>(mUPICType);
    }

    public boolean isHWC_Device() {
        boolean ret = false;
        if (getType().equals(TYPE_DC)) {
            String[] splittedSID = getSid().split(":");
            String model = splittedSID[0];
        }
        return ret;
    }

    /**
     * Returns the stored mode text when Helper accepts it as non-negative numeric, otherwise logs
     * it and returns "0".
     */
    public String isDBTmode(){
        if(Helper.isNonNegativeNumeric(mDBTmode)){
            return mDBTmode;
        }else{
            LogUtils.INSTANCE.d("app.devices", mName+" / "+mZone+" mDBTmode is "+mDBTmode);
            return "0";
        }
    }
}
