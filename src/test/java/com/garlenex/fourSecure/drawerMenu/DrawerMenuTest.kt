/*
 * Exercises the right drawer's screens: each test logs in through main() or login(), walks to a
 * screen by clicking views, acts on it, then checks the seeded server's user or panel JSON. Drawer
 * screens are chained with open(), which clicks a view and returns the activity that click
 * started, while dialogs are driven with dialog(), pick(), ok() and okTwice(). Screens the "us"
 * flavor keeps out of its drawer are started directly after login with start(). Tests that need
 * another flavor swap it with useFlavor and restore it in a finally block, since this class has no
 * After step that would.
 */
package com.garlenex.fourSecure.drawerMenu

import android.app.Activity
import android.support.design.widget.TabLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.garlenex.fourSecure.AppTest
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.allDevicesTab.row
import com.garlenex.fourSecure.allDevicesTab.useFlavor
import com.garlenex.fourSecure.drawerMenu.panelManagement.PanelManagementActivity
import com.garlenex.fourSecure.drawerMenu.service.ServicePaymentActivity
import com.garlenex.fourSecure.drawerMenu.service.basic.ServiceBasicActivity
import com.garlenex.fourSecure.drawerMenu.service.premium.ServicePremiumActivity
import com.garlenex.fourSecure.drawerMenu.service.premium.ServicePremiumFragment
import com.garlenex.fourSecure.drawerMenu.service.premiumPlus.ServicePremiumPlusActivity
import com.garlenex.fourSecure.drawerMenu.smartalert.AutoReminderActivity
import com.garlenex.fourSecure.drawerMenu.smartalert.GeoFencingFragment
import com.garlenex.fourSecure.drawerMenu.smartalert.GeofenceSelectActivity
import com.garlenex.fourSecure.drawerMenu.smartalert.SmartAlertActivity
import com.garlenex.fourSecure.drawerMenu.userinfo.PanelLocationActivity
import com.garlenex.fourSecure.drawerMenu.userinfo.PanelLocationInfo
import com.garlenex.fourSecure.drawerMenu.userinfo.TimeZoneActivity
import com.garlenex.fourSecure.flavor.FlavorBPFlavor
import com.garlenex.fourSecure.flavor.FlavorNTactFlavor
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The right drawer's screens of the "us" flavor, each reached from the login; screens that flavor hides are started directly. */
class DrawerMenuTest : AppTest() {
    /**
     * performClick returns true only when a click listener ran, so the wait also covers screens
     * that attach their listeners late; next(from) then returns the activity the click started.
     */
    private fun open(from: Activity, id: Int): Activity { waitUntil { from.findViewById<View>(id).performClick() }; return next(from) }
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun type(a: Activity, id: Int, s: String) = a.findViewById<EditText>(id).setText(s)
    /** A dialog's OnShowListener (which often sets its buttons' listeners) runs on the looper after show(). */
    private fun dialog(): AlertDialog { waitUntil { alert() != null }; return alert()!! }
    /** The main screen; the login screen's "uncheck remember me" warning (shown on every login without remember me) dismissed. */
    private fun main() = login().also { ShadowDialog.getShownDialogs().forEach { it.dismiss() } }
    /**
     * Clicks item [i] of the list dialog on screen, using a view freshly made by its adapter, so
     * the dialog's item listener runs as for a tap.
     */
    private fun pick(i: Int) = dialog().listView.let { it.performItemClick(it.adapter.getView(i, null, it), i, i.toLong()) }
    private fun ok() = dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    /** OK on this dialog, then on the one its answer shows. */
    private fun okTwice() { val d = dialog(); ok(); waitUntil { alert().let { it != null && it !== d } }; ok() }
    /** [from]'s result delivered to [to], which started it for a result. */
    private fun returned(from: Activity, to: Activity) = shadowOf(to).receiveResult(from.intent, shadowOf(from).resultCode, shadowOf(from).resultIntent)
    /**
     * The user entry in the server state with login id [id]; "demo" is the account whose password
     * the tests type as the current one.
     */
    private fun user(id: String = "demo"): JsonObject = server.state().user(id)
    private fun userInfo(): Activity {
        // The user info screen is reached through the panel switcher, and its header is used only
        // after the panel name has loaded.
        val panels = open(main(), R.id.switch_panel_image_view)
        waitUntil { text(panels, R.id.name_text_view).isNotEmpty() }
        return open(panels, R.id.user_header)
    }

    @Test
    fun aboutShowsThePanel() {
        val about = open(main(), R.id.about)
        // The About screen fills in from the server; the report code, MAC and dealer all come from
        // the seed.
        waitUntil { text(about, R.id.report_text_view) == "1234" }
        assertEquals("00:1d:94:0a:0b:0c", text(about, R.id.mac_text_view))
        assertEquals("Demo dealer", text(about, R.id.dealer_text_view))
    }

    @Test
    fun changePassword() {
        val change = open(userInfo(), R.id.password_block)
        type(change, R.id.account_current_password_editText, "demo1234")
        type(change, R.id.account_new_password_editText, "newpass99")
        type(change, R.id.account_confirm_password_editText, "newpass99")
        change.findViewById<View>(R.id.account_password_save_button).performClick()
        // The alert marks the server's answer; only then is the stored password checked.
        waitUntil { alert() != null }
        assertEquals("newpass99", user().get("password").asString)
    }

    @Test
    fun changePasswordRefusesAWrongOldPasswordOrAMismatch() {
        val change = open(userInfo(), R.id.password_block)
        type(change, R.id.account_current_password_editText, "demo1234")
        type(change, R.id.account_new_password_editText, "newpass99")
        type(change, R.id.account_confirm_password_editText, "newpass98")
        change.findViewById<View>(R.id.account_password_save_button).performClick()
        // A mismatch between the new and the confirmed password is asserted without waiting,
        // because it is caught before any request.
        assertEquals(change.getString(R.string.v2_mg_confirm_password_failed), text(change, R.id.wrong_password_reminder_text_view))
        type(change, R.id.account_current_password_editText, "wrong")
        type(change, R.id.account_confirm_password_editText, "newpass99")
        change.findViewById<View>(R.id.account_password_save_button).performClick()
        // A wrong current password needs the server's answer, so this check is waited for.
        waitUntil { text(change, R.id.wrong_password_reminder_text_view) == change.getString(R.string.v2_mg_pw_wrong) }
        // Neither attempt changed the stored password.
        assertEquals("demo1234", user().get("password").asString)
    }

    @Test
    fun slaveAccountsAddAndLink() {
        // A second existing user, so the link option below has an account to link to.
        server.state().users().add(JsonObject().apply { addProperty("id", "neighbour"); addProperty("user_id", "7"); addProperty("password", "pass1234") })
        val accounts = open(main(), R.id.account_list)
        // The empty hint confirms that the account list starts with no slave accounts.
        waitUntil { accounts.findViewById<View>(R.id.empty_hint_text_view).visibility == View.VISIBLE }
        accounts.findViewById<View>(R.id.add_slave_user_button).performClick()
        // Item 0 creates a new account from user id, password and e-mail; item 1 below links an
        // existing account with user id and password.
        pick(0)
        dialog().findViewById<EditText>(R.id.userid_editText)!!.setText("kid01")
        dialog().findViewById<EditText>(R.id.password_editText)!!.setText("kidpass1")
        dialog().findViewById<EditText>(R.id.email_editText)!!.setText("kid@example.com")
        // The first OK submits, and the second confirms the dialog that reports the result.
        okTwice()
        accounts.findViewById<View>(R.id.add_slave_user_button).performClick()
        pick(1)
        dialog().findViewById<EditText>(R.id.userid_editText)!!.setText("neighbour")
        dialog().findViewById<EditText>(R.id.password_editText)!!.setText("pass1234")
        okTwice()
        val list = accounts.findViewById<android.view.ViewGroup>(R.id.slave_accounts)
        waitUntil { list.childCount == 2 }
        // The list shows the linked account first, then the created one.
        assertEquals(listOf("neighbour", "kid01"), (0..1).map { (list.getChildAt(it).findViewById<TextView>(R.id.id_text_view)).text.toString() })
        val delete = open(accounts, R.id.delete_slave_user_button)
        val rows = delete.findViewById<RecyclerView>(R.id.account_recycler_view)
        waitUntil { rows.childCount == 2 }
        // In this list the second row is kid01; deleting it leaves that user with no panels.
        rows.getChildAt(1).findViewById<View>(R.id.delete_select_check_box).performClick()
        delete.findViewById<View>(R.id.delete_button).performClick()
        ok()
        waitUntil { user("kid01").getAsJsonArray("panels").size() == 0 }
    }

    @Test
    fun linkingWithWrongPasswordsOpensTheCaptcha() {
        server.state().users().add(JsonObject().apply { addProperty("id", "neighbour"); addProperty("user_id", "7"); addProperty("password", "pass1234") })
        val accounts = open(main(), R.id.account_list)
        // Three link attempts with a wrong password, each waited on before the next.
        repeat(3) {
            accounts.findViewById<View>(R.id.add_slave_user_button).performClick()
            pick(1)
            dialog().findViewById<EditText>(R.id.userid_editText)!!.setText("neighbour")
            dialog().findViewById<EditText>(R.id.password_editText)!!.setText("wrong")
            ok()
            // On try n (counting from 0) the wait ends when a toast pushes the count past n or
            // when an activity has been started; on the third try (n = 2) that activity is the
            // captcha screen.
            waitUntil { shadowOf(accounts).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > it }
        }
        // Compared by class name, the activity the failed tries started is the login captcha
        // screen.
        assertEquals(com.garlenex.fourSecure.login.LoginCaptchaActivity::class.java.name, next(accounts).javaClass.name)
    }

    @Test
    fun userInfoEmailAndPhone() {
        val info = userInfo()
        // The e-mail row shows the seeded address once the screen has loaded.
        waitUntil { (info.findViewById<TextView>(R.id.email_textview)).text.toString() == "demo@example.com" }
        info.findViewById<View>(R.id.email_block).performClick()
        dialog().findViewById<EditText>(R.id.email_editText)!!.setText("new@example.com")
        ok()
        // The new address is saved to the user's mail_address, and the phone number below to
        // mobile_phone.
        waitUntil { user().get("mail_address").asString == "new@example.com" }
        val phone = open(info, R.id.phone_block)
        type(phone, R.id.account_no_editText, "5550199")
        phone.findViewById<View>(R.id.btn_save).performClick()
        waitUntil { user().get("mobile_phone").asString == "5550199" }
    }

    @Test
    fun notificationsVdpCallToggle() {
        val notifications = open(main(), R.id.notification_setting)
        // Door phone calls start enabled; item 1 of the dialog turns them off, which is stored as
        // send_voip_report "0".
        waitUntil { text(notifications, R.id.vdp_status) == notifications.getString(R.string.v2_enable) }
        notifications.findViewById<View>(R.id.vdp_push_button).performClick()
        pick(1)
        ok()
        waitUntil { user().get("send_voip_report")?.asString == "0" }
    }

    @Test
    fun notificationsPushLevel() {
        val push = open(open(main(), R.id.notification_setting), R.id.push_setting_button)
        // Push starts at All; picking item 1 is stored as send_pn_report "1".
        waitUntil { text(push, R.id.push_status_text_view) == push.getString(R.string.v2_all) }
        push.findViewById<View>(R.id.push_status_block).performClick()
        pick(1)
        ok()
        waitUntil { user().get("send_pn_report")?.asString == "1" }
    }

    @Test
    fun notificationsPhonesThatReceivePushRemoved() {
        // One phone token is added to the demo user before the screen loads the list.
        user().add("mobile_tokens", com.google.gson.JsonArray().apply { add(JsonObject().apply { addProperty("id", "m1"); addProperty("token", "t1"); addProperty("type", "fcm"); addProperty("account", "demo"); addProperty("phone_model", "Pixel"); addProperty("phone_name", "Kitchen phone") }) })
        val phones = open(open(open(main(), R.id.notification_setting), R.id.push_setting_button), R.id.delete_mobile_device_image_view)
        val rows = phones.findViewById<RecyclerView>(R.id.mobile_device_info_recycler_view)
        // Two rows are expected, the added phone among them; its row is found by the model and
        // name text, not by position.
        waitUntil { rows.childCount == 2 }
        val row = (0 until rows.childCount).map { rows.getChildAt(it) }.first { it.findViewById<TextView>(R.id.bottom_text_view).text == "Pixel / Kitchen phone" }
        row.findViewById<View>(R.id.delete_select_check_box).performClick()
        phones.findViewById<View>(R.id.delete_button).performClick()
        ok()
        // Deleting removes only the token with id m1.
        waitUntil { user().getAsJsonArray("mobile_tokens").none { it.asJsonObject.get("id").asString == "m1" } }
    }

    /** The notifications' e-mail or SMS report screen: an extra receiver added, listed, then removed. */
    private fun extraReceiver(button: Int, list: Int, edit: Int, value: String, key: String, field: String) {
        val report = open(open(main(), R.id.notification_setting), button)
        val add = open(report, R.id.add_group)
        type(add, R.id.name_editText, "Office")
        type(add, edit, value)
        add.findViewById<View>(R.id.btn_save).performClick()
        // Saving closes the add screen once the server has answered.
        waitUntil { add.isFinishing }
        // Only the end is compared, so the stored value may hold more in front of the typed one.
        org.junit.Assert.assertTrue(user().getAsJsonArray(key)[0].asJsonObject.get(field).asString.endsWith(value))
        // The report screen gets the add screen's result, after which it lists the new receiver.
        returned(add, report)
        waitUntil { report.findViewById<android.view.ViewGroup>(list).childCount == 1 }
        val remove = open(report, R.id.delete_group)
        val rows = remove.findViewById<RecyclerView>(R.id.recycler_view)
        // With one receiver the delete list has two children, and the receiver is the second.
        waitUntil { rows.childCount == 2 }
        rows.getChildAt(1).findViewById<View>(R.id.delete_select).performClick()
        remove.findViewById<View>(R.id.delete_button).performClick()
        // The receiver array is empty again after the delete.
        waitUntil { user().getAsJsonArray(key).size() == 0 }
    }

    @Test
    fun notificationsExtraEmailAddedAndRemoved() = extraReceiver(R.id.email_report_button, R.id.extra_mails, R.id.extral_email_editText, "office@example.com", "extra_mail", "mail_address")

    @Test
    fun notificationsExtraSmsAddedAndRemoved() = extraReceiver(R.id.sms_report_button, R.id.extra_sms, R.id.extral_sms_editText, "5550123", "extra_sms", "mobile_phone")

    @Test
    fun startupPageOpensTheChosenTab() {
        val startup = open(main(), R.id.startup)
        startup.findViewById<View>(R.id.startup_button).performClick()
        // The Events entry is found by its label, not by a fixed position.
        val events = (0 until dialog().listView.count).first { dialog().listView.getItemAtPosition(it) == startup.getString(R.string.v2_hd_event) }
        pick(events)
        ok()
        // The choice shows on the startup screen right after OK.
        assertEquals(startup.getString(R.string.v2_hd_event), text(startup, R.id.startup_current))
        // A freshly started main activity opens on the chosen tab, which must be the last one.
        val tabs = start(com.garlenex.fourSecure.MainActivity::class.java).findViewById<TabLayout>(R.id.tabs)
        assertEquals(tabs.tabCount - 1, tabs.selectedTabPosition)
    }

    // the "us" flavor hides the items below in its drawer (isShowPanelManagement, isShowServiceAndPayment, isSupportAutoReminder): started directly after the login
    @Test
    fun panelManagementRenamesThePanel() {
        main()
        // Started through the activity's own newIntent, so it gets the intent the app would build.
        val panel = start(PanelManagementActivity::class.java, PanelManagementActivity.newIntent(application()))
        // The seeded panel's name "Home" shows first.
        waitUntil { text(panel, R.id.panel_name_text_view) == "Home" }
        val rename = open(panel, R.id.panel_name_layout)
        type(rename, R.id.device_name_edit_text, "Cabin")
        rename.findViewById<View>(R.id.save_button).performClick()
        // Renaming updates the first panel's name in the server state.
        waitUntil { server.state().panels()[0].asJsonObject.get("name").asString == "Cabin" }
    }

    // only the NTact flavor shows these two in the user info screen (isShowTimeZone, isShowPanelLocation)
    @Test
    fun userInfoTimeZone() {
        main()
        // Started with an empty current zone; position 1 of the spinner is saved as
        // Pacific/Honolulu.
        val zone = start(TimeZoneActivity::class.java, TimeZoneActivity.newIntent(application(), ""))
        zone.findViewById<android.widget.Spinner>(R.id.time_zone_spinner).setSelection(1)
        zone.findViewById<View>(R.id.btn_save).performClick()
        waitUntil { user().get("timezone")?.asString == "Pacific/Honolulu" }
    }

    @Test
    fun userInfoPanelLocation() {
        main()
        val location = start(PanelLocationActivity::class.java, PanelLocationActivity.newIntent(application(),
                PanelLocationInfo("1 Main St", "", "Springfield", "IL", "62701")))
        type(location, R.id.address_text_field, "2 Oak Ave")
        location.findViewById<View>(R.id.btn_save).performClick()
        waitUntil { user().get("address")?.asString == "2 Oak Ave" }
        assertEquals("IL", user().get("state").asString)
    }

    @Test
    fun servicePlanShowsTheLevelAndRedeemsAVoucher() {
        main()
        val plan = start(ServicePaymentActivity::class.java, ServicePaymentActivity.newIntent(application()))
        val levels = plan.findViewById<RecyclerView>(R.id.voucher_level_recycler_view)
        // This flavor lists two plan levels, and the first is marked as current.
        waitUntil { levels.childCount == 2 && levels.getChildAt(0).findViewById<View>(R.id.check_image_view).visibility == View.VISIBLE }
        levels.getChildAt(1).findViewById<View>(R.id.root_view).performClick()
        // The second level opens the premium screen.
        val premium = next(plan) as ServicePremiumActivity
        // the voucher form is the BP flavor's premium screen
        premium.supportFragmentManager.beginTransaction().replace(R.id.fragment_container, ServicePremiumFragment.newInstance()).commitNow()
        homeportal.State.obj(server.state().root, "vouchers").addProperty("DEMO-PREMIUM", "1")   // the start seed sells nothing
        type(premium, R.id.promotion_editText, "DEMO-PREMIUM")
        premium.findViewById<android.widget.CheckBox>(R.id.agree_terms_checkBox).isChecked = true
        premium.findViewById<View>(R.id.apply_button).performClick()
        // The voucher raises the server's level to "1".
        waitUntil { server.state().voucherLevel == "1" }
    }

    @Test
    fun servicePlanOpensEachLevelOfTheFlavor() {
        main()
        // useFlavor returns the flavor it replaced, and the finally block puts it back, so later
        // tests run under the build's flavor even if this one fails.
        val us = useFlavor(FlavorNTactFlavor())   // the flavor that sells Premium Plus too
        try {
            val plan = start(ServicePaymentActivity::class.java, ServicePaymentActivity.newIntent(application()))
            val levels = plan.findViewById<RecyclerView>(R.id.voucher_level_recycler_view)
            // This flavor lists three levels.
            waitUntil { levels.childCount == 3 && levels.getChildAt(0).findViewById<View>(R.id.check_image_view).visibility == View.VISIBLE }
            // Each level's row must start its own screen; next(plan) takes each started activity
            // in turn.
            for ((i, screen) in listOf(ServiceBasicActivity::class.java, ServicePremiumActivity::class.java, ServicePremiumPlusActivity::class.java).withIndex()) {
                levels.getChildAt(i).findViewById<View>(R.id.root_view).performClick()
                assertEquals(screen, next(plan).javaClass)
            }
        } finally { useFlavor(us) }
    }

    @Test
    fun autoReminderOnAndOff() {
        // The test keeps this object and reads the flag the app writes into it.
        val alert = JsonObject().apply { addProperty("smart_alert_enable", "1") }
        server.state().panels()[0].asJsonObject.add("smart_alert", alert)
        main()
        val reminder = start(AutoReminderActivity::class.java, AutoReminderActivity.newIntent(application()))
        val toggle = reminder.findViewById<android.support.v7.widget.SwitchCompat>(R.id.auto_reminder_toggle)
        // The toggle starts on, as seeded; the two clicks turn it off and on again, and each
        // change is saved before the next.
        waitUntil { toggle.isChecked }
        toggle.performClick()
        waitUntil { alert.get("smart_alert_enable").asString == "0" }
        toggle.performClick()
        waitUntil { alert.get("smart_alert_enable").asString == "1" }
    }

    /**
     * The first panel's PIN codes, as JSON objects.
     */
    private fun pins() = server.state().panels()[0].asJsonObject.getAsJsonArray("pin_codes").map { it.asJsonObject }
    /**
     * The PIN at [area] and [no], or null if there is none.
     */
    private fun pin(area: String, no: String) = pins().firstOrNull { it.get("area").asString == area && it.get("no").asString == no }

    /** The drawer's codes (or bypass) item: all areas disarmed, then the master code typed on the dialog's keypad. */
    private fun codes(master: String, item: Int = R.id.code): Activity {
        // The master code that the keypad entry must match.
        server.state().panels()[0].asJsonObject.addProperty("master_code", "5678")
        val main = main().also { waitUntil { it.findViewById<View>(item).performClick() } }   // the drawer is set up after the service-plan answer
        val keypad = dialog()
        // Indexed by digit: keys[c - '0'] maps the character '5' to R.id.button5.
        val keys = intArrayOf(R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9)
        for (c in master) keypad.findViewById<View>(keys[c - '0'])!!.performClick()
        return main
    }

    @Test
    fun codesAddEditAndRemoveAPin() {
        // A correct code starts the codes screen, which next() returns.
        val code = next(codes("5678"))
        val setting = open(code, R.id.pin_code_button)
        val rows = setting.findViewById<RecyclerView>(R.id.recycler_view)
        // The seed's PINs fill three rows.
        waitUntil { rows.childCount == 3 }
        shadowOf(setting).clickMenuItem(R.id.add_button)
        val add = next(setting)
        type(add, R.id.username_editText, "Guest")
        type(add, R.id.pin_code_editText, "4321")
        add.findViewById<View>(R.id.pin_code_save_button).performClick()
        waitUntil { add.isFinishing }
        // The new PIN is stored at area 1, number 2, under its user name.
        assertEquals("Guest", pin("1", "2")!!.get("user_name").asString)
        returned(add, setting)
        // Delivering the add screen's result makes the list reload to four rows.
        waitUntil { rows.childCount == 4 }
        // Row 2 opens the edit screen for area 1, number 1, and its new code is saved as
        // user_code.
        rows.getChildAt(2).performClick()
        val edit = next(setting)
        type(edit, R.id.pin_code_editText, "2468")
        edit.findViewById<View>(R.id.pin_code_save_button).performClick()
        waitUntil { edit.isFinishing }
        assertEquals("2468", pin("1", "1")!!.get("user_code").asString)
        shadowOf(setting).clickMenuItem(R.id.remove_button)
        val remove = next(setting)
        val removeRows = remove.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil { removeRows.childCount == 3 }
        // Ticking row 2 and deleting removes the PIN at area 1, number 2 that was added above.
        removeRows.getChildAt(2).findViewById<View>(R.id.delete_select).performClick()
        remove.findViewById<View>(R.id.delete_button).performClick()
        waitUntil { remove.isFinishing }
        assertEquals(null, pin("1", "2"))
    }

    @Test
    fun codesRefuseAWrongMasterCodeAndADuplicatePin() {
        val main = codes("1234")
        // A wrong master code shows a toast and starts no screen.
        waitUntil { ShadowToast.getTextOfLatestToast() == main.getString(R.string.v2_mg_master_code_wrong) }
        assertEquals(null, shadowOf(main).nextStartedActivity)
        // Started directly for area 1, number 3; the PIN 1234 is then refused with a dialog.
        val add = start(com.garlenex.fourSecure.drawerMenu.code.PinCodeAddActivity::class.java,
                android.content.Intent().putExtra("area", "1").putExtra("no", "3"))
        type(add, R.id.username_editText, "Copy")
        type(add, R.id.pin_code_editText, "1234")
        add.findViewById<View>(R.id.pin_code_save_button).performClick()
        waitUntil { alert() != null }
        // No PIN is saved at that slot.
        assertEquals(null, pin("1", "3"))
    }

    @Test
    fun codesShowThePasscodeAndSetTheMasterCode() {
        val code = next(codes("5678"))
        val pass = open(code, R.id.passcode_button)
        // Under the build's flavor the passcode screen only shows the panel's passcode from the
        // seed.
        waitUntil { text(pass, R.id.passcode_content) == "7982" }
        val us = useFlavor(FlavorBPFlavor())   // Blaupunkt's passcode screen sets the panel's master code
        try {
            // Under the swapped flavor the same button opens the master-code screen; the previous
            // flavor comes back in the finally block.
            val master = open(code, R.id.passcode_button)
            // Each bad entry must raise its own refusal: "12" for the format, and "1234" for
            // matching an existing PIN; ok() closes each one.
            for ((typed, refusal) in listOf("12" to R.string.v2_mg_pin_format, "1234" to R.string.v2_mg_pin_master_cannot_same)) {
                type(master, R.id.master_code_editText, typed)
                master.findViewById<View>(R.id.save_button).performClick()
                waitUntil { alert()?.findViewById<TextView>(android.R.id.message)?.text == master.getString(refusal) }
                ok()
            }
            type(master, R.id.master_code_editText, "8642")
            master.findViewById<View>(R.id.save_button).performClick()
            waitUntil { master.isFinishing }
            // A valid code closes the screen and becomes the panel's master_code.
            assertEquals("8642", server.state().panels()[0].asJsonObject.get("master_code").asString)
        } finally { useFlavor(us) }
    }

    @Test
    fun bypassAZone() {
        // The bypass item goes through the same keypad, then opens the bypass screen.
        val bypass = next(codes("5678", R.id.device_bypass))
        val rows = bypass.findViewById<RecyclerView>(R.id.recycler_view)
        // Four devices are listed, and the first is named Front door.
        waitUntil { rows.childCount == 4 }
        assertEquals("Front door", text(bypass, R.id.device_name_center))
        rows.getChildAt(0).findViewById<View>(R.id.check_bypass).performClick()
        // Ticking the first row sets bypass "1" on the panel's first device.
        waitUntil { server.state().panels()[0].asJsonObject.getAsJsonArray("devices")[0].asJsonObject.get("bypass")?.asString == "1" }
    }

    @Test
    fun geofenceTransitionReportsToThePanel() {
        login(remember = true)   // geofencing signs in with the remembered credentials
        // Play services' GeofencingClient is not here: its transition intent goes straight to the service GeoFencingReceiver enqueues
        val transition = android.content.Intent().putExtra("com.google.android.location.intent.extra.transition", com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_EXIT)
        val service = org.robolectric.Robolectric.buildService(com.garlenex.fourSecure.drawerMenu.smartalert.GeofenceTransitionsJobIntentService::class.java).create().get()
        // onHandleWork is protected, so reflection calls it directly with the transition intent.
        val handleWork = service.javaClass.getDeclaredMethod("onHandleWork", android.content.Intent::class.java).apply { isAccessible = true }
        Thread { handleWork.invoke(service, transition) }.start()   // JobIntentService runs its work off the main thread, which stays free to deliver the reply
        // The exit transition is reported to the panel as geofencing_status "2".
        waitUntil { user().getAsJsonArray("panels")[0].asJsonObject.get("geofencing_status")?.asString == "2" }
    }

    @Test
    fun geofencingEnterAndExitWithTheirScenes() {
        // Entering starts disabled with scene "1" chosen; exiting starts with nothing.
        val geo = JsonObject().apply { addProperty("entering_enable", "0"); add("entering_scenes", com.google.gson.JsonArray().apply { add("1") }) }
        user().getAsJsonArray("panels")[0].asJsonObject.add("geofencing", geo)
        login(remember = true)   // geofencing is closed for a user not remembered
        // The location permission and the battery-optimization exemption are granted before the
        // geofence screens open.
        shadowOf(application()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(application().getSystemService(android.os.PowerManager::class.java)).setIgnoringBatteryOptimizations(application().packageName, true)
        val select = open(start(SmartAlertActivity::class.java, SmartAlertActivity.newIntent(application())), R.id.geo_fence_button)
        val fragments = (select as android.support.v4.app.FragmentActivity).supportFragmentManager
        // Each pass opens one side's screen, and the fragment tag then finds that side's
        // GeoFencingFragment.
        for ((button, tag, fragmentTag) in listOf(Triple(R.id.geo_fence_enter, "entering", GeofenceSelectActivity.TAG_GEOFENCESELECT_ENTER),
                Triple(R.id.geo_fence_exit, "exiting", GeofenceSelectActivity.TAG_GEOFENCESELECT_EXIT))) {
            select.findViewById<View>(button).performClick()
            // the scene kept for entering shows ticked; exiting has none
            val scene = { row(select.findViewById<RecyclerView>(R.id.geo_scene_recyclerview), "Good night")?.findViewById<android.widget.CheckBox>(R.id.geo_scene_checkbox) }
            // the list shows once the screen's settings came; laid out here before, a row would be bound without them
            val settings = { (fragments.findFragmentByTag(fragmentTag) as GeoFencingFragment).mGeofenceSettingData }
            waitUntil { settings(); scene()?.isChecked == (tag == "entering") }
            select.findViewById<View>(R.id.geo_toggle).performClick()
            // The toggle saves entering_enable or exiting_enable as "1".
            waitUntil { geo.get("${tag}_enable")?.asString == "1" }
            scene()!!.performClick()
            // Clicking the scene flips it: entering drops its one scene to 0, and exiting gains
            // one.
            waitUntil { geo.getAsJsonArray("${tag}_scenes").size() == (if (tag == "entering") 0 else 1) }
            // Pops that side's fragment before the next pass.
            fragments.popBackStackImmediate()
        }
        select.findViewById<View>(R.id.geo_fence_exit).performClick()
        // The exiting screen also has an arm-alert box, which shows once that screen is up.
        waitUntil { select.findViewById<View>(R.id.geo_notification_block)?.visibility == View.VISIBLE }
        select.findViewById<View>(R.id.geo_exit_alert_check_box).performClick()
        // The box is stored as exiting_arm_alert "1".
        waitUntil { geo.get("exiting_arm_alert").asString == "1" }
    }

    /**
     * The Robolectric application that the screens run in.
     */
    private fun application() = org.robolectric.RuntimeEnvironment.getApplication()
}
