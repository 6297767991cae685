/*
 * Lists the gateways (panels) this account can switch between and switches the app to the one the
 * user taps. Once the view is built, getPrivateGroupList fetches the list and flags the entry
 * whose "mac" matches GlobalInfo's current MAC with "isCurrent". The inner adapter then draws
 * names and a checkmark from the shared panelList. A tap moves the flag, stores the user level,
 * shows a blocking dialog and calls release, whose delayed task runs changePanel. On a successful
 * change the new token and MAC go into GlobalInfo, the activity result is set to
 * CHANGE_PANEL_SUCCESS and the screen closes.
 */
package com.garlenex.fourSecure.drawerMenu.privateGroup;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.camTab.IPCamDevice;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LevelType;
import com.garlenex.fourSecure.models.DevicesCenter;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivateGroupFragment extends CommandFragment {

    private ListView listView;
    private PrivateGroupItemAdapter privateGroupItemAdapter;
    /**
     * Gateway objects from the last list response, each extended with an "isCurrent" flag; null
     * until that response arrives, which the adapter treats as an empty list.
     */
    private JSONArray panelList;
    /**
     * Result code handed to the hosting activity when changePanel succeeds, so the caller can tell
     * a switch happened.
     */
    private static final int CHANGE_PANEL_SUCCESS = 200;
    private static final String ACCESSLEVEL_ALL = "0";
    /**
     * accessLevel value that marks a panel shared from another manager; the click handler treats
     * every other value as a full manager.
     */
    private static final String ACCESSLEVEL_SEMI = "1";

    public static PrivateGroupFragment newInstance() {
        return new PrivateGroupFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_private_group, container, false);
        listView = v.findViewById(R.id.private_group_lv);
        // The adapter and click listener are only attached when the layout has the list view,
        // while the list fetch below runs either way.
        if (listView != null) {
            privateGroupItemAdapter = new PrivateGroupItemAdapter();
            listView.setAdapter(privateGroupItemAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // Every flag is cleared before the tapped one is set, so exactly one row
                        // shows the checkmark; the redraw happens at once, before the server
                        // confirms the switch.
                        for (int i = 0; i < panelList.length(); i++) {
                            panelList.getJSONObject(i).put("isCurrent", false);
                        }
                        panelList.getJSONObject(position).put("isCurrent",true);
                        privateGroupItemAdapter.notifyDataSetChanged();
                        String mac = panelList.getJSONObject(position).getString("mac");

                        // save user level of the selected panel
                        String accessLevel = panelList.getJSONObject(position).getString("accessLevel");
                        // Only "1" maps to ManagerFromOther; "0" and any other string fall through
                        // to Manager.
                        if (accessLevel.equals(ACCESSLEVEL_SEMI)) {
                            GlobalInfo.INSTANCE.setSSecomUserLevel(LevelType.ManagerFromOther);
                        }
                        else {
                            GlobalInfo.INSTANCE.setSSecomUserLevel(LevelType.Manager);
                        }

                        //close all connections first, then change panel in the runnable
                        final ProgressDialog dialog = new ProgressDialog(getActivity());
                        // The dialog cannot be dismissed by touch or back, so the user cannot act
                        // during the release wait; the runnable closes it just before changePanel.
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.setCancelable(false);
                        dialog.setMessage(getActivity().getString(R.string.v2_mg_cm_closing_all_connections));
                        dialog.show();
                        // changePanel runs only after release's delay has passed, giving device
                        // connections time to close before the session moves to another panel.
                        release(new Runnable() {
                            public void run() {
                                dialog.dismiss();
                                changePanel(mac);
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // Called on every view creation, so recreating the view fetches the list again.
        getPrivateGroupList();
        return v;
    }

    /**
     * Counts IP cameras that have an ICE audio or video connection, a P2P session, or P2P
     * initialisation in progress, and waits 1000 ms plus 1000 ms for each such camera before
     * running aTask. For example, three cameras with two of them active give 3000 ms. The count is
     * taken before DevicesCenter's invalidateInstance is called, and the delayed task is posted
     * after that call.
     */
    private void release(Runnable aTask) {

        int timeToDisconnectIPCam = 1000;

        // allow extra time for every ipCam that still has a connection
        ArrayList<IPCamDevice> ipCamDevices = DevicesCenter.getInstace().getIPCamDevices();
        for (int i = 0; i < ipCamDevices.size(); i++) {
            if (ipCamDevices.get(i).isP2PIceAudioConnected() ||
                    ipCamDevices.get(i).isP2PIceVideoConnected() ||
                    ipCamDevices.get(i).isP2PSessionCreated() ||
                    ipCamDevices.get(i).isP2PInitializing()) {
                timeToDisconnectIPCam += 1000;
            }
        }
        DevicesCenter.getInstace().invalidateInstance();

        //execute code after instance released before change panel
        Handler successHandler = new Handler();
        // The Handler is bound to the calling thread's looper, here the main thread of the click
        // listener, so aTask can touch the dialog and the views.
        successHandler.postDelayed(aTask, timeToDisconnectIPCam);
    }

    /**
     * Requests the panel list with empty params and the current token; a progress dialog is shown
     * while the request runs, and the error listener adds no handling of its own.
     */
    private void getPrivateGroupList() {
        JSONObject params = new JSONObject();

        boolean showProgressDialog = true;

        sendRESTCommand(HomePortalCommands.INSTANCE.getPANEL_PRIVATE_GROUP(), GlobalInfo.INSTANCE.getSToken(), params,
                new VolleyResponseListener(PrivateGroupFragment.this, showProgressDialog) {
                    @Override
                    public void onResponseExecute(@NotNull JSONObject responseJsonObject, CommandFragment referencedFragment) {
                        boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);
                        // When the server check fails, panelList and the list on screen stay as
                        // they were.
                        if (result) {
                            try {

                                JSONObject jsonObject = responseJsonObject.getJSONObject("data");
                                // The response is read as data.gatewayList; if either key is
                                // missing, the exception is logged and the previous list is kept.
                                panelList = jsonObject.getJSONArray("gatewayList");

                                for (int i = 0; i < panelList.length(); i++) {
                                    //find out which panel is at current use
                                    if (GlobalInfo.INSTANCE.getSMacID().equals(panelList.getJSONObject(i).getString("mac"))) {
                                        panelList.getJSONObject(i).put("isCurrent", true);
                                    } else {
                                        panelList.getJSONObject(i).put("isCurrent", false);
                                    }
                                }

                                // Makes the list re-read getCount and redraw from the new array.
                                privateGroupItemAdapter.notifyDataSetChanged();

                            } catch (JSONException e) {
                                Helper.logExecptionStackTrace(e);
                            }
                        }
                    }
                },
                new VolleyErrorListener(PrivateGroupFragment.this, showProgressDialog, HomePortalCommands.INSTANCE.getPANEL_PRIVATE_GROUP()) {
                    @Override
                    public void onErrorExecute(@NotNull VolleyError volleyError, CommandFragment referencedFragment) {
                    }
                }, showProgressDialog, null);

    }

    /**
     * Asks the server to make the gateway with this mac the active one. The response carries a new
     * session token at top level and the confirmed mac under data. Both overwrite GlobalInfo
     * before the activity result is set and the activity is finished.
     */
    private void changePanel(String mac) {
        JSONObject params = new JSONObject();
        try {
            params.put("mac", mac);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        boolean showProgressDialog = true;

        sendRESTCommand(HomePortalCommands.INSTANCE.getPANEL_PRIVATE_GROUP_CHANGE(), GlobalInfo.INSTANCE.getSToken(), params,
                new VolleyResponseListener(PrivateGroupFragment.this, showProgressDialog) {
                    @Override
                    public void onResponseExecute(@NotNull JSONObject responseJsonObject, CommandFragment referencedFragment) {
                        boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);
                        if (result) {
                            try {
                                PrivateGroupFragment fragment = (PrivateGroupFragment) referencedFragment;
                                // The token is stored before data.mac is read, so a response
                                // without data.mac still keeps the new token but throws before
                                // setResult, leaving the screen open.
                                GlobalInfo.INSTANCE.setSToken(responseJsonObject.getString("token"));
                                JSONObject jsonObject = responseJsonObject.getJSONObject("data");
                                GlobalInfo.INSTANCE.setSMacID(jsonObject.getString("mac"));
                                // The caller receives 200 as the result code.
                                fragment.getActivity().setResult(CHANGE_PANEL_SUCCESS);
                                fragment.finishCurrentActivity();

                            } catch (JSONException e) {
                                Helper.logExecptionStackTrace(e);
                            }
                        }
                    }
                },
                new VolleyErrorListener(PrivateGroupFragment.this, showProgressDialog, HomePortalCommands.INSTANCE.getPANEL_PRIVATE_GROUP_CHANGE()) {
                    @Override
                    public void onErrorExecute(@NotNull VolleyError volleyError, CommandFragment referencedFragment) {
                    }
                }, showProgressDialog, null);

    }

    /**
     * Draws rows straight from panelList by position, without getItem or getItemId; each row shows
     * gatewayName and a checkmark driven by the "isCurrent" flag.
     */
    class PrivateGroupItemAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            // Before the first list response panelList is null, so the list shows no rows.
            if (panelList != null) {
                return panelList.length();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A recycled row is reused as is, and both its fields are rewritten below.
            if (convertView == null)
                convertView = inflater.inflate(R.layout.private_group_list_item, parent, false);

            TextView panelName = convertView.findViewById(R.id.panelName);
            if (panelName != null) {
                try {
                    panelName.setText(panelList.getJSONObject(position).getString("gatewayName"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            ImageView panelChk = convertView.findViewById(R.id.panel_chk);
            if (panelChk != null) {
                try {
                    boolean isCheck = panelList.getJSONObject(position).getBoolean("isCurrent");

                    if (isCheck) {
                        panelChk.setVisibility(View.VISIBLE);
                    }
                    else {
                        // INVISIBLE rather than GONE keeps the checkmark's space, so names stay
                        // aligned across rows.
                        panelChk.setVisibility(View.INVISIBLE);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return convertView;
        }
    }

}
