/*
 * Asks after a call, in a dialog that cannot be cancelled, whether to keep the newest recording.
 * Yes may start a Drive upload of its file, depending on the upload and Wi-Fi-only settings; No
 * deletes the file and its database row. Both choices finish the activity.
 */
package polis.app.callrecorder.pro.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.io.File;

import polis.app.callrecorder.pro.R;
import polis.app.callrecorder.pro.data.AppSettings;
import polis.app.callrecorder.pro.data.Recording;
import polis.app.callrecorder.pro.data.RecordingsDatabase;
import polis.app.callrecorder.pro.cloud.drive.DriveUploader;

public class KeepRecord extends Activity {
    AppSettings settings;

    /**
     * Checks every network, not only the active one, and returns true if any network of type WIFI
     * is connected.
     */
    private boolean hasWifiConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        boolean hasWifi = false;
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    hasWifi = true;
        }
        return hasWifi;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize preferences
        settings = AppSettings.getInstance();
        // Settings must be bound before the button handlers read the upload flags.
        settings.init(getApplicationContext());

        // setCancelable(false) stops the back key and outside taps from closing the dialog, so
        // only the two buttons end the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.save_the_call))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Get the latest recording from the database
                        RecordingsDatabase db = new RecordingsDatabase(getBaseContext());
                        // The newest row is taken as the recording the service just saved.
                        Recording recording = db.getLatestRecording();
                        File file = new File(recording.getFilePath());
                        db.close();

                        // If the user allows upload only on WiFi
                        // first check if WiFi is enabled
                        if ((hasWifiConnection() && settings.isDriveWifiOnly() && settings.isDriveUploadEnabled())
                                || (!settings.isDriveWifiOnly() && settings.isDriveUploadEnabled())) {
                            // Start uploading to Google Drive
                            DriveUploader driveUploader = new DriveUploader(getApplicationContext(), file);
                        }

                        // And finish
                        finish();
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Get the latest recording from the database
                        try {
                            // The file is deleted first and then its row, using the path from that
                            // same row.
                            RecordingsDatabase db = new RecordingsDatabase(getBaseContext());
                            Recording recording = db.getLatestRecording();
                            // Delete it from the file system
                            new File(recording.getFilePath()).delete();
                            // and from the database
                            db.deleteRecording(recording);
                            db.close();
                        }catch(Exception e)
                        {
                            // Errors in the delete path are only logged, and the activity still
                            // finishes.
                            e.printStackTrace();
                        }
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
