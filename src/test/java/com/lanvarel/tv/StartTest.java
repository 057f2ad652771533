/*
 * Starts MainActivity through AppTestBase against the stub server and checks the Live TV start
 * screen: the category tabs left after a lock, the channel grid of the shown tab, a single
 * registration whose user id is stored and reused, and the error text and backend toast when
 * requests fail.
 */
package com.lanvarel.tv;

import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {

    @Test
    public void showsUnlockedCategoryTabsWithTheirChannelsAndKeepsTheUserId() {
        // The lock set is stored before the activity starts, so it applies to the very first load;
        // the expected tab titles below leave out the locked category.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putStringSet("category_lock", new java.util.HashSet<>(Arrays.asList("3"))).apply();
        MainActivity activity = startLoaded();

        assertEquals(Arrays.asList("News", "Sports"), tabTitles(activity));
        waitFor("grid", () -> !gridNames(activity.findViewById(R.id.container)).isEmpty());
        assertEquals(Arrays.asList("World News 24", "City News", "Business Today"),
                gridNames(activity.findViewById(R.id.container)));
        // Exactly one /register call on the first start, after which a nonzero user_id must be in
        // the default preferences.
        assertEquals(1, server.received("/register").size());
        int userId = PreferenceManager.getDefaultSharedPreferences(activity).getInt("user_id", 0);
        assertTrue(userId != 0);

        // next start: the cached list shows at once, and the stored user id is sent without registering again
        MainActivity again = startMain();
        assertEquals(Arrays.asList("News", "Sports"), tabTitles(again));
        // The second start still fetches the channel list; its request is the second one recorded,
        // which carries the stored user id.
        waitFor("second channel list", () -> server.received("/channels").size() == 2);
        assertEquals(1, server.received("/register").size());
        assertEquals(String.valueOf(userId), server.received("/channels").get(1).get("user_id"));
    }

    @Test
    public void failingRegisterAndChannelListShowTheErrorTextAndAServerDownTheBackendToast() {
        server.failing.add("/register");
        server.failing.add("/channels");
        MainActivity activity = startMain();
        waitFor("error text", () -> activity.findViewById(R.id.textview_error).getVisibility() == View.VISIBLE);
        assertTrue(tabTitles(activity).isEmpty());

        // With the server stopped, the next start cannot reach it at all, and the test expects
        // that case to end in the backend toast.
        server.stop();
        startMain();
        waitFor("toast", () -> "Failed To Get Data From Backend".equals(ShadowToast.getTextOfLatestToast()));
    }
}
