/*
 * Keeps its own copy of the tracks and shows each one as a padded TextView built in code, without
 * a layout file. Each view holder remembers the AudioItem it was last bound to, and its click
 * handlers report that item, so a tap always names the row's current track even after the holder
 * has been reused.
 */
package com.talnerix.lagu.didikempot.lengkap;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows each track of a playlist as its title; a tap or a long press on one is handed to the
 * listener.
 */
final class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackViewHolder> {
    final List<AudioItem> tracks = new ArrayList<>();
    private final Listener listener;

    interface Listener {
        void onTrackClick(AudioItem item);

        void onTrackLongClick(AudioItem item);
    }

    TrackAdapter(final Listener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the contents of the adapter's list rather than keeping the caller's list, so later
     * changes to that list are not shown until setTracks runs again; a null argument makes addAll
     * throw.
     */
    void setTracks(final List<AudioItem> tracks) {
        this.tracks.clear();
        this.tracks.addAll(tracks);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        TextView view = new TextView(parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Sixteen density-independent pixels turned into pixels; for example, a density of 2.0
        // gives 32 px on every side.
        int padding = (int) (16 * parent.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        return new TrackViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final TrackViewHolder holder, final int position) {
        // Stored here because the click handlers have no position of their own; a recycled holder
        // is rebound, so it reports the new row's item.
        holder.item = tracks.get(position);
        ((TextView) holder.itemView).setText(holder.item.title);
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        AudioItem item;

        TrackViewHolder(final View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(final View view) {
            listener.onTrackClick(item);
        }

        @Override
        public boolean onLongClick(final View view) {
            listener.onTrackLongClick(item);
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }
    }
}
