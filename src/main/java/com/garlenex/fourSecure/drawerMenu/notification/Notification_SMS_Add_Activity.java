/*
 * Opens the SMS report editor in the same way as the email one. newIntent packs an optional
 * NewReportSettings under SMS_EXTRA, createFragment unpacks it for Notification_SMS_Add_Fragment,
 * and onCreate sets the toolbar title to the mobile phone setting string.
 */
package com.garlenex.fourSecure.drawerMenu.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.SingleFragmentActivity;

public class Notification_SMS_Add_Activity extends SingleFragmentActivity {

    private  NewReportSettings mReportSettings = null;
    static String SMS_EXTRA = "extraSMS";

    public static Intent newIntent(Context packageContext,NewReportSettings reportSettings) {
        Intent intent = new Intent(packageContext, Notification_SMS_Add_Activity.class);
        intent.putExtra(SMS_EXTRA, reportSettings);
        return intent;
    }

    @Override
    protected Fragment createFragment() {
        // This is null when the caller passed null settings, and that null goes straight to the
        // fragment's factory.
        mReportSettings = (NewReportSettings)getIntent().getSerializableExtra(SMS_EXTRA);
        return Notification_SMS_Add_Fragment.newInstance(mReportSettings);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
        // The title is set before setSupportActionBar, so the action bar shows the mobile phone
        // title.
        tb.setTitle(R.string.v2_account_mobile_phone);
        setSupportActionBar(tb);
    }
}
