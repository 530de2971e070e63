/*
 * onCreateView inflates the layout, colours both buttons, starts LoadUserAppsTask to list every
 * app without FLAG_SYSTEM, and registers a receiver for package removals. Uninstalling hands each
 * checked app to the system uninstall screen through ACTION_DELETE, and a row leaves the list only
 * when packageRemovedReceiver hears that its package is gone. Backup goes through startBackup,
 * which may first ask for storage permission and resume from onRequestPermissionsResult. It then
 * runs BackupTask, which copies each checked APK into a ScnBackup folder on external storage under
 * a cancelable progress dialog. The adapter reports selections through onSelectionChanged, and
 * applySearchFilter swaps in a name-filtered copy of the full list and clears the selection.
 */
package com.selrabex.systemappremover.appfragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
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
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UserAppsFragment2 extends Fragment implements AppAdapter.SelectionListener {
    RecyclerView recyclerView;
    /**
     * Full sorted list from LoadUserAppsTask; the adapter may show only a filtered subset of it,
     * so the receiver removes a gone package from both.
     */
    ArrayList<AppInfo> apps;
    ProgressBar progressBar;
    /**
     * Null until LoadUserAppsTask finishes; the click handlers, the receiver and the filter each
     * check for null before using it.
     */
    AppAdapter adapter;
    Button uninstallButton, backupButton;

    /*for displaying information*/
    private TextView totalAppsText;
    private TextView usageText;
    /**
     * Last count reported by the adapter; the receiver lowers it when a checked app is removed.
     */
    private int selectedCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View v = inflater.inflate(R.layout.user_apps_frag, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view_fragment);
        progressBar = (ProgressBar) v.findViewById(R.id.fragment_progressBar);
        totalAppsText = (TextView) v.findViewById(R.id.textView_total_app);
        usageText = (TextView) v.findViewById(R.id.textView_app_usage);
        usageText.setText("0 Selected");
        uninstallButton = (Button) v.findViewById(R.id.ui_uninstall);
        backupButton = (Button) v.findViewById(R.id.ui_backup);
        // Must run after both buttons are looked up, because applyTheme sets both of their
        // colours.
        applyTheme();

        AdView adView = (AdView) v.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        uninstallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter != null) {
                    if (!Utilities.hasCheckedItems(adapter.checkedStates)) {
                        Toast.makeText(getActivity(), "Please select one", Toast.LENGTH_SHORT).show();
                    } else {
                        // Reached only with at least one checked row; deleteApps gets a new list
                        // holding just the checked apps.
                        deleteApps(Utilities.getCheckedItems(adapter.getApps(), adapter.checkedStates));
                    }
                }
            }
        });

        backupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("TAAG", "onClick: ");
                // startBackup repeats the adapter and selection checks itself, so this handler
                // needs no guard.
                startBackup();
            }
        });


        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(false);
        //Load the apps with AsyncTask.
        new LoadUserAppsTask().execute();
        IntentFilter filter = new IntentFilter();

        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Removal broadcasts carry a package: URI, and the filter only matches them once this data
        // scheme is added.
        filter.addDataScheme("package");

        // Registered each time the view is created and unregistered in onDestroyView(), so the two calls must
        // stay paired.
        getActivity().registerReceiver(packageRemovedReceiver, filter);
        return v;
    }

    /**
     * Keeps the list in step with uninstalls done through the system screen, since deleteApps
     * itself never touches the list.
     */
    private BroadcastReceiver packageRemovedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // The scheme-specific part of a "package:" URI is the package name.
            String packageName = intent.getData().getEncodedSchemeSpecificPart();
            Log.d("TAAAG", "onReceive: " + packageName);
            // Before the load task has built the adapter there is no row to drop, so the removal
            // is left to the load, which lists the apps installed then.
            if (adapter == null) {
                return;
            }
            for (int i = 0; i < adapter.getApps().size(); i++) {
                // Matches by package name, which LoadUserAppsTask stores on each AppInfo.
                if (adapter.getApps().get(i).getPackageName().equals(packageName)) {
                    // Dropped from the full list too, so a later filter does not bring it back.
                    apps.remove(adapter.getApps().remove(i));
                    adapter.notifyItemRemoved(i);
                    // Read after the list removal but before the shift, so key i still holds the
                    // removed row's state.
                    boolean wasChecked = adapter.checkedStates.get(i);
                    // Shifts the states of the later rows up by one key, so each stays with its
                    // row.
                    for (int k = i; k < adapter.getApps().size(); k++) {
                        // For example, states F,T,F,T with row 1 removed: key 1 takes F from key
                        // 2, key 2 takes T from key 3, and key 3 is deleted, leaving F,F,T; a
                        // missing key reads as false.
                        adapter.checkedStates.put(k, adapter.checkedStates.get(k + 1));
                    }
                    // The new list size equals the old last index, whose state has already moved
                    // up one key, so that key is dropped.
                    adapter.checkedStates.delete(adapter.getApps().size());
                    // The counts drop only when the removed app was selected; the label clamps
                    // to "0 Selected" should the count go negative.
                    if (wasChecked) {
                        selectedCount--;
                        adapter.selectedCount--;
                    }
                    usageText.setText(selectedCount < 0 ? "0 Selected" : selectedCount + " Selected");
                    totalAppsText.setText(adapter.getApps().size() + " apps");

                    // Only the first row with a matching package name is removed.
                    break;
                }
            }
        }
    };

    // the view is going away: stop listening for package removals
    @Override
    public void onDestroyView() {
        // Pairs with the registerReceiver call in onCreateView; unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(packageRemovedReceiver);
        super.onDestroyView();
    }

    /*starts the backup*/
    private void startBackup() {
        // Called both from the button and after a permission grant, so it checks the adapter and
        // the selection afresh each time.
        if (adapter == null) {
            return;
        }
        if (!Utilities.hasCheckedItems(adapter.checkedStates)) {
            Toast.makeText(getActivity(), "Please select one", Toast.LENGTH_SHORT).show();
            return;
        } else {
            // When permission is missing nothing starts now; onRequestPermissionsResult calls
            // startBackup again once the user grants it.
            if (checkStoragePermission()) {
                new BackupTask(Utilities.getCheckedItems(adapter.getApps(), adapter.checkedStates)).execute(false);
            }
        }

    }

    public boolean checkStoragePermission() {
        boolean isGranted = true;
        // Runtime permissions exist only from Android M; on older versions the method returns true
        // without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Request code 12 is the one onRequestPermissionsResult switches on.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12);
                isGranted = false;
            }
        }
        return isGranted;
    }

    /*
   Add callback for permission
   */
    @Override
    public void onRequestPermissionsResult(final int requestCode
            ,

                  final String[] permissions
            ,

                  final int[] grantResults
    ) {
        switch (requestCode) {
            // Matches the request code used in checkStoragePermission.
            case 12:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Re-enters the whole backup flow, which reads the selection as it stands at
                    // this moment.
                    startBackup();

                } else {
                    Toast.makeText(getActivity(), "Permission not granted, Operation List Media couldn't be performed.", Toast.LENGTH_LONG).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }


    /*Apply the selected theme to user app button*/
    public void applyTheme() {
        // theme_array holds one colour per theme; the saved index picks the colour, defaulting to
        // entry 0, with Color.BLUE used when that slot holds no colour.
        TypedArray ta = getActivity().getResources().obtainTypedArray(R.array.theme_array);
        //Get the color array

        SharedPreferences themeSharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        int index = themeSharedPref.getInt("write_theme_index", 0);

        uninstallButton.setBackgroundColor(ta.getColor(index, Color.BLUE));
        backupButton.setBackgroundColor(ta.getColor(index, Color.BLUE));

        ta.recycle();
    }

    @Override
    public void onSelectionChanged(int totalItems, long totalSizeOfSelectedApps) {
        selectedCount = totalItems;
        // Only the count label changes here; the two buttons keep their text.
        usageText.setText(totalItems + " Selected");
    }


    /*
    for deleting apps*/
    private void deleteApps(ArrayList<AppInfo> apps) {
        // The toast covers an empty list.
        if (apps.isEmpty()) {
            Toast.makeText(getActivity(), "please select apps to Delete", Toast.LENGTH_SHORT).show();
        } else {
            // Starts one system uninstall screen per app; the list is pruned later by
            // packageRemovedReceiver, so an uninstall the user declines leaves its row in place.
            for (AppInfo app : apps) {
                Intent intent = new Intent(Intent.ACTION_DELETE);
                intent.setData(Uri.parse("package:" + app.getPackageName()));
                startActivity(intent);
            }
        }
    }

    private class LoadUserAppsTask extends AsyncTask<Void, String, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            apps = new ArrayList<>();
            int count = 0;
            // Without an attached activity nothing is loaded, and onPostExecute hands the adapter
            // an empty list.
            if (getActivity() != null) {
                PackageManager pm = getActivity().getPackageManager();
                List<ApplicationInfo> applications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                for (int i = 0; i < applications.size(); i++) {
                    // The != test keeps every app whose FLAG_SYSTEM bit is clear.
                    if ((applications.get(i).flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM) {
                        count++;
                        final AppInfo app = new AppInfo();
                        final String label = applications.get(i).loadLabel(pm).toString();
                        app.setIcon(applications.get(i).loadIcon(pm));
                        app.setName(label);
                        String packageName = applications.get(i).packageName;
                        // packageRemovedReceiver and deleteApps both find an app by this package
                        // name.
                        app.setPackageName(packageName);
                        String versionName = "Not found";
                        try {
                            versionName = pm.getPackageInfo(packageName, 0).versionName;
                        } catch (PackageManager.NameNotFoundException e) {
                            // version stays "Not found"
                        }
                        app.setVersion(versionName);

                        final String loc = applications.get(i).sourceDir;
                        // BackupTask reads the APK path as the file to copy.
                        app.setApkPath(loc);
                        final File file = new File(loc);
                        // Size of the APK in bytes, or 0 when the path cannot be read.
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
                        // Case-sensitive, so labels beginning with an uppercase letter sort before
                        // lowercase ones.
                        return obj1.getName().compareTo(obj2.getName());
                    }
                };
                Collections.sort(apps, comparator);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            totalAppsText.setText(values[0] + " apps");
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressBar.setVisibility(View.GONE);
            // The adapter exists only from here on, after the list is complete and sorted.
            adapter = new AppAdapter(apps, UserAppsFragment2.this);
            recyclerView.setAdapter(adapter);
        }

    }

    private class BackupTask extends AsyncTask<Boolean, String, ArrayList<String>> {

        private ProgressDialog progressDialog;
        private final ArrayList<AppInfo> apps;
        /**
         * Set to false by onCancelled; while it is true, the copy loop publishes progress.
         */
        private boolean running = true;
        /**
         * Written by the background loop and read by onProgressUpdate on the main thread to name
         * the app being copied.
         */
        int currentIndex;

        BackupTask(ArrayList<AppInfo> apps) {
            this.apps = apps;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("Backup in progress");
            progressDialog.setMessage("please wait");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Back presses and outside taps are ignored; the only way out is the Cancel button,
            // which cancels the task with interruption and closes the dialog, and after a cancel
            // onPostExecute does not run, so no result dialog appears.
            progressDialog.setCancelable(false);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BackupTask.this.cancel(true);
                    dialog.dismiss();
                }
            });
            progressDialog.show();
        }

        @Override
        protected void onCancelled() {
            running = false;
        }

        @Override
        protected ArrayList<String> doInBackground(Boolean... booleans) {
            // Names of the apps whose copy failed, counted in the closing dialog.
            ArrayList<String> failed = new ArrayList<>();
            int size = apps.size();
            for (int fileIndex = 0; fileIndex < size; fileIndex++) {
                // Cancellation is checked once per file, before that file's copy begins.
                if (isCancelled()) {
                    break;
                }
                currentIndex = fileIndex;
                final File file = new File(apps.get(fileIndex).getApkPath());
                try {
                    String name = apps.get(fileIndex).getName();
                    //make backup dir
                    File sd = new File(Environment.getExternalStorageDirectory().toString() + "/ScnBackup/");
                    if (!sd.isDirectory()) {
                        sd.mkdirs();
                    }
                    // Label and version are joined with no separator, so "Notes" and "1.2" give
                    // Notes1.2.apk; createNewFile leaves an existing file alone, and
                    // FileOutputStream then truncates and overwrites it.
                    final File destinationFile = new File(sd.getPath() + "/" + name + apps.get(fileIndex).getVersion() + ".apk");
                    destinationFile.createNewFile();

                    InputStream in = new FileInputStream(file);
                    OutputStream out = new FileOutputStream(destinationFile);
                    try {
                        // Copies in 3 KB chunks; a read result of 0 or less ends this file's copy.
                        byte[] buf = new byte[3 * 1024];
                        long read = 0;
                        int len;
                        while ((len = in.read(buf)) > 0) {
                            read += len;
                            if (running) {
                                // Percent of this file copied, computed in long arithmetic before
                                // the cast: 6144 of 30720 bytes gives 20, and the bar starts again
                                // from the bottom for each file.
                                publishProgress("" + (int) (read * 100 / file.length()));
                            }

                            out.write(buf, 0, len);
                        }
                    } finally {
                        // Closing in finally releases both streams even when a read or write
                        // throws.
                        in.close();
                        out.close();
                    }

                    MediaScannerConnection.OnScanCompletedListener mediaScannerListener =
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(final String s, final Uri uri) {
                                }
                            };


                    // Asks the media scanner to index the new copy; the listener ignores the
                    // result.
                    MediaScannerConnection.scanFile(getActivity(), new String[]
                                    {
                                            destinationFile.getPath()
                                    }

                            , null, mediaScannerListener);
                } catch (FileNotFoundException ex) {
                    // A missing source APK or a destination that cannot be opened lands here; the
                    // app's name goes to failed and the loop moves on.
                    System.out.println(ex.getMessage() + " in the specified directory.");
                    failed.add(apps.get(fileIndex).getName());
                } catch (IOException e) {
                    System.out.println(e.getMessage());
                    failed.add(apps.get(fileIndex).getName());
                }
            }
            return failed;
        }


        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // values[0] is the percent of the current file copied.
            progressDialog.setProgress(Integer.parseInt(values[0]));
            if (apps != null) {
                // Label example: "Notes        2/5" while the second of five apps is being copied.
                progressDialog.setMessage(apps.get(currentIndex).getName() + "        " + (currentIndex + 1) + "/" + apps.size());
            }
        }

        @Override
        protected void onPostExecute(ArrayList<String> s) {
            super.onPostExecute(s);
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            //show a dialog to notify user that backup has finished

            final android.support.v7.app.AlertDialog.Builder alertDialog
                    = new android.support.v7.app.AlertDialog.Builder(getActivity());
            // The title gives the number of failures, such as "2 app(s) can't be backed up", while
            // the message always shows the backup folder.
            alertDialog.setTitle(s.isEmpty() ? "Backup done" : s.size() + " app(s) can't be backed up");
            alertDialog.setMessage("Path: " + Environment.getExternalStorageDirectory().toString() + "/ScnBackup/");

            alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // adsPaused is set only after a loaded ad is actually shown, so while no ad is
                    // ready each later backup tries again; this fragment never clears the flag.
                    if (!AdManager.adsPaused) {
                        if (AdManager.getInterstitialAd() != null
                                && AdManager.getInterstitialAd().isLoaded()) {
                            AdManager.getInterstitialAd().show();
                            AdManager.adsPaused = true;
                        }
                    }
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }

    }

    public boolean applySearchFilter(String query) {
        if (adapter != null) {
            // Filters the full list rather than the adapter's current one, so a shorter query
            // brings hidden apps back.
            ArrayList<AppInfo> filteredList = filterList(apps, query);
            adapter.updateList(filteredList);
            recyclerView.scrollToPosition(0);
            // Row positions change with the filter, so all selections are cleared and the count
            // label and the adapter's counters reset to zero.
            adapter.checkedStates = new SparseBooleanArray(adapter.getApps().size());

            for (int i = 0; i < adapter.getApps().size(); i++) {
                adapter.checkedStates.put(i, false);
            }
            usageText.setText("0 Selected");
            adapter.selectedCount = 0;
            adapter.resetSelectedSize();
            adapter.notifyDataSetChanged();
            return true;
        }
        // False while the load task has not yet built the adapter.
        return false;
    }

    private ArrayList<AppInfo> filterList(ArrayList<AppInfo> list, String query) {
        // Case-insensitive substring match on the label; an empty query keeps every app.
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
