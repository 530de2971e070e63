/*
 * Exercises the APK files page end to end: listing files found through MediaStore once storage
 * access is granted, installing checked files, deleting them, and doing nothing without permission
 * or selection. MediaFiles stands in for MediaStore's files table and returns every path in its
 * static list, whatever the query asks. apk builds a real manifest-only package with the host's
 * aapt tool and adds it to that list, and startWithApks sets up three such files plus a text file,
 * installing two of the packages so each install state appears once.
 */
package com.selrabex.systemappremover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;

import com.selrabex.systemappremover.appfragments.UserAppsFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

public class ApkFilesTest extends AppTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** MediaStore's files table as the host gives it: one _data row per path. */
    public static class MediaFiles extends ContentProvider {
        /**
         * Static so the provider instance Robolectric creates reads what the test added;
         * startWithApks clears it at the start of each test.
         */
        static final List<String> paths = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only the _data column, and every row whatever the projection, selection or sort
            // asks, so picking .apk files and ordering them is left to the page.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Files.FileColumns.DATA});
            for (String path : paths) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** Packs an APK that holds only a manifest, with Debian's aapt, and lists it in MediaStore. */
    private File apk(String packageName, String label, String version) throws Exception {
        // One folder per label keeps each AndroidManifest.xml apart.
        File dir = folder.newFolder(label);
        File manifest = new File(dir, "AndroidManifest.xml");
        FileWriter writer = new FileWriter(manifest);
        writer.write("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + packageName + "\" android:versionName=\"" + version + "\"><application android:label=\""
                + label + "\"/></manifest>");
        writer.close();
        File apk = new File(dir, label + ".apk");
        // Needs aapt on the PATH and the framework resources at that path on the host; -M names
        // the manifest, -I the framework to link against and -F the APK to write.
        Process aapt = new ProcessBuilder("aapt", "package", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
                .inheritIO().start();
        // A nonzero exit from aapt fails the test here rather than later with a missing file.
        assertEquals(0, aapt.waitFor());
        MediaFiles.paths.add(apk.getPath());
        return apk;
    }

    /** Lists Fresh (not installed), Older (installed at 2.0) and Same (installed at 1.0) files. */
    private UserAppsFragment startWithApks() throws Exception {
        MediaFiles.paths.clear();
        // A non-APK file is listed too; the page must drop it, so only 3 apps appear.
        MediaFiles.paths.add(folder.newFile("notes.txt").getPath());
        apk("com.example.same", "Same", "1.0");
        apk("com.example.older", "Older", "1.0");
        apk("com.example.fresh", "Fresh", "1.0");
        // Same matches the installed version, giving "Installed"; Older is installed at 2.0 while
        // its file says 1.0, giving "Older"; Fresh is not installed and gets an empty state.
        install("com.example.same", "Same", "1.0", 0, "/nonexistent/same.apk");
        install("com.example.older", "Older", "2.0", 0, "/nonexistent/older.apk");
        // Registered under the "media" authority that MediaStore URIs use, so the page's query
        // reaches MediaFiles.
        Robolectric.setupContentProvider(MediaFiles.class, "media");
        start();
        return showPage(2, UserAppsFragment.class);
    }

    @Test
    public void loadListsApkFilesWithTheirStateOnceStorageIsGranted() throws Exception {
        UserAppsFragment page = startWithApks();
        // No adapter yet: the list is loaded only after the storage permission answer.
        assertEquals(null, list(page).getAdapter());
        answerPermission(true);

        AppAdapter adapter = (AppAdapter) list(page).getAdapter();
        assertEquals("3 apps", text(page, R.id.textView_total_app));
        assertEquals("Install", text(page, R.id.ui_uninstall));
        assertEquals("Delete", text(page, R.id.ui_backup));
        // Rows come out sorted by name, not in the order the files were added.
        String[] names = {"Fresh", "Older", "Same"};
        String[] states = {"", "Older", "Installed"};
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], adapter.getApps().get(i).getName());
            assertEquals(states[i], adapter.getApps().get(i).getState());
            assertEquals(new File(adapter.getApps().get(i).getApkPath()).length(), adapter.getApps().get(i).getSize());
        }

        SearchView search = (SearchView) MenuItemCompat.getActionView(optionsMenu().findItem(R.id.action_search));
        // Upper case "OLD" still matches "Older", so search ignores case; only that row remains.
        search.setQuery("OLD", false);
        assertEquals(1, list(page).getAdapter().getItemCount());
    }

    @Test
    public void installSendsOnePackageArchiveIntentPerCheckedFile() throws Exception {
        UserAppsFragment page = startWithApks();
        answerPermission(true);
        // Rows 0 and 2 are Fresh and Same, so two view intents are expected.
        check(page, 0);
        check(page, 2);
        click(page, R.id.ui_uninstall);

        // started gives intents in start order, so index 0 is the first checked row.
        List<Intent> views = started(Intent.ACTION_VIEW);
        assertEquals(2, views.size());
        AppAdapter adapter = (AppAdapter) list(page).getAdapter();
        assertEquals(Uri.parse("file://" + adapter.getApps().get(0).getApkPath()), views.get(0).getData());
        assertEquals("application/vnd.android.package-archive", views.get(0).getType());
        assertEquals(Uri.parse("file://" + adapter.getApps().get(2).getApkPath()), views.get(1).getData());
    }

    @Test
    public void deleteRemovesCheckedFilesAndCountsThoseThatFail() throws Exception {
        UserAppsFragment page = startWithApks();
        answerPermission(true);
        AppAdapter adapter = (AppAdapter) list(page).getAdapter();
        File fresh = new File(adapter.getApps().get(0).getApkPath());
        check(page, 0);
        click(page, R.id.ui_backup);
        // The first alert asks to confirm the delete; OK starts it.
        pressOk(latestAlert());

        assertFalse(fresh.exists());
        AlertDialog report = latestAlert();
        assertEquals("Deleted", dialogText(report, android.support.v7.appcompat.R.id.alertTitle));
        pressOk(report);
        // The deleted row is gone and the selection is cleared after the report is dismissed.
        assertEquals("2 apps", text(page, R.id.textView_total_app));
        assertEquals("0 Selected", text(page, R.id.textView_app_usage));
        // An empty search rebuilds the shown list from the loaded apps, which no longer include
        // Fresh.
        page.filterApps("");
        assertEquals(2, adapter.getItemCount());

        // A file that is already gone can't be deleted, and its row stays.
        File older = new File(adapter.getApps().get(0).getApkPath());
        File same = new File(adapter.getApps().get(1).getApkPath());
        // Deleting Older by hand first makes the page's delete of it fail.
        assertTrue(older.delete());
        check(page, 0);
        check(page, 1);
        click(page, R.id.ui_backup);
        pressOk(latestAlert());
        assertFalse(same.exists());
        // The report title counts the failures; Older stays in the list while Same is removed.
        assertEquals("1app(s) can't be deleted", dialogText(latestAlert(), android.support.v7.appcompat.R.id.alertTitle));
        assertEquals("Older", adapter.getApps().get(0).getName());
        assertEquals(1, adapter.getItemCount());
    }

    @Test
    public void nothingCheckedOrPermissionRefusedDoesNothing() throws Exception {
        UserAppsFragment page = startWithApks();
        // Refusing shows a toast and leaves the list unloaded.
        answerPermission(false);
        assertEquals("Permission not granted, Operation List Media couldn't be performed.",
                ShadowToast.getTextOfLatestToast());
        assertEquals(null, list(page).getAdapter());

        // Asked again, the user grants, and the list loads.
        page.checkStoragePermission();
        answerPermission(true);
        // Each button pressed with nothing checked adds one toast, hence two more than before.
        int toasts = ShadowToast.shownToastCount();
        click(page, R.id.ui_uninstall);
        click(page, R.id.ui_backup);
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertEquals("Please select one", ShadowToast.getTextOfLatestToast());
        // No install intent goes out when nothing is checked.
        assertTrue(started(Intent.ACTION_VIEW).isEmpty());
    }
}
