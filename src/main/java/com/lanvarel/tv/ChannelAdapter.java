/*
 * Shows a list of Channel objects as grid or list cells, each with a name and a logo that Picasso
 * loads from the channel's image URL. Views are recycled through a ViewHolder kept in the view's
 * tag. When the adapter is built with showFavourites set, each cell reads the favourite-id string
 * set from default SharedPreferences and shows or hides a favourite icon. The adapter reads the
 * caller's list directly, so a caller that changes the list must call notifyDataSetChanged.
 */
package com.lanvarel.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

class ChannelAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<Channel> channels;
    /**
     * Fixed at construction; when false, getView never touches the favourite icon's visibility.
     */
    private boolean showFavourites;

    ChannelAdapter(Context context, List<Channel> channels, boolean showFavourites) {
        this.context = context;
        this.channels = channels;
        this.showFavourites = showFavourites;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    public Channel getChannel(int position) {
        return channels.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getChannel(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so ids are not stable if the caller reorders or removes
        // channels.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // A null convertView means no recycled cell is available, so a new one is inflated and its
        // holder is stored in the tag; a recycled view already carries its holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.channel_item_layout, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Channel channel = getChannel(position);
        holder.nameText.setText(channel.getName());
        try {
            // Cancels any load still pending on this recycled ImageView, so a slow load started
            // for an earlier channel cannot overwrite this channel's logo.
            com.squareup.picasso.Picasso.with(context).cancelRequest(holder.logo);
            String logoUrl = channel.getImageUrl();

            com.squareup.picasso.Picasso.with(context)
                    .load(logoUrl)
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .into(holder.logo);
        } catch (Exception e) {
            // If building or starting the load throws, the cell falls back to the placeholder
            // image instead of failing the whole row.
            holder.logo.setImageResource(R.drawable.placeholder);
        }

        if (showFavourites) {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences
                    (context);
            // Defaults to an empty set, so a missing preference means no channel shows the icon.
            Set<String> favouritesSet = defaultSharedPreferences.getStringSet(context.getString(R.string.key_favourite_channel_ids), new HashSet<String>());


            // Ids are stored as strings, so the numeric id is turned into text before the lookup;
            // a channel with id 42 matches the entry "42".
            String channelId = channel.getId() + "";

            if (favouritesSet.contains(channelId)) {
                holder.favouriteIcon.setVisibility(View.VISIBLE);
            } else {
                holder.favouriteIcon.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    private class ViewHolder {
        private ImageView logo;
        private ImageView lockIcon;
        private ImageView favouriteIcon;
        private TextView nameText;

        ViewHolder(View v) {
            logo = (ImageView) v.findViewById(R.id.imageview_channel);
            nameText = (TextView) v.findViewById(R.id.textview_name);
            favouriteIcon = (ImageView) v.findViewById(R.id.imageview_favourite);
            lockIcon = (ImageView) v.findViewById(R.id.imageview_lock);
        }
    }
}
