/*
 * Supplies a RecyclerView with one row per Device in a list. Each row inflates ircam_list_row
 * using the owning CommandFragment's context and is wrapped in an IRCamListRowViewHolder, and the
 * row count follows the list size.
 */
package com.garlenex.fourSecure.camTab;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.models.Device;

import java.util.ArrayList;

public class IRCamListAdapter extends RecyclerView.Adapter<IRCamListRowViewHolder> {
    private ArrayList<Device> mDevices;
    private CommandFragment mCommandFragment;

    public IRCamListAdapter(@NonNull ArrayList<Device> devices, @NonNull CommandFragment fragment) {
        mDevices = devices;
        mCommandFragment = fragment;
    }

    /**
     * Only swaps the list reference; the RecyclerView is not notified here, so the caller must
     * trigger a refresh for rows to change.
     */
    public void setDevices(ArrayList<Device> devices) {
        this.mDevices = devices;
    }

    @Override
    public IRCamListRowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself, while parent still
        // supplies its layout params.
        View view = LayoutInflater.from(mCommandFragment.getContext()).inflate(R.layout.ircam_list_row, parent, false);
        return new IRCamListRowViewHolder(view);
    }

    @Override
    public void onBindViewHolder(IRCamListRowViewHolder holder, int position) {
        Device device = mDevices.get(position);

    }

    @Override
    public int getItemCount() {
        // An empty list gives zero rows.
        return mDevices.size();
    }
}
