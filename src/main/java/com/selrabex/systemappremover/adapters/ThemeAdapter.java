/*
 * Shows one coloured square per entry of theme_array inside a dialog, with a tick on the entry
 * whose index is stored under "write_theme_index" in the default shared preferences. Tapping a row
 * stores its position under that key, passes the array and position to the hosting context as a
 * ThemeListener, and closes the dialog. The stored index is read once in the constructor, so the
 * tick reflects the value at the time the adapter was built.
 */
package com.selrabex.systemappremover.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selrabex.systemappremover.R;

public class ThemeAdapter extends RecyclerView.Adapter<ThemeAdapter.ThemeViewHolder> {
    private Context context;
    private Dialog dialog;
    private ThemeListener listener;
    private TypedArray themes;
    private int selectedIndex;

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public ThemeAdapter(Context context, Dialog dialog) {
        this.context = context;
        this.dialog = dialog;
        // The context must implement ThemeListener, otherwise this cast throws when the adapter is
        // built.
        listener = (ThemeListener) context;

        themes = this.context.getResources().obtainTypedArray(R.array.theme_array);

        selectedIndex = PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("write_theme_index", 0);
    }

    @Override
    public ThemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutview = LayoutInflater.from(parent.getContext()).inflate(R.layout.theme_row, null);
        final ThemeViewHolder holder = new ThemeViewHolder(layoutview);
        layoutview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NO_POSITION is skipped so that a tap during a layout change does not store an
                // invalid index.
                int adapterPosition = holder.getAdapterPosition();

                if (adapterPosition != RecyclerView.NO_POSITION) {

                    PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("write_theme_index", adapterPosition).apply();
                    listener.onThemeSelected(themes, adapterPosition);
                    dialog.dismiss();
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ThemeViewHolder holder, int position) {
        // Resource id 0 is the fallback when the entry is not a resource.
        holder.squareView.setBackgroundResource(themes.getResourceId(position, 0));
        if (selectedIndex == position) {
            holder.tickView.setVisibility(View.VISIBLE);
        } else {
            holder.tickView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return themes.length();
    }

    /**
     * Implemented by the hosting context. It receives the whole theme array and the chosen index,
     * so it can pick the colour itself.
     */
    public interface ThemeListener {
        void onThemeSelected(TypedArray colors, int position);
    }

    static class ThemeViewHolder extends RecyclerView.ViewHolder {
        View squareView;
        AppCompatImageView tickView;

        public ThemeViewHolder(View itemView) {
            super(itemView);
            squareView = itemView.findViewById(R.id.theme_row_square);
            tickView = (AppCompatImageView) itemView.findViewById(R.id.tick_image);
        }
    }
}
