/*
 * Displays the channels matching a search, taken from the fragment arguments, in a grid, and lets
 * the user play a link or toggle a channel as a favourite. The host activity must implement both
 * listener interfaces. onAttach stores it as the search listener and, in a static field, as the
 * channel listener that the static playLink reaches. Results come from the loaded channel list
 * only when a channel cache preference exists. A short press picks a stream link, possibly through
 * a chooser dialog, and a long press confirms a favourite toggle that rewrites the stored id set
 * and posts a refresh event.
 */
package com.lanvarel.tv;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SearchResultsFragment extends android.support.v4.app.Fragment {

    /**
     * showSearchResults calls this without a null check, so that method needs the fragment to be
     * attached.
     */
    private OnSearchListener searchListener = null;

    public interface OnSearchListener {
        void onSearch(String query);
    }

    /**
     * This is static so playLink can use it without an instance; any instance that detaches clears
     * it for all.
     */
    private static OnChannelSelectedListener channelListener = null;

    private android.support.v4.app.FragmentActivity activity;
    private View rootView;

    private ChannelAdapter channelAdapter;

    @android.support.annotation.Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @android.support.annotation.Nullable ViewGroup container,
                             @android.support.annotation.Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.activity_search_results, container, false);

        activity = getActivity();

        AdConfig adConfig = new AdConfig(activity);
        AdManager adManager = new AdManager(activity);

        // Arguments must be set; a missing query is null and a missing cid is 0, which turns off
        // lookup by id.
        Bundle args = getArguments();

        String query = args.getString("query");
        int cid = args.getInt("cid", 0);

        showSearchResults(query, cid);

        // A banner is attached only when the configured banner type is non-zero.
        if (adConfig.getBannerAdType() != 0) {
            adManager.attachBanner(activity, rootView);
        }

        return rootView;
    }

    /**
     * A non-zero cid that equals a channel's id adds that channel and stops the scan; until then
     * every channel is also tested as a prefix match of the trimmed query, ignoring case. For
     * example, the query " bb " matches "BBC One" but not "Sky BBC", and with a null query only
     * the id lookup can add anything.
     */
    public void showSearchResults(String query, int cid) {

        if (query != null) {
            searchListener.onSearch(query);
        }

        final List<Channel> matches = new ArrayList<>();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        String cache = preferences.getString("channelCache", null);

        // Without the cached channel list in preferences the method returns and the grid stays as
        // it is.
        if (cache != null) {

            List<Channel> channels = AppUtils.loadChannels(activity, false);

            for (int i = 0; i < channels.size(); i++) {
                Channel channel = channels.get(i);
                int channelId = channel.getId();

                if (cid != 0 && cid == channelId) {
                    matches.add(channel);
                    // The matched channel's name is reported too, so the listener may hear both
                    // the query and this name.
                    searchListener.onSearch(channel.getName());
                    break;
                } else {
                    if (query != null) {
                        String channelName = channel.getName();

                        if (channelName.toUpperCase().startsWith(query.trim().toUpperCase())) {
                            matches.add(channel);
                        }
                    }
                }
            }

            // With no match, the message is set and the grid is neither filled nor made visible.
            if (matches.size() == 0) {
                TextView noSearchResults = (TextView) rootView.findViewById(R.id.textview_1);
                noSearchResults.setText("No results found for \"" + query + "\"");
                return;
            }

            // The click handlers index matches by grid position, so the sort must finish before the
            // adapter is built.
            Collections.sort(matches, new Comparator<Channel>() {
                @Override
                public int compare(Channel a, Channel b) {
                    return compareByName(a, b);
                }

                public int compareByName(Channel left, Channel right) {
                    return left.getName().compareToIgnoreCase(right.getName());
                }
            });

            channelAdapter = new ChannelAdapter(activity, matches, true);

            final GridView channelsGrid = (GridView) rootView.findViewById(R.id.gridview_channels);
            channelsGrid.setAdapter(channelAdapter);
            channelsGrid.setVisibility(View.VISIBLE);

            channelsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                    final Channel channel = matches.get(position);

                    if (matches.size() == 0 || position < 0) {
                        return;
                    }

                    // The channel's link count picks the path: several links open a chooser, one
                    // plays at once, and none shows a toast.
                    final List<StreamLink> streamLinks = channel.getStreams();
                    int streamLinkCount = streamLinks.size();

                    if (streamLinkCount > 1) {
                        String[] items = new String[streamLinks.size()];

                        for (int i = 0; i < streamLinks.size(); i++) {
                            // Labels are numbered from 1 and get the quality in brackets unless it
                            // is empty or the text "null", for example "Link 2 (HD)".
                            String item = "Link " + (i + 1);
                            String quality = streamLinks.get(i).getQuality();

                            if (!quality.equals("null") && !quality.isEmpty()) {
                                item = item + " (" + quality + ")";
                            }

                            items[i] = item;
                        }

                        new AlertDialog.Builder(activity)
                                .setTitle("We have got multiple links for " + channel.getName() +
                                        ". Please select one")
                                .setItems(items, new DialogInterface.OnClickListener() {
                                    // The chosen row index maps straight to the same position in
                                    // streamLinks, since items was built in that order.
                                    public void onClick(DialogInterface dialog, int selectedIndex) {
                                        playLink(channel, streamLinks.get(selectedIndex));
                                    }
                                }).show();

                    } else if (streamLinks.size() == 1) {
                        playLink(channel, streamLinks.get(0));
                    } else {
                        Toast.makeText(activity, "Mo Links Available", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            channelsGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View child, int position, long id) {

                    // Returning true consumes the long press, so the short click handler does not
                    // also run.
                    if (matches.size() == 0 || position < 0) {
                        return true;
                    }

                    final Channel channel = matches.get(position);

                    String message = "Do you want to add " + channel.getName() + " to favourites?";
                    String title = "Add To Favourites";

                    SharedPreferences preferences = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());

                    // Ids are kept as decimal strings, so whether the set holds the channel's id
                    // decides between the add and remove wording.
                    Set<String> favouriteChannelIds = preferences.getStringSet(
                            getString(R.string.key_favourite_channel_ids), new HashSet<String>());

                    if (favouriteChannelIds.contains("" + channel.getId())) {
                        title = "Remove From Favourites";
                        message = "Do you want to remove " + channel.getName() + " from favourites?";
                    }

                    new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(message)
                            .setIcon(R.drawable.ic_favorite_black_24dp)
                            .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    toggleFavourite(channel);
                                }
                            })
                            .setNegativeButton("NO", null)
                            .show();

                    return true;
                }
            });

        } else {
            return;
        }
    }

    /**
     * Works on a copy of the stored set, because the set returned by getStringSet must not be
     * modified in place; the copy is then written back with apply. Any exception is printed and
     * swallowed.
     */
    private void toggleFavourite(Channel channel) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            Set<String> favouriteChannelIds = new HashSet<>(preferences.getStringSet(
                    getActivity().getString(R.string.key_favourite_channel_ids), new HashSet<String>()));

            String channelId = "" + channel.getId();

            if (favouriteChannelIds.contains(channelId)) {

                favouriteChannelIds.remove(channelId);

                channelAdapter.notifyDataSetChanged();

                preferences.edit().putStringSet(
                        getActivity().getString(R.string.key_favourite_channel_ids),
                        favouriteChannelIds
                ).apply();
                Toast.makeText(
                        getActivity(),
                        "Channel removed successfully from favourites",
                        Toast.LENGTH_SHORT
                ).show();

                // Logs the change as an Answers custom event carrying the channel name.
                Answers.getInstance().logCustom(new CustomEvent("Favourite Removed")
                        .putCustomAttribute("name", channel.getName()));

            } else {

                favouriteChannelIds.add(channelId);

                channelAdapter.notifyDataSetChanged();

                preferences.edit().putStringSet(
                        getActivity().getString(R.string.key_favourite_channel_ids),
                        favouriteChannelIds
                ).apply();
                Toast.makeText(
                        getActivity(),
                        "Channel added successfully to favourites",
                        Toast.LENGTH_SHORT
                ).show();

                Answers.getInstance().logCustom(new CustomEvent("Favourite Added")
                        .putCustomAttribute("name", channel.getName()));
            }

            // This runs after either branch, so listeners on the shared event bus refresh after
            // every toggle.
            LiveNetTV.eventBus.post(new RefreshEvent());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing while no host activity is attached.
     */
    public static void playLink(Channel channel, StreamLink streamLink) {
        if (channelListener != null) {
            channelListener.onLinkSelected(channel, streamLink);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Both interfaces are required; otherwise attaching fails with a RuntimeException naming
        // the context.
        if (context instanceof OnChannelSelectedListener && context instanceof OnSearchListener) {
            channelListener = (OnChannelSelectedListener) context;
            searchListener = (OnSearchListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnChannelSelectedListener and OnSearchListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that neither listener keeps a reference to the detached activity.
        channelListener = null;
        searchListener = null;
    }
}
