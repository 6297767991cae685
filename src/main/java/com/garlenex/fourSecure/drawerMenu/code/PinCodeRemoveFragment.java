/*
 * Lists the PIN entries of one area with a check box per row, deletes the checked ones one at a
 * time, then returns their numbers to the caller. The settings list and the area arrive as intent
 * extras. Ticking a box adds the entry's number to mNumber, the work queue, and to mNotoPass, the
 * list returned at the end; unticking removes it from both. Delete runs doRemovePincode for the
 * head of mNumber, and its success sends an empty put command. The put's success drops that head
 * and either deletes the next number or sets the result with a "removeNo" extra and finishes. A
 * failed delete is only logged and stops the chain.
 */
package com.garlenex.fourSecure.drawerMenu.code;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.OwnHttpClientStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.UIHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class PinCodeRemoveFragment extends CommandFragment {

    /**
     * View types: position 0 is the section header and every other position is a data row.
     */
    static int ROW_TYPE_SECTION_HEADER = 1;
    static int ROW_TYPE_DATA = 2;
    /**
     * Replaced in onCreateView by the list from the intent's "array" extra; rows read from it by
     * index.
     */
    private ArrayList<PincodeSettings> mSettings = new ArrayList<PincodeSettings>();
    private PincodeRemoveAdapter mAdapter;
    private String mArea = null;
    /**
     * Count of entries whose area equals mArea; it fixes the adapter's row count.
     */
    private int mPincodeListLength;
    /**
     * How many boxes are checked; Delete does nothing while this is zero.
     */
    private int mCount;
    private RecyclerView mRecyclerView;
    /**
     * Numbers of the checked entries, kept for the "removeNo" result; unlike mNumber it is not
     * consumed while deleting.
     */
    private ArrayList<String> mNotoPass = new ArrayList<>();
    /**
     * Queue of numbers still to delete; index 0 is the one in flight.
     */
    private ArrayList<String> mNumber = new ArrayList<>();
    /**
     * Result sent with the removed numbers once every delete is done.
     */
    private int resultCode = 0;

    public static PinCodeRemoveFragment newInstance() {
        return new PinCodeRemoveFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pin_code_remove, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(com.garlenex.homeportal.us.R.id.recycler_view);

        mAdapter = new PincodeRemoveAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mAdapter);
        final Button mDeleteButton = (Button) view.findViewById(R.id.delete_button);
        Button mCancelButton = (Button) view.findViewById(com.garlenex.homeportal.us.R.id.cancel_button);

        final Intent intent = getActivity().getIntent();
        // Both extras are required, because a missing array or area makes doGetAreaSize fail.
        mSettings = (ArrayList<PincodeSettings>) intent.getSerializableExtra("array");
        mArea = (String) intent.getStringExtra("area");
        // Computed once, so the row count stays fixed for this screen.
        mPincodeListLength = doGetAreaSize(mSettings, mArea);

        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards doRemovePincode, which reads mNumber.get(0) and so needs at least one
                // checked number.
                if(mCount != 0){
                    doRemovePincode();
                }
            }
        });
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes without setting a result, unlike the finish after deletion.
                finishCurrentActivity();
            }
        });
        return view;
    }

    /**
     * Counts the entries whose getArea equals mArea. Three entries in the area and two elsewhere
     * give 3, which makes the list 4 rows with the header.
     */
    private int doGetAreaSize(ArrayList<PincodeSettings> mArrary, String mArea) {
        int mCount = 0;
        for (int i = 0; i < mArrary.size(); i++) {
            if(mArea.equals(mArrary.get(i).getArea())){
                mCount++;
            }
        }
        return mCount;
    }

    private void doRemovePincode(){
        // User agent for the HTTP client: the package name and version code, or "volley/0" if the
        // package lookup fails.
        String userAgent = "volley/0";
        try {
            String packageName = getContext().getPackageName();
            PackageInfo info = getContext().getPackageManager().getPackageInfo(packageName, 0);
            userAgent = packageName + "/" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Builds a fresh client stack and request queue on each call, so there is one per deleted
        // number.
        HttpStack httpStack = new OwnHttpClientStack(AndroidHttpClient.newInstance(userAgent));
        RequestQueue requesQueue = Volley.newRequestQueue(getContext(), httpStack);

        // The delete goes straight through Volley to the base URL plus the delete command path,
        // not through sendRESTCommand.
        String URL = UIHelper.INSTANCE.getResString(R.string.base_url) + HomePortalCommands.INSTANCE.getPIN_CODE_DELETE();
        StringRequest stringRequest = new StringRequest(Request.Method.DELETE,
                URL,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // Each successful delete is followed by the put command. The next delete
                        // starts only from the put listener, so the requests never overlap.
                        doPutPincode();

                        LogUtils.INSTANCE.d("climax.4secure", response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On a failed delete, mNumber keeps its head and no result is set, so the screen
                // stays open.
                LogUtils.INSTANCE.d("climax.4secure", error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The session token is sent as a "token" header.
                params.put("token", GlobalInfo.INSTANCE.getSToken());
                return params;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                // Form-style body naming the area and the number at the head of the queue.
                String PostParams =  "area=" + mArea + "&number=" + mNumber.get(0);
                byte[] postData = null;
                try {
                    // UTF-8 is always supported, so the empty catch does not run and the body is
                    // not null.
                    postData = PostParams.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                }
                return postData;
            }
        };
        requesQueue.add(stringRequest);
    }

    /**
     * Empty override: a failed put leaves mNumber unchanged and does not continue the chain.
     */
    private static class PutPincodeErrorListener extends VolleyErrorListener {
        public PutPincodeErrorListener(CommandFragment outerclass, boolean mShowProgressDialog) {
            super(outerclass, mShowProgressDialog, HomePortalCommands.INSTANCE.getPIN_CODE_PUT());
        }

        @Override
        public void onErrorExecute(@NotNull VolleyError error, CommandFragment referencedFragment) {

        }
    }

    private static class PutPincodeResponseListener extends VolleyResponseListener {

        public PutPincodeResponseListener(CommandFragment outerclass, boolean mShowProgressDialog) {
            super(outerclass, mShowProgressDialog);
        }

        @Override
        public void onResponseExecute(@NotNull JSONObject responseJsonObject, CommandFragment responseCommand) {
            if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                PinCodeRemoveFragment referencedFragment = (PinCodeRemoveFragment) responseCommand;
                // Drops the number just deleted. With A and B checked, A is dropped here and B's
                // delete starts; after B's put the queue is empty and the result is sent.
                referencedFragment.mNumber.remove(0);
                if(referencedFragment.mNumber.size() != 0){
                    referencedFragment.doRemovePincode();
                }
                else {
                    Intent mBackData = new Intent();
                    // mNotoPass still holds every checked number, so the caller gets the full set
                    // that was removed.
                    mBackData.putStringArrayListExtra("removeNo", referencedFragment.mNotoPass);
                    referencedFragment.getActivity().setResult(referencedFragment.resultCode, mBackData);
                    referencedFragment.finishCurrentActivity();
                }
            }
        }
    }

    /**
     * Empty put sent after each delete; its response listener moves the queue forward.
     */
    private void doPutPincode() {
        JSONObject jsonData = new JSONObject();
        sendRESTCommand(HomePortalCommands.INSTANCE.getPIN_CODE_PUT(), GlobalInfo.INSTANCE.getSToken(), jsonData,
                new PutPincodeResponseListener(this, true),
                new PutPincodeErrorListener(this, true),
                true, null);
    }

    /**
     * Maps adapter positions onto mSettings: position 0 is the header, and each position p of 1 or
     * more shows mSettings index p − 1. Check state is kept per adapter position in mCheckedIds,
     * so recycled rows show it again.
     */
    public class PincodeRemoveAdapter extends RecyclerView.Adapter<PincodeRemoveAdapter.ViewHolder> {

        SparseBooleanArray mCheckedIds = new SparseBooleanArray();

        @Override
        public PincodeRemoveAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder vh;
            if (viewType == ROW_TYPE_DATA) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.pincode_settings_list_row, parent, false);
                vh = new ViewHolder(v);
            } else {
                // The header row uses a layout that provides section_text. The same ViewHolder
                // looks up every field, so any view missing from a layout stays null.
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.notfication_list_section, parent, false);
                vh = new ViewHolder(v);
            }
            return vh;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int adapterPosition) {
            int position;
            final PincodeSettings settings;
            if (adapterPosition == 0) {
                String mTitle = getContext().getResources().getString(R.string.v2_panel_pincode_setting);
                holder.mHeaderTextView.setText(mTitle);

            } else {
               // The branches give position = adapterPosition − 1 for every data row; adapter
               // position 3 reads mSettings index 2.
               if (adapterPosition == 1) {
                    position = 0;
                } else if (adapterPosition >= 2) {
                    position = adapterPosition - 1;
                } else {
                    position = 0;
                }

                // The box is made visible first because views are recycled, then hidden for
                // adapter position 1, the first entry, which cannot be selected here.
                holder.mSelectDelete.setVisibility(View.VISIBLE);
                 if (adapterPosition == 1) {
                     holder.mSelectDelete.setVisibility(View.GONE);
                 }
               holder.mArrowIcon.setVisibility(View.INVISIBLE);
                 settings = mSettings.get(position);
               String mUserName = settings.getUserName();
               holder.mUserNameTextView.setText(mUserName);
               holder.itemView.setClickable(false);
               // Restores the box from mCheckedIds, since a recycled holder may still show another
               // row's state.
               holder.mSelectDelete.setChecked(mCheckedIds.get(adapterPosition));
                holder.mSelectDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles from the stored state rather than from the box itself, and
                        // passes the entry's number along.
                        checkCheckBox(adapterPosition, !mCheckedIds.get(adapterPosition), settings.getNo());
                    }
                });
            }

        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return ROW_TYPE_SECTION_HEADER;
            } else {
                return ROW_TYPE_DATA;
            }
        }

        @Override
        public int getItemCount() {
            // One extra row for the header.
            return mPincodeListLength + 1;
        }

        /**
         * Keeps mCheckedIds, mCount, mNumber and mNotoPass in step. Unchecking uses
         * List.remove(Object), which drops the first equal number.
         */
        private void checkCheckBox(final int position, Boolean ischeck, String no) {

            if (ischeck) {
                mCheckedIds.put(position, true);
                mCount ++;
                mNumber.add(no);
                mNotoPass.add(no);

            } else {
                mCheckedIds.delete(position);
                mCount --;
                mNumber.remove(no);
                mNotoPass.remove(no);
            }
        }

        /**
         * One holder type serves both layouts; a field whose view is absent from the layout is
         * null, and only the fields that the layout has are used.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView mUserNameTextView;
            private TextView mHeaderTextView;
            private CheckBox mSelectDelete;
            private ImageView mArrowIcon;


            public ViewHolder(View v) {
                super(v);
                mUserNameTextView = (TextView) v.findViewById(R.id.value_text_view);
                mHeaderTextView = (TextView) v.findViewById(R.id.section_text);
                mArrowIcon = (ImageView) v.findViewById(R.id.extend);
                mSelectDelete = (CheckBox) v.findViewById(R.id.delete_select);


            }
        }
    }
}
