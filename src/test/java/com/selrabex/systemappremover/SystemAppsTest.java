/*
 * Covers the system app page's uninstall flow on real files: APK files of known sizes are written
 * to a temporary folder and installed as system packages at those paths. Checking rows updates the
 * selection count and the uninstall button's size label, and uninstall goes through a hint dialog
 * and a progress dialog before the checked app's file is gone, the list and counters are reset,
 * and a summary alert appears. Pressing uninstall with nothing checked gives a toast instead.
 */
package com.selrabex.systemappremover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.pm.ApplicationInfo;
import android.support.v7.app.AlertDialog;

import com.selrabex.systemappremover.appfragments.SystemAppsFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

public class SystemAppsTest extends AppTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes size zero bytes, so the file length, and thus the shown size, is exactly size.
     */
    private File apk(String name, int size) throws Exception {
        File file = folder.newFile(name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
        return file;
    }

    @Test
    public void uninstallRemovesTheCheckedAppThroughSu() throws Exception {
        File alpha = apk("alpha.apk", 2048);
        File beta = apk("beta.apk", 4096);
        install("com.example.alpha", "Alpha", "1.0", ApplicationInfo.FLAG_SYSTEM, alpha.getPath());
        install("com.example.beta", "Beta", "1.0", ApplicationInfo.FLAG_SYSTEM, beta.getPath());
        start();
        SystemAppsFragment page = showPage(0, SystemAppsFragment.class);
        // Without root the page opens with the non_root_dialog message.
        assertEquals(activity.getString(R.string.non_root_dialog), dialogText(latestAlert(), android.R.id.message));
        // A search, even an empty one, shows a list apart from the loaded one.
        page.applySearchFilter("");

        check(page, 0);
        check(page, 1);
        assertEquals("2 Selected", text(page, R.id.textView_app_usage));
        // 2048 plus 4096 bytes make 6144, shown as 6.00 KB.
        assertEquals("Uninstall (6.00 KB)", text(page, R.id.ui_uninstall));
        check(page, 0);
        assertEquals("1 Selected", text(page, R.id.textView_app_usage));
        // Unchecking Alpha leaves Beta's 4096 bytes, shown as 4.00 KB.
        assertEquals("Uninstall (4.00 KB)", text(page, R.id.ui_uninstall));

        click(page, R.id.ui_uninstall);
        AlertDialog hint = latestAlert();
        assertEquals("Hint", dialogText(hint, android.support.v7.appcompat.R.id.alertTitle));
        pressOk(hint);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The removal runs as queued background work, so nothing changes until runTasks.
        runTasks();

        assertTrue(alpha.exists());
        assertFalse(beta.exists());
        // Progress reaches 1 for the single checked app.
        assertEquals(1, progress.getProgress());
        assertEquals(1, list(page).getAdapter().getItemCount());
        assertEquals("1 apps", text(page, R.id.textView_total_app));
        assertEquals("0 Selected", text(page, R.id.textView_app_usage));
        assertEquals("Uninstall", text(page, R.id.ui_uninstall));
        AlertDialog done = latestAlert();
        assertEquals("You have uninstalled 1 apps.", dialogText(done, android.R.id.message));
        pressOk(done);
        assertFalse(done.isShowing());
        // The search list is rebuilt from the loaded apps, which no longer hold Beta.
        page.applySearchFilter("");
        assertEquals(1, list(page).getAdapter().getItemCount());
    }

    @Test
    public void uninstallWithNothingCheckedAsksForOne() {
        // With no row checked, pressing uninstall only shows a toast.
        install("com.example.alpha", "Alpha", "1.0", ApplicationInfo.FLAG_SYSTEM, "/nonexistent/alpha.apk");
        start();
        click(showPage(0, SystemAppsFragment.class), R.id.ui_uninstall);
        assertEquals("Please select one", ShadowToast.getTextOfLatestToast());
    }
}
