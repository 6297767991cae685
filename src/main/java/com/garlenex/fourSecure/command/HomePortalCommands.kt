/*
 * Holds a fixed catalogue of named, read-only String values for the home portal commands, one
 * property per command. commandPrefix is read again from the string resource base_url through
 * UIHelper on every access. Every other property is a lazy delegate: it runs its own named
 * initializer on the first read and returns that same string from then on. The properties share no
 * mutable state, and the object imposes no order in which they must be read.
 */
package com.garlenex.fourSecure.command

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.UIHelper

/**
 * As a Kotlin object it has one shared instance, created on first use of any member. Creating it
 * only builds the 151 lazy holders and runs none of their initializers, so each property's cost is
 * paid on its own first read and a screen that reads three entries runs three initializers.
 */
object HomePortalCommands {
    /**
     * This is a custom getter with no backing field, so each read calls UIHelper.getResString
     * again and nothing is cached here. The result tracks whatever that call returns at that
     * moment, unlike the lazily fixed properties below.
     */
    val commandPrefix: String
        get() = UIHelper.getResString(R.string.base_url)

    /**
     * Each lazy property is wired to an initializer named after it, with the underscores removed
     * and Closure2 appended. For example, AUTH_MOBILE_TOKEN uses
     * HomePortalCommandsAUTHMOBILETOKENClosure2, and the pattern holds for every entry here. A new
     * entry should keep that pairing so the right initializer backs the right name.
     */
    val AUTH_MOBILE_TOKEN: String by lazy(HomePortalCommandsAUTHMOBILETOKENClosure2)

    /**
     * The default lazy mode is synchronized, so when several threads read this for the first time
     * at once, the initializer runs once and the other readers wait for its result.
     */
    val AUTH_LOGIN: String by lazy(HomePortalCommandsAUTHLOGINClosure2)

    /**
     * After the first successful read the string is stored and later reads skip the initializer.
     * Anything the initializer depends on is captured at that first read, and later changes to it
     * are not seen.
     */
    val AUTH_LOGOUT: String by lazy(HomePortalCommandsAUTHLOGOUTClosure2)

    /**
     * If the initializer throws, lazy stores nothing and the exception reaches the reader. The
     * next read runs the initializer again instead of returning a cached failure.
     */
    val AUTH_CHECK: String by lazy(HomePortalCommandsAUTHCHECKClosure2)

    val REGISTER_CHECK_USER_ID: String by lazy(HomePortalCommandsREGISTERCHECKUSERIDClosure2)

    /**
     * REGISTER_USER_POST, REGISTER_USER_PUT and REGISTER_USER_DELETE share a stem but are three
     * separate properties with three separate initializers, so editing one leaves the other two
     * unchanged.
     */
    val REGISTER_USER_POST: String by lazy(HomePortalCommandsREGISTERUSERPOSTClosure2)

    val REGISTER_USER_PUT: String by lazy(HomePortalCommandsREGISTERUSERPUTClosure2)

    val REGISTER_USER_DELETE: String by lazy(HomePortalCommandsREGISTERUSERDELETEClosure2)

    val REGISTER_FORGOT: String by lazy(HomePortalCommandsREGISTERFORGOTClosure2)

    val REGISTER_PANEL: String by lazy(HomePortalCommandsREGISTERPANELClosure2)

    val REGISTER_IPCAM: String by lazy(HomePortalCommandsREGISTERIPCAMClosure2)

    val REGISTER_LINK_USER_POST: String by lazy(HomePortalCommandsREGISTERLINKUSERPOSTClosure2)

    val REGISTER_LINK_PANEL_POST: String by lazy(HomePortalCommandsREGISTERLINKPANELPOSTClosure2)

    /**
     * The declared type is String, not String?, so the initializer must produce a non-null string
     * for callers to receive a value.
     */
    val REPORT_PUSH_TOKEN_GET: String by lazy(HomePortalCommandsREPORTPUSHTOKENGETClosure2)

    val REPORT_PUSH_TOKEN_DELETE: String by lazy(HomePortalCommandsREPORTPUSHTOKENDELETEClosure2)

    val PANEL_INFO: String by lazy(HomePortalCommandsPANELINFOClosure2)

    val USER_INFO: String by lazy(HomePortalCommandsUSERINFOClosure2)

    val USER_LANGUAGE_GET: String by lazy(HomePortalCommandsUSERLANGUAGEGETClosure2)

    val USER_REPORT_SETTINGS: String by lazy(HomePortalCommandsUSERREPORTSETTINGSClosure2)

    val USER_PUSHED: String by lazy(HomePortalCommandsUSERPUSHEDClosure2)

    val USER_INFO_POST: String by lazy(HomePortalCommandsUSERINFOPOSTClosure2)

    val USER_TIME_ZONE_POST: String by lazy(HomePortalCommandsUSERTIMEZONEPOSTClosure2)

    val USER_PASSWORD: String by lazy(HomePortalCommandsUSERPASSWORDClosure2)

    val USER_CHANGE_ROLE: String by lazy(HomePortalCommandsUSERCHANGEROLEClosure2)

    /**
     * Some names start with the verb, as here and in PUT_PANEL_INFO, POST_PANEL_DEVICE and
     * GET_PANEL_LEARNING, while others end with it. A search by suffix alone misses the first
     * kind.
     */
    val GET_USER_SMS_REPORT: String by lazy(HomePortalCommandsGETUSERSMSREPORTClosure2)

    val USER_SMS_REPORT: String by lazy(HomePortalCommandsUSERSMSREPORTClosure2)

    val USER_MAIL_REPORT: String by lazy(HomePortalCommandsUSERMAILREPORTClosure2)

    val GET_USER_MAIL_REPORT: String by lazy(HomePortalCommandsGETUSERMAILREPORTClosure2)

    val VOUCHER_LEVEL_GET: String by lazy(HomePortalCommandsVOUCHERLEVELGETClosure2)

    val VOUCHER_LEVEL_POST: String by lazy(HomePortalCommandsVOUCHERLEVELPOSTClosure2)

    val VOUCHER_LEVEL: String by lazy(HomePortalCommandsVOUCHERLEVELClosure2)

    val POST_BILLING_URL: String by lazy(HomePortalCommandsPOSTBILLINGURLClosure2)

    val PANELS_PANELS_DELETE: String by lazy(HomePortalCommandsPANELSPANELSDELETEClosure2)

    val PANELS_PANELS_GET: String by lazy(HomePortalCommandsPANELSPANELSGETClosure2)

    val PANELS_FAVORITE_POST: String by lazy(HomePortalCommandsPANELSFAVORITEPOSTClosure2)

    val PANELS_PANEL_POST: String by lazy(HomePortalCommandsPANELSPANELPOSTClosure2)

    val PANELS_PANEL_NAMES_PUT: String by lazy(HomePortalCommandsPANELSPANELNAMESPUTClosure2)

    val PANEL_ONLINE: String by lazy(HomePortalCommandsPANELONLINEClosure2)

    val PANEL_READY: String by lazy(HomePortalCommandsPANELREADYClosure2)

    val PANEL_MODE: String by lazy(HomePortalCommandsPANELMODEClosure2)

    val PANEL_FAULT: String by lazy(HomePortalCommandsPANELFAULTClosure2)

    val PANEL_DEVICES: String by lazy(HomePortalCommandsPANELDEVICESClosure2)

    val PANEL_DEVICE: String by lazy(HomePortalCommandsPANELDEVICEClosure2)

    val PANEL_DEVICES_NAME: String by lazy(HomePortalCommandsPANELDEVICESNAMEClosure2)

    val PANEL_DEVICE_STATUS: String by lazy(HomePortalCommandsPANELDEVICESTATUSClosure2)

    val PANEL_DEVICE_CONTROL: String by lazy(HomePortalCommandsPANELDEVICECONTROLClosure2)

    val POST_PANEL_DEVICE: String by lazy(HomePortalCommandsPOSTPANELDEVICEClosure2)

    val PANEL_DEVICE_PUT: String by lazy(HomePortalCommandsPANELDEVICEPUTClosure2)

    val PUT_PANEL_INFO: String by lazy(HomePortalCommandsPUTPANELINFOClosure2)

    val PANEL_ACCOUNT: String by lazy(HomePortalCommandsPANELACCOUNTClosure2)

    val PANEL_STATUS: String by lazy(HomePortalCommandsPANELSTATUSClosure2)

    val PANEL_AREA: String by lazy(HomePortalCommandsPANELAREAClosure2)

    val PANEL_PRIVATE_GROUP: String by lazy(HomePortalCommandsPANELPRIVATEGROUPClosure2)

    val PANEL_PRIVATE_GROUP_CHANGE: String by lazy(HomePortalCommandsPANELPRIVATEGROUPCHANGEClosure2)

    val PANEL_ACCOUNT_LIST: String by lazy(HomePortalCommandsPANELACCOUNTLISTClosure2)

    val PANEL_PASS_CODE: String by lazy(HomePortalCommandsPANELPASSCODEClosure2)

    val PANEL_PIN_CODE: String by lazy(HomePortalCommandsPANELPINCODEClosure2)

    val PANEL_PROVISION_GET: String by lazy(HomePortalCommandsPANELPROVISIONGETClosure2)

    val PANEL_MODE_POST: String by lazy(HomePortalCommandsPANELMODEPOSTClosure2)

    /**
     * SET_DEVICES_POST carries a verb-like word at both ends. Only the name and its paired
     * initializer tie it to anything, so renaming the property without renaming the initializer
     * breaks the naming pattern but not the code.
     */
    val SET_DEVICES_POST: String by lazy(HomePortalCommandsSETDEVICESPOSTClosure2)

    val NOTICE_SERVICE: String by lazy(HomePortalCommandsNOTICESERVICEClosure2)

    val MASTER_CODE_GET: String by lazy(HomePortalCommandsMASTERCODEGETClosure2)

    val MASTER_CODE_POST: String by lazy(HomePortalCommandsMASTERCODEPOSTClosure2)

    val MASTER_CODE_PUT: String by lazy(HomePortalCommandsMASTERCODEPUTClosure2)

    val PIN_CODE_ADD: String by lazy(HomePortalCommandsPINCODEADDClosure2)

    val PIN_CODE_PUT: String by lazy(HomePortalCommandsPINCODEPUTClosure2)

    val PIN_CODE_DELETE: String by lazy(HomePortalCommandsPINCODEDELETEClosure2)

    val PIN_CODE_BIND_FP: String by lazy(HomePortalCommandsPINCODEBINDFPClosure2)

    val EVENT_ALL: String by lazy(HomePortalCommandsEVENTALLClosure2)

    val EVENT_EVENT: String by lazy(HomePortalCommandsEVENTEVENTClosure2)

    val EVENT_UNREAD: String by lazy(HomePortalCommandsEVENTUNREADClosure2)

    val EVENT_READ: String by lazy(HomePortalCommandsEVENTREADClosure2)

    val EVENT_REPORT: String by lazy(HomePortalCommandsEVENTREPORTClosure2)

    val EVENT_CAPTURE: String by lazy(HomePortalCommandsEVENTCAPTUREClosure2)

    val EVENT_READ_ALL: String by lazy(HomePortalCommandsEVENTREADALLClosure2)

    /**
     * Each entry is a val with no setter, so callers cannot assign it. The cached value cannot be
     * reset while the loaded class lives, and the only way to change what it returns is to change
     * its initializer.
     */
    val GROUP_GROUP_DATA: String by lazy(HomePortalCommandsGROUPGROUPDATAClosure2)

    val GROUP_GROUP_DATA_DELETE: String by lazy(HomePortalCommandsGROUPGROUPDATADELETEClosure2)

    val GROUP_GROUP_DATA_POST: String by lazy(HomePortalCommandsGROUPGROUPDATAPOSTClosure2)

    val GROUP_GROUP_DATA_PUT: String by lazy(HomePortalCommandsGROUPGROUPDATAPUTClosure2)

    val GROUP_GROUP_DEVICES_DELETE: String by lazy(HomePortalCommandsGROUPGROUPDEVICESDELETEClosure2)

    val GROUP_GROUP_DEVICES_POST: String by lazy(HomePortalCommandsGROUPGROUPDEVICESPOSTClosure2)

    val GROUP_GROUP_DIMMER_POST: String by lazy(HomePortalCommandsGROUPGROUPDIMMERPOSTClosure2)

    val GROUP_GROUP_HUE_POST: String by lazy(HomePortalCommandsGROUPGROUPHUEPOSTClosure2)

    val GROUP_GROUP_RADIATOR_POST: String by lazy(HomePortalCommandsGROUPGROUPRADIATORPOSTClosure2)

    val GROUP_GROUP_SHUTTER_POST: String by lazy(HomePortalCommandsGROUPGROUPSHUTTERPOSTClosure2)

    val GROUP_GROUP_SWITCH_POST: String by lazy(HomePortalCommandsGROUPGROUPSWITCHPOSTClosure2)

    val GROUP_GROUP_THERMOSTAT_POST: String by lazy(HomePortalCommandsGROUPGROUPTHERMOSTATPOSTClosure2)

    val ROOM_ROOM_DATA: String by lazy(HomePortalCommandsROOMROOMDATAClosure2)

    val ROOM_ROOM_DATA_DELETE: String by lazy(HomePortalCommandsROOMROOMDATADELETEClosure2)

    val ROOM_ROOM_DATA_POST: String by lazy(HomePortalCommandsROOMROOMDATAPOSTClosure2)

    val ROOM_ROOM_DATA_PUT: String by lazy(HomePortalCommandsROOMROOMDATAPUTClosure2)

    val ROOM_ROOM_DEVICES_DELETE: String by lazy(HomePortalCommandsROOMROOMDEVICESDELETEClosure2)

    val ROOM_ROOM_DEVICES_POST: String by lazy(HomePortalCommandsROOMROOMDEVICESPOSTClosure2)

    val ROOM_ROOM_DEVICES_PUT: String by lazy(HomePortalCommandsROOMROOMDEVICESPUTClosure2)

    val ROOM_UNUSED_DEVICES: String by lazy(HomePortalCommandsROOMUNUSEDDEVICESClosure2)

    val ROOM_IMAGE: String by lazy(HomePortalCommandsROOMIMAGEClosure2)

    val HA_RULES: String by lazy(HomePortalCommandsHARULESClosure2)

    val HA_RULE_POST: String by lazy(HomePortalCommandsHARULEPOSTClosure2)

    val HA_RULE_DELETE: String by lazy(HomePortalCommandsHARULEDELETEClosure2)

    val HA_SCENES: String by lazy(HomePortalCommandsHASCENESClosure2)

    val HA_RULE_PUT: String by lazy(HomePortalCommandsHARULEPUTClosure2)

    val HA_RULE_ENABLE: String by lazy(HomePortalCommandsHARULEENABLEClosure2)

    val HA_SCENE_APPLY: String by lazy(HomePortalCommandsHASCENEAPPLYClosure2)

    val HA_SCENE_DELETE: String by lazy(HomePortalCommandsHASCENEDELETEClosure2)

    val HA_SCENE: String by lazy(HomePortalCommandsHASCENEClosure2)

    val HA_SCENE_POST: String by lazy(HomePortalCommandsHASCENEPOSTClosure2)

    val DEVICE_TAISEIA: String by lazy(HomePortalCommandsDEVICETAISEIAClosure2)

    val DEVICE_DBT_DEVICETYPE: String by lazy(HomePortalCommandsDEVICEDBTDEVICETYPEClosure2)

    val DEVICE_UPIC5_CONTROL: String by lazy(HomePortalCommandsDEVICEUPIC5CONTROLClosure2)

    val DEVICE_UPIC5_ITEM: String by lazy(HomePortalCommandsDEVICEUPIC5ITEMClosure2)

    val DEVICE_THERMOSTAT: String by lazy(HomePortalCommandsDEVICETHERMOSTATClosure2)

    val DEVICE_TOTAL_ENERGY: String by lazy(HomePortalCommandsDEVICETOTALENERGYClosure2)

    val DEVICE_WSS_CONTROL: String by lazy(HomePortalCommandsDEVICEWSSCONTROLClosure2)

    val DEVICE_WSS_SET: String by lazy(HomePortalCommandsDEVICEWSSSETClosure2)

    /**
     * IPCAM_P2P_VIDEO and its _DELETE and _PUT forms further down are independent lazies. A caller
     * that reads only the _DELETE form never runs the plain form's initializer.
     */
    val IPCAM_DEVICE: String by lazy(HomePortalCommandsIPCAMDEVICEClosure2)

    val IPCAM_CHECK_CONNECTION: String by lazy(HomePortalCommandsIPCAMCHECKCONNECTIONClosure2)

    val IPCAM_MEDIA_IMG: String by lazy(HomePortalCommandsIPCAMMEDIAIMGClosure2)

    val IPCAM_MEDIA_VIDEO: String by lazy(HomePortalCommandsIPCAMMEDIAVIDEOClosure2)

    val IPCAM_KEY: String by lazy(HomePortalCommandsIPCAMKEYClosure2)

    val IPCAM_BEEP: String by lazy(HomePortalCommandsIPCAMBEEPClosure2)

    val IPCAM_P2P_VIDEO: String by lazy(HomePortalCommandsIPCAMP2PVIDEOClosure2)

    val IPCAM_P2P_VIDEO_DELETE: String by lazy(HomePortalCommandsIPCAMP2PVIDEODELETEClosure2)

    val IPCAM_P2P_VIDEO_PUT: String by lazy(HomePortalCommandsIPCAMP2PVIDEOPUTClosure2)

    val IPCAM_ANSWER: String by lazy(HomePortalCommandsIPCAMANSWERClosure2)

    val IPCAM_HANGUP: String by lazy(HomePortalCommandsIPCAMHANGUPClosure2)

    val IPCAM_SPEAK_OP: String by lazy(HomePortalCommandsIPCAMSPEAKOPClosure2)

    val IPCAM_RECORD_VIDEO: String by lazy(HomePortalCommandsIPCAMRECORDVIDEOClosure2)

    val IPCAM_VIDEO: String by lazy(HomePortalCommandsIPCAMVIDEOClosure2)

    val IPCAM_LIMIT: String by lazy(HomePortalCommandsIPCAMLIMITClosure2)

    val IPCAM_NIGHT_MODE: String by lazy(HomePortalCommandsIPCAMNIGHTMODEClosure2)

    val IPCAM_SETTING: String by lazy(HomePortalCommandsIPCAMSETTINGClosure2)

    val IPCAM_RECORD_VIDEO_CONTROL: String by lazy(HomePortalCommandsIPCAMRECORDVIDEOCONTROLClosure2)

    val IPCAM_SD_CARD_RECORDING: String by lazy(HomePortalCommandsIPCAMSDCARDRECORDINGClosure2)

    val SCAIP_POST: String by lazy(HomePortalCommandsSCAIPPOSTClosure2)

    val SCAIP_GET: String by lazy(HomePortalCommandsSCAIPGETClosure2)

    val SCAIP_REGISTER: String by lazy(HomePortalCommandsSCAIPREGISTERClosure2)

    val SCAIP_STATUS_POST: String by lazy(HomePortalCommandsSCAIPSTATUSPOSTClosure2)

    val POST_PANEL_LEARNING: String by lazy(HomePortalCommandsPOSTPANELLEARNINGClosure2)

    val GET_PANEL_LEARNING: String by lazy(HomePortalCommandsGETPANELLEARNINGClosure2)

    val SMART_ALERT_POST: String by lazy(HomePortalCommandsSMARTALERTPOSTClosure2)

    val SMART_ALERT_GET: String by lazy(HomePortalCommandsSMARTALERTGETClosure2)

    val GEOFENCING_POST: String by lazy(HomePortalCommandsGEOFENCINGPOSTClosure2)

    val GEOFENCING_GET: String by lazy(HomePortalCommandsGEOFENCINGGETClosure2)

    val GEOFENCING_STATUS_POST: String by lazy(HomePortalCommandsGEOFENCINGSTATUSPOSTClosure2)

    /**
     * The MEDICAL entries follow the same one-holder-per-name rule. Reading MEDICAL_GET_USER does
     * not initialize MEDICAL_POST_USER or MEDICAL_DELETE_USER; each waits for its own first read.
     */
    val MEDICAL_GET_LAST_RECORD: String by lazy(HomePortalCommandsMEDICALGETLASTRECORDClosure2)

    val MEDICAL_GET_HISTORY: String by lazy(HomePortalCommandsMEDICALGETHISTORYClosure2)

    val MEDICAL_GET_USER: String by lazy(HomePortalCommandsMEDICALGETUSERClosure2)

    val MEDICAL_POST_USER: String by lazy(HomePortalCommandsMEDICALPOSTUSERClosure2)

    val MEDICAL_DELETE_USER: String by lazy(HomePortalCommandsMEDICALDELETEUSERClosure2)

    val MEDICAL_POST_USER_NAME: String by lazy(HomePortalCommandsMEDICALPOSTUSERNAMEClosure2)

    /**
     * Declaration order inside the object decides only the order in which the lazy holders are
     * built, never when initializers run, so a new entry can go anywhere in the list.
     */
    val BPDR_BIND_RF_POST: String by lazy(HomePortalCommandsBPDRBINDRFPOSTClosure2)

}
