/*
 * Shows the signed-in user's account page and sends its edits: the user's own id, email, phone and
 * date format, and for a master user the panel time zone, the panel location and a list of
 * sub-account rows with add and delete controls. onCreateView wires the views and click handlers
 * according to the flavor flags and the master flag, and every onResume calls doGetPanelAccount,
 * whose response listener fills the user's own fields and rebuilds the sub-account rows. Edits go
 * out through sendRESTCommand with the session token, and most of their listeners call
 * doGetPanelAccount again so the screen shows what the server now holds. Opening the time zone or
 * location editor first asks for the panel mode and only goes ahead when no panel is in "arm" or
 * "home" mode, sometimes after a code dialog. Each dialog created here is added to the inherited
 * getMDialogs list.
 */
package com.garlenex.fourSecure.drawerMenu.userinfo;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.ErrorHandler;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.drawerMenu.ChangePasswordActivity;
import com.garlenex.fourSecure.drawerMenu.CodeDialogManager;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.helpers.CircleTransform;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper;
import com.garlenex.fourSecure.helpers.StateHelper;
import com.garlenex.fourSecure.helpers.StringEncodingExtKt;
import com.garlenex.fourSecure.helpers.StringHashingExtKt;
import com.garlenex.fourSecure.helpers.StringValidationExtKt;
import com.garlenex.fourSecure.helpers.TimeZoneHelper;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.garlenex.fourSecure.helpers.validation.ValidationException;
import com.garlenex.fourSecure.helpers.validation.ValidatorType;
import com.garlenex.fourSecure.login.LoginCaptchaActivity;
import com.garlenex.fourSecure.models.EncodeType;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends CommandFragment to get sendRESTCommand, startNewActivity and getMDialogs. The listener
 * classes below are built with this fragment and get it back as referencedFragment, which they
 * cast to UserInfoFragment before touching its fields.
 */
public class UserInfoFragment extends CommandFragment {

    /**
     * Tag for the debug log lines written when input validation fails in the dialogs.
     */
    private static final String TAG = UserInfoFragment.class.getName();

    /**
     * These views are filled from the current user's record in the account-list response.
     * mTimeZoneTextView and mPanelLocationTextView are only assigned in initPanelInfoBlock, for a
     * master user with the matching flavor flag, so they can be null, and the response listener
     * checks them first.
     */
    private TextView mUseridTextView, mEmailTextView, mPasswordTextView, mPhoneTextView,
            mTimeZoneTextView, mPanelLocationTextView;
    /**
     * Spinner positions 0, 1 and 2 match the three format strings added in onCreateView, and the
     * position itself is the value sent as date_format.
     */
    private Spinner mDateFormatSpinner;
    /**
     * Holds the date format position last known to be applied, so the spinner listener can tell a
     * real change from a setSelection to the value already in place. It starts at 0, matching the
     * initial setSelection(0).
     */
    private int mAppliedDateFormat = 0;
    /**
     * Container for one inflated row per sub-account. It is cleared at the start of each rebuild
     * so that repeated refreshes do not stack up duplicate rows.
     */
    private LinearLayout mSlaveAccountsBlock;

    /**
     * Besides hiding or showing the list heading, the header's visibility is read by the account
     * response listener to decide whether to add sub-account rows at all.
     */
    private View mAccountsHeader, mAccountsSeparator;
    /**
     * Both buttons are only looked up and wired for a master user when the flavor does not hide
     * the account list. In every other case mAddUserButton stays null, so
     * checkMaxSlaveAccountNumber checks it before changing it.
     */
    private ImageView mAddUserButton, mDeleteUserButton;

    // dialog view items
    private EditText mNewUseridEditText, mNewUserPasswordEditText, mNewUserEmailEditText,
            mUpdateCurrentUserEmailEditText;

    private final int NEW_USER_DIGITS = 0;

    /**
     * Number of users allowed in the list, including the current user. It stays 0 until a response
     * from the limit-aware command sets it to the server's accountListMaxLimit plus one.
     */
    private int mAccountLimit = 0;

    /**
     * Passed through doGetPanelMode to PanelModeResponseListener, which opens the time zone editor
     * for this value once the panel mode check passes.
     */
    private static final int SETTING_TIME_ZONE_BLOCK = 1;
    /**
     * Same route as the time zone code, but makes PanelModeResponseListener open the panel
     * location editor instead.
     */
    private static final int SETTING_PANEL_LOCATION_BLOCK = 2;

    /**
     * Address parts of the current user's record, set by the account response listener and handed
     * to PanelLocationActivity. It stays null until a response with that record has arrived.
     */
    private PanelLocationInfo mPanelLocationInfo = null;

    /**
     * Gives the fragment no arguments; all of its data comes from the request sent in onResume.
     */
    public static UserInfoFragment newInstance() {
        return new UserInfoFragment();
    }

    // Avatar
    public static final String EXTRA_KEY_AVATAR_URL = "avatar_url";
    /**
     * Only looked up when the flavor enables single account with multiple panels; otherwise it
     * stays null and no avatar is loaded.
     */
    private ImageView mAvatarImageView;

    /**
     * Builds the view in this order: avatar, the fixed user views, panel info for a master user,
     * the user info click handlers, the account list controls, and last the date format spinner.
     * No data is loaded here; onResume sends the first request.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_info, container, false);

        // The avatar block is hidden unless this flavor flag is on, in which case it is shown and
        // loaded from an intent extra.
        if (FlavorFactory.getFlavorInstance().isEnableSingleAccountMultiplePanels()) {
            View avatarBlockView = v.findViewById(R.id.avatar_block);
            avatarBlockView.setVisibility(View.VISIBLE);

            mAvatarImageView = (ImageView) v.findViewById(R.id.avatar_imageView);
            // Loading waits for the first global layout because resize needs the view's real width
            // and height, which are zero before layout. The listener removes itself first, so the
            // image is loaded only once per view.
            mAvatarImageView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        public void onGlobalLayout() {
                            mAvatarImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            // The URL is read from the hosting activity's intent under
                            // EXTRA_KEY_AVATAR_URL, so the activity that opens this screen has to
                            // put it there.
                            String url = getActivity().getIntent().getStringExtra(EXTRA_KEY_AVATAR_URL);

                            // A missing or blank URL is turned into null. Both the placeholder and
                            // the error drawable are the same no-picture icon, so the user sees
                            // that icon whether the URL is empty or the load fails. The image is
                            // center-cropped, made round by CircleTransform, and sized to the
                            // view.
                            Picasso.with(getContext())
                                    .load(url == null || url.trim().isEmpty() ? null : url)
                                    .placeholder(R.drawable.icon_group_no_pic)
                                    .error(R.drawable.icon_group_no_pic)
                                    .centerCrop()
                                    .transform(new CircleTransform())
                                    .resize(mAvatarImageView.getWidth(), mAvatarImageView.getHeight())
                                    .into(mAvatarImageView);
                        }
                    }
            );
        }

        mUseridTextView = (TextView) v.findViewById(R.id.userid_text_view);
        mEmailTextView = (TextView) v.findViewById(R.id.email_textview);
        mPasswordTextView = (TextView) v.findViewById(R.id.password_textview);

        mSlaveAccountsBlock = (LinearLayout) v.findViewById(R.id.slave_accounts);

        mPhoneTextView = (TextView) v.findViewById(R.id.phone_textview);

        // initialize panel info block
        if (GlobalInfo.INSTANCE.getSIsMasterUser()) {
            initPanelInfoBlock(v);
        }

        // initialize user info block
        initUserInfoBlock(v);

        // Looked up for every user, because the account response listener reads the header's
        // visibility even when this method never changes it.
        mAccountsHeader = v.findViewById(R.id.account_list_block);
        mAccountsSeparator = v.findViewById(R.id.account_list_separator);

        View dateFormatBlock = v.findViewById(R.id.date_format_block);
        // When both flags are set, neither button gets a listener and the header keeps the
        // visibility set in the layout. The response listener then adds rows only if that layout
        // visibility is VISIBLE.
        if (FlavorFactory.getFlavorInstance().isEnableSingleAccountMultiplePanels() && FlavorFactory.getFlavorInstance().isHideAccountList()) {
            // the account list is left untouched for this flavor
        } else {
            // Only a master user sees the account list and can add or delete accounts; for
            // everyone else the header and separator are set to GONE, which also stops rows from
            // being added.
            if (GlobalInfo.INSTANCE.getSIsMasterUser()) {
                mAccountsHeader.setVisibility(View.VISIBLE);
                mAccountsSeparator.setVisibility(View.VISIBLE);

                mAddUserButton = (ImageView) v.findViewById(R.id.add_slave_user_button);
                mAddUserButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The multi-panel flavor first offers the choice between creating a new
                        // user and linking an existing one; other flavors go straight to the
                        // create dialog.
                        if (FlavorFactory.getFlavorInstance().isEnableSingleAccountMultiplePanels()) {
                            showAddNewUserOptionsDialog();
                        } else {
                            showAddNewUserDialog();
                        }
                    }
                });

                mDeleteUserButton = (ImageView) v.findViewById(R.id.delete_slave_user_button);
                mDeleteUserButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deletion happens in a separate activity. When the user returns, onResume
                        // fetches the account list again, so the removed row disappears without
                        // any handling here.
                        startNewActivity(false, DeleteAccountActivity.Companion.newIntent(getContext()));
                    }
                });

            } else {
                mAccountsHeader.setVisibility(View.GONE);
                mAccountsSeparator.setVisibility(View.GONE);
            }
        }

        // Only the block is hidden; the spinner below is still set up, and its selection can still
        // be changed by the account response.
        if (!FlavorFactory.getFlavorInstance().isShowDateFormat()) {
            dateFormatBlock.setVisibility(View.GONE);
        }

        mDateFormatSpinner = (Spinner) v.findViewById(R.id.date_format_spinner);
        // The order of these entries fixes the mapping between spinner position and the
        // date_format value the server stores: 0 is yyyy_mm_dd, 1 is dd_mm_yyyy and 2 is
        // mm_dd_yyyy. Reordering them would change which format a stored value means.
        ArrayList<String> array = new ArrayList<>();
        array.add(getString(R.string.yyyy_mm_dd));
        array.add(getString(R.string.dd_mm_yyyy));
        array.add(getString(R.string.mm_dd_yyyy));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_text, array);
        adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned);
        mDateFormatSpinner.setAdapter(adapter);
        // The listener is attached before setSelection(0). Because mAppliedDateFormat is also 0, a
        // callback for that position returns early, so opening the screen sends no date format
        // request.
        mDateFormatSpinner.setOnItemSelectedListener(new CustomOnItemSelectedListener());
        mDateFormatSpinner.setSelection(0);

        return v;
    }

    /**
     * Makes the password, email and phone rows tappable. Password and phone changes open their own
     * activities, and the email change is done in a dialog on this screen.
     */
    private void initUserInfoBlock(View v) {
        View passwordBlockView = v.findViewById(R.id.password_block);
        View emailBlockView = v.findViewById(R.id.email_block);
        View phoneBlockView = v.findViewById(R.id.phone_block);

        passwordBlockView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After the password activity closes, onResume fetches the account list again.
                startNewActivity(false, ChangePasswordActivity.newIntent(getContext()));
            }
        });

        emailBlockView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showUpdateCurrentUserEmailDialog();
            }
        });

        phoneBlockView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startNewActivity(false, UserPhoneActivity.Companion.newIntent(getContext()));
            }
        });
    }

    /**
     * Fetching on every resume refreshes the screen after any of the activities opened from here
     * (password, phone, delete account, time zone, location) returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Replaces the displayed values with the server's and rebuilds the sub-account rows each
        // time.
        doGetPanelAccount();
    }

    // Panel Info
    private void initPanelInfoBlock(View v) {
        // The panel block is shown only if at least one of the two flags is set. Each sub-block,
        // its click handler and its text view are set up only under its own flag, which is why the
        // matching text view can stay null.
        if (FlavorFactory.getFlavorInstance().isShowTimeZone() || FlavorFactory.getFlavorInstance().isShowPanelLocation()) {
            View panelInfoBlockView = v.findViewById(R.id.panel_info_block);
            panelInfoBlockView.setVisibility(View.VISIBLE);

            if (FlavorFactory.getFlavorInstance().isShowTimeZone()) {
                View timeZoneBlockView = v.findViewById(R.id.time_zone_block);
                timeZoneBlockView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A tap does not open the editor directly; it first asks for the panel
                        // mode, and the response decides whether the editor may open.
                        doGetPanelMode(SETTING_TIME_ZONE_BLOCK);
                    }
                });
                timeZoneBlockView.setVisibility(View.VISIBLE);
                mTimeZoneTextView = (TextView) v.findViewById(R.id.time_zone_text_view);
            }

            if (FlavorFactory.getFlavorInstance().isShowPanelLocation()) {
                View panelLocationBlockView = v.findViewById(R.id.panel_location_block);
                panelLocationBlockView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        doGetPanelMode(SETTING_PANEL_LOCATION_BLOCK);
                    }
                });
                panelLocationBlockView.setVisibility(View.VISIBLE);
                mPanelLocationTextView = (TextView) v.findViewById(R.id.panel_location_text_view);
            }
        }
    }

    /**
     * Index 0 of the list opens the create-new-user dialog and index 1 opens the
     * link-existing-user dialog. Any other index does nothing.
     */
    private void showAddNewUserOptionsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        String option1 = getString(R.string.v2_newuser_wizard_create_new);
        String option2 = getString(R.string.v2_newuser_wizard_link_to_existing);

        String[] options = {option1, option2};
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        showAddNewUserDialog();
                        break;
                    case 1:
                        showAddLinkedNewUserDialog();
                        break;
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        // The chooser can be dismissed by tapping outside, because it holds no typed input.
        dialog.setCanceledOnTouchOutside(true);
        getMDialogs().add(dialog);
        dialog.show();
    }

    /**
     * The edit texts are kept in fields because doAddSlaveAccount reads them after this dialog is
     * dismissed. Opening the link dialog reassigns the same id and password fields, so only the
     * most recently opened dialog's inputs are reachable.
     */
    private void showAddNewUserDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View v = inflater.inflate(R.layout.dialog_add_slave_user, null);
        dialogBuilder.setView(v);

        mNewUserPasswordEditText = (EditText) v.findViewById(R.id.password_editText);
        mNewUseridEditText = (EditText) v.findViewById(R.id.userid_editText);
        mNewUserEmailEditText = (EditText) v.findViewById(R.id.email_editText);

        // The save button gets a null listener here and a real one in onShow. A click listener set
        // directly on the button does not close the dialog by itself, so the dialog stays open
        // when validation fails.
        dialogBuilder.setPositiveButton(R.string.v2_save, null);
        dialogBuilder.setNegativeButton(R.string.v2_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog dialog = dialogBuilder.create();
        dialog.setCancelable(true);
        // Tapping outside does not close it, so typed input is not lost by accident; the cancel
        // button or back still close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        try {
                            // Checks run in order: user id, password, then email. The first
                            // failure throws and stops the rest. The id and password must be
                            // between the flavor's newUserDigits and 63 characters, and the email
                            // between 0 and 63.
                            StringValidationExtKt.validated(mNewUseridEditText.getText().toString(), ValidatorType.username.INSTANCE, FlavorFactory.getFlavorInstance().newUserDigits(), 63);
                            StringValidationExtKt.validated(mNewUserPasswordEditText.getText().toString(), ValidatorType.password.INSTANCE, FlavorFactory.getFlavorInstance().newUserDigits(), 63);
                            StringValidationExtKt.validated(mNewUserEmailEditText.getText().toString(), ValidatorType.email.INSTANCE, 0, 63);
                        } catch (ValidationException.IsEmptyException e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;

                        } catch (ValidationException.LengthLimitException e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;

                        } catch (ValidationException.InvalidFormatException e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;

                        } catch (ValidationException.ContainsSpecialCharException e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;

                        } catch (ValidationException.ConfirmPasswordNotMatchPasswordException e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;

                        } catch (Exception e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;
                        }

                        // The dialog closes before the request is sent, so a server rejection
                        // cannot be shown in it. AddSlaveErrorListener reports a name that already
                        // exists as a toast.
                        dialog.dismiss();
                        doAddSlaveAccount();
                    }
                });
            }
        });
        dialog.show();
        getMDialogs().add(dialog);
    }

    /**
     * Links an existing account by id and password. Unlike the create dialog, this one stays open
     * until the server accepts the link, because doRegisterLinkUser gets the dialog and dismisses
     * it only on success.
     */
    private void showAddLinkedNewUserDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View v = inflater.inflate(R.layout.dialog_add_linked_slave_user, null);
        dialogBuilder.setView(v);

        mNewUseridEditText = (EditText) v.findViewById(R.id.userid_editText);
        mNewUserPasswordEditText = (EditText) v.findViewById(R.id.password_editText);

        dialogBuilder.setPositiveButton(R.string.v2_save, null);
        dialogBuilder.setNegativeButton(R.string.v2_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = dialogBuilder.create();
        dialog.setCancelable(true);
        // Tapping outside does not close it; the explicit cancel button closes it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        try {
                            // Uses the same length limits as the create dialog: the flavor's
                            // newUserDigits up to 63 characters for both the id and the password.
                            // There is no email field to check here.
                            StringValidationExtKt.validated(mNewUseridEditText.getText().toString(), ValidatorType.username.INSTANCE, FlavorFactory.getFlavorInstance().newUserDigits(), 63);
                            StringValidationExtKt.validated(mNewUserPasswordEditText.getText().toString(), ValidatorType.password.INSTANCE, FlavorFactory.getFlavorInstance().newUserDigits(), 63);
                        } catch (ValidationException.IsEmptyException e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;

                        } catch (ValidationException.LengthLimitException e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;

                        } catch (ValidationException.InvalidFormatException e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;

                        } catch (ValidationException.ContainsSpecialCharException e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;

                        } catch (ValidationException.ConfirmPasswordNotMatchPasswordException e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;

                        } catch (Exception e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;
                        }

                        // The dialog is passed on rather than dismissed. On success the response
                        // listener closes it; on an error it stays open with the typed values so
                        // the user can retry.
                        doRegisterLinkUser((AlertDialog) dialog);
                    }
                });
            }
        });
        dialog.show();
        getMDialogs().add(dialog);
    }

    private void showEditOrDeleteDialog(SimpleUserInfo userInfo) {
        String editInfo = getString(R.string.v2_hd_edit_user_information);
        String delete = getString(R.string.v2_delete);
        final ArrayList<String> choices = new ArrayList<>();
        // the edit option is offered only when the user has no master
        if (!userInfo.mHasMaster.equals("1")) {
            choices.add(editInfo);
        }
        choices.add(delete);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setItems(choices.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String selection =  choices.get(which);
                if (selection.equals(editInfo)) {
                    showEditUserDialog(userInfo);
                } else {
                    showDeleteUserDialog(userInfo);
                }
            }
        });

        Dialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        getMDialogs().add(dialog);
        dialog.show();
    }

    private void showDeleteUserDialog(SimpleUserInfo userInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.v2_mg_confirm_delete);
        builder.setPositiveButton(R.string.v2_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doDeleteSlaveAccount(userInfo);
            }
        });

        Dialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        getMDialogs().add(dialog);
        dialog.show();
    }

    /**
     * Edits the current user's own email, filled in with the value now shown on screen. The new
     * value only reaches the display after the follow-up account fetch.
     */
    private void showUpdateCurrentUserEmailDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View v = inflater.inflate(R.layout.dialog_edit_current_user_email, null);
        dialogBuilder.setView(v);

        mUpdateCurrentUserEmailEditText = (EditText) v.findViewById(R.id.email_editText);
        // Starts from the text shown on screen, which is whatever the last account response put
        // there, or the layout's text if no response has arrived yet.
        mUpdateCurrentUserEmailEditText.setText(mEmailTextView.getText().toString());

        dialogBuilder.setPositiveButton(R.string.v2_save, null);
        dialogBuilder.setNegativeButton(R.string.v2_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        Dialog dialog = dialogBuilder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        try {
                            // Only the email format and a length of 0 to 63 are checked. The other
                            // catch branches match the same pattern used by the other dialogs.
                            StringValidationExtKt.validated(mUpdateCurrentUserEmailEditText.getText().toString(), ValidatorType.email.INSTANCE, 0, 63);
                        } catch (ValidationException.IsEmptyException e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;

                        } catch (ValidationException.LengthLimitException e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;

                        } catch (ValidationException.InvalidFormatException e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;

                        } catch (ValidationException.ContainsSpecialCharException e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;

                        } catch (ValidationException.ConfirmPasswordNotMatchPasswordException e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;

                        } catch (Exception e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;
                        }

                        // Dismissing first is fine because doUpdateCurrentUserEmail reads the edit
                        // text field, which keeps its content after the dialog closes.
                        dialog.dismiss();
                        doUpdateCurrentUserEmail();
                    }
                });
            }
        });
        getMDialogs().add(dialog);
        dialog.show();
    }

    private void showEditUserDialog(SimpleUserInfo userInfo) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View v = inflater.inflate(R.layout.dialog_edit_slave_user, null);
        dialogBuilder.setView(v);

        TextView idTv = (TextView) v.findViewById(R.id.userid_text_view);
        idTv.setText(userInfo.mUserID);

        final EditText pwEdittext = (EditText) v.findViewById(R.id.password_editText);
        pwEdittext.setText("1234567890");

        final EditText emailEdittext = (EditText) v.findViewById(R.id.email_editText);
        emailEdittext.setText(userInfo.mMailAddress);

        dialogBuilder.setPositiveButton(R.string.v2_save, null);
        dialogBuilder.setNegativeButton(R.string.v2_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        Dialog dialog = dialogBuilder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {
                Button button = ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        try {
                            StringValidationExtKt.validated(pwEdittext.getText().toString(), ValidatorType.password.INSTANCE, FlavorFactory.getFlavorInstance().newUserDigits(), 63);
                            StringValidationExtKt.validated(emailEdittext.getText().toString(), ValidatorType.email.INSTANCE, 0, 63);
                        } catch (ValidationException.IsEmptyException e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;

                        } catch (ValidationException.LengthLimitException e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;

                        } catch (ValidationException.InvalidFormatException e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;

                        } catch (ValidationException.ContainsSpecialCharException e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;

                        } catch (ValidationException.ConfirmPasswordNotMatchPasswordException e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;

                        } catch (Exception e) {
                            LogUtils.INSTANCE.d(TAG, e.getMessage());
                            UIHelper.INSTANCE.showToast(e.getMessage());
                            return;
                        }

                        dialog.dismiss();

                        SimpleUserInfo info = new SimpleUserInfo();
                        info.mUserID = userInfo.mUserID;
                        info.mMailAddress = emailEdittext.getText().toString();
                        info.mIndex = userInfo.mIndex;
                        info.mPassword = pwEdittext.getText().toString();
                        doUpdateSlaveAccount(info);
                    }
                });
            }
        });
        getMDialogs().add(dialog);
        dialog.show();
    }

    /**
     * Builds the body for the register-user POST from the add dialog's fields: id, an optional
     * pw_encrypted marker, passwd, passwd_confirm and mail. The success and error listeners take
     * over from there.
     */
    private void doAddSlaveAccount() {
        JSONObject params = new JSONObject();

        String pw = mNewUserPasswordEditText.getText().toString();
        String confirmPw = mNewUserPasswordEditText.getText().toString();

        // The flavor decides how the password is encoded before sending, and it also decides the
        // pw_encrypted value sent with it.
        EncodeType encodeType = FlavorFactory.getFlavorInstance().getEncodeType();

        try {
            params.put("id", mNewUseridEditText.getText().toString());
            // Base64 sends the encode type's own type string as the marker, and MD5 sends
            // "hashed". An encode type matched by neither case leaves the password as typed and
            // puts no pw_encrypted key in the body. If an encoder returns null, an empty string is
            // sent instead.
            switch (encodeType) {
                case Base64:
                    params.put("pw_encrypted", encodeType.getType());
                    pw = StringEncodingExtKt.base64Encoded(pw);
                    pw = pw != null ? pw : "";
                    confirmPw = StringEncodingExtKt.base64Encoded(confirmPw);
                    confirmPw = confirmPw != null ? confirmPw : "";
                    break;
                case MD5:
                    params.put("pw_encrypted", "hashed");
                    pw = StringHashingExtKt.md5Hashed(pw);
                    pw = pw != null ? pw : "";
                    confirmPw = StringHashingExtKt.md5Hashed(confirmPw);
                    confirmPw = confirmPw != null ? confirmPw : "";
                    break;
            }

            params.put("passwd", pw);
            params.put("passwd_confirm", confirmPw);
            params.put("mail", mNewUserEmailEditText.getText().toString());

        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }

        // With true, sendRESTCommand and both listeners are told to show a progress dialog while
        // the request is running.
        boolean showProgressDialog = true;
        sendRESTCommand(HomePortalCommands.INSTANCE.getREGISTER_USER_POST(), GlobalInfo.INSTANCE.getSToken(), params, new AddSlaveResponseListener(this, showProgressDialog), new AddSlaveErrorListener(this, showProgressDialog), showProgressDialog, null);
    }

    /**
     * Sends the link-user POST with id, passwd and, depending on the flavor's encode type, a
     * pw_encrypted marker, using the same encoding rules as doAddSlaveAccount. The listeners are
     * anonymous so they can use the link dialog and the typed user id.
     */
    private void doRegisterLinkUser(AlertDialog dialog) {
        String commandName = HomePortalCommands.INSTANCE.getREGISTER_LINK_USER_POST();
        JSONObject params = new JSONObject();

        try {
            String userId = mNewUseridEditText.getText().toString();
            String pwd = mNewUserPasswordEditText.getText().toString();

            EncodeType encodeType = FlavorFactory.getFlavorInstance().getEncodeType();

            params.put("id", userId);
            switch (encodeType) {
                case Base64:
                    params.put("pw_encrypted", encodeType.getType());
                    pwd = StringEncodingExtKt.base64Encoded(pwd);
                    pwd = pwd != null ? pwd : "";
                    break;
                case MD5:
                    params.put("pw_encrypted", "hashed");
                    pwd = StringHashingExtKt.md5Hashed(pwd);
                    pwd = pwd != null ? pwd : "";
                    break;
            }
            params.put("passwd", pwd);

            // No progress dialog here, since the link dialog stays on screen while the request
            // runs.
            boolean showProgressDialog = false;
            sendRESTCommand(commandName, GlobalInfo.INSTANCE.getSToken(), params, new VolleyResponseListener(this, showProgressDialog) {
                @Override
                public void onResponseExecute(@NotNull JSONObject responseJsonObject, @NotNull CommandFragment referencedFragment) {
                    boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);
                    // If the response check fails, nothing happens here and the link dialog stays
                    // open.
                    if (result) {
                        dialog.dismiss();

                        UserInfoFragment fragment = (UserInfoFragment) referencedFragment;
                        // The success dialog cannot be cancelled, so OK is the only way out. OK
                        // also fetches the account list again, which makes the linked user appear.
                        AlertDialog successDialog = new AlertDialog.Builder(UserInfoFragment.this.getContext())
                                .setMessage(R.string.v2_mg_update_successful)
                                .setPositiveButton(R.string.v2_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        fragment.doGetPanelAccount();
                                    }
                                })
                                .create();
                        successDialog.setCancelable(false);
                        successDialog.setCanceledOnTouchOutside(false);
                        UserInfoFragment.this.getMDialogs().add(successDialog);
                        successDialog.show();
                    }
                }
            }, new VolleyErrorListener(this, showProgressDialog, commandName) {
                @Override
                public void onErrorExecute(@NotNull VolleyError volleyError, @NotNull CommandFragment referencedFragment) {
                    // A null error response shows nothing. Otherwise the code picks an extra
                    // action, and a non-empty server message is then shown as a toast in every
                    // case, including codes not handled here.
                    ErrorHandler.ErrorResponse errorResp = ErrorHandler.INSTANCE.getErrorResponse(volleyError, commandName);
                    if (errorResp != null) {
                        String code = errorResp.getCode();
                        if (code.equals("011")) {
                            // wrong password
                            UIHelper.INSTANCE.tintWidget(mNewUserPasswordEditText, R.color.wrongPW);
                        } else if (code.equals("018")) {
                            // ask for captcha verification
                            UserInfoFragment.this.startNewActivity(false, LoginCaptchaActivity.Companion.newIntent(UserInfoFragment.this.getContext(), LoginCaptchaActivity.CaptchaEntry.ADD_LINKED_USER, userId));
                        }
                        if (!errorResp.getMessage().isEmpty()) {
                            UIHelper.INSTANCE.showToast(errorResp.getMessage());
                        }
                    }
                }
            }, showProgressDialog, null);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void doDeleteSlaveAccount(SimpleUserInfo userInfo) {
        JSONObject params = new JSONObject();

        try {
            params.put("user_id", userInfo.mIndex);

        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }

        boolean showProgressDialog = true;
        sendRESTCommand(HomePortalCommands.INSTANCE.getREGISTER_USER_DELETE(), GlobalInfo.INSTANCE.getSToken(), params, new DeleteSlaveResponseListener(this, showProgressDialog), new DeleteSlaveErrorListener(this, showProgressDialog), showProgressDialog, null);
    }

    private void doUpdateSlaveAccount(SimpleUserInfo userInfo) {
        JSONObject params = new JSONObject();

        String pw = userInfo.mPassword;

        EncodeType encodeType = FlavorFactory.getFlavorInstance().getEncodeType();
        try {
            params.put("user_id", userInfo.mIndex);
            params.put("mail", userInfo.mMailAddress);

            switch (encodeType) {
                case Base64:
                    params.put("pw_encrypted", encodeType.getType());
                    pw = StringEncodingExtKt.base64Encoded(pw);
                    pw = pw != null ? pw : "";
                    break;
                case MD5:
                    params.put("pw_encrypted", "hashed");
                    pw = StringHashingExtKt.md5Hashed(pw);
                    pw = pw != null ? pw : "";
                    break;
            }
            params.put("passwd", pw);

        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }

        boolean showProgressDialog = true;
        sendRESTCommand(HomePortalCommands.INSTANCE.getREGISTER_USER_PUT(), GlobalInfo.INSTANCE.getSToken(), params, new UpdateSlaveResponseListener(this, showProgressDialog), new UpdateSlaveErrorListener(this, showProgressDialog), showProgressDialog, null);
    }

    /**
     * Sends only mail to the user-info POST. Both the success and the error listener fetch the
     * account list again afterwards, so on failure the screen goes back to the server's stored
     * email.
     */
    private void doUpdateCurrentUserEmail() {
        JSONObject params = new JSONObject();

        try {
            params.put("mail", mUpdateCurrentUserEmailEditText.getText().toString());
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }

        boolean showProgressDialog = true;
        sendRESTCommand(HomePortalCommands.INSTANCE.getUSER_INFO_POST(), GlobalInfo.INSTANCE.getSToken(), params, new UserInfoPostResponseListener(this, showProgressDialog), new UserInfoPostErrorListener(this, showProgressDialog), showProgressDialog, null);
    }

    /**
     * Sends the spinner position as date_format through the same user-info POST used for email, so
     * it shares those listeners and their refresh.
     */
    private void doUpdateDateFormat(int pos) {
        JSONObject params = new JSONObject();

        try {
            params.put("date_format", pos);
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }

        boolean showProgressDialog = true;
        sendRESTCommand(HomePortalCommands.INSTANCE.getUSER_INFO_POST(), GlobalInfo.INSTANCE.getSToken(), params, new UserInfoPostResponseListener(this, showProgressDialog), new UserInfoPostErrorListener(this, showProgressDialog), showProgressDialog, null);
    }

    /**
     * Sends a date format update only when the user picks a position different from the applied
     * one.
     */
    public class CustomOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                   long id) {
            // A setSelection with the applied value comes back here with the same position. For
            // example, when the response sets mAppliedDateFormat to 2 and then selects 2, this
            // check returns and nothing is sent back to the server.
            if (pos == mAppliedDateFormat) {
                return;
            }
            // Updated before the request, so a second pick of the same item does not send again.
            // If the request fails, the error listener's refresh sets both the field and the
            // spinner from the server.
            mAppliedDateFormat = pos;
            doUpdateDateFormat(pos);
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    }

    /**
     * Adds one tappable row for a sub-account to mSlaveAccountsBlock, showing its id. Rows are
     * added in the order they come from the response.
     */
    private void initSlaveBlock(final SimpleUserInfo userinfo) {
        // The row height is 50 dp turned into pixels with the screen density. For example, at
        // density 2.0 the row is 100 px tall, and the cast drops any fraction.
        float scale = this.getContext().getResources().getDisplayMetrics().density;

        // Inflated with a null parent, so the layout params are set by hand before adding it to
        // the container.
        View inflatedView = LayoutInflater.from(getContext()).inflate(R.layout.include_slave_account_info, null);
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                (int) (50 * scale));
        inflatedView.setLayoutParams(lparams);
        mSlaveAccountsBlock.addView(inflatedView);


        TextView idtv = (TextView) inflatedView.findViewById(R.id.id_text_view);
        idtv.setText(userinfo.mUserID);

        // Tapping a row opens a read-only dialog with that account's id and email.
        inflatedView.setClickable(true);
        inflatedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showUserInfoDialog(userinfo);
            }
        });
    }

    /**
     * Read-only view of a sub-account: id, a fixed password text and the email, with only an OK
     * button.
     */
    private void showUserInfoDialog(SimpleUserInfo userInfo) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View v = inflater.inflate(R.layout.dialog_slave_user_info, null);
        dialogBuilder.setView(v);

        TextView idTv = (TextView) v.findViewById(R.id.userid_text_view);
        idTv.setText(userInfo.mUserID);

        TextView pwTextView = (TextView) v.findViewById(R.id.password_text_view);
        // The password row always shows this fixed string, because getUserInfo reads no password
        // from the server record.
        pwTextView.setText("1234567890");

        TextView emailTextView = (TextView) v.findViewById(R.id.email_text_view);
        emailTextView.setText(userInfo.mMailAddress);
        // Lets a long email address scroll inside its text view instead of being cut off.
        emailTextView.setMovementMethod(ScrollingMovementMethod.getInstance());

        dialogBuilder.setPositiveButton(R.string.v2_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = dialogBuilder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        getMDialogs().add(dialog);
        dialog.show();
    }

    /**
     * Holds one account record from the server. mUserID comes from the record's id, mIndex from
     * its user_id, and mHasMaster from has_master, which is "1" when the key is absent.
     */
    static class SimpleUserInfo {
        public String mUserID;
        public String mMailAddress;
        public String mIndex;
        public String mPassword;
        public String mPhone;
        public String mHasMaster;
    }


    /**
     * Enables or disables the add button depending on the account count. For example, with
     * accountListMaxLimit "3", mAccountLimit is 4: a list of 4 users gives 4 >= 4, so the button
     * is disabled and greyed, while 3 users enables it. A multiply filter with white leaves the
     * icon's colors as they are.
     */
    private Boolean checkMaxSlaveAccountNumber(int accountAmount) {
        Boolean result;
        if (accountAmount >= mAccountLimit) {
            if (mAddUserButton != null) {
                mAddUserButton.setEnabled(false);
                mAddUserButton.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            }
            result = false;
        } else {
            if (mAddUserButton != null) {
                mAddUserButton.setEnabled(true);
                mAddUserButton.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            }
            result = true;
        }
        return result;
    }

    /**
     * Flavors with a user account limit use the list command, whose response carries the limit and
     * a users array inside a data object. Other flavors use the plain command, whose data is the
     * array itself. The response listener handles each shape in its own branch.
     */
    private void doGetPanelAccount() {
        JSONObject params = new JSONObject();
        boolean showProgressDialog = true;
        String command = HomePortalCommands.INSTANCE.getPANEL_ACCOUNT();
        if (FlavorFactory.getFlavorInstance().isEnableUserAccountLimit()) {
            command = HomePortalCommands.INSTANCE.getPANEL_ACCOUNT_LIST();
        }

        sendRESTCommand(command, GlobalInfo.INSTANCE.getSToken(), params, new PanelAccountResponseListener(this, showProgressDialog), new PanelAccountErrorListener(this, showProgressDialog), showProgressDialog, null);
    }

    /**
     * An inner class, so besides the cast fragment it reads mAccountsHeader and writes
     * mPanelLocationInfo of the enclosing instance directly.
     */
    private class PanelAccountResponseListener extends VolleyResponseListener {
        public PanelAccountResponseListener(CommandFragment fragment, boolean showProgressDialog) {
            super(fragment, showProgressDialog);
        }

        @Override
        public void onResponseExecute(JSONObject responseJsonObject, CommandFragment referencedFragment) {

            UserInfoFragment fragment = (UserInfoFragment) referencedFragment;

            // Only a response that passes this check updates anything on screen; otherwise every
            // view keeps its value.
            boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);

            try {
                if (result) {
                    if (FlavorFactory.getFlavorInstance().isEnableUserAccountLimit()) {
                        // getJSONObject and getJSONArray throw when a key is missing, so a limit
                        // response without data or users ends in the JSONException catch below.
                        JSONObject dataJsonObj = responseJsonObject.getJSONObject("data");
                        int slaveAccounts = Integer.parseInt(dataJsonObj.getString("accountListMaxLimit"));
                        // One is added so the limit covers the current user's own record, which is
                        // also in users. For example, "3" becomes 4.
                        fragment.mAccountLimit = slaveAccounts + 1;
                        JSONArray userArray = dataJsonObj.getJSONArray("users");
                        int count = 0;

                        if (userArray != null) {
                            // Clearing before the loop keeps one row per account across repeated
                            // refreshes.
                            fragment.mSlaveAccountsBlock.removeAllViews();
                            for (int i = 0; i < userArray.length(); i++) {
                                JSONObject record = userArray.getJSONObject(i);
                                if (record != null) {

                                    SimpleUserInfo user = getUserInfo(record);
                                    // The record whose id matches the signed-in user's id fills
                                    // the user's own fields and is not shown as a row. Every other
                                    // record is a candidate sub-account row.
                                    if (user.mUserID.equals(GlobalInfo.INSTANCE.getSUserInfo().mUserID)) {
                                        fragment.mUseridTextView.setText(user.mUserID);
                                        fragment.mEmailTextView.setText(user.mMailAddress);
                                        fragment.mPhoneTextView.setText(user.mPhone);

                                        // Stored even when the location flag is off, so
                                        // PanelLocationActivity always gets the latest values from
                                        // this record.
                                        mPanelLocationInfo = getPanelLocationInfo(record);

                                        if (FlavorFactory.getFlavorInstance().isShowTimeZone()) {
                                            if (fragment.mTimeZoneTextView != null) {
                                                // The record's raw timezone value is turned into
                                                // display text by TimeZoneHelper. The record must
                                                // contain timezone, or getString throws and the rest
                                                // of the loop is skipped.
                                                String timeZone = TimeZoneHelper.INSTANCE.mapRawValueToTimeZone(record.getString("timezone"));
                                                fragment.mTimeZoneTextView.setText(timeZone);
                                            }
                                        }

                                        if (FlavorFactory.getFlavorInstance().isShowPanelLocation()) {
                                            if (fragment.mPanelLocationTextView != null) {
                                                fragment.mPanelLocationTextView.setText(formatPanelLocation(mPanelLocationInfo));
                                            }
                                        }

                                        // date_format is optional. mAppliedDateFormat is set
                                        // before setSelection so the spinner listener sees an
                                        // unchanged value and does not send it back to the server.
                                        if (record.has("date_format")) {
                                            fragment.mAppliedDateFormat = record.getInt("date_format");
                                            fragment.mDateFormatSpinner.setSelection(fragment.mAppliedDateFormat);
                                        }
                                    } else {
                                        // Rows are added only for a master user when the header is
                                        // visible. In the flavor that leaves the header alone, the
                                        // layout's default visibility decides this.
                                        if (mAccountsHeader.getVisibility() == View.VISIBLE && GlobalInfo.INSTANCE.getSIsMasterUser()) {
                                            // count only counts rows added here, and stops adding
                                            // once it reaches mAccountLimit.
                                            if (count < fragment.mAccountLimit) {
                                                fragment.initSlaveBlock(user);
                                                ++count;
                                            }
                                        }
                                    }
                                }
                            }
                            // The button state uses the full users array length, which includes
                            // the current user's own record, so it matches the plus-one limit set
                            // above.
                            if (GlobalInfo.INSTANCE.getSIsMasterUser()) {
                                fragment.checkMaxSlaveAccountNumber(userArray.length());
                            }
                        }

                    } else {
                        // In the plain command's shape, data is the array itself. There is no
                        // limit here, so rows are not capped and the add button state is never
                        // changed.
                        JSONArray dataArray = responseJsonObject.getJSONArray("data");

                        if (dataArray != null) {
                            fragment.mSlaveAccountsBlock.removeAllViews();
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject record = dataArray.getJSONObject(i);
                                if (record != null) {

                                    SimpleUserInfo user = getUserInfo(record);
                                    if (user.mUserID.equals(GlobalInfo.INSTANCE.getSUserInfo().mUserID)) {
                                        fragment.mUseridTextView.setText(user.mUserID);
                                        fragment.mEmailTextView.setText(user.mMailAddress);
                                        fragment.mPhoneTextView.setText(user.mPhone);

                                        mPanelLocationInfo = getPanelLocationInfo(record);

                                        if (FlavorFactory.getFlavorInstance().isShowTimeZone()) {
                                            if (fragment.mTimeZoneTextView != null) {
                                                String timeZone = TimeZoneHelper.INSTANCE.mapRawValueToTimeZone(record.getString("timezone"));
                                                fragment.mTimeZoneTextView.setText(timeZone);
                                            }
                                        }

                                        if (FlavorFactory.getFlavorInstance().isShowPanelLocation()) {
                                            if (fragment.mPanelLocationTextView != null) {
                                                fragment.mPanelLocationTextView.setText(formatPanelLocation(mPanelLocationInfo));
                                            }
                                        }

                                        if (record.has("date_format")) {
                                            fragment.mAppliedDateFormat = record.getInt("date_format");
                                            fragment.mDateFormatSpinner.setSelection(fragment.mAppliedDateFormat);
                                        }
                                    } else {
                                        if (mAccountsHeader.getVisibility() == View.VISIBLE && GlobalInfo.INSTANCE.getSIsMasterUser()) {
                                            fragment.initSlaveBlock(user);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            } catch (JSONException e) {
                Helper.logExecptionStackTrace(e);
            }
        }

        /**
         * getString throws JSONException when id, mail_address, user_id or mobile_phone is
         * missing, which aborts the caller's loop. has_master alone is optional.
         */
        private SimpleUserInfo getUserInfo(JSONObject record) throws JSONException {
            SimpleUserInfo user = new SimpleUserInfo();
            user.mUserID = record.getString("id");
            user.mMailAddress = record.getString("mail_address");
            user.mIndex = record.getString("user_id");
            user.mPhone = record.getString("mobile_phone");
            user.mHasMaster = record.has("has_master") ? record.getString("has_master") : "1";
            return user;
        }

        /**
         * Only address2 may be missing: optString gives an empty string for it, while a missing
         * address, city, state or zipcode throws.
         */
        private PanelLocationInfo getPanelLocationInfo(JSONObject record) throws JSONException {
            return new PanelLocationInfo(
                    record.getString("address"),
                    record.optString("address2"),
                    record.getString("city"),
                    record.getString("state"),
                    record.getString("zipcode")
            );
        }

        /**
         * Empty parts are skipped, and each separator belongs to the part that follows it. For
         * example, address "1 Main St", address2 "Apt 2", city "Springfield", a state that maps to
         * S, and zipcode "12345" give "1 Main St, Apt 2" then a new line with "Springfield, S,
         * 12345". With an empty address, the result starts with ", Apt 2".
         */
        private String formatPanelLocation(PanelLocationInfo panelLocationInfo) {
            StringBuilder builder = new StringBuilder();
            if (!panelLocationInfo.getAddress().isEmpty()) {
                builder.append(panelLocationInfo.getAddress());
            }
            if (!panelLocationInfo.getAddress2().isEmpty()) {
                builder.append(", ").append(panelLocationInfo.getAddress2());
            }
            if (!panelLocationInfo.getCity().isEmpty()) {
                builder.append("\n").append(panelLocationInfo.getCity());
            }
            // The state is shown in the short form returned by StateHelper. If that form is empty,
            // the state and its separator are left out.
            if (!StateHelper.INSTANCE.mapStateToShortForm(panelLocationInfo.getState()).isEmpty()) {
                builder.append(", ").append(StateHelper.INSTANCE.mapStateToShortForm(panelLocationInfo.getState()));
            }
            if (!panelLocationInfo.getZipCode().isEmpty()) {
                builder.append(", ").append(panelLocationInfo.getZipCode());
            }
            return builder.toString();
        }
    }

    private class PanelAccountErrorListener extends VolleyErrorListener {
        public PanelAccountErrorListener(CommandFragment fragment, boolean showProgressDialog) {
            super(fragment, showProgressDialog, HomePortalCommands.INSTANCE.getPANEL_ACCOUNT_LIST());
        }

        @Override
        public void onErrorExecute(VolleyError volleyError, CommandFragment referencedFragment) {
        }
    }

    private static class UpdateSlaveErrorListener extends VolleyErrorListener {
        public UpdateSlaveErrorListener(CommandFragment fragment, boolean showProgressDialog) {
            super(fragment, showProgressDialog, HomePortalCommands.INSTANCE.getREGISTER_USER_PUT());
        }

        @Override
        public void onErrorExecute(VolleyError volleyError, CommandFragment referencedFragment) {
        }
    }

    private static class UpdateSlaveResponseListener extends VolleyResponseListener {

        public UpdateSlaveResponseListener(CommandFragment fragment, boolean showProgressDialog) {
            super(fragment, showProgressDialog);
        }

        @Override
        public void onResponseExecute(JSONObject responseJsonObject, CommandFragment referencedFragment) {

            boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);
            if (result) {
                UserInfoFragment fragment = (UserInfoFragment) referencedFragment;
                fragment.doGetPanelAccount();
            }
        }
    }

    private static class DeleteSlaveErrorListener extends VolleyErrorListener {
        public DeleteSlaveErrorListener(CommandFragment fragment, boolean showProgressDialog) {
            super(fragment, showProgressDialog, HomePortalCommands.INSTANCE.getREGISTER_USER_DELETE());
        }

        @Override
        public void onErrorExecute(VolleyError volleyError, CommandFragment referencedFragment) {
        }
    }

    private static class DeleteSlaveResponseListener extends VolleyResponseListener {
        public DeleteSlaveResponseListener(CommandFragment fragment, boolean showProgressDialog) {
            super(fragment, showProgressDialog);
        }

        @Override
        public void onResponseExecute(JSONObject responseJsonObject, CommandFragment referencedFragment) {
            boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);
            if (result) {
                UserInfoFragment fragment = (UserInfoFragment) referencedFragment;
                fragment.doGetPanelAccount();
            }
        }
    }

    /**
     * Only handles error responses with a status below 500 and a body. The body is read as UTF-8
     * JSON into a map, and a 409 whose body code is "023" shows the name-exists message. Any other
     * error shows nothing from this listener.
     */
    private static class AddSlaveErrorListener extends VolleyErrorListener {
        public AddSlaveErrorListener(CommandFragment fragment, boolean showProgressDialog) {
            super(fragment, showProgressDialog, HomePortalCommands.INSTANCE.getREGISTER_USER_POST());
        }

        @Override
        public void onErrorExecute(VolleyError volleyError, CommandFragment referencedFragment) {
            UserInfoFragment fragment = (UserInfoFragment) referencedFragment;
            NetworkResponse networkResponse = volleyError.networkResponse;
            if (networkResponse != null) {
                int code = networkResponse.statusCode;
                if (networkResponse.data != null && code < 500) {
                    try {
                        // Reads the bytes as UTF-8; an encoding or JSON parse failure is caught
                        // below and only printed.
                        String body = new String(volleyError.networkResponse.data, "UTF-8");
                        Map<String, Object> bodyMap = new Gson().fromJson(body, Map.class);
                        if (bodyMap != null) {
                            LogUtils.INSTANCE.d("climax.4secure", "[CommandFragment][sendCommand] body json = " + bodyMap);
                            if (bodyMap.containsKey("code")) {
                                String bodycode = (String) bodyMap.get("code");
                                if (code == 409 && bodycode.equals("023")) {
                                    UIHelper.INSTANCE.showToast(fragment.getString(R.string.v2_mg_name_exists_try_another));
                                }
                            }
                        }
                    } catch (UnsupportedEncodingException | JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * After a successful add, shows a success dialog that cannot be cancelled; its OK button
     * fetches the account list so the new row appears.
     */
    private static class AddSlaveResponseListener extends VolleyResponseListener {

        public AddSlaveResponseListener(CommandFragment fragment, boolean showProgressDialog) {
            super(fragment, showProgressDialog);
        }

        @Override
        public void onResponseExecute(JSONObject responseJsonObject, CommandFragment referencedFragment) {
            boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);
            if (result) {
                UserInfoFragment fragment = (UserInfoFragment) referencedFragment;
                AlertDialog successDialog = new AlertDialog.Builder(fragment.getContext())
                        .setMessage(R.string.v2_mg_update_successful)
                        .setPositiveButton(R.string.v2_ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                fragment.doGetPanelAccount();
                            }
                        })
                        .create();
                successDialog.setCancelable(false);
                successDialog.setCanceledOnTouchOutside(false);
                fragment.getMDialogs().add(successDialog);
                successDialog.show();
            }
        }
    }

    /**
     * Any failure of the user-info POST fetches the account list again, so the email text and date
     * format spinner go back to the server's values.
     */
    private static class UserInfoPostErrorListener extends VolleyErrorListener {
        public UserInfoPostErrorListener(CommandFragment fragment, boolean showProgressDialog) {
            super(fragment, showProgressDialog, HomePortalCommands.INSTANCE.getUSER_INFO_POST());
        }

        @Override
        public void onErrorExecute(VolleyError volleyError, CommandFragment referencedFragment) {
            UserInfoFragment fragment = (UserInfoFragment) referencedFragment;
            fragment.doGetPanelAccount();
        }
    }

    /**
     * On success it refreshes the screen and copies the spinner's current position into the global
     * user info's mDateFormat. This runs after email updates too, where the position has not
     * changed.
     */
    private static class UserInfoPostResponseListener extends VolleyResponseListener {
        public UserInfoPostResponseListener(CommandFragment fragment, boolean showProgressDialog) {
            super(fragment, showProgressDialog);
        }

        @Override
        public void onResponseExecute(JSONObject responseJsonObject, CommandFragment referencedFragment) {
            boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);
            if (result) {
                UserInfoFragment fragment = (UserInfoFragment) referencedFragment;
                fragment.doGetPanelAccount();
                GlobalInfo.INSTANCE.getSUserInfo().mDateFormat = fragment.mDateFormatSpinner.getSelectedItemPosition();
            }
        }
    }

    /**
     * Asks for the panel modes before opening an editor. The from value picks the editor in
     * PanelModeResponseListener, and this request always shows a progress dialog.
     */
    private void doGetPanelMode(int from) {
        String command = HomePortalCommands.INSTANCE.getPANEL_MODE();
        JSONObject params = new JSONObject();

        boolean showProgressDialog = true;
        sendRESTCommand(command, GlobalInfo.INSTANCE.getSToken(), params, new PanelModeResponseListener(this, from), new PanelModeErrorListener(this, from, command), showProgressDialog, null);
    }

    private class PanelModeErrorListener extends VolleyErrorListener {

        public PanelModeErrorListener(@Nullable UserInfoFragment fragment, int from, @NotNull String commandName) {
            super(fragment, true, commandName);
        }

        @Override
        public void onErrorExecute(@NotNull VolleyError volleyError, @NotNull CommandFragment referencedFragment) {
        }
    }

    /**
     * Keeps the fragment and the from code so the response can open the matching editor or show
     * the armed warning.
     */
    private class PanelModeResponseListener extends VolleyResponseListener {

        private UserInfoFragment mFragment = null;
        private int mFrom = -1;

        public PanelModeResponseListener(@Nullable UserInfoFragment fragment, int from) {
            super(fragment, true);
            mFragment = fragment;
            mFrom = from;
        }

        @Override
        public void onResponseExecute(@NotNull JSONObject responseJsonObject, @NotNull CommandFragment referencedFragment) {
            Boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);
            if (result) {
                try {
                    // A response without data does nothing, so the tap has no visible effect.
                    if (responseJsonObject.has("data")) {
                        JSONArray modes = responseJsonObject.getJSONArray("data");

                        // Stays true unless some panel's mode is "arm" or "home"; an empty array
                        // counts as all disarmed. For example, modes "disarm" then "home" set it
                        // false at the second entry and the loop stops there.
                        Boolean isAllDisarm = true;

                        for (int i = 0; i < modes.length(); i++) {
                            JSONObject panelMode = modes.getJSONObject(i);
                            // getString throws when a mode entry lacks mode, which goes to the
                            // catch below and opens nothing.
                            if (panelMode.getString("mode").equals("arm") || panelMode.getString("mode").equals("home")) {
                                isAllDisarm = false;
                                break;
                            }
                        }

                        if (isAllDisarm) {
                            // The remembered-user flag defaults to false and the stored password
                            // to an empty string when nothing has been saved.
                            Boolean isUserRemembered = new SharedPreferencesHelper(UserInfoFragment.this.getContext()).getIsUserRemembered(false);
                            String password = new SharedPreferencesHelper(UserInfoFragment.this.getContext()).getPassword("");
                            switch (mFrom) {
                                case SETTING_TIME_ZONE_BLOCK:
                                    // The editor opens directly only when the user is not
                                    // remembered and the flavor does not replace the passcode with
                                    // the master code. In all three other combinations,
                                    // confirmPassword puts the code dialog in front with the
                                    // stored password.
                                    if (!isUserRemembered && !FlavorFactory.getFlavorInstance().isReplacePasscodeToMasterCode()) {
                                        // The editor starts from the time zone text now on screen.
                                        // That view is set whenever this block is clickable, since
                                        // both depend on the same flavor flag.
                                        mFragment.startNewActivity(false, TimeZoneActivity.Companion.newIntent(mFragment.getContext(), mTimeZoneTextView.getText().toString()));
                                    } else {
                                        mFragment.confirmPassword(
                                                password,
                                                TimeZoneActivity.Companion.newIntent(mFragment.getContext(), mTimeZoneTextView.getText().toString())
                                        );
                                    }
                                    break;
                                case SETTING_PANEL_LOCATION_BLOCK:
                                    if (!isUserRemembered && !FlavorFactory.getFlavorInstance().isReplacePasscodeToMasterCode()) {
                                        // Passes mPanelLocationInfo as it is now, which is null if
                                        // no account response with the user's record has arrived
                                        // yet.
                                        mFragment.startNewActivity(false, PanelLocationActivity.Companion.newIntent(mFragment.getContext(), mPanelLocationInfo));
                                    } else {
                                        mFragment.confirmPassword(
                                                password,
                                                PanelLocationActivity.Companion.newIntent(mFragment.getContext(), mPanelLocationInfo)
                                        );
                                    }
                                    break;
                            }
                        } else {
                            // At least one panel is in "arm" or "home" mode, so the editor stays
                            // closed and only a dismissible warning is shown.
                            showWarningDialog();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        private void showWarningDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(mFragment.getContext());
            builder.setMessage(R.string.v2_mg_op_not_allowed_system_armed);
            builder.setPositiveButton(R.string.v2_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            Dialog dialog = builder.create();
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            mFragment.getMDialogs().add(dialog);
            dialog.show();
        }
    }

    /**
     * Shows the code dialog built by CodeDialogManager and opens the given intent only after it
     * reports success; a failure shows its message as a toast. The code mode is 0 when the flavor
     * replaces the passcode with the master code and 2 otherwise, and the check type comes from
     * the flavor too.
     */
    private void confirmPassword(String password, Intent intent) {
        int codeMode = FlavorFactory.getFlavorInstance().isReplacePasscodeToMasterCode() ? 0 : 2;

        CodeDialogManager manager = new CodeDialogManager(
                this, password, codeMode,
                FlavorFactory.getFlavorInstance().pinCodeCheckType(),
                new CodeDialogManager.OnConfirmPasswordListener() {
                    @Override
                    public void onSuccess() {
                        startNewActivity(false, intent);
                    }

                    @Override
                    public void onFailure(@NotNull String message) {
                        UIHelper.INSTANCE.showToast(message);
                    }
                }
        );
        // The dialog is registered in getMDialogs like the other dialogs here before it is shown.
        Dialog dialog = manager.getDialog();
        getMDialogs().add(dialog);
        dialog.show();
    }
}
