/*
 * Checks MainActivity's wiring through the real UI: page titles and the system app list, search
 * routed to whichever page is shown, the theme picker saving its index and recolouring buttons and
 * the action bar, and the support mail intent. Packages are installed before start so the first
 * load sees them, and the menu comes from AppTestBase.optionsMenu, whose SearchView filters the
 * current page.
 */
package com.selrabex.systemappremover;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.ViewGroup;

import com.selrabex.systemappremover.appfragments.SystemAppsFragment;
import com.selrabex.systemappremover.appfragments.UserAppsFragment2;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startShowsThreeTitledPagesAndLoadsSystemApps() {
        // Two system apps installed in reverse name order and one user app that the system page
        // must leave out.
        install("com.example.zeta", "Zeta", "2.0", ApplicationInfo.FLAG_SYSTEM, "/nonexistent/zeta.apk");
        install("com.example.alpha", "Alpha", "1.0", ApplicationInfo.FLAG_SYSTEM, "/nonexistent/alpha.apk");
        install("com.example.user", "User", "1.0", 0, "/nonexistent/user.apk");
        start();

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals("System apps", pager.getAdapter().getPageTitle(0));
        assertEquals("User apps", pager.getAdapter().getPageTitle(1));
        assertEquals("APK files", pager.getAdapter().getPageTitle(2));

        SystemAppsFragment page = showPage(0, SystemAppsFragment.class);
        AppAdapter adapter = (AppAdapter) list(page).getAdapter();
        assertEquals(2, adapter.getItemCount());
        // Alpha comes before Zeta although Zeta was installed first, so the list is sorted by
        // name.
        assertEquals("Alpha", adapter.getApps().get(0).getName());
        assertEquals("Zeta", adapter.getApps().get(1).getName());
        assertEquals("2 apps", text(page, R.id.textView_total_app));
    }

    @Test
    public void searchNarrowsTheShownPage() {
        install("com.example.alpha", "Alpha", "1.0", ApplicationInfo.FLAG_SYSTEM, "/nonexistent/alpha.apk");
        install("com.example.beta", "Beta", "1.0", ApplicationInfo.FLAG_SYSTEM, "/nonexistent/beta.apk");
        install("com.example.gamma", "Gamma", "1.0", 0, "/nonexistent/gamma.apk");
        start();
        // One SearchView serves every page, since the query goes to whichever page is current.
        SearchView search = (SearchView) MenuItemCompat.getActionView(optionsMenu().findItem(R.id.action_search));

        SystemAppsFragment systemPage = showPage(0, SystemAppsFragment.class);
        // "BET" in upper case matches Beta, so matching ignores case.
        search.setQuery("BET", false);
        assertEquals(1, list(systemPage).getAdapter().getItemCount());
        assertEquals("Beta", ((AppAdapter) list(systemPage).getAdapter()).getApps().get(0).getName());

        UserAppsFragment2 userPage = showPage(1, UserAppsFragment2.class);
        search.setQuery("gam", false);
        assertEquals(1, list(userPage).getAdapter().getItemCount());
        // An empty query shows the whole user list again.
        search.setQuery("", false);
        assertEquals(2, list(userPage).getAdapter().getItemCount());
    }

    @Test
    public void themePickStoresIndexAndRecoloursButtonsAndActionBar() {
        start();
        // Both pages are shown first so each has a view to recolour.
        SystemAppsFragment systemPage = showPage(0, SystemAppsFragment.class);
        UserAppsFragment2 userPage = showPage(1, UserAppsFragment2.class);
        activity.onOptionsItemSelected(optionsMenu().findItem(R.id.action_theme));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Idling lets the dialog's list lay out its rows before one is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView themes = (RecyclerView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // The third theme row, index 2, is expected to be the green theme.
        themes.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        int green = ContextCompat.getColor(activity, R.color.theme_green);
        // The pick is saved under the key onCreate reads and the dialog closes.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(activity).getInt("write_theme_index", 0));
        assertTrue(!dialog.isShowing());
        assertEquals(green, ((ColorDrawable) systemPage.getView().findViewById(R.id.ui_uninstall).getBackground()).getColor());
        assertEquals(green, ((ColorDrawable) userPage.getView().findViewById(R.id.ui_backup).getBackground()).getColor());
        Object actionBar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar_container);
        // The action bar container keeps its background in the private mBackground field, read
        // here by reflection.
        assertEquals(green, ((ColorDrawable) ReflectionHelpers.getField(actionBar, "mBackground")).getColor());
    }

    @Test
    public void supportMailCarriesAddressesSubjectAndDeviceInfo() {
        start();
        // The mail goes out wrapped in a chooser, so the mail intent is read from its
        // EXTRA_INTENT.
        activity.onOptionsItemSelected(optionsMenu().findItem(R.id.action_support));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"support@example.com", "help@example.com"},
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(activity.getString(R.string.mail_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body starts with a separator line and then the DeviceInfo block, which ends with the
        // app's version.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("\n----------\nManufacturer: "));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("App version: 1.0"));
    }
}
