package com.selrabex.systemappremover;

import static org.junit.Assert.assertEquals;

import android.content.pm.ApplicationInfo;
import android.support.v4.view.ViewPager;

import com.selrabex.systemappremover.appfragments.SystemAppsFragment;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startShowsThreeTitledPagesAndLoadsSystemApps() {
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
        assertEquals("Alpha", adapter.getApps().get(0).getName());
        assertEquals("2 apps", text(page, R.id.textView_total_app));
    }
}
