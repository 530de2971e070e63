/*
 * onCreateView inflates the layout, colours the uninstall button and starts LoadSystemAppsTask,
 * which reads the package manager off the main thread, keeps the apps with FLAG_SYSTEM set, sorts
 * them by label and only then hands them to a new AppAdapter. The adapter reports selection
 * changes back through onSelectionChanged, which keeps the count label, the button text and
 * selectedCount current. A tap on the uninstall button must pass a selection check and a su probe
 * before showUninstallDialog opens. Its YES branch runs a second task that deletes each checked
 * APK through su and then prunes both the adapter's list and the full list. applySearchFilter
 * swaps in a name-filtered copy of the full list and clears every selection, since row positions
 * change.
 */
package com.selrabex.systemappremover.appfragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.LinearLayoutManager;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.selrabex.systemappremover.AdManager;
import com.selrabex.systemappremover.AppAdapter;
import com.selrabex.systemappremover.AppInfo;
import com.selrabex.systemappremover.R;
import com.selrabex.systemappremover.Utilities;

import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists installed system apps and removes the selected ones through a root shell; must be attached
 * to an activity whenever getActivity() is called.
 */
public class SystemAppsFragment extends Fragment implements AppAdapter.SelectionListener {

    RecyclerView recyclerView;
    /**
     * Full sorted list built by LoadSystemAppsTask; the adapter may show only a filtered subset of
     * it, so removals are applied to both lists and every filter starts again from this one.
     */
    ArrayList<AppInfo> apps;
    ProgressBar progressBar;
    /**
     * Null until the load task's onPostExecute runs; the uninstall button handler and
     * applySearchFilter do nothing while it is null.
     */
    AppAdapter adapter;
    Button uninstallButton;

    /*for displaying information*/
    private TextView totalAppsText;
    private TextView usageText;
    /**
     * Last count the adapter reported through onSelectionChanged, quoted in the confirmation
     * message.
     */
    private int selectedCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.apps_frag, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view_fragment);
        progressBar = (ProgressBar) v.findViewById(R.id.fragment_progressBar);
        totalAppsText = (TextView) v.findViewById(R.id.textView_total_app);
        usageText = (TextView) v.findViewById(R.id.textView_app_usage);
        usageText.setText("0 Selected");
        uninstallButton = (Button) v.findViewById(R.id.ui_uninstall);
        // Must come after uninstallButton is looked up, because applyTheme sets that button's
        // colour.
        applyTheme();

        AdView adView = (AdView) v.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        uninstallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter != null) {
                    // While the adapter is still null the click is ignored entirely; once it
                    // exists, a toast replaces any action when no row is checked.
                    if (!Utilities.hasCheckedItems(adapter.checkedStates)) {
                        Toast.makeText(getActivity(), "Please select one", Toast.LENGTH_SHORT).show();
                    } else if (!Utilities.execCommand("su -c ls", new ArrayList<String>())) {
                        // Reached when Utilities.execCommand reports failure for a listing command
                        // run through su, which serves here as a root probe before any deletion is
                        // offered.
                        Toast.makeText(getActivity(), "No root permission", Toast.LENGTH_SHORT).show();
                    } else {
                        showUninstallDialog();
                    }
                }
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(false);
        //Load the apps with AsyncTask.
        new LoadSystemAppsTask().execute();
        return v;
    }

    private class LoadSystemAppsTask extends AsyncTask<Void, String, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Replaces the fragment's full list on each run; it is filled off the main thread and
            // only reaches the adapter in onPostExecute, so the UI never reads it half built.
            apps = new ArrayList<>();
            int count = 0;
            PackageManager pm = getActivity().getPackageManager();
            List<ApplicationInfo> applications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            for (int i = 0; i < applications.size(); i++) {
                // Masking the flags keeps only packages with the FLAG_SYSTEM bit set;
                // UserAppsFragment2 keeps the complement.
                if ((applications.get(i).flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                    // count is the number of system apps found so far, published once per app so
                    // the total label climbs as 1 apps, 2 apps and so on while loading.
                    count++;
                    final AppInfo app = new AppInfo();
                    final String label = applications.get(i).loadLabel(pm).toString();
                    app.setIcon(applications.get(i).loadIcon(pm));
                    app.setName(label);

                    String packageName = applications.get(i).packageName;
                    String versionName = "Not found";
                    try {
                        versionName = pm.getPackageInfo(packageName, 0).versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        // version stays "Not found"
                    }
                    app.setVersion(versionName);

                    final String loc = applications.get(i).sourceDir;
                    // The uninstall task later deletes this APK path from sourceDir.
                    app.setApkPath(loc);
                    final File file = new File(loc);
                    // File.length gives the APK size in bytes, or 0 when the path cannot be read;
                    // the size is stored on the AppInfo.
                    final long appSize = file.length();
                    app.setSize(appSize);
                    //publish total apps
                    publishProgress("" + count);

                    apps.add(app);
                }
            }


            //sort them by name
            Comparator<AppInfo> comparator = new Comparator<AppInfo>() {
                @Override
                public int compare(AppInfo obj1, AppInfo obj2) {
                    return compareByName(obj1, obj2);
                }

                public int compareByName(AppInfo obj1, AppInfo obj2) {
                    // String.compareTo is case-sensitive, so labels beginning with an uppercase
                    // letter sort before lowercase ones: "Zebra" comes before "alpha".
                    return obj1.getName().compareTo(obj2.getName());
                }
            };
            Collections.sort(apps, comparator);
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // values[0] is the running count sent from doInBackground.
            totalAppsText.setText(values[0] + " apps");
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressBar.setVisibility(View.GONE);
            // The adapter is created only here, after the list is complete and sorted; until now
            // adapter stays null and the button and filter stay inert.
            adapter = new AppAdapter(apps, SystemAppsFragment.this);
            recyclerView.setAdapter(adapter);

            //show a dialog here to inform user that they need to have root

            if ((getActivity() != null)
                    && !Utilities.isRooted()
                    && !getActivity().isFinishing()) {
                // Built only when the activity is still attached and not finishing and
                // Utilities.isRooted reports no root; the OK button has no listener, so it just
                // closes the dialog.
                android.support.v7.app.AlertDialog.Builder builder = new
                        android.support.v7.app.AlertDialog.Builder(getActivity());
                builder.setTitle("Alert");
                builder.setMessage(getResources()
                        .getString(R.string.non_root_dialog));
                builder.setPositiveButton(
                        android.R.string.ok,
                        null);
                builder.show();

            }
        }

    }

    /*
    For apply enabled theme to all button in this fragment to make it more appealing
     */
    public void applyTheme() {
        // theme_array holds one colour per theme; the index saved under "write_theme_index" picks
        // one, defaulting to entry 0, and Color.BLUE is used when that slot holds no colour.
        TypedArray ta = getActivity().getResources().obtainTypedArray(R
                .array.theme_array);
        //Get the color array

        SharedPreferences themeSharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        int index = themeSharedPref.getInt("write_theme_index", 0);

        uninstallButton.setBackgroundColor(ta.getColor(index, Color.BLUE));

        // Returns the TypedArray to the resources for reuse, so it must not be read after this
        // line.
        ta.recycle();

    }

    @Override
    public void onSelectionChanged(int totalItem, long totalSizeOfSelectedApps) {
        // Kept for the confirmation message in showUninstallDialog; the button label carries the
        // summed size of the selected apps.
        this.selectedCount = totalItem;
        uninstallButton.setText("Uninstall (" + Utilities.formatSize(totalSizeOfSelectedApps) + ")");
        usageText.setText(totalItem + " Selected");
    }

    public void showUninstallDialog() {
        android.support.v7.app.AlertDialog.Builder alertDialog
                = new android.support.v7.app.AlertDialog.Builder(getActivity());
        alertDialog.setTitle("Hint");
        // selectedCount is the last value the adapter reported, while the YES branch recounts from
        // checkedStates.
        alertDialog.setMessage("Sometimes, Uninstalling system app can make OS unstable, continue with " + selectedCount + " selected app ? ");
        alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {

                // Recounted from the adapter's checked states when YES is pressed; it sets the
                // progress maximum and the figure in the Done message, so 5 checked rows give a
                // bar from 0 to 5.
                final int currentCount = Utilities.getCheckedItems(adapter.getApps(), adapter.checkedStates).size();
                //setup progress with maxProgress and message
                final ProgressDialog mProgressDialog = new ProgressDialog(getActivity());
                mProgressDialog.setTitle("Uninstalling");
                mProgressDialog.setMessage("");
                // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
                mProgressDialog.setCancelable(false);
                mProgressDialog.setProgress(0);
                mProgressDialog.setMax(currentCount);
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.show();
                new AsyncTask<Void, String, Boolean>() {

                    // Shadows the fragment's apps field and holds only the checked apps, which is
                    // why onPostExecute names the outer list as SystemAppsFragment.this.apps.
                    ArrayList<AppInfo> apps;
                    // Apps whose root shell failed; they stay listed and are not counted.
                    ArrayList<AppInfo> failed = new ArrayList<>();

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // Taken in onPreExecute on the main thread before doInBackground starts,
                        // so the background loop works on a fixed snapshot of the checked apps.
                        apps = Utilities.getCheckedItems(adapter.getApps(), adapter.checkedStates);
                    }

                    @Override
                    protected Boolean doInBackground(Void... values) {

                        for (int u = 0; u < apps.size(); u++) {

                            final String loc = apps.get(u).getApkPath();
                            try {
                                File file = new File(loc);
                                // An APK path that no longer exists is skipped without publishing
                                // progress or entering failed, so that app is still removed from
                                // the lists afterwards.
                                if (file.exists()) {
                                    String parent = file.getParent();
                                    // Each app gets its own su process, and the script is written
                                    // to that process's standard input.
                                    Process su = Runtime.getRuntime().exec("su");
                                    DataOutputStream outputStream = new DataOutputStream(su.getOutputStream());

                                    // The script makes /system writable, opens permissions on the
                                    // APK and its folder, deletes the APK, then remounts /system
                                    // read-only; each command ends in a newline so the shell runs
                                    // it.
                                    outputStream.writeBytes("mount -o rw,remount /system; \n");
                                    outputStream.writeBytes("chmod 777 " + parent + "; \n");
                                    outputStream.writeBytes("chmod 777 " + loc + "; \n");
                                    outputStream.writeBytes("rm -r " + loc + "; \n");
                                    outputStream.writeBytes("mount -o ro,remount /system; \n");

                                    outputStream.flush();
                                    // Closing standard input lets the shell reach end of input, so
                                    // waitFor blocks until the script has run before the next app
                                    // starts.
                                    outputStream.close();
                                    su.waitFor();
                                    // Sends the number of apps done so far.
                                    publishProgress(apps.get(u).getName(), (u + 1) + "");
                                }
                            } catch (Throwable e) {
                                // Any Throwable, such as an IOException from exec when su cannot
                                // be started, marks this app as failed and the loop goes on with
                                // the next one.
                                e.printStackTrace();
                                failed.add(apps.get(u));
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onProgressUpdate(String... values) {

                        // values[0] is the app name and values[1] the number done so far, so the
                        // third app sends "3" and moves the bar to 3 of currentCount.
                        mProgressDialog.setMessage("Uninstalling: " + values[0]);
                        mProgressDialog.setProgress(Integer.valueOf(values[1]));
                        super.onProgressUpdate(values);
                    }


                    @Override
                    protected void onPostExecute(Boolean aBoolean) {
                        super.onPostExecute(aBoolean);
                        //Remove the apps in apps of the adapter

                        apps.removeAll(failed);
                        // Failures were taken out of apps just above, so only deleted or missing
                        // APKs leave the visible list here.
                        adapter.getApps().removeAll(apps);
                        // Also from the full list, so a later filter does not bring them back.
                        SystemAppsFragment.this.apps.removeAll(apps);
                        adapter.notifyDataSetChanged();
                        // Removals shift row positions, so the checked states are rebuilt with
                        // every remaining row unchecked instead of being adjusted key by key.
                        adapter.checkedStates = new SparseBooleanArray(adapter.getApps().size());

                        for (int i = 0; i < adapter.getApps().size(); i++) {
                            adapter.checkedStates.put(i, false);
                        }
                        usageText.setText("0 Selected");
                        // With the states cleared, the adapter's size total and count are reset as
                        // well and the labels return to idle text, so all of them agree.
                        adapter.resetSelectedSize();
                        uninstallButton.setText("Uninstall");
                        adapter.selectedCount = 0;

                        totalAppsText.setText(adapter.getApps().size() + " apps");

                        // Only shows the "Done" dialog while the progress dialog is still up; the
                        // count leaves out the apps whose root shell failed.
                        if (mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                            final android.support.v7.app.AlertDialog.Builder alertDialog
                                    = new android.support.v7.app.AlertDialog.Builder(getActivity());
                            alertDialog.setTitle("Done");
                            // For example, 5 selected with 1 failure gives "You have uninstalled 4
                            // apps."
                            alertDialog.setMessage("You have uninstalled " + (currentCount - failed.size()) + " apps.");
                            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // adsBlocked is set only after a loaded ad is actually shown,
                                    // so while no ad is ready each later Done dialog tries again;
                                    // this fragment never clears the flag.
                                    if (!AdManager.adsBlocked) {
                                        if (AdManager.getInterstitialAd() != null
                                                && AdManager.getInterstitialAd().isLoaded()) {
                                            AdManager.getInterstitialAd().show();
                                            AdManager.adsBlocked = true;
                                        }
                                    }
                                    dialog.dismiss();
                                }
                            });
                            alertDialog.show();
                        }
                    }


                }.execute();
                // Closes the confirmation dialog right after the task starts; the progress dialog
                // shown above stays up.
                dialog.dismiss();
            }
        });
        alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();

    }

    public boolean applySearchFilter(String query) {
        if (adapter != null) {
            // Filters the full list rather than the adapter's current one, so a shorter or empty
            // query brings hidden apps back.
            ArrayList<AppInfo> filteredList = filterList(apps, query);
            adapter.updateList(filteredList);
            recyclerView.scrollToPosition(0);
            // Row positions change with the filter, so earlier selections are dropped, every
            // visible row starts unchecked and the counters and labels are reset to match.
            adapter.checkedStates = new SparseBooleanArray(adapter.getApps().size());

            for (int i = 0; i < adapter.getApps().size(); i++) {
                adapter.checkedStates.put(i, false);
            }
            usageText.setText("0 Selected");
            uninstallButton.setText("Uninstall");
            adapter.selectedCount = 0;
            adapter.resetSelectedSize();
            adapter.notifyDataSetChanged();
            return true;
        }
        // False while the load task has not yet built the adapter.
        return false;
    }

    private ArrayList<AppInfo> filterList(ArrayList<AppInfo> list, String query) {
        // Case-insensitive substring match on the label: "cam" matches "Camera", and an empty
        // query keeps every app because every string contains the empty string.
        final String lowerCaseQuery = query.toLowerCase();
        final ArrayList<AppInfo> filteredModelList = new ArrayList<>();
        for (AppInfo app : list) {
            final String text = app.getName().toLowerCase();
            if (text.contains(lowerCaseQuery)) {
                filteredModelList.add(app);
            }
        }
        return filteredModelList;
    }


}
