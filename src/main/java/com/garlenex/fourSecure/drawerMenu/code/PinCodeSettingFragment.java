/*
 * Shows the alarm panel's PIN code users for one area at a time and lets the user add, edit or
 * remove them. It fetches every entry with one REST command and keeps the result in a list. A
 * RecyclerView then shows a header row, an area-selector row and one row per entry in the selected
 * area. Add, remove and row taps open separate activities, and every return from them triggers a
 * full refetch. The area string, the row count and the size of the last inserted block are fields
 * shared by the fetch callback, the adapter and the area click handlers, so each of these updates
 * all three together.
 */
package com.garlenex.fourSecure.drawerMenu.code;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.garlenex.fourSecure.models.Panel;
import com.garlenex.fourSecure.models.PanelCenter;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen fragment whose REST calls go through the inherited sendRESTCommand. Its state is rebuilt
 * from the server each time doGetPinCodeSettings completes.
 */
public class PinCodeSettingFragment extends CommandFragment {

    /**
     * View-type constants for getItemViewType. ROW_TYPE_DATA's value 2 is also used as the adapter
     * position where data rows begin, since rows 0 and 1 are fixed.
     */
    static int ROW_TYPE_SECTION_HEADER = 1;
    static int ROW_TYPE_DATA = 2;
    static int ROW_TYPE_AREA_SELECT = 3;
    /**
     * Request codes for startActivityForResult. onActivityResult treats both the same way, by
     * reloading the list.
     */
    static int ADD_OK = 1;
    static int REMOVE_OK = 0;
    private int requestCode;
    private RecyclerView mRecyclerView;
    private PincodeSettingAdapter mAdapter;
    /**
     * Every entry accepted from the last fetch, across all areas. The adapter filters it by
     * AreaClicked each time it needs rows.
     */
    private ArrayList<PincodeSettings> mSettings = new ArrayList<>();
    private ArrayList<PincodeSettings> mAreaSelect = new ArrayList<>();

    /**
     * Number of data rows inserted for the area shown last, so an area switch can remove exactly
     * that many before inserting the new area's rows.
     */
    private int mPreviousSize = 0;
    /**
     * Highest entry number per area, read from a string resource in onCreateView. It also sizes
     * the slot array in doFindAvailableNumber.
     */
    private int mPincodelimit;

    /**
     * Count of data rows the adapter currently exposes. getItemCount adds 2 for the header and
     * area-selector rows.
     */
    private int mPincodeListLength;
    private String mNewNo;
    private ArrayList<String> mRemoveNo = new ArrayList<>();
    private MenuItem mMenuAddButton;
    private MenuItem mMenuRemoveButton;
    private String AREA1 = "1";
    private String AREA2 = "2";
    private String AREA3 = "3";
    private String AREA4 = "4";
    private String AREA5 = "5";
    /**
     * Area selected as a string ("1" to "5"), sent to the add and remove activities as the "area"
     * extra. mCurrentAreaShown holds the same choice as a 1-based int.
     */
    private String AreaClicked = AREA1;
    private int mCurrentAreaShown;
    private ArrayList<AreaTextview> mAreas = null;

    private ArrayList<AreaChangedListener> mAreaChangedListeners;

    public PinCodeSettingFragment() {
    }

    public static PinCodeSettingFragment newInstance() {
        PinCodeSettingFragment fragment = new PinCodeSettingFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_pin_code_setting, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(com.garlenex.homeportal.us.R.id.recycler_view);
        mAdapter = new PincodeSettingAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mCurrentAreaShown = 1;

        // The limit resource depends on the global SXML version: version 2 uses pincodelimitm and
        // every other version uses pincodelimit. A resource that is not a plain integer makes
        // parseInt throw here.
        if (GlobalInfo.INSTANCE.getSXML_Version() == 2) {
            mPincodelimit = Integer.parseInt(UIHelper.INSTANCE.getResString(R.string.pincodelimitm));
        } else {
            mPincodelimit = Integer.parseInt(UIHelper.INSTANCE.getResString(R.string.pincodelimit));
        }

        mAreaChangedListeners = new ArrayList<>();

        // Registers the options menu before the fetch. The response handler's
        // checkMaxPincodeNumber can then grey the add button once onCreateOptionsMenu has set
        // mMenuAddButton.
        setHasOptionsMenu(true);
        doGetPinCodeSettings();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_add_remove_button, menu);
        // The add and remove items are kept in fields so checkMaxPincodeNumber can enable or
        // disable the add button later.
        mMenuAddButton = menu.findItem(R.id.add_button);
        mMenuAddButton.setIcon(R.drawable.icon_add_group);
        mMenuAddButton.setVisible(true);
        mMenuRemoveButton = menu.findItem(R.id.remove_button);
        mMenuRemoveButton.setIcon(R.drawable.icon_delete);
        mMenuRemoveButton.setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        // Add path: picks the lowest free number in the selected area and passes it with the area
        // to PinCodeAddActivity. For example, with entries numbered 1, 2 and 4, the extra "no" is
        // "3".
        if (item.getItemId() == R.id.add_button) {
            // user wants to add a new pincode
            ArrayList<PincodeSettings> AreaSelect = doShowAreaPick(mSettings, AreaClicked);
            mNewNo = doFindAvailableNumber(AreaSelect);
            Intent intent = new Intent();
            intent.setClass(getActivity(), PinCodeAddActivity.class);
            intent.putExtra("area", AreaClicked);
            intent.putExtra("no", mNewNo);
            requestCode = ADD_OK;
            startActivityForResult(intent, requestCode);

        } else if (item.getItemId() == R.id.remove_button) {
            // user wants to remove an existed pincode
            ArrayList<PincodeSettings> AreaSelect = doShowAreaPick(mSettings, AreaClicked);
            Intent intent = new Intent();
            intent.setClass(getActivity(), PinCodeRemoveActivity.class);
            intent.putExtra("array", AreaSelect);
            intent.putExtra("area", AreaClicked);
            requestCode = REMOVE_OK;
            startActivityForResult(intent, requestCode);

        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;

    }


    /**
     * Requests all PIN code entries with empty parameters and the global token. On a passing
     * response it rebuilds mSettings, resets the row count for the current area, and updates the
     * add button state. The error listener does nothing beyond what its base class does.
     */
    private void doGetPinCodeSettings() {
        JSONObject params = new JSONObject();
        sendRESTCommand(HomePortalCommands.INSTANCE.getPANEL_PIN_CODE(), GlobalInfo.INSTANCE.getSToken(), params,
                new VolleyResponseListener(this, true) {
                    @Override
                    public void onResponseExecute(@NotNull JSONObject responseJsonObject, CommandFragment referencedFragment) {

                        if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                            try {
                                PinCodeSettingFragment fragment = (PinCodeSettingFragment) referencedFragment;
                                int previosSize = fragment.mPincodeListLength;
                                fragment.mSettings.clear();
                                fragment.mPincodeListLength = 0;
                                // Removes the old data rows from the adapter before parsing. This
                                // keeps the RecyclerView's item count matching getItemCount, which
                                // now returns 2 while mPincodeListLength is 0.
                                mAdapter.notifyItemRangeRemoved(ROW_TYPE_DATA, previosSize);
                                JSONArray data = responseJsonObject.getJSONArray("data");
                                if (data != null && data.length() > 0) {
                                    for (int i = 0; i < data.length(); i++) {
                                        JSONObject json_data = data.getJSONObject(i);
                                        PincodeSettings mpincode = new PincodeSettings();
                                        mpincode.setArea(json_data.getString("area"));
                                        mpincode.setNo(json_data.getString("no"));
                                        mpincode.setUserName(json_data.getString("user_name"));
                                        mpincode.setUserCode(json_data.getString("user_code"));
                                        mpincode.setLatch(json_data.getString("latch"));
                                        // Drops entries numbered above the limit and entries with
                                        // an empty user name. Every kept entry then has a number
                                        // no greater than mPincodelimit, which
                                        // doFindAvailableNumber needs for its array index.
                                        if (Integer.parseInt(mpincode.getNo()) <= mPincodelimit && !mpincode.getUserName().equals("")) {
                                            fragment.mSettings.add(mpincode);
                                        }
                                    }
                                }
                                // Only rows of the selected area are shown. The count is stored
                                // both as the live row count and as mPreviousSize, so a later area
                                // switch removes the same number.
                                mPincodeListLength = doGetAreaSize(fragment.mSettings, AreaClicked);
                                mPreviousSize = mPincodeListLength;
                                mAdapter.notifyItemRangeInserted(ROW_TYPE_DATA, mPincodeListLength);
                            } catch (JSONException e) {
                                Helper.logExecptionStackTrace(e);
                            }

                            // Runs after parsing even if a JSONException stopped it partway, so
                            // the add button reflects whatever entries were kept.
                            checkMaxPincodeNumber();
                        }
                    }
                },
                new VolleyErrorListener(this, true, HomePortalCommands.INSTANCE.getPANEL_PIN_CODE()) {
                    @Override
                    public void onErrorExecute(@NotNull VolleyError volleyError, CommandFragment referencedFragment) {
                    }
                }
                , true, null);

    }

    /**
     * Counts entries whose area equals the given string. For example, areas "1", "2", "1" with
     * area "1" give 2.
     */
    private int doGetAreaSize(ArrayList<PincodeSettings> data, String area) {
        int index = 0;
        for (int i = 0; i < data.size(); i++) {
            if (area.equals(data.get(i).getArea())) {
                index++;
            }
        }
        return index;
    }

    /**
     * Returns the entries of one area in their original order. The adapter's data row positions
     * map directly onto this order.
     */
    private ArrayList<PincodeSettings> doShowAreaPick(ArrayList<PincodeSettings> data, String area) {
        ArrayList<PincodeSettings> result = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getArea().equals(area)) {
                result.add(data.get(i));
            }
        }
        return result;
    }

    /**
     * Marks each used number in a Boolean array, where slot no-1 is set to true and unset slots
     * stay null. It returns the first null slot plus one as a string. If every slot from 1 to
     * mPincodelimit is taken, it returns an empty string.
     */
    private String doFindAvailableNumber(ArrayList<PincodeSettings> data) {
        Boolean count[] = new Boolean[mPincodelimit];
        String result = "";
        int index;
        int i;
        for (i = 0; i < data.size(); i++) {
            index = Integer.valueOf(data.get(i).getNo());
            count[index - 1] = true;
        }

        for (i = 0; i < count.length; i++) {
            if (count[i] == null) {
                result = String.valueOf(i + 1);
                break;
            }
        }
        return result;
    }

    /**
     * Disables the add button and tints its icon gray once the selected area holds mPincodelimit
     * or more entries. Otherwise it enables the button with a white tint. Calling mutate first
     * means the color filter applies to this icon instance only, not to other users of the same
     * drawable resource.
     */
    private Boolean checkMaxPincodeNumber() {
        ArrayList<PincodeSettings> AreaSelect = doShowAreaPick(mSettings, AreaClicked);
        if (AreaSelect.size() >= mPincodelimit) {
            if (mMenuAddButton != null) {
                mMenuAddButton.setEnabled(false);
                Drawable drawable = mMenuAddButton.getIcon();
                drawable.mutate();
                drawable.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            }
            return false;
        } else {
            if (mMenuAddButton != null) {
                mMenuAddButton.setEnabled(true);
                Drawable drawable = mMenuAddButton.getIcon();
                drawable.mutate();
                drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            }
            return true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code and returned data are ignored. Any return from the add/edit or remove
        // activity, including a cancel, reloads the whole list from the server.
        if (requestCode == ADD_OK) {
            doGetPinCodeSettings();
        } else if (requestCode == REMOVE_OK) {
            doGetPinCodeSettings();
        }
    }


    /**
     * Row 0 is the section header, row 1 is the area selector, and rows from 2 on are the selected
     * area's entries. Row data is read live from mSettings, AreaClicked and mPincodeListLength, so
     * those fields must change together with the matching notify calls.
     */
    public class PincodeSettingAdapter extends RecyclerView.Adapter<PincodeSettingAdapter.ViewHolder> {
        @Override
        public PincodeSettingAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v;
            ViewHolder vh;
            // Data rows and the area-selector row share one layout and differ only in which child
            // views are shown. The header row uses the section layout.
            if (viewType == ROW_TYPE_DATA || viewType == ROW_TYPE_AREA_SELECT) {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.pincode_settings_list_row, parent, false);
                vh = new ViewHolder(v);
            } else {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.notfication_list_section, parent, false);
                vh = new ViewHolder(v);
            }
            return vh;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {

            // Positions 2 and up map to pos = position - 2 in the selected area's filtered list.
            // For example, position 4 binds the third entry.
            if (position != 0 && position != 1) {

                int pos = 0;

                if(position == 2) {
                    pos = 0;
                }
                else if (position >= 3) {
                    pos = position - 2;
                }
                    holder.mUserNameTextView.setVisibility(View.VISIBLE);
                    holder.mArrowIcon.setVisibility(View.VISIBLE);
                    holder.mAreaBlock.setVisibility(View.GONE);

                // Filters mSettings again on every bind, so the result follows AreaClicked at bind
                // time.
                final PincodeSettings settings = doShowAreaPick(mSettings, AreaClicked).get(pos);
                String mUserName = settings.getUserName();
                holder.mUserNameTextView.setText(mUserName);

                // Tapping an entry opens PinCodeAddActivity with all of the entry's current
                // values. It uses the add request code, so saving an edit also triggers a refetch.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent();
                        intent.setClass(getActivity(), PinCodeAddActivity.class);

                        intent.putExtra("area", AreaClicked);
                        intent.putExtra("no", settings.getNo());
                        intent.putExtra("username", settings.getUserName());
                        intent.putExtra("pincode", settings.getUserCode());
                        intent.putExtra("latch", settings.getLatch());

                        requestCode = ADD_OK;
                        startActivityForResult(intent, requestCode);
                    }
                });
            } else {
                if (position == 0) {
                    String header = getContext().getResources().getString(R.string.v2_panel_pincode_setting);
                    holder.mHeaderTextView.setText(header);
                } else if (position == 1) {
                    // Disable the row itself; the area buttons inside it handle the clicks.
                    holder.itemView.setEnabled(false);

                    holder.mUserNameTextView.setVisibility(View.GONE);
                    holder.mArrowIcon.setVisibility(View.GONE);
                    holder.mAreaBlock.setVisibility(View.VISIBLE);

                    Panel p = PanelCenter.Companion.getInstace().getPanel();

                    // With a single-area panel, the selector row is hidden and its layout params
                    // are set to 0x0, so row 1 is still counted but takes no space.
                    if (p.getMNumberOfAreas() == 1) {
                        RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
                        holder.itemView.setVisibility(View.GONE);
                        param.height = 0;
                        param.width = 0;
                        holder.itemView.setLayoutParams(param);
                    }

                    // Builds labels for all five area buttons. updateAreaUI later makes visible
                    // only as many as the panel reports.
                    String mArea1 = getContext().getResources().getString(R.string.v2_area) + " " + AREA1;
                    String mArea2 = getContext().getResources().getString(R.string.v2_area) + " " + AREA2;
                    String mArea3 = getContext().getResources().getString(R.string.v2_area) + " " + AREA3;
                    String mArea4 = getContext().getResources().getString(R.string.v2_area) + " " + AREA4;
                    String mArea5 = getContext().getResources().getString(R.string.v2_area) + " " + AREA5;

                    holder.mArea1Textview.setText(mArea1);
                    holder.mArea2Textview.setText(mArea2);
                    holder.mArea3Textview.setText(mArea3);
                    holder.mArea4Textview.setText(mArea4);
                    holder.mArea5Textview.setText(mArea5);

                    // Recreates mAreas and the click listeners each time row 1 is bound.
                    updateAreaUI(holder.mAreaBlock);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Header at 0, area selector at 1, and every position after that is a data row.
            return position == 0 ? ROW_TYPE_SECTION_HEADER : (position == 1 ? ROW_TYPE_AREA_SELECT : ROW_TYPE_DATA);
        }

        @Override
        public int getItemCount() {
            return mPincodeListLength + 2;
        }

        /**
         * Pairs the first N children of the area block with area numbers 1 to N, where N is the
         * panel's area count. Nothing is set up when N is 0 or larger than the number of child
         * buttons. The last button gets a right-edge background and a single button gets a
         * centered one.
         */
        private void updateAreaUI(LinearLayout mAreaBlock) {

            Panel p = PanelCenter.Companion.getInstace().getPanel();
            final int totalNumberOfAreas = p.getMNumberOfAreas();
            final int numberOfAreaButtons = mAreaBlock.getChildCount();

            if (totalNumberOfAreas > 0 && totalNumberOfAreas <= numberOfAreaButtons) {
                mAreas = new ArrayList<>();
                for (int i = 0; i < totalNumberOfAreas; i++) {
                    mAreaBlock.getChildAt(i).setVisibility(View.VISIBLE);
                    mAreas.add(new AreaTextview(i + 1, (TextView) mAreaBlock.getChildAt(i)));
                    if (i == totalNumberOfAreas - 1 && totalNumberOfAreas != 1) {
                        mAreas.get(i).mTextview.setBackground(ActivityCompat.getDrawable(getContext(), R.drawable.selector_area_button_right_white));
                    }
                }

                if (totalNumberOfAreas == 1) { // only one area means we only allow use area1
                    mAreas.get(0).mTextview.setBackground(ActivityCompat.getDrawable(getContext(), R.drawable.selector_area_button_center_white));
                }

                for (int i = 0; i < totalNumberOfAreas; i++) {
                    final int selfIndex = i;
                    mAreas.get(i).mTextview.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Removes the rows shown for the previous area from position 2 before
                            // recounting. The new count is then inserted at the same position, so
                            // the adapter's item count stays consistent.
                            if (mPreviousSize != 0) {
                                mPincodeListLength = 0;
                                notifyItemRangeRemoved(ROW_TYPE_DATA, mPreviousSize);
                            }
                            for (int j = 0; j < totalNumberOfAreas; j++) {
                                mAreas.get(j).mTextview.setSelected(false);
                            }

                            mAreas.get(selfIndex).mTextview.setSelected(true);
                            mCurrentAreaShown = mAreas.get(selfIndex).mArea;

                            // Area numbers follow button order, so the third button selects area
                            // "3".
                            AreaClicked = String.valueOf(selfIndex + 1);
                            mPincodeListLength = doGetAreaSize(mSettings, AreaClicked);
                            mPreviousSize = mPincodeListLength;
                            checkMaxPincodeNumber();
                            for (AreaChangedListener l : mAreaChangedListeners) {
                                l.onAreaChanged(mCurrentAreaShown);
                            }
                            notifyItemRangeInserted(ROW_TYPE_DATA, mPincodeListLength);
                        }
                    });
                }

                // show the selected area based on mCurrentAreaShown
                mAreas.get(mCurrentAreaShown - 1).mTextview.setSelected(true);
            }
        }

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public class ViewHolder extends RecyclerView.ViewHolder {

            /**
             * Fields whose ids are missing from the inflated layout come back null from
             * findViewById. Use only the fields that match the row type.
             */
            private TextView mUserNameTextView;
            private TextView mHeaderTextView;
            private ImageView mArrowIcon;
            private LinearLayout mAreaBlock;
            private TextView mArea1Textview;
            private TextView mArea2Textview;
            private TextView mArea3Textview;
            private TextView mArea4Textview;
            private TextView mArea5Textview;

            public ViewHolder(View v) {
                super(v);
                mUserNameTextView = (TextView) v.findViewById(R.id.value_text_view);
                mHeaderTextView = (TextView) v.findViewById(R.id.section_text);
                mArrowIcon = (ImageView) v.findViewById(R.id.extend);
                mAreaBlock = (LinearLayout) v.findViewById(R.id.areas);
                mArea1Textview = (TextView) v.findViewById(R.id.area1_text_view);
                mArea2Textview = (TextView) v.findViewById(R.id.area2_text_view);
                mArea3Textview = (TextView) v.findViewById(R.id.area3_text_view);
                mArea4Textview = (TextView) v.findViewById(R.id.area4_text_view);
                mArea5Textview = (TextView) v.findViewById(R.id.area5_text_view);
            }
        }
    }

    // create a mapping structure to draw areas and let user select
    static class AreaTextview {
        /**
         * Links one selector button to its 1-based area number.
         */
        public TextView mTextview;
        public int mArea;

        public AreaTextview(int area, TextView tv) {
            mTextview = tv;
            mArea = area;
        }

    }

    /**
     * Callback fired with the 1-based area number after every area button click.
     */
    public interface AreaChangedListener {
        public void onAreaChanged(int areaTag);
    }
}
