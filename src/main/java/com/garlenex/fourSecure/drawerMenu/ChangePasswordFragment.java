/*
 * Lets a signed-in user change the account password and reacts to the server's answer. The confirm
 * button first runs local checks in isValid. If they pass, doUpdateUserPassword encodes the
 * current, new and confirmed passwords the way the build flavor requires and sends all three with
 * the session token as one USER_PASSWORD command. One of two static listener classes handles the
 * outcome: success shows a dialog that can only end in logout, while a rejection or failed request
 * tints fields and fills the shared reminder text. All field highlighting goes through tintWidget,
 * and each validation pass starts by resetting every field to the normal tint.
 */
package com.garlenex.fourSecure.drawerMenu;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.SingleFragmentActivity;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.ErrorHandler;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.StringEncodingExtKt;
import com.garlenex.fourSecure.helpers.StringHashingExtKt;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.garlenex.fourSecure.models.EncodeType;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends CommandFragment for sendRESTCommand and for the dialog list that the response listener
 * adds to.
 */
public class ChangePasswordFragment extends CommandFragment {

    public static ChangePasswordFragment newInstance() {
        return new ChangePasswordFragment();
    }

    /**
     * A single message line shared by local validation, server rejection and network errors. Its
     * text is replaced each time, and it is hidden at the start of every isValid run.
     */
    private TextView mWrongPassowordViewText;
    private EditText mCurrentPasswordEditText;
    private EditText mNewPasswordEditText;
    private EditText mConfirmPasswordEditText;
    private Button mConfirmButton;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_change_password, container, false);

        initEditTextFields(v);

        mWrongPassowordViewText = v.findViewById(R.id.wrong_password_reminder_text_view);

        mConfirmButton = v.findViewById(R.id.account_password_save_button);
        // Enabled from the start, so a tap with bad input still runs isValid, which marks the
        // offending field instead of sending anything.
        mConfirmButton.setEnabled(true);
        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request goes out only after the local checks pass, so an empty field or a
                // mismatch never reaches the server.
                if (isValid())
                    doUpdateUserPassword();
            }
        });

        Button cancelButton = (Button) v.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel leaves the screen without sending anything.
                finishCurrentActivity();
            }
        });

        return v;
    }

    private void initEditTextFields(View v) {
        mCurrentPasswordEditText = (EditText) v.findViewById(R.id.account_current_password_editText);
        mNewPasswordEditText = (EditText) v.findViewById(R.id.account_new_password_editText);
        mConfirmPasswordEditText = (EditText) v.findViewById(R.id.account_confirm_password_editText);
    }

    /**
     * Checks run in a fixed order and only the first problem is reported: an empty current
     * password, then an empty new password, then new and confirm differing. Emptiness is judged
     * after trimming, so "   " counts as empty, but the comparison uses the untrimmed text, so
     * "abc" and "abc " do not match. The confirm field is never checked for emptiness on its own;
     * an empty confirm fails only through the mismatch test.
     */
    private Boolean isValid() {
        Boolean result = true;

        // Resetting all tints and hiding the message first means marks from an earlier attempt
        // don't linger when this attempt passes or fails on a different field.
        tintWidget(mCurrentPasswordEditText,R.color.general_edittext_tint);
        tintWidget(mNewPasswordEditText,R.color.general_edittext_tint);
        tintWidget(mConfirmPasswordEditText,R.color.general_edittext_tint);
        mWrongPassowordViewText.setVisibility(View.GONE);

        if (mCurrentPasswordEditText.getText().toString().trim().isEmpty()){
            result = false;
            tintWidget(mCurrentPasswordEditText, R.color.wrongPW);
            mWrongPassowordViewText.setText(R.string.v2_mg_required_pw);
            mWrongPassowordViewText.setVisibility(View.VISIBLE);
        }
        else if (mNewPasswordEditText.getText().toString().trim().isEmpty()){
            result = false;
            tintWidget(mNewPasswordEditText, R.color.wrongPW);
            mWrongPassowordViewText.setText(R.string.v2_mg_required_pw);
            mWrongPassowordViewText.setVisibility(View.VISIBLE);
        }
        else if (!mNewPasswordEditText.getText().toString().equals(mConfirmPasswordEditText.getText().toString())){
            result = false;
            tintWidget(mNewPasswordEditText, R.color.wrongPW);
            tintWidget(mConfirmPasswordEditText, R.color.wrongPW);
            mWrongPassowordViewText.setText(R.string.v2_mg_confirm_password_failed);
            mWrongPassowordViewText.setVisibility(View.VISIBLE);
        }

        return result;
    }

    private void resetLoginButtonEnabledState(){

        if (mCurrentPasswordEditText.getText().toString().length() != 0
                && mNewPasswordEditText.getText().toString().length() != 0
                && mConfirmPasswordEditText.getText().toString().length() != 0
                && mNewPasswordEditText.getText().toString().equals(mConfirmPasswordEditText.getText().toString())
                ) {
            mConfirmButton.setEnabled(true);
        } else {
            mConfirmButton.setEnabled(false);
        }
    }

    private void showWrongPasswordReminder(){

        mCurrentPasswordEditText.setText("");
        mNewPasswordEditText.setText("");
        mConfirmPasswordEditText.setText("");
        tintWidget(mCurrentPasswordEditText, R.color.wrongPW);
        tintWidget(mNewPasswordEditText, R.color.wrongPW);
        tintWidget(mConfirmPasswordEditText, R.color.wrongPW);
        mWrongPassowordViewText.setVisibility(View.VISIBLE);
    }

    private void doUpdateUserPassword () {
        JSONObject pairs = new JSONObject();

        String rawPassword = (mCurrentPasswordEditText).getText().toString();
        String newPassword= (mNewPasswordEditText).getText().toString();
        String confirmedPassword = (mConfirmPasswordEditText).getText().toString();

        // The build flavor decides how the passwords leave the device, and all three values go
        // through the same transform.
        EncodeType pwEncryptType = FlavorFactory.getFlavorInstance().getEncodeType();

        try
        {
            // With MD5, pw_encrypted is set to "hashed" and each field is replaced by its MD5
            // digest. With Base64, pw_encrypted holds the string from the type's getType. Any
            // other type adds no pw_encrypted key and sends the passwords as typed.
            switch (pwEncryptType)
            {
                case Base64:
                    pairs.put("pw_encrypted", pwEncryptType.getType());
                    rawPassword = StringEncodingExtKt.base64Encoded(rawPassword);
                    // If the encoder returns null, an empty string is sent under the key rather
                    // than leaving the key out.
                    if (rawPassword == null)rawPassword = "";
                    newPassword = StringEncodingExtKt.base64Encoded(newPassword);
                    if (newPassword == null)newPassword = "";
                    confirmedPassword = StringEncodingExtKt.base64Encoded(confirmedPassword);
                    if (confirmedPassword == null)confirmedPassword = "";
                    break;
                case MD5:
                    pairs.put("pw_encrypted", "hashed");
                    rawPassword = StringHashingExtKt.md5Hashed(rawPassword);
                    if(rawPassword == null)rawPassword="";
                    newPassword = StringHashingExtKt.md5Hashed(newPassword);
                    if(newPassword == null)newPassword="";
                    confirmedPassword = StringHashingExtKt.md5Hashed(confirmedPassword);
                    if (confirmedPassword == null)confirmedPassword = "";
                    break;
                default:
                    break;
            }
            pairs.put("passwd", rawPassword);
            pairs.put("new_passwd", newPassword);
            pairs.put("confirm_passwd",confirmedPassword);
        }
        catch(JSONException ex)
        {
            // A JSON failure is only logged. The request below still goes out with whatever keys
            // were added before the exception.
            Helper.logExecptionStackTrace(ex);
        }

        sendRESTCommand(HomePortalCommands.INSTANCE.getUSER_PASSWORD(), GlobalInfo.INSTANCE.getSToken(),
                pairs, new UserPasswordResponseListener(this, true), new UserPasswordErrorListener(this, true), true, null);
    }

    /**
     * Static, so it holds no implicit reference to the fragment; the fragment arrives as
     * referencedFragment and is cast back wherever its fields are needed.
     */
    private static class UserPasswordResponseListener extends VolleyResponseListener {

        public UserPasswordResponseListener(CommandFragment referencedFragment, boolean showProgressDialog) {
            super(referencedFragment, showProgressDialog);
        }

        @Override
        public void onResponseExecute(@NotNull JSONObject responseJsonObject, CommandFragment referencedFragment) {
            // The helper shows a toast for server-side errors. Any false result is then treated
            // here as a wrong current password: that field is tinted, the other two are reset and
            // the wrong-password message is shown.
            boolean result = Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);
            if(result){
                // hide keyboard
                InputMethodManager imm = (InputMethodManager) referencedFragment.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(referencedFragment.getView().getWindowToken(), 0);
                LogUtils.INSTANCE.d("climax.4secure", "password changed successfully");
                AlertDialog.Builder builder = new AlertDialog.Builder(referencedFragment.getContext());
                builder.setMessage(R.string.v2_mg_pw_changed_require_login);
                builder.setPositiveButton(R.string.v2_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Logout is the only action offered after a successful change, in line
                        // with the message that a new login is required.
                        UIHelper.INSTANCE.logout((SingleFragmentActivity) referencedFragment.getActivity(), null);
                    }
                });
                // disable outside user interception for this dialog, let user force to click on ok button
                Dialog dialog = builder.create();
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                // The dialog is added to the fragment's dialog list, held by CommandFragment,
                // before it is shown.
                referencedFragment.getMDialogs().add(dialog);
                dialog.show();
            }else{
                ((ChangePasswordFragment)referencedFragment).tintWidget(((ChangePasswordFragment)referencedFragment).mCurrentPasswordEditText, R.color.wrongPW);
                ((ChangePasswordFragment)referencedFragment).tintWidget(((ChangePasswordFragment)referencedFragment).mConfirmPasswordEditText, R.color.general_edittext_tint);
                ((ChangePasswordFragment)referencedFragment).tintWidget(((ChangePasswordFragment)referencedFragment).mNewPasswordEditText, R.color.general_edittext_tint);
                ((ChangePasswordFragment) referencedFragment).mWrongPassowordViewText.setText(R.string.v2_mg_pw_wrong);
                ((ChangePasswordFragment)referencedFragment).mWrongPassowordViewText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Handles failures of the same USER_PASSWORD request; the command is passed to the base class
     * along with the fragment.
     */
    private static class UserPasswordErrorListener extends VolleyErrorListener {

        public UserPasswordErrorListener(CommandFragment referencedFragment, boolean showProgressDialog) {
            super(referencedFragment, showProgressDialog, HomePortalCommands.INSTANCE.getUSER_PASSWORD());
        }

        @Override
        public void onErrorExecute(@NotNull VolleyError volleyError, CommandFragment referencedFragment) {
            ChangePasswordFragment changePasswordFragment = ((ChangePasswordFragment) referencedFragment);
            ErrorHandler.ErrorResponse errorResponse = ErrorHandler.INSTANCE.getErrorResponse(volleyError, null);
            // Code "011" also marks the current password field. For every other code only the
            // message is shown, and the tints from the last isValid pass stay as they were.
            if(errorResponse.getCode().equals("011")){
                changePasswordFragment.tintWidget(changePasswordFragment.mCurrentPasswordEditText, R.color.wrongPW);
            }
            // The message text comes from ErrorHandler's parsed response, not from a string
            // resource, so it varies with the error received.
            changePasswordFragment.mWrongPassowordViewText.setText(errorResponse.getMessage());
            changePasswordFragment.mWrongPassowordViewText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tints a view's background in place. mutate gives this view its own drawable state, so the
     * tint does not spread to other views that share the same background resource. getContext must
     * be non-null, so this only works while the fragment is attached.
     */
    public void tintWidget(View view, int id) {
        Drawable wrappedDrawable =  DrawableCompat.wrap(view.getBackground());
        DrawableCompat.setTint(wrappedDrawable.mutate(), ContextCompat.getColor(getContext(), id));
        view.setBackground(wrappedDrawable);
    }
}
