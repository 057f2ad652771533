/*
 * Shows a list of PlayerOption entries, each as an icon and label, and highlights one selected
 * entry with a light grey background. The selected index starts at 0 and changes only through
 * setSelectedIndex, which redraws the list so the highlight moves.
 */
package com.lanvarel.tv;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class PlayerOptionAdapter extends BaseAdapter {

    private Context context;
    private List<PlayerOption> options;
    private int selectedIndex;

    public PlayerOptionAdapter(Context context, List<PlayerOption> options) {
        this.context = context;
        this.options = options;
        // The first option is highlighted until the caller picks another.
        selectedIndex = 0;
    }

    @Override
    public int getCount() {
        return options.size();
    }

    public PlayerOption getOption(int position) {
        return options.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getOption(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // Inflated without a parent, so layout parameters from the item's root are not applied
            // by the parent container.
            convertView = View.inflate(context, R.layout.player_grid_item_layout, null);
        }

        PlayerOption option = getOption(position);
        ImageView icon = (ImageView) convertView.findViewById(R.id.imageview_1);
        TextView textView = (TextView) convertView.findViewById(R.id.textview_1);

        icon.setImageResource(option.getIconResId());
        textView.setText(option.getLabel());

        RelativeLayout rootLayout = (RelativeLayout) convertView.findViewById(R.id.rootlayout);

        // Every cell sets its background both ways, so a recycled view that was highlighted before
        // is reset to transparent.
        if (selectedIndex == position) {
            rootLayout.setBackgroundColor(Color.LTGRAY);
        } else {
            rootLayout.setBackgroundColor(Color.TRANSPARENT);
        }

        return convertView;
    }

    /**
     * notifyDataSetChanged makes the list call getView again so the old and new cells are redrawn
     * with the right background.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }
}
