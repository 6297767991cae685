/*
 * Shows the IP cameras of the selected area as swipeable pages, at most six, with a row of dot
 * indicators under them. onCreateView registers a device-data listener with DevicesCenter and the
 * websocket receiver. On the first successful update that finds cameras, it may ask for
 * record-audio permission once (tracked by a flag in GlobalInfo) and then builds the pager adapter
 * in loadVideoFragments. Later updates only refresh that adapter. The adapter reuses the child
 * camera fragments cached in mFragments, matched by device sid, so an area change re-filters the
 * pages without recreating a fragment for a camera that is already cached.
 */
package com.garlenex.fourSecure.homeTab;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.camTab.IPCamDevice;
import com.garlenex.fourSecure.camTab.P2PCameraDeviceFragment;
import com.garlenex.fourSecure.command.PollingCommandFragment;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.models.DataCenter;
import com.garlenex.fourSecure.models.DevicesCenter;
import com.garlenex.fourSecure.websocket.WebsocketReceiver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import static com.garlenex.fourSecure.helpers.Constants.PERMISSION_REQUEST_RECORD_AUDIO;

public class ViewPagerCameraFragment extends PollingCommandFragment implements ModeChangeFragment.AreaChangedListener  {
    /**
     * ALL_AREA (0) turns off filtering in getIPCamsByArea. Any other value is turned into a string
     * and compared with each device's area.
     */
    private final int ALL_AREA = 0;
    private final int AREA_1 = 1;
    private final int AREA_2 = 2;
    private final int AREA_3 = 3;
    private final int AREA_4 = 4;
    private final int AREA_5 = 5;

    private ViewPager                                  mPager;
    /**
     * Caps the page count, sets the size of mFragments and mDots, and is used as the offscreen
     * page limit. onCreateView binds exactly six dot views, so changing this value also needs
     * matching views bound there.
     */
    private final int                                  MAX_IPCAM_SIZE       = 6;
    /**
     * Cache of child camera fragments that getItem looks up by sid. In this class, slots are only
     * ever filled, never emptied.
     */
    private final P2PCameraDeviceFragment[]            mFragments           = new P2PCameraDeviceFragment[MAX_IPCAM_SIZE];
    private View                                       mListEmptyView;
    private int                                        mArea                = ALL_AREA;
    /**
     * Stays null until loadVideoFragments runs. The data listener uses that null to tell the first
     * load apart from later refreshes.
     */
    private WeakReference<IPCamPagerAdapter>           mIPCamPagerAdapterWeakReference;
    private ImageView[]                                mDots = new ImageView[MAX_IPCAM_SIZE];
    /**
     * The record-audio explanation dialog. While it is showing, data updates do not build the
     * pager.
     */
    private Dialog                                     mDialog;
    public ViewPagerCameraFragment() {
        // Required empty public constructor
    }

    @NonNull
    public static ViewPagerCameraFragment newInstance() {
        return new ViewPagerCameraFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().getWindow().setBackgroundDrawable(null);
        View v = inflater.inflate(R.layout.fragment_view_pager_ipcam, container, false);
        mPager = (ViewPager) v.findViewById(R.id.pager);
        mDots[0] = (ImageView) v.findViewById(R.id.dot1);
        mDots[1] = (ImageView) v.findViewById(R.id.dot2);
        mDots[2] = (ImageView) v.findViewById(R.id.dot3);
        mDots[3] = (ImageView) v.findViewById(R.id.dot4);
        mDots[4] = (ImageView) v.findViewById(R.id.dot5);
        mDots[5] = (ImageView) v.findViewById(R.id.dot6);

        mListEmptyView = v.findViewById(R.id.list_empty);

        setMDevicesCenterListener(new DataCenter.OnDataCenterUpdatedListener() {
            @Override
            public void onDataUpdatedSuccessful() {

                if(mIPCamPagerAdapterWeakReference==null){
                    ArrayList<IPCamDevice> ipCamDevices = getIPCamsByArea(mArea);
                    if(ipCamDevices.size()>0) {
                        // The flag lives in GlobalInfo and is set before the dialog appears, so
                        // later updates, and other instances that read the same flag, go to the
                        // else-if branch instead of asking again.
                        if (!GlobalInfo.INSTANCE.getSAskedRecordAudioPermission()) {
                            GlobalInfo.INSTANCE.setSAskedRecordAudioPermission(true);
                            int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                                    Manifest.permission.RECORD_AUDIO);
                            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setTitle(R.string.v2_mg_android_permission_request);
                                builder.setMessage(R.string.v2_mg_android_permission_record_audio);
                                // The dialog cannot be cancelled, so OK is its only exit. OK
                                // triggers the system request, whose answer reaches
                                // onRequestPermissionsResult, and that method loads the pages in
                                // either case.
                                builder.setPositiveButton(R.string.v2_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                                                PERMISSION_REQUEST_RECORD_AUDIO);
                                    }
                                });
                                mDialog = builder.create();
                                mDialog.setCancelable(false);
                                getMDialogs().add(mDialog);
                                mDialog.show();
                            } else {
                                loadVideoFragments();
                            }
                        } else if (mDialog == null || (mDialog != null && !mDialog.isShowing())){
                            loadVideoFragments();
                        }
                    }
                }else {
                    // The adapter is held weakly. If it has already been collected, this refresh
                    // is skipped.
                    IPCamPagerAdapter ipCamPagerAdapter = mIPCamPagerAdapterWeakReference.get();
                    if(ipCamPagerAdapter!=null){
                        ipCamPagerAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onDataUpdatedSuccessfulForControl() {

            }

            @Override
            public void onDataUpdatedFailed() {

            }
        });

        // Passes the listener above, so the outcome of this data request reaches
        // onDataUpdatedSuccessful.
        DevicesCenter.getInstace().requestDataUpdate(null, this, getMDevicesCenterListener(), true);

        // Registered under the class name as its key. onPause removes the listener with the same
        // key, so the two strings must stay identical.
        WebsocketReceiver.getInstance().setOnDataChangeListener("DEVICE_STATUS",
                getClass().toString(), getMDevicesCenterListener());

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        WebsocketReceiver.getInstance().removeOnDataChangeListener("DEVICE_STATUS", getClass().toString());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        LogUtils.INSTANCE.i("climax.4secure", "[Z1HomeFragment][onRequestPermissionsResult] requescode = " + requestCode);
        switch (requestCode){
            // Granted and denied both end in loadVideoFragments. Denial only changes the log
            // level, and the cameras are still shown.
            case PERMISSION_REQUEST_RECORD_AUDIO:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LogUtils.INSTANCE.i("climax.4secure", "[Z1HomeFragment][onRequestPermissionsResult] " +
                            "PERMISSION_REQUEST_RECORD_AUDIO granted");
                    loadVideoFragments();
                }else{
                    LogUtils.INSTANCE.w("climax.4secure", "[Z1HomeFragment][onRequestPermissionsResult] " +
                            "PERMISSION_REQUEST_RECORD_AUDIO rejected");
                    loadVideoFragments();
                }
                break;
        }
    }

    private void loadVideoFragments() {
        // The null check makes this method run only once. A second caller, such as a data update
        // arriving after the permission result, finds the adapter already set and does nothing.
        if(mIPCamPagerAdapterWeakReference==null) {
            IPCamPagerAdapter ipCamPagerAdapter = new IPCamPagerAdapter(getChildFragmentManager(), this);
            mIPCamPagerAdapterWeakReference = new WeakReference<>(ipCamPagerAdapter);
            mPager.setAdapter(ipCamPagerAdapter);
            // A limit of six keeps every possible page alive, so swiping away from a camera does
            // not destroy its fragment.
            mPager.setOffscreenPageLimit(MAX_IPCAM_SIZE);
            DevicesCenter.getInstace().registerDatasetChangedForViewPagerStateAdapter(ipCamPagerAdapter);

            setDots();
        }
    }

    /**
     * Shows one dot per camera, up to six, hides the rest and highlights the first. For example,
     * with 3 cameras dots 0 to 2 are visible, dots 3 to 5 are gone, and dot 0 uses icon_step_1.
     */
    private void setDots() {
        ArrayList<IPCamDevice> ipcams = getIPCamsByArea(mArea);
        for(int i = 0;i<MAX_IPCAM_SIZE;i++){
            if(i<ipcams.size()){
                mDots[i].setImageResource(R.drawable.icon_step_2);
                mDots[i].setVisibility(View.VISIBLE);
            }else{
                mDots[i].setImageResource(R.drawable.icon_step_2);
                mDots[i].setVisibility(View.GONE);
            }
        }

        if(ipcams.size()>0){
            mDots[0].setImageResource(R.drawable.icon_step_1);
        }

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Resets every visible dot and then marks the selected one. The position is always
                // below getCount, which is at most six, so it is a valid index into mDots.
                ArrayList<IPCamDevice> ipcams = getIPCamsByArea(mArea);
                for(int i = 0;i<MAX_IPCAM_SIZE;i++){
                    if(i<ipcams.size()){
                        mDots[i].setImageResource(R.drawable.icon_step_2);
                    }
                }
                mDots[position].setImageResource(R.drawable.icon_step_1);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Static, and holds the host fragment only weakly. Once the host is gone or detached, getCount
     * returns 0 and getItem returns null.
     */
    private static class IPCamPagerAdapter extends FragmentStatePagerAdapter {

        WeakReference<ViewPagerCameraFragment> mFragmentRef;

        public IPCamPagerAdapter(FragmentManager fm, ViewPagerCameraFragment fragment) {
            super(fm);
            mFragmentRef=new WeakReference<ViewPagerCameraFragment>(fragment);
        }

        @Override
        public Fragment getItem(int index) {
            ViewPagerCameraFragment fragment = mFragmentRef.get();
            if(fragment!=null && fragment.isAdded()) {
                ArrayList<IPCamDevice> ipcams = fragment.getIPCamsByArea(fragment.mArea);
                if (ipcams == null || ipcams.size() <= index)
                    return null;

                IPCamDevice ipcam = ipcams.get(index);
                LogUtils.INSTANCE.d("climax.4secure", "[Z1HomeFragment][IPCamPagerAdapter] getItem index = " + index);
                P2PCameraDeviceFragment p2PCameraDeviceFragment = null;
                // Looks for a cached fragment with the same sid. The loop does not break, so if
                // several cached fragments match, the last one wins. This reuse keeps a camera's
                // fragment across adapter resets.
                for (int i = 0; i < fragment.mFragments.length; i++) {
                    if (fragment.mFragments[i] != null && fragment.mFragments[i].mDevice.getDeviceData().getSid().equals(ipcam.getDeviceData().getSid())) {
                        p2PCameraDeviceFragment = fragment.mFragments[i];
                    }
                }

                if (p2PCameraDeviceFragment != null) {
                    return p2PCameraDeviceFragment;
                } else {
                    // Stores a new fragment in the first empty slot. When all six slots are full,
                    // a fresh fragment is returned without being cached.
                    int emptySlotIndex = -1;
                    for (int i = 0; i < fragment.mFragments.length; i++) {
                        if (fragment.mFragments[i] == null) {
                            emptySlotIndex = i;
                            break;
                        }
                    }
                    if (emptySlotIndex != -1) {
                        LogUtils.INSTANCE.w("climax.4secure", "[Z1HomeFragment][IPCamPagerAdapter] P2PCameraDeviceFragment.newInstance for emptySlotIndex = " + emptySlotIndex);
                        fragment.mFragments[emptySlotIndex] = P2PCameraDeviceFragment.newInstance(ipcam);
                        return fragment.mFragments[emptySlotIndex];

                    }
                    return P2PCameraDeviceFragment.newInstance(ipcam);
                }

            }

            return null;
        }

        @Override
        public int getCount() {
            ViewPagerCameraFragment fragment = mFragmentRef.get();
            if(fragment!=null && fragment.isAdded()) {
                ArrayList<IPCamDevice> ipcams = fragment.getIPCamsByArea(fragment.mArea);
                // Returns the smaller of the camera count and six. For example, 8 cameras in the
                // area give 6 pages, and 0 cameras give 0 pages.
                return ipcams.size() > fragment.MAX_IPCAM_SIZE ? fragment.MAX_IPCAM_SIZE : ipcams.size();
            }else{
                return 0;
            }
        }
    }

    /**
     * For ALL_AREA it returns whatever getIPCamDevices returns, unchanged. Otherwise it builds a
     * new list of the devices whose area string matches: area 2 keeps only the devices whose
     * getArea() equals "2".
     */
    private ArrayList<IPCamDevice> getIPCamsByArea(int area) {
        ArrayList<IPCamDevice> ipcams = DevicesCenter.getInstace().getIPCamDevices();
        String areaInString = String.valueOf(area);
        if(area!=ALL_AREA){
            ArrayList<IPCamDevice> list = new ArrayList<>();
            for (IPCamDevice ipcam : ipcams) {
                if(ipcam.getDeviceData().getArea().equals(areaInString)){
                    list.add(ipcam);
                }
            }
            return list;
        }
        return ipcams;
    }

    /**
     * Only stores the area and refreshes nothing. It takes effect at the next load or adapter
     * query.
     */
    public void setArea(int area){
        mArea = area;
    }

    @Override
    public void onAreaChanged(int area) {
        mArea = area;
        if(mIPCamPagerAdapterWeakReference!=null && mIPCamPagerAdapterWeakReference.get()!=null){
            ArrayList<IPCamDevice> ipcams = getIPCamsByArea(mArea);
            if(ipcams.size()==0){
                mListEmptyView.setVisibility(View.VISIBLE);
            }else{
                mListEmptyView.setVisibility(View.GONE);
            }
            mPager.setAdapter(mIPCamPagerAdapterWeakReference.get());
            setDots();
        }
    }
}
