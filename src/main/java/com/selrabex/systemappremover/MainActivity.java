/*
 * Hosts a ViewPager of three fragment pages and routes menu actions to whichever page is shown.
 * The pager adapter records each page it creates or restores in pages, and that array is the only
 * link used later: search text goes to the current page's filter method, and a theme pick
 * recolours the action bar and then each page that has a view. The action bar colour comes from
 * the theme_array resource at the index saved under "write_theme_index". The interstitial ad is
 * loaded once on creation.
 */
package com.selrabex.systemappremover;

import android.app.Dialog;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.selrabex.systemappremover.adapters.ThemeAdapter;
import com.selrabex.systemappremover.appfragments.SystemAppsFragment;
import com.selrabex.systemappremover.appfragments.UserAppsFragment;
import com.selrabex.systemappremover.appfragments.UserAppsFragment2;

/**
 * The launcher: three pages of system apps, user apps and APK files, with search, theme picker and
 * support mail in the options menu.
 */
public class MainActivity extends AppCompatActivity implements ThemeAdapter.ThemeListener {

    /**
     * Title order must match the page order in getItem: system apps, user apps, then APK files.
     */
    private static final int[] PAGE_TITLES = {R.string.page_system_apps, R.string.page_user_apps, R.string.page_apk_files};
    /**
     * Filled by instantiateItem; an entry stays null until the pager creates or restores that
     * page.
     */
    private final Fragment[] pages = new Fragment[3];
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The typed array is recycled right after the one colour is read; theme index 0 is used
        // when no pick was saved.
        TypedArray colors = getResources().obtainTypedArray(R.array.theme_array);
        colorActionBar(colors, PreferenceManager.getDefaultSharedPreferences(this).getInt("write_theme_index", 0));
        colors.recycle();
        AdManager.loadInterstitialAd(this);

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position 0 is the system app page, 1 is UserAppsFragment2 and every other
                // position, only 2 here, is UserAppsFragment.
                if (position == 0) {
                    return new SystemAppsFragment();
                }
                return position == 1 ? new UserAppsFragment2() : new UserAppsFragment();
            }

            // Keeps the page that the pager shows, whether it was created here or restored.
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                pages[position] = (Fragment) super.instantiateItem(container, position);
                return pages[position];
            }

            @Override
            public int getCount() {
                return PAGE_TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(PAGE_TITLES[position]);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // The search item's action view is the support SearchView, so it is read through
        // MenuItemCompat.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit and each keystroke filter alike, so the list narrows while typing.
                return filterShownPage(query);
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return filterShownPage(newText);
            }
        });
        return true;
    }

    private boolean filterShownPage(String text) {
        // Only the page the pager shows is filtered; a page not yet instantiated is null, matches
        // no type, and the query is reported unhandled.
        Fragment page = pages[viewPager.getCurrentItem()];
        if (page instanceof SystemAppsFragment) {
            return ((SystemAppsFragment) page).applySearchFilter(text);
        } else if (page instanceof UserAppsFragment2) {
            return ((UserAppsFragment2) page).applySearchFilter(text);
        } else if (page instanceof UserAppsFragment) {
            return ((UserAppsFragment) page).filterApps(text);
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_theme) {
            // The theme list is a bare RecyclerView as the dialog's content; ThemeAdapter gets
            // this activity as listener and the dialog so it can close it after a pick.
            Dialog dialog = new Dialog(this);
            RecyclerView themeList = new RecyclerView(this);
            themeList.setLayoutManager(new LinearLayoutManager(this));
            themeList.setAdapter(new ThemeAdapter(this, dialog));
            dialog.setContentView(themeList);
            dialog.show();
            return true;
        } else if (item.getItemId() == R.id.action_support) {
            // Sends the support mail with the mail_subject string as subject.
            Utilities.sendEmail(this, R.string.mail_subject);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onThemeSelected(TypedArray colors, int position) {
        // The action bar takes the picked colour first; pages follow only if they exist and have a
        // view to recolour.
        colorActionBar(colors, position);
        for (Fragment page : pages) {
            if (page == null || page.getView() == null) {
                continue;
            }
            // getItem creates only these three types, so the final branch only sees
            // UserAppsFragment pages.
            if (page instanceof SystemAppsFragment) {
                ((SystemAppsFragment) page).applyTheme();
            } else if (page instanceof UserAppsFragment2) {
                ((UserAppsFragment2) page).applyTheme();
            } else {
                ((UserAppsFragment) page).applyTheme();
            }
        }
    }

    private void colorActionBar(TypedArray colors, int index) {
        // Falls back to Color.BLUE when the array has no colour at that index.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(colors.getColor(index, Color.BLUE)));
    }
}
