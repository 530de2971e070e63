/*
 * Static helpers shared by the app's screens: formatting byte counts, composing a support email
 * with device details, reading selections out of a SparseBooleanArray, guessing whether the device
 * is rooted, running shell commands and listing APK files known to the media store. The methods
 * keep no state between calls. getCheckedItems relies on the caller keeping the checked-state
 * array aligned with its app list. execCommand's boolean result tells the caller whether the lines
 * it appended are normal output or error text.
 */
package com.selrabex.systemappremover;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseBooleanArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class Utilities {


    /**
     * Picks the largest unit the size stays under and divides by it, keeping two decimals. For
     * example, 1536 bytes gives 1536 / 1024 = "1.50 KB" and 5242880 gives "5.00 MB". size is
     * unboxed for the comparisons, so it must not be null.
     */
    public static String formatSize(Long size) {
        float kb = 1024;
        float mb = kb * 1024;
        float gb = mb * 1024;
        float tb = gb * 1024;

        DecimalFormat dec = new DecimalFormat("0.00");

        // Sizes below one MB are shown in KB; sizes of a TB and more yield an empty string
        if (size < mb) {
            return dec.format(size / kb) + " KB";
        } else if (size < gb) {
            return dec.format(size / mb) + " MB";
        } else if (size < tb) {
            return dec.format(size / gb) + " GB";
        }
        return "";

    }

    /**
     * Opens a chooser for sending a support email. The recipients come from the mail_support
     * string split on ", ", and the subject is the string resource msgID. The body starts with a
     * separator line followed by the device details.
     */
    public static void sendEmail(Context context, int msgID) {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        final String body = DeviceInfo.getDeviceInfo(context);

        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,

                context.getString(R.string.mail_support).split(", "));
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(msgID));
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\n----------\n" + body);
        // The rfc822 type makes the chooser offer mail clients rather than every app that can
        // share text.
        emailIntent.setType("message/rfc822");
        context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.sendemail_title)));
    }


    /**
     * Scans the values in storage order and stops at the first true one; an empty array gives
     * false.
     */
    public static boolean hasCheckedItems(SparseBooleanArray checkedStates) {
        boolean atleastOneItemChecked = false;
        for (int i = 0; i < checkedStates.size(); i++) {
            if (checkedStates.valueAt(i) == true) {
                atleastOneItemChecked = true;
                break;
            }
        }

        return atleastOneItemChecked;

    }

    /**
     * Position i of the sparse array is matched with index i of appName. So the array must hold
     * keys 0..n-1 for the list's n entries, as the fragment's rebuild loops put them. The result
     * keeps list order.
     */
    public static ArrayList<AppInfo> getCheckedItems(ArrayList<AppInfo> appName, SparseBooleanArray checkedStates) {

        ArrayList<AppInfo> apps = new ArrayList<>();
        for (int i = 0; i < checkedStates.size(); i++) {

            if (checkedStates.valueAt(i) == true) {
                apps.add(appName.get(i));
            }
        }
        return apps;

    }


    /**
     * Returns true if any of three heuristics fires: a test-keys build tag, a su binary at a known
     * path, or a su found by which. The checks run in that order and stop at the first hit.
     */
    public static boolean isRooted() {
        return hasTestKeys() || hasSuBinary() || isSuInPath();
    }

    private static boolean hasTestKeys() {
        String buildTags = Build.TAGS;
        return buildTags != null && buildTags.contains("test-keys");
    }

    private static boolean hasSuBinary() {
        String[] paths = {
                "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su",
                "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su"
        };
        for (String path : paths) {
            if ((new File(path)).exists()) return true;
        }
        return false;
    }

    private static boolean isSuInPath() {
        Process process = null;
        try {
            // Any line printed by which counts as found. A missing which binary or any other error
            // gives false.
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});

            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            return (in.readLine() != null);
        } catch (Throwable t) {
            return false;
        } finally {
            if (process != null) process.destroy();
        }
    }

    /**
     * Runs cmd through "sh -c" and waits for it. On a non-zero exit, stderr lines are collected
     * and false is returned. On exit 0, stdout lines are collected and true is returned. outPut
     * may be null. An IO or interrupt error returns false, and the process is always destroyed.
     */
    public static boolean execCommand(String cmd, ArrayList<String> outPut) {


        Process process = null;
        BufferedReader reader = null;
        boolean succeeded = false;

        try {
            String[] command = new String[]{"sh", "-c", cmd};

            process = Runtime.getRuntime().exec(command);
            // Both streams are copied to their end before waiting, stderr on a thread of its own,
            // so a full pipe cannot stall the command; the branches below read the copies.
            final InputStreamReader errorStream = new InputStreamReader(process.getErrorStream());
            final StringBuilder errors = new StringBuilder();
            Thread errorCopy = new Thread() {
                @Override
                public void run() {
                    try {
                        copy(errorStream, errors);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            };
            errorCopy.start();
            StringBuilder output = new StringBuilder();
            copy(new InputStreamReader(process.getInputStream()), output);
            // Joining makes sure errors holds all of stderr before the exit-code branch reads it.
            errorCopy.join();
            int result = process.waitFor();
            if (result != 0) {

                Log.d("execCmd", "result code : " + result);
                reader = new BufferedReader(

                        new StringReader(errors.toString()));
                String line;
                while ((line = reader.readLine()) != null) {

                    if (outPut != null)
                        outPut.add(line);
                    Log.d("execCmd", "Error: " + line);
                }


            } else {
                reader = new BufferedReader(
                        new StringReader(output.toString()));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (outPut != null)
                        outPut.add(line);
                    Log.d("execCmd", line);
                }
                succeeded = true;

            }


        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (process != null) process.destroy();
        }

        return succeeded;

    }

    /**
     * Reads one char at a time until -1, which arrives once the process closes that stream.
     */
    private static void copy(InputStreamReader from, StringBuilder to) throws IOException {
        int c;
        while ((c = from.read()) != -1) {
            to.append((char) c);
        }
    }

    /**
     * Queries the external files collection for entries with no media type, sorted by title. It
     * keeps the DATA paths that end in ".apk", a case-sensitive match. A null cursor or no rows
     * gives an empty list, and the cursor is closed once read.
     */
    public static ArrayList<String> findApkFiles(Context context) {

        Uri uri = MediaStore.Files.getContentUri("external");


        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                + MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;

        String sortOrder = MediaStore.Files.FileColumns.TITLE;
        String path;
        Cursor cursor = context.getContentResolver().query(uri, null, selection, null, sortOrder);

        ArrayList<String> filePaths = new ArrayList<>();


        if (cursor != null) {


            if (cursor.getCount() > 0) {


                while (cursor.moveToNext()) {


                    path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));

                    Log.d("Utilities", "getFiles: name " + path);
                    if (path != null && path.endsWith(".apk"))

                    {

                        filePaths.add(path);

                    }

                }

            }

            cursor.close();

        }

        return filePaths;
    }


}
