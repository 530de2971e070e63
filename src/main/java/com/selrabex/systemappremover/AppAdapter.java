/*
 * Adapts a list of AppInfo rows to a RecyclerView row layout showing icon, name, version,
 * formatted size, state and a check box. Checked state lives in checkedStates keyed by adapter
 * position, not by app, so a key always refers to whichever app currently sits at that position. A
 * click on a check box flips that key, moves the running selectedCount and selectedSize by one
 * app, and reports both to the SelectionListener. Binding reads the stored state back, so a
 * recycled row shows the right box.
 */
package com.selrabex.systemappremover;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows the apps with a check box each. The checked state of row i is kept under key i, and every
 * change is reported with the count and total size of the checked apps.
 */
public class AppAdapter extends RecyclerView.Adapter<AppAdapter.AppViewHolder> {

    /**
     * Called after every check box click with the new totals; the size is the sum of
     * AppInfo.getSize of the checked rows.
     */
    public interface SelectionListener {
        void onSelectionChanged(int selectedCount, long selectedSize);
    }

    /**
     * Public, so callers can read or clear selections directly; a missing key reads as false.
     */
    public SparseBooleanArray checkedStates;
    /**
     * Public so a caller can zero it after acting on the selection; resetSelectedSize clears only
     * the size.
     */
    public int selectedCount;
    private long selectedSize;
    private ArrayList<AppInfo> apps;
    private SelectionListener listener;

    public AppAdapter(ArrayList<AppInfo> apps, SelectionListener listener) {
        this.apps = apps;
        this.listener = listener;
        // Every position gets an explicit false, so the map starts with one entry per app.
        checkedStates = new SparseBooleanArray(apps.size());
        for (int i = 0; i < apps.size(); i++) {
            checkedStates.put(i, false);
        }
    }

    public ArrayList<AppInfo> getApps() {
        return apps;
    }

    /**
     * Swaps the list reference only: rows redraw when the caller notifies the adapter, and
     * checkedStates keeps its position keys unchanged.
     */
    public void updateList(ArrayList<AppInfo> apps) {
        this.apps = apps;
    }

    public void resetSelectedSize() {
        selectedSize = 0;
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_row, parent, false);
        final AppViewHolder holder = new AppViewHolder(view);
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The holder's current position, not the one it was bound at, so clicks stay right
                // after rows move.
                int position = holder.getAdapterPosition();
                // NO_POSITION comes back while the row is being removed or laid out, and apps.get
                // would fail on it.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                boolean checked = !checkedStates.get(position);
                checkedStates.put(position, checked);
                long size = apps.get(position).getSize();
                // Running totals are moved by one app rather than recounted. Example: checking
                // 2048 and 4096 byte apps gives 2 and 6144; unchecking the first leaves 1 and
                // 4096.
                selectedCount += checked ? 1 : -1;
                selectedSize += checked ? size : -size;
                // Forces the box to match the stored state even though the click has already
                // toggled it.
                holder.checkBox.setChecked(checked);
                listener.onSelectionChanged(selectedCount, selectedSize);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        AppInfo app = apps.get(position);
        holder.iconView.setImageDrawable(app.getIcon());
        holder.nameView.setText(app.getName());
        holder.versionView.setText(app.getVersion());
        holder.sizeView.setText(Utilities.formatSize(app.getSize()));
        holder.stateView.setText(app.getState());
        // A recycled holder still shows the previous row's box, so the stored state must be
        // written back on every bind.
        holder.checkBox.setChecked(checkedStates.get(position));
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    static class AppViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView nameView;
        TextView versionView;
        TextView sizeView;
        TextView stateView;
        CheckBox checkBox;

        AppViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.app_icon);
            nameView = (TextView) itemView.findViewById(R.id.app_name);
            versionView = (TextView) itemView.findViewById(R.id.app_version);
            sizeView = (TextView) itemView.findViewById(R.id.app_size);
            stateView = (TextView) itemView.findViewById(R.id.app_state);
            checkBox = (CheckBox) itemView.findViewById(R.id.app_check);
        }
    }
}
