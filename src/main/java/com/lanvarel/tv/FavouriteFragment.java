/*
 * Shows the user's favourite channels in a grid and lets them play a stream or remove a favourite.
 * Favourites are channel ids kept as a string set in default SharedPreferences; reloadFavourites
 * rebuilds the channels list by filtering the cached channel list against that set and sorting by
 * name. A tap picks a stream, through a dialog when there are several, and passes it to the host
 * activity through the static OnChannelSelectedListener. A long press confirms and then
 * toggleFavourite updates the set, reloads the list, refreshes the adapter and posts a
 * RefreshEvent so other screens can update.
 */
package com.lanvarel.tv;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FavouriteFragment extends android.support.v4.app.Fragment {

    private android.support.v4.app.FragmentActivity activity;

    private List<Channel> channels;
    private GridView gridView;
    private LinearLayout emptyView;

    /**
     * Static, so it is shared by every instance of this fragment; onAttach sets it to the host
     * activity and onDetach clears it.
     */
    private static OnChannelSelectedListener listener;
    private ChannelAdapter adapter;
    private SharedPreferences preferences;

    /**
     * Does nothing when no activity is attached, so a selection made after detach is dropped.
     */
    public static void selectLink(Channel channel, StreamLink streamLink) {
        if (listener != null) {
            listener.onLinkSelected(channel, streamLink);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_favourite, container, false);
        activity = getActivity();
        emptyView = (LinearLayout) v.findViewById(R.id.textview_1);
        gridView = (GridView) v.findViewById(R.id.gridview_channels);
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);

        channels = new ArrayList<>();
        // Fills channels from preferences before the empty check below; preferences must be set
        // first because reloadFavourites reads it.
        reloadFavourites();

        if (channels.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.requestFocus();
        } else {
            emptyView.setVisibility(View.GONE);
            // The adapter is only created when there is at least one favourite, and it is handed
            // the same channels list that reloadFavourites later clears and refills in place.
            adapter = new ChannelAdapter(getActivity(), channels, false);
            gridView.setAdapter(adapter);
        }

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards against clicks on an empty list or an invalid position, so channels.get
                // cannot be called with a bad index.
                if (channels.size() == 0 || position < 0) {
                    return;
                }

                gridView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);

                final Channel channel = channels.get(position);
                final List<StreamLink> streams = channel.getStreams();

                // Two or more streams open a chooser; one stream plays at once; none shows a
                // toast.
                if (streams.size() > 1) {
                    String[] optionsArray = new String[streams.size()];

                    for (int i = 0; i < streams.size(); i++) {
                        String label = "Link " + (i + 1);

                        StreamLink streamLink = streams.get(i);
                        String quality = streamLink.getQuality();

                        // The quality is added only when it is neither empty nor the text "null";
                        // for example a second stream with quality "HD" is labelled "Link 2 (HD)",
                        // while one with "null" is just "Link 2".
                        if (!quality.equals("null") && !quality.isEmpty()) {
                            label += " (" + quality + ")";
                        }

                        optionsArray[i] = label;
                    }

                    new AlertDialog.Builder(getActivity()).setTitle("We have got multiple links for " + channel.getName() + ". Please select one").setItems(optionsArray, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The index of the chosen row matches the stream index, since
                            // optionsArray was built in the same order as streams.
                            selectLink(channel, streams.get(which));
                        }
                    }).show();
                } else if (streams.size() == 1) {
                    selectLink(channel, streams.get(0));
                } else {
                    Toast.makeText(getActivity(), "No Links Available", Toast.LENGTH_SHORT).show();
                }
            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                if (channels.size() == 0 || position < 0) {
                    // Returns true even for an ignored press, so the long press is consumed and no
                    // normal click follows.
                    return true;
                }

                final Channel channel = channels.get(position);
                String dialogTitle, dialogMessage;

                SharedPreferences sharedPreferences = PreferenceManager
                        .getDefaultSharedPreferences(getActivity());

                Set<String> idSet = sharedPreferences.getStringSet(getString(R.string.key_favourite_channel_ids),
                        new HashSet<String>());
                String channelId = channel.getId() + "";
                // Chooses the dialog wording only; toggleFavourite reads the set again, so the
                // action taken follows the stored state at the moment YES is pressed.
                boolean channelIsFavourite=idSet.contains(channelId);

                if (channelIsFavourite) {
                    dialogTitle = "Remove From Favourites";
                    dialogMessage = "Do you want to remove " + channel.getName() + " from favourites?";
                } else {
                    dialogTitle = "Add To Favourites";
                    dialogMessage = "Do you want to add " + channel.getName() + " to favourites?";
                }

                new AlertDialog.Builder(getActivity()).setTitle(dialogTitle).setMessage(dialogMessage).setIcon(R.drawable.ic_favorite_black_24dp).setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        toggleFavourite(channel);
                    }
                }).setNegativeButton("NO", null).show();

                return true;
            }
        });

        return v;
    }

    private void toggleFavourite(Channel channel) {
        try {
            SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(getActivity());

            // Copies the stored set before changing it, because a set returned by getStringSet
            // must not be modified in place and saving the same instance may not be written back.
            Set<String> idSet = new HashSet<>(sharedPreferences.getStringSet(getActivity().getString(R.string.key_favourite_channel_ids),
                    new HashSet<String>()));
            String channelId = channel.getId() + "";

            if (idSet.contains(channelId)) {
                idSet.remove(channelId);
                // apply() saves in the background, so the reload right after still sees the new
                // set through the in-memory preferences.
                sharedPreferences.edit().putStringSet(getActivity().getString(R.string.key_favourite_channel_ids), idSet).apply();

                reloadFavourites();
                adapter.notifyDataSetChanged();
                Toast.makeText(getActivity(), "Channel removed successfully from favourites", Toast.LENGTH_SHORT).show();

                // Only the remove path can empty the list, so only it shows the empty view again.
                if (channels.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.requestFocus();
                }
                Answers.getInstance().logCustom(new CustomEvent("Favourite Removed").putCustomAttribute("name", channel.getName()));
            } else {
                idSet.add(channelId);

                sharedPreferences.edit().putStringSet(getActivity().getString(R.string.key_favourite_channel_ids), idSet).apply();

                reloadFavourites();
                adapter.notifyDataSetChanged();
                Toast.makeText(getActivity(), "Channel added successfully to favourites", Toast.LENGTH_SHORT).show();

                Answers.getInstance().logCustom(new CustomEvent("Favourite Added").putCustomAttribute("name", channel.getName()));
            }

            // Posted after either change so other screens listening on the event bus can rebuild
            // their favourite markers.
            LiveNetTV.eventBus.post(new RefreshEvent());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void reloadFavourites() {

        // Cleared in place rather than replaced, because the adapter holds a reference to this
        // same list.
        channels.clear();

        // Get favourite ids
        Set<String> idSet = preferences.getStringSet(getString(R.string.key_favourite_channel_ids), null);

        // A missing or empty id set leaves channels empty, which callers treat as "no favourites".
        if (idSet == null || idSet.size() == 0) {
            return; // No favourite channels
        }

        List<Channel> cachedChannels;

        String channelCache = PreferenceManager.getDefaultSharedPreferences
                (getActivity()).getString(
                "channelCache", null);

        // The channel list is only loaded when the "channelCache" preference exists; without it no
        // favourites can be matched and the user is told to restart.
        if (channelCache != null) {
            cachedChannels = AppUtils.loadChannels(getActivity(), false);

            // go through all channels and keep the ones in the id set
            for (int i = 0; i < cachedChannels.size(); i++) {

                Channel channel = cachedChannels.get(i);

                // Keeps cache order until the sort below; ids are compared as strings, matching
                // how they are stored.
                if (idSet.contains(channel.getId() + "")) {
                    channels.add(channel);
                }
            }

            Collections.sort(channels, new Comparator<Channel>() {
                @Override
                public int compare(Channel c1, Channel c2) {
                    // Sorts by name ignoring case, so "bbc" and "BBC Two" sit together regardless
                    // of capitals.
                    return c1.getName().compareToIgnoreCase(c2.getName());
                }
            });

        } else {
            Toast.makeText(getActivity(),"please restart the app",Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnChannelSelectedListener; any other host fails fast
        // with a RuntimeException.
        if (context instanceof OnChannelSelectedListener) {
            listener = (OnChannelSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnChannelSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
