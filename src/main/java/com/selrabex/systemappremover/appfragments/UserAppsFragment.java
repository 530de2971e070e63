/*
 * Lists the APK files the media store knows of, showing each one's label, icon, version, size and
 * whether that package is already installed, and lets the user install or delete the selected
 * files. Loading waits for the storage permission: onCreateView starts LoadAppsTask straight away
 * when the permission is held, otherwise onRequestPermissionsResult starts it after the grant. The
 * task fills apps, the full unfiltered list, and only then creates the adapter, so the buttons and
 * filterApps do nothing before it finishes. Deleting and filtering rebuild the adapter's checked
 * states with keys 0..n-1, so Utilities.getCheckedItems can map positions back to list entries.
 */
package com.selrabex.systemappremover.appfragments;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class UserAppsFragment extends Fragment implements AppAdapter.SelectionListener {

    private static final String TAG = UserAppsFragment.class.getSimpleName();
    ProgressBar progressBar;
    RecyclerView recyclerView;
    AppAdapter adapter;
    Button uninstallButton, backupButton;
    private TextView totalCountView, usageView;
    /**
     * Mirrors the count last reported by the adapter through onSelectionChanged.
     */
    private int selectedCount;
    /**
     * Full set of loaded archives. filterApps always filters from this list, not from the
     * adapter's current list.
     */
    ArrayList<AppInfo> apps;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_apps_frag, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_fragment);

        progressBar = (ProgressBar) view.findViewById(R.id.fragment_progressBar);
        totalCountView = (TextView) view.findViewById(R.id.textView_total_app);
        usageView = (TextView) view.findViewById(R.id.textView_app_usage);
        usageView.setText("0 Selected");

        uninstallButton = (Button) view.findViewById(R.id.ui_uninstall);
        // The layout's uninstall and backup buttons are relabelled here to act as install and
        // delete.
        uninstallButton.setText("Install");

        backupButton = (Button) view.findViewById(R.id.ui_backup);
        backupButton.setText("Delete");

        // Must run after both buttons are looked up, since it colours them.
        applyTheme();


        final AdView mAdView = (AdView) view.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);


        uninstallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // adapter is null until LoadAppsTask finishes, so taps before then are ignored.
                if (adapter != null) {

                    if (!Utilities.hasCheckedItems(adapter.checkedStates)) {

                        Toast.makeText(getActivity(), "Please select one", Toast.LENGTH_SHORT).show();

                    } else {

                        ArrayList<AppInfo> checks = Utilities.getCheckedItems(adapter.getApps(), adapter.checkedStates);
                        installApps(checks);


                    }
                }

            }
        });

        backupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (adapter != null) {

                    if (!Utilities.hasCheckedItems(adapter.checkedStates)) {

                        Toast.makeText(getActivity(), "Please select one", Toast.LENGTH_SHORT).show();

                    } else {

                        ArrayList<AppInfo> checks = Utilities.getCheckedItems(adapter.getApps(), adapter.checkedStates);
                        confirmDelete(checks);


                    }
                }

            }
        });

        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(manager);
        recyclerView.setHasFixedSize(false);
        // If the permission is missing, the request is sent and loading is left to
        // onRequestPermissionsResult.
        if (checkStoragePermission()) {
            // findApkFiles queries the media store on the calling thread; only the package parsing
            // runs in the background task.
            new LoadAppsTask(Utilities.findApkFiles(getActivity())).execute();
        }

        return view;
    }


    //Check if App have permission to access device storage
    public boolean checkStoragePermission() {
        // Below Android M the permission is granted at install, so only newer versions are checked
        // at run time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getActivity().checkSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    12);
            return false;
        }
        return true;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // 12 is the request code passed by checkStoragePermission.
            case 12: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new LoadAppsTask(Utilities.findApkFiles(getActivity())).execute();
                    // Permission granted.
                } else {
                    // User refused to grant permission.
                    Toast.makeText(getActivity(), "Permission not granted, Operation " +
                                    "List Media couldn't be performed.",
                            Toast.LENGTH_LONG).show();
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

    }

    public void applyTheme() {

        // Reads the index that ThemeAdapter stores under the same key. Blue is used if the entry
        // has no colour, and the array is recycled after both reads.
        TypedArray colors = this.getActivity().getResources().obtainTypedArray(R.array.theme_array);
        int themeIndex = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getInt("write_theme_index", 0);
        uninstallButton.setBackgroundColor(colors.getColor(themeIndex, Color.BLUE));
        backupButton.setBackgroundColor(colors.getColor(themeIndex, Color.BLUE));
        colors.recycle();
    }

    private void installApps(ArrayList<AppInfo> checks) {

        for (AppInfo check : checks) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse("file://" + check.getApkPath()),
                    "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
        }

    }

    /**
     * Asks for confirmation, then deletes each selected APK file and reports the result in a
     * second dialog.
     */
    public void confirmDelete(final ArrayList<AppInfo> selectedApps) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Delete");
        builder.setMessage("Are you sure you want to delete package(s)?");

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                ArrayList<AppInfo> deletedApps = new ArrayList<>();
                for (AppInfo apkInfo : selectedApps) {
                    // This deletes the APK itself. Files that fail to delete stay in selectedApps
                    // and are counted in the report.
                    if (new File(apkInfo.getApkPath()).delete())
                        deletedApps.add(apkInfo);

                }

                // After this, selectedApps holds only the files that could not be deleted, so its
                // size is the failure count shown in the title.
                selectedApps.removeAll(deletedApps);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                if (selectedApps.isEmpty()) {
                    builder.setTitle("Deleted");

                } else {
                    builder.setTitle(selectedApps.size() + "app(s) can't be deleted");

                }

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After a loaded interstitial is shown, adsPaused is set, so later
                        // deletions skip the ad while it stays true.
                        if (!AdManager.adsPaused && AdManager.getInterstitialAd() != null) {
                            if (AdManager.getInterstitialAd().isLoaded()) {

                                AdManager.getInterstitialAd().show();
                                AdManager.adsPaused = true;
                            }
                        }
                        dialog.dismiss();

                    }
                });

                builder.show();
                // Deleted entries are removed from both the adapter's list and the full list, so a
                // later filter does not bring them back.
                adapter.getApps().removeAll(deletedApps);
                apps.removeAll(deletedApps);
                // The checked states are rebuilt for the shortened list with every position
                // unchecked. The selection count and size are reset to match.
                adapter.checkedStates = new SparseBooleanArray(adapter.getApps().size());
                for (int i = 0; i < adapter.getApps().size(); i++) {

                    adapter.checkedStates.put(i, false);
                }
                usageView.setText("0 Selected");
                adapter.resetSelectedSize();
                adapter.selectedCount = 0;


                totalCountView.setText(adapter.getApps().size() + " apps");


                adapter.notifyDataSetChanged();


            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();

    }


    @Override
    public void onSelectionChanged(int selectedCount, long selectedSize) {
        this.selectedCount = selectedCount;
        usageView.setText(selectedCount + " Selected");

    }

    /**
     * Replaces the adapter's list with the apps whose name contains filterText, clears every
     * selection and scrolls to the top. It returns false, doing nothing, while no adapter exists
     * yet.
     */
    public boolean filterApps(String filterText) {

        boolean isfiltered = false;

        if (adapter != null) {

            ArrayList<AppInfo> filteredApps = filterByName(apps, filterText);

            adapter.updateList(filteredApps);
            recyclerView.scrollToPosition(0);
            adapter.checkedStates = new SparseBooleanArray(adapter.getApps().size());
            for (int i = 0; i < adapter.getApps().size(); i++) {

                adapter.checkedStates.put(i, false);

            }
            usageView.setText("0 Selected");
            adapter.selectedCount = 0;
            adapter.resetSelectedSize();


            adapter.notifyDataSetChanged();
            isfiltered = true;
        }

        return isfiltered;

    }

    private ArrayList<AppInfo> filterByName(ArrayList<AppInfo> apps, String filterText) {

        // Matching is case-insensitive through toLowerCase on both sides. An empty filter matches
        // every app, since every string contains the empty string.
        String lowerCaseFilterText = filterText.toLowerCase();

        ArrayList<AppInfo> filteredState = new ArrayList<>();


        for (AppInfo applet : apps) {
            if (applet.getName().toLowerCase().contains(lowerCaseFilterText)) {

                filteredState.add(applet);
            }

        }

        return filteredState;

    }

    /**
     * Parses each APK path into an AppInfo on a background thread, reporting the running count. It
     * then sorts the list by name and hands it to a new adapter on the main thread.
     */
    private class LoadAppsTask extends AsyncTask<Void, String, Void> {
        private ArrayList<String> apkPaths;


        public LoadAppsTask(ArrayList<String> apkPaths) {

            this.apkPaths = apkPaths;

        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {

            // apps is replaced before parsing, so the old list is dropped even if no archive
            // parses.
            apps = new ArrayList<>();

            PackageManager pm = getActivity().getPackageManager();
            int count = 0;

            for (int i = 0; i < apkPaths.size(); i++) {
                PackageInfo packageInfo = pm.getPackageArchiveInfo(apkPaths.get(i), PackageManager.GET_ACTIVITIES);

                // Paths the package manager cannot parse are skipped and not counted.
                if (packageInfo != null && packageInfo.applicationInfo != null) {
                    final ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                    // Pointing the source dirs at the archive lets loadLabel and loadIcon read the
                    // label and icon from the uninstalled file.
                    applicationInfo.sourceDir = apkPaths.get(i);
                    applicationInfo.publicSourceDir = apkPaths.get(i);

                    count++;
                    AppInfo app = new AppInfo();
                    String appname = applicationInfo.loadLabel(pm).toString();
                    app.setIcon(applicationInfo.loadIcon(pm));
                    app.setName(appname);
                    String packageName = applicationInfo.packageName;
                    app.setPackageName(packageName);
                    app.setVersion(packageInfo.versionName);
                    app.setApkPath(apkPaths.get(i));
                    File file = new File(apkPaths.get(i));

                    app.setSize(file.length());
                    try {
                        // Compares the archive with the installed package of the same name: an
                        // equal versionName gives "Installed", and any other versionName gives
                        // "Older". A package that is not installed makes getPackageInfo throw, and
                        // that or any other exception leaves the state empty.
                        PackageInfo appInfo = pm.getPackageInfo(packageName, 0);
                        if (packageInfo.versionName.equals(appInfo.versionName)) {
                            app.setState("Installed");
                        } else {
                            app.setState("Older");
                        }

                    } catch (Exception e) {
                        app.setState("");


                    }

                    // count only grows for parsed archives, so the total shown matches the number
                    // parsed so far.
                    publishProgress("" + count);

                    apps.add(app);


                }

            }


            Comparator<AppInfo> comparator = new Comparator<AppInfo>() {
                @Override
                public int compare(AppInfo lhs, AppInfo rhs) {
                    return compareApps(lhs, rhs);
                }

                public int compareApps(AppInfo lhs, AppInfo rhs) {
                    // String.compareTo is case-sensitive, so uppercase names sort first: "Zoo"
                    // comes before "apple".
                    return lhs.getName().compareTo(rhs.getName());
                }
            };

            Collections.sort(apps, comparator);
            return null;
        }

        @Override
        protected void onProgressUpdate(String... appCount) {
            super.onProgressUpdate(appCount);


            // Runs on the main thread for each published count, so the total grows as archives are
            // parsed.
            totalCountView.setText(appCount[0] + " apps");


        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressBar.setVisibility(View.GONE);

            // The adapter is created only here, on the main thread, once the list is complete.
            adapter = new AppAdapter(apps, UserAppsFragment.this);

            recyclerView.setAdapter(adapter);


        }
    }


}
