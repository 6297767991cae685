/*
 * Shows the about screen by inflating the layout that the current flavor supplies, binding its
 * text views and filling in the version line at once. It then sends a panel info request with the
 * session token, and its response fills the report account, MAC and dealer views. The response
 * callback writes through the fragment it is handed, cast back to AboutFragment, not through the
 * enclosing instance. Views such as call, email, feedback, user id, phone, account email and SMS
 * are bound but get no text here.
 */
package com.garlenex.fourSecure.drawerMenu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.UIHelper;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class AboutFragment extends CommandFragment
{
    private TextView mVersionTextView;
    private TextView mCallTextView;
    private TextView mEmailTextView;
    private TextView mFeedbackTextView;
    private TextView mLearnMoreTextView;

    /**
     * The report, MAC and dealer views are the ones the panel info response writes into.
     */
    private TextView mMacTextView;
    private TextView mReport_text_view;
    private TextView mDealer_text_view;
    private TextView mUserid_text_view;
    private TextView mMobilephone_text_view;
    private TextView mAccountemail_text_view;
    private TextView mSms_text_view;

    public static AboutFragment newInstance()
    {
        return new AboutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View v = inflater.inflate(FlavorFactory.getFlavorInstance().aboutFragmentLayoutResourceID(), container, false);

        // The layout id comes from the flavor, so each id looked up here must exist in every
        // flavor's about layout, or findViewById returns null and the field stays null.
        mVersionTextView = (TextView) v.findViewById(R.id.version_text_view);
        mCallTextView = (TextView) v.findViewById(R.id.call_text_view);
        mEmailTextView = (TextView) v.findViewById(R.id.email_text_view);
        mFeedbackTextView = (TextView) v.findViewById(R.id.feedback_text_view);
        mLearnMoreTextView = (TextView) v.findViewById(R.id.learn_more_text_view);

        mUserid_text_view = (TextView) v.findViewById(R.id.userid_text_view);
        mMobilephone_text_view = (TextView) v.findViewById(R.id.mobilephone_text_view);
        mAccountemail_text_view = (TextView) v.findViewById(R.id.accountemail_text_view);
        mSms_text_view = (TextView) v.findViewById(R.id.sms_text_view);
        mReport_text_view = (TextView) v.findViewById(R.id.report_text_view);
        mDealer_text_view = (TextView) v.findViewById(R.id.dealer_text_view);
        mMacTextView = (TextView) v.findViewById(R.id.mac_text_view);

        final String versionName = "1.8.57.8";
        mVersionTextView.setText(UIHelper.INSTANCE.getResString(R.string.app_name) + " " + versionName);

        // This runs on every view creation, so a recreated view fetches panel info again.
        doGetPanelInfo();
        return v;
    }

    private void doGetPanelInfo()
    {
        // Panel info takes no parameters, so an empty JSON object goes with the token.
        JSONObject params = new JSONObject();

        // The same flag goes to both listeners and to the send call.
        final boolean showProgressDialog = true;

        sendRESTCommand(
                HomePortalCommands.INSTANCE.getPANEL_INFO(),
                GlobalInfo.INSTANCE.getSToken(),
                params,
                new VolleyResponseListener(this, showProgressDialog) {

                    @Override
                    public void onResponseExecute(@NotNull JSONObject responseJsonObject, CommandFragment referencedFragment) {
                        // Only a true result from the response check is parsed; otherwise the
                        // three panel views keep their layout text.
                        boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);
                        if (result) {
                            try {
                                AboutFragment fragment = (AboutFragment) referencedFragment;
                                // getJSONObject and getString throw when a key is absent, so a
                                // missing field stops the later setText calls. For example, if
                                // "mac" is missing, the report text is set but the MAC and dealer
                                // texts are not.
                                JSONObject data = responseJsonObject.getJSONObject("data");
                                fragment.mReport_text_view.setText(data.getString("report_account"));
                                fragment.mMacTextView.setText(data.getString("mac"));
                                fragment.mDealer_text_view.setText(data.getString("dealer_name"));
                            } catch(JSONException e) {
                                Helper.logExecptionStackTrace(e);
                            }
                        }
                    }
                },
                new VolleyErrorListener(this, showProgressDialog, HomePortalCommands.INSTANCE.getPANEL_INFO()) {
                    // The override body is empty, so a failed request triggers no work specific to
                    // this fragment.
                    public void onErrorExecute(@NotNull VolleyError volleyError, CommandFragment referencedFragment) {
                    }
                }, showProgressDialog, null
        );
    }


}
