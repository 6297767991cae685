package com.garlenex.fourSecure.command

/**
 * provides predefined VDP commands.
 */
object VDPCommands {
    /**
     * VDP command prefix: R.string.vdp_command_prefix (the camera's own AP, http://192.168.88.1/ on a device)
     */
    val VDP_COMMAND_PREFIX by lazy { com.garlenex.fourSecure.helpers.UIHelper.getResString(com.garlenex.fourSecure.R.string.vdp_command_prefix) }

    /**
     * fetch wireless sites
     * action/wlSiteSurveyList
     */
    val ACTION_WLSITESURVEYLIST by lazy { "GET:action/wlSiteSurveyList" }

    /**
     * reset
     * action/reset
     */
    val ACTION_RESET by lazy { "GET:action/reset" }

    /**
     * send wireless connect
     * action/wirelessConnect
     */
    val ACTION_WIRELESS_CONNECT by lazy { "POST:action/wirelessConnect" }

    /**
     * send wireless post
     * action/wirelessPost
     */
    val ACTION_WIRELESS_POST by lazy { "POST:action/wirelessPost" }

    /**
     * do learning
     * action/doLearn
     */
    val ACTION_DO_LEARN by lazy { "POST:action/doLearn" }

    /**
     * connect test
     * action/wirelessTestConnect
     */
    val ACTION_WIRELESS_TEST_CONNECT by lazy { "POST:action/wirelessTestConnect" }
}
