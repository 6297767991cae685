/*
 * Opens the email report editor. newIntent stores an optional NewReportSettings as a serializable
 * extra under EMAIL_EXTRA. createFragment reads it back and passes it to
 * Notification_Email_Add_Fragment, and onCreate sets the toolbar title. A null settings object
 * means a new address is being added, and a non-null one means an existing entry is being edited.
 */
package com.garlenex.fourSecure.drawerMenu.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.SingleFragmentActivity;

public class Notification_Email_Add_Activity extends SingleFragmentActivity{

    private  NewReportSettings mReportSettings = null;
    static String EMAIL_EXTRA = "extraMail";
    public static Intent newIntent(Context packageContext,NewReportSettings reportSettings) {
        Intent intent = new Intent(packageContext, Notification_Email_Add_Activity.class);
        intent.putExtra(EMAIL_EXTRA, reportSettings);
        return intent;
    }

    @Override
    protected Fragment createFragment() {
        // The cast gives null when the caller passed null, and the fragment then runs in add mode.
        mReportSettings = (NewReportSettings)getIntent().getSerializableExtra(EMAIL_EXTRA);
        return Notification_Email_Add_Fragment.newInstance(mReportSettings);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
        tb.setTitle(R.string.v2_email_setting);
        setSupportActionBar(tb);
    }
}
