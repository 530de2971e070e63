/*
 * Gives the tests one shared harness: AsyncTasks are held on a paused executor and run only by
 * runTasks, which alternates them with the main looper until nothing is left. Packages are added
 * straight to the shadow package manager before start, so the activity's first load sees them. The
 * rest are small helpers that find a page's views, click rows and buttons, build a fresh options
 * menu, read and accept alert dialogs, answer permission requests, and collect started intents.
 */
package com.selrabex.systemappremover;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts MainActivity as the app does, with AsyncTasks run on demand, and installs packages in the
 * host's package manager.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Replaced before each test; runTasks drains it.
     */
    protected PausedExecutorService executor;
    protected MainActivity activity;

    @Before
    public void pauseAsyncTasks() {
        executor = new PausedExecutorService();
        // AsyncTasks queue on this executor instead of running on their own, so a test decides
        // when background work happens.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // The ad flags are static, so they are set before every test to start from known values.
        AdManager.adsBlocked = false;
        AdManager.adsPaused = false;
    }

    /**
     * flags decides system or user app, for example FLAG_SYSTEM puts it on the system page; the
     * label is the shown name and sourceDir is the APK path the app reads.
     */
    protected static void install(String packageName, String label, String version, int flags, String sourceDir) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        info.applicationInfo.sourceDir = sourceDir;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    protected MainActivity start() {
        // setup drives the activity through create, start and resume, so the pager builds its
        // first pages.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the loading started during creation so the first page is filled.
        runTasks();
        return activity;
    }

    /** Runs the queued background work and then the main looper, until both are idle. */
    protected void runTasks() {
        do {
            // Idling the looper delivers task results, which can queue new tasks; the loop ends
            // only once a pass finds no queued tasks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        } while (executor.runAll() > 0);
    }

    /** Shows the page at position and returns its fragment, loaded. */
    protected <T extends Fragment> T showPage(int position, Class<T> type) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(position, false);
        runTasks();
        // Returns the first fragment of the wanted type, or null if the pager never created one.
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(page)) {
                return type.cast(page);
            }
        }
        return null;
    }

    protected static RecyclerView list(Fragment page) {
        return (RecyclerView) page.getView().findViewById(R.id.recycler_view_fragment);
    }

    protected static String text(Fragment page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    /** Clicks the check box of the given row. */
    protected void check(Fragment page, int row) {
        // The row's view must exist before it can be clicked, so it is scrolled into view and the
        // looper idled to lay it out.
        list(page).scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View rowView = list(page).findViewHolderForAdapterPosition(row).itemView;
        // The click goes through the adapter's own listener, so selection totals and the listener
        // callback run as in the app.
        rowView.findViewById(R.id.app_check).performClick();
    }

    protected void click(Fragment page, int id) {
        page.getView().findViewById(id).performClick();
        // A button may start background work, which runs before the test checks anything.
        runTasks();
    }

    protected Menu optionsMenu() {
        // Each call builds a new menu, and onCreateOptionsMenu attaches a fresh query listener to
        // its SearchView.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /** The latest AlertDialog, with its title and message. */
    protected static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static String dialogText(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    protected static void pressOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the looper so work posted by the button runs before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the latest permission request as the user would, through the system's result. */
    protected void answerPermission(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (grant) {
            // The permission is granted in the shadow application before the result arrives, so a
            // check made while handling it succeeds.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        Intent result = new Intent();
        // One result is sent for the request's names, so this fits a request for a single
        // permission.
        result.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions);
        result.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // The "@android:requestPermissions:" key is how Activity routes a result to
        // onRequestPermissionsResult, so the page gets it as on a device.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                request.requestCode, Activity.RESULT_OK, result);
        runTasks();
    }

    /** The activities started with this action, in the order they were started. */
    protected List<Intent> started(String action) {
        List<Intent> intents = new ArrayList<>();
        Intent intent;
        // getNextStartedActivity hands back the latest first and removes it, so inserting at 0
        // restores start order; intents with other actions are consumed and dropped.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (action.equals(intent.getAction())) {
                intents.add(0, intent);
            }
        }
        return intents;
    }
}
