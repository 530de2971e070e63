/*
 * Tests the user-apps page by installing fake packages, starting the activity, showing page 1,
 * then checking rows and pressing the uninstall or backup buttons. Assertions cover the delete
 * intents sent, the app total and selection labels, toasts, copied backup files and the result
 * dialog. startWith is the shared setup, and it answers the storage request that is already
 * pending when the page appears. Removal broadcasts are followed by runTasks so that queued work
 * finishes before the assertions run.
 */
package com.selrabex.systemappremover;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;

import com.selrabex.systemappremover.appfragments.UserAppsFragment2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

public class UserAppsTest extends AppTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Installs each label as package com.example.<lowercase label> at version 1.0; for example,
     * "Alpha" becomes com.example.alpha. It then starts the activity and returns the page at index
     * 1.
     */
    private UserAppsFragment2 startWith(String... labels) {
        for (String label : labels) {
            // The APK path never exists, so any backup of these apps fails, as the backup test
            // relies on for Beta.
            install("com.example." + label.toLowerCase(), label, "1.0", 0, "/nonexistent/" + label + ".apk");
        }
        start();
        UserAppsFragment2 page = showPage(1, UserAppsFragment2.class);
        // The APK files page, made beside this one, asks for storage first; the user refuses.
        answerPermission(false);
        return page;
    }

    @Test
    public void uninstallSendsOneDeleteIntentPerCheckedApp() {
        UserAppsFragment2 page = startWith("Alpha", "Beta", "Gamma");
        // The app itself is a user app too, listed last by its label.
        assertEquals("4 apps", text(page, R.id.textView_total_app));
        // Rows follow label order, so rows 0 and 2 are Alpha and Gamma, and Beta at row 1 stays
        // unchecked.
        check(page, 0);
        check(page, 2);
        click(page, R.id.ui_uninstall);

        List<Intent> deletes = started(Intent.ACTION_DELETE);
        // One delete intent goes out per checked row, in row order.
        assertEquals(2, deletes.size());
        assertEquals(Uri.parse("package:com.example.alpha"), deletes.get(0).getData());
        assertEquals(Uri.parse("package:com.example.gamma"), deletes.get(1).getData());
    }

    @Test
    public void removalBroadcastDropsTheRowAndKeepsChecksOnTheirRows() {
        UserAppsFragment2 page = startWith("A", "B", "C", "D");
        // A search, even an empty one, shows a list apart from the loaded one.
        page.applySearchFilter("");
        check(page, 1);
        check(page, 2);
        // The broadcasts remove B and C, rows 1 and 2, which are both checked. The count drops
        // from 5 (four apps plus the app itself) to 3, and D moves up to row 1 without inheriting
        // a check.
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.b")));
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.c")));
        runTasks();

        AppAdapter adapter = (AppAdapter) list(page).getAdapter();
        assertEquals("3 apps", text(page, R.id.textView_total_app));
        assertEquals("0 Selected", text(page, R.id.textView_app_usage));
        assertEquals("D", adapter.getApps().get(1).getName());
        assertTrue(Utilities.getCheckedItems(adapter.getApps(), adapter.checkedStates).isEmpty());
        // A fresh search still shows 3 rows, so the removals reached the loaded list as well as
        // the filtered one.
        page.applySearchFilter("");
        assertEquals(3, adapter.getItemCount());
    }

    @Test
    public void removalWhileTheListLoadsLeavesItToTheLoad() {
        install("com.example.alpha", "Alpha", "1.0", 0, "/nonexistent/Alpha.apk");
        // The activity is built directly rather than through start(), so the broadcast below
        // arrives while the list is still loading. The count stays at 2: Alpha plus the app
        // itself.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.gone")));
        runTasks();
        assertEquals("2 apps", text(showPage(1, UserAppsFragment2.class), R.id.textView_total_app));
    }

    @Test
    public void backupCopiesTheCheckedApksOnceStorageIsGrantedAndCountsFailures() throws Exception {
        File apk = folder.newFile("alpha.apk");
        // Writes known bytes so the backup can be compared byte for byte.
        FileOutputStream out = new FileOutputStream(apk);
        out.write("apk bytes".getBytes("UTF-8"));
        out.close();
        install("com.example.alpha", "Alpha", "1.5", 0, apk.getPath());
        UserAppsFragment2 page = startWith("Beta");
        check(page, 0);
        // Beta's APK is missing, so its copy fails.
        check(page, 1);
        click(page, R.id.ui_backup);
        answerPermission(true);

        // The backup is named label plus version plus ".apk", here "Alpha" + "1.5".
        File backup = new File(Environment.getExternalStorageDirectory(), "ScnBackup/Alpha1.5.apk");
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(backup.toPath()));
        AlertDialog done = latestAlert();
        // Two rows were checked and only Beta failed, so the count is 1.
        assertEquals("1 app(s) can't be backed up", dialogText(done, android.support.v7.appcompat.R.id.alertTitle));
        assertEquals("Path: " + Environment.getExternalStorageDirectory() + "/ScnBackup/",
                dialogText(done, android.R.id.message));
        pressOk(done);
        assertFalse(done.isShowing());
    }

    @Test
    public void nothingCheckedOrPermissionRefusedDoesNothing() {
        UserAppsFragment2 page = startWith("Alpha");
        // Each click with nothing checked shows one toast, so two clicks add exactly 2 to this
        // baseline.
        int toasts = ShadowToast.shownToastCount();
        click(page, R.id.ui_uninstall);
        click(page, R.id.ui_backup);
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertEquals("Please select one", ShadowToast.getTextOfLatestToast());
        assertTrue(started(Intent.ACTION_DELETE).isEmpty());

        check(page, 0);
        click(page, R.id.ui_backup);
        answerPermission(false);
        assertEquals("Permission not granted, Operation List Media couldn't be performed.",
                ShadowToast.getTextOfLatestToast());
        // Refusing the permission leaves the backup folder uncreated.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "ScnBackup").exists());
    }
}
