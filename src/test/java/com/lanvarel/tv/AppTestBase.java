/*
 * Base for the Robolectric tests. Each test gets a fresh stub server and event bus, and after the
 * test every activity started through startMain is torn down and the shared request queue is
 * stopped and cleared. waitFor drives the main looper until answers from Volley's background
 * threads have been delivered. The view helpers walk the view tree to read tab titles and channel
 * names. gridWith leaves the matching item's position in the grid's tag, which tapChannel and
 * longPressChannel then use.
 */
package com.lanvarel.tv;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.squareup.otto.Bus;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Starts the stub server for each test and runs MainActivity against it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StubServer server;
    /**
     * Every controller from startMain, so stopAll can destroy all of them, in the order they were
     * started.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        // A new Bus means subscribers registered by the previous test's activities get no events
        // from this test.
        LiveNetTV.eventBus = new Bus();
    }

    @After
    public void stopAll() {
        for (ActivityController<?> controller : controllers) {
            // Runs the full lifecycle to destroy, so each activity releases what it registered.
            controller.pause().stop().destroy();
        }
        if (LiveNetTV.requestQueue != null) {
            LiveNetTV.requestQueue.stop();
            // Clearing the field makes the next getRequestQueue build a new queue for the next
            // test's application.
            LiveNetTV.requestQueue = null;
        }
        server.stop();
    }

    /** Runs the main looper until the condition holds, as the app's background answers arrive. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Fails after 15 seconds instead of hanging the test run.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Idling runs the responses Volley has posted to the main thread. The short sleep then
            // gives the network threads time to finish.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected MainActivity startMain() {
        // setup() takes the activity through create, start and resume, the same as a normal
        // launch.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** Starts MainActivity and waits until the channel list of this start has been shown. */
    protected MainActivity startLoaded() {
        // The count is taken first, so a /channels request from an earlier start in the same test
        // cannot satisfy the wait. Example: with before at 1, the wait needs a second request.
        final int before = server.received("/channels").size();
        final MainActivity activity = startMain();
        waitFor("channel list", () -> server.received("/channels").size() > before
                && LiveNetTV.adPriorities != null && tabTitles(activity).size() > 0);
        // One more idle runs anything posted in the same pass that made the condition true.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Presses the dialog's button and runs what it posts. */
    protected static void click(android.support.v7.app.AlertDialog dialog, int which) {
        // getButton returns the button only once the dialog is showing.
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    protected static void openDrawerItem(MainActivity activity, int id) {
        android.support.design.widget.NavigationView nav = activity.findViewById(R.id.nav_view);
        // Calls the activity's listener directly with the menu item, skipping the opening of the
        // drawer.
        activity.onNavigationItemSelected(nav.getMenu().findItem(id));
        ShadowLooper.idleMainLooper();
    }

    protected static String title(android.support.v7.app.AlertDialog dialog) {
        // The title view uses AppCompat's alertTitle id, not the app's own resources.
        return ((android.widget.TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    protected static List<String> tabTitles(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        ViewPager pager = activity.findViewById(R.id.container);
        // Without a pager or an adapter the loop does not run and the list is empty.
        for (int i = 0; pager != null && pager.getAdapter() != null && i < pager.getAdapter().getCount(); i++) {
            titles.add(pager.getAdapter().getPageTitle(i).toString());
        }
        return titles;
    }

    /** The channel names of the first grid found under the view. */
    protected static List<String> gridNames(View root) {
        List<String> names = new ArrayList<>();
        GridView grid = findGrid(root);
        for (int i = 0; grid != null && grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            // Expects every adapter item to be a Channel.
            names.add(((Channel) grid.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** The grid under the view that lists the named channel, with its position in the last slot. */
    protected static GridView gridWith(View view, String name) {
        // GridView is tested before ViewGroup because a GridView is also a ViewGroup. Unlike
        // findGrid, this check ignores visibility, so grids on pager pages that are not shown
        // count too.
        if (view instanceof GridView) {
            GridView grid = (GridView) view;
            for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
                if (((Channel) grid.getAdapter().getItem(i)).getName().equals(name)) {
                    // The position goes into the tag, and the search returns the first match in
                    // depth-first order.
                    grid.setTag(i);
                    return grid;
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GridView grid = gridWith(((ViewGroup) view).getChildAt(i), name);
                if (grid != null) {
                    return grid;
                }
            }
        }
        return null;
    }

    protected static void tapChannel(View root, String name) {
        GridView grid = gridWith(root, name);
        // The view argument is null and the position comes from the tag. If no grid lists the
        // name, gridWith returns null and this line throws a NullPointerException.
        grid.performItemClick(null, (Integer) grid.getTag(), 0);
        ShadowLooper.idleMainLooper();
    }

    protected static void longPressChannel(View root, String name) {
        GridView grid = gridWith(root, name);
        // Calls the long-click listener directly, with a null item view, because no laid-out child
        // is needed.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, (Integer) grid.getTag(), 0);
        ShadowLooper.idleMainLooper();
    }

    protected static GridView findGrid(View view) {
        // isShown needs the view and all its ancestors to be visible, so among the pager's pages
        // only the grid of the one on screen qualifies.
        if (view instanceof GridView && view.isShown()) {
            return (GridView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GridView grid = findGrid(((ViewGroup) view).getChildAt(i));
                if (grid != null) {
                    return grid;
                }
            }
        }
        return null;
    }
}
