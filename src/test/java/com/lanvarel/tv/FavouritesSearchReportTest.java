/*
 * Tests favourites, search and channel reports. A long press on a channel offers adding or
 * removing a favourite, and favourites are kept as a string set of channel ids. Search offers
 * suggestions from the second letter on and lists results sorted by name. The report dialog sends
 * the chosen link and a comment to /report. A top helper reads whichever screen the drawer or
 * search has put in the fragment frame.
 */
package com.lanvarel.tv;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FavouritesSearchReportTest extends AppTestBase {

    private static AlertDialog pressButton(int button) {
        // Acts on the newest dialog, so it must be called right after that dialog appears.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        click(dialog, button);
        return dialog;
    }

    private static boolean markShown(View root, String name) {
        GridView grid = gridWith(root, name);
        // Asks the adapter for a fresh item view at the tagged position and checks that view's
        // favourite mark.
        View item = grid.getAdapter().getView((Integer) grid.getTag(), null, grid);
        return item.findViewById(R.id.imageview_favourite).getVisibility() == View.VISIBLE;
    }

    /** The view of the screen shown on top in the fragment frame. */
    private static View top(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frag).getView();
    }

    @Test
    public void favouritesAreAddedFromTheGridListedByNameAndRemoved() {
        MainActivity activity = startLoaded();
        View tabs = activity.findViewById(R.id.container);
        openDrawerItem(activity, R.id.nav_favourites);
        // With no favourites, the screen shows its textview_1 message.
        assertEquals(View.VISIBLE, top(activity).findViewById(R.id.textview_1).getVisibility());
        // Back returns from the favourites screen to the tabs.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();

        for (String name : Arrays.asList("World News 24", "City News")) {
            longPressChannel(tabs, name);
            assertEquals("Add To Favourites", title((AlertDialog) ShadowDialog.getLatestDialog()));
            pressButton(DialogInterface.BUTTON_POSITIVE);
        }
        assertTrue(markShown(tabs, "City News"));
        // Ids 101 and 102 belong to World News 24 and City News; the set does not depend on the
        // order they were added.
        assertEquals(new java.util.HashSet<>(Arrays.asList("101", "102")), PreferenceManager
                .getDefaultSharedPreferences(activity).getStringSet("favourite_channel_ids", null));

        openDrawerItem(activity, R.id.nav_favourites);
        View favourites = top(activity);
        // The favourites screen lists channels by name, not in the order they were added.
        assertEquals(Arrays.asList("City News", "World News 24"), gridNames(favourites));
        longPressChannel(favourites, "City News");
        assertEquals("Remove From Favourites", title((AlertDialog) ShadowDialog.getLatestDialog()));
        pressButton(DialogInterface.BUTTON_POSITIVE);
        longPressChannel(favourites, "World News 24");
        pressButton(DialogInterface.BUTTON_POSITIVE);
        // Removing both favourites brings back the empty-screen message.
        assertEquals(View.VISIBLE, favourites.findViewById(R.id.textview_1).getVisibility());
    }

    @Test
    public void searchSuggestsFromTwoLettersAndShowsSortedResults() throws Exception {
        MainActivity activity = startLoaded();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();

        search.setQuery("c", false);
        // After one letter there is still no suggestion cursor.
        assertNull(search.getSuggestionsAdapter().getCursor());
        search.setQuery("ci", false);
        // Two letters, "ci", match exactly one channel.
        assertEquals(1, search.getSuggestionsAdapter().getCursor().getCount());

        // Submitting searches even a single letter, and the results come sorted by name.
        search.setQuery("c", true);
        ShadowLooper.idleMainLooper();
        View results = top(activity);
        assertEquals(Arrays.asList("City News", "Classic Movies"), gridNames(results));

        // from the results a long press adds a favourite too
        longPressChannel(results, "Classic Movies");
        pressButton(DialogInterface.BUTTON_POSITIVE);
        // Preferences start empty in each test, so the set holds only Classic Movies' id.
        assertEquals(Collections.singleton("301"), PreferenceManager
                .getDefaultSharedPreferences(activity).getStringSet("favourite_channel_ids", null));

        search.setQuery("zz", true);
        ShadowLooper.idleMainLooper();
        // The same results view shows the no-results message, with the query in quotes.
        assertEquals("No results found for \"zz\"", ((TextView) results.findViewById(R.id.textview_1)).getText().toString());

        search.setQuery("ar", false);
        // SearchView keeps its suggestion listener in a private field, so the test reads it by
        // reflection to simulate a click on a suggestion.
        Field listener = SearchView.class.getDeclaredField("mOnSuggestionListener");
        listener.setAccessible(true);
        ((SearchView.OnSuggestionListener) listener.get(search)).onSuggestionClick(0);
        ShadowLooper.idleMainLooper();
        // Clicking the first suggestion for "ar" shows only Arena Sports.
        assertEquals(Collections.singletonList("Arena Sports"), gridNames(top(activity)));
    }

    private void report(MainActivity activity) {
        longPressChannel(activity.findViewById(R.id.container), "City News");
        // The neutral button of the long-press dialog opens the report dialog.
        pressButton(DialogInterface.BUTTON_NEUTRAL);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Spinner links = dialog.findViewById(R.id.spinner_1);
        // City News has more than one link, so the link spinner is visible, and position 1 picks
        // its second link.
        assertEquals(View.VISIBLE, links.getVisibility());
        links.setSelection(1);
        ((EditText) dialog.findViewById(R.id.edittext_1)).setText("no sound");
        pressButton(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void reportFromTheLongPressSendsTheChosenLink() {
        MainActivity activity = startLoaded();
        report(activity);
        waitFor("report toast", () -> "Report submitted successfully".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, String> sent = server.received("/report").get(0);
        // c_id is the channel's id, and s_id is the id of the link picked in the spinner.
        assertEquals("102", sent.get("c_id"));
        assertEquals("3", sent.get("s_id"));
        assertEquals("no sound", sent.get("comment"));
        assertEquals(String.valueOf(PreferenceManager.getDefaultSharedPreferences(activity).getInt("user_id", 0)), sent.get("user_id"));

        // With /report failing, the same flow must end with the failure toast.
        server.failing.add("/report");
        report(activity);
        waitFor("failure toast", () -> "Failed to submit report".equals(ShadowToast.getTextOfLatestToast()));
    }
}
