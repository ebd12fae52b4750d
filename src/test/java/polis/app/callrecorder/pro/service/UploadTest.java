/*
 * Robolectric tests that record a call through CallRecordingTest's helpers and check that the
 * recording arrives byte for byte at a local CloudServer. The app's Dropbox and Drive upload URLs
 * are pointed at that server, and both services are given the one token it accepts. For Drive,
 * that token comes from AccountManager. Connectivity is faked so that only mobile data is up
 * unless a test turns Wi-Fi on. Uploads are expected to arrive asynchronously, so the test polls
 * the server's folder. One test answers the keep dialog before checking what is kept and uploaded.
 */
package polis.app.callrecorder.pro.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import cloudserver.CloudServer;
import polis.app.callrecorder.pro.R;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    final Application app = RuntimeEnvironment.getApplication();
    SharedPreferences.Editor settings;
    File uploads;
    CloudServer server;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(CallRecordingTest.PERMISSIONS);
        // A fresh folder and server for each test; port 0 lets the system pick a free port, which
        // getPort reports back.
        uploads = Files.createTempDirectory("uploads").toFile();
        server = new CloudServer(0, uploads, "token-1");
        String address = "http://127.0.0.1:" + server.getPort();
        Account account = new Account("user@example.com", "com.google");
        shadowOf(AccountManager.get(app)).addAccount(account);
        // The Drive token is stored for the drive.file scope with the same value the server
        // accepts; any other value would get a 401.
        AccountManager.get(app).setAuthToken(account, "oauth2:https://www.googleapis.com/auth/drive.file", "token-1");
        // Held as a field so that tests can add their upload flags to these base settings and
        // commit again.
        settings = PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("dropbox_content_url", address).putString("drive_upload_url", address)
                .putString("dropbox_access_token", "token-1")
                .putString("recording_type", "audio").putString("recording_extension", "wav");
        settings.commit();
        // Starts every test on mobile data only, which makes the Wi-Fi-only rules hold back
        // uploads.
        wifi(false);
    }

    private static NetworkInfo network(int type, String name, boolean connected) {
        // Arguments: no detailed state, subtype 0, available, and the given connected flag.
        NetworkInfo network = ShadowNetworkInfo.newInstance(null, type, 0, true, connected);
        // The shadow leaves the type name out, which a device always gives.
        ReflectionHelpers.setField(network, "mTypeName", name);
        return network;
    }

    /** Wi-Fi connected, or else mobile data. */
    private void wifi(boolean connected) {
        // The two networks always get opposite states, and the connected one is made active.
        ShadowConnectivityManager networks = shadowOf(app.getSystemService(ConnectivityManager.class));
        NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, "WIFI", connected);
        NetworkInfo mobile = network(ConnectivityManager.TYPE_MOBILE, "MOBILE", !connected);
        networks.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        networks.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        networks.setActiveNetworkInfo(connected ? wifi : mobile);
    }

    @After
    public void tearDown() {
        // Frees the port for the next test's server.
        server.stop();
    }

    /** Records a call and returns its file. */
    private static File record(String number) throws Exception {
        CallRecordingTest.record(CallRecordingTest.call(number, "Out"));
        // Index 0 is the call just recorded, as the database lists the newest first.
        return new File(CallRecordingTest.recordings().get(0).getFilePath());
    }

    private void assertUploaded(File recording) throws Exception {
        File uploaded = new File(uploads, recording.getName());
        // Polls for up to 50 × 100 ms, which is 5 s. Each round idles the main looper so that
        // main-thread steps of the upload can run. If the file never comes, readAllBytes throws
        // and the test fails.
        for (int i = 0; i < 50 && !uploaded.exists(); i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
        }
        assertArrayEquals(Files.readAllBytes(recording.toPath()), Files.readAllBytes(uploaded.toPath()));
    }

    @Test
    public void dropboxGetsTheRecording() throws Exception {
        // Turning off Wi-Fi-only lets the upload go over the mobile data set in setUp.
        settings.putBoolean("dropbox_upload_enabled", true).putBoolean("dropbox_wifi_only", false).commit();
        assertUploaded(record("5550107000"));
    }

    @Test
    public void driveGetsTheRecording() throws Exception {
        settings.putBoolean("drive_upload_enabled", true).putBoolean("drive_wifi_only", false).commit();
        assertUploaded(record("5550107000"));
    }

    @Test
    public void wifiOnlySendsNothingWithoutWifi() throws Exception {
        // No Wi-Fi-only flags are set here, so the test relies on both services being Wi-Fi-only
        // by default. The 500 ms wait gives a wrongly sent upload time to show up in the folder.
        settings.putBoolean("dropbox_upload_enabled", true).putBoolean("drive_upload_enabled", true).commit();
        record("5550108000");
        Thread.sleep(500);
        assertArrayEquals(new String[0], uploads.list());

        wifi(true);
        // Only this second call is checked; nothing requires the first one to be sent once Wi-Fi
        // comes up.
        assertUploaded(record("5550109000"));
    }

    /** Records a call and answers the keep dialog that follows with button. */
    private File keep(String number, int button) throws Exception {
        File recording = record(number);
        // With the keep dialog on, the service is expected to start KeepRecord after the recording
        // is saved.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(KeepRecord.class.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(KeepRecord.class, started).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.save_the_call), shadowOf(dialog).getMessage().toString());
        // The main looper is idled after the click so that whatever the button does is finished
        // before the caller checks the file and the database.
        dialog.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
        return recording;
    }

    @Test
    public void keepDialogNoDeletesAndYesKeepsAndUploadsToDrive() throws Exception {
        settings.putBoolean("keep_dialog_enabled", true).putBoolean("drive_upload_enabled", true)
                .putBoolean("drive_wifi_only", false).commit();
        // No is expected to delete both the file and its row.
        assertFalse(keep("5550110000", DialogInterface.BUTTON_NEGATIVE).exists());
        assertTrue(CallRecordingTest.recordings().isEmpty());

        // Yes keeps the file and its one row, and with Drive on and Wi-Fi-only off it must also be
        // uploaded.
        File kept = keep("5550111000", DialogInterface.BUTTON_POSITIVE);
        assertTrue(kept.exists());
        assertEquals(1, CallRecordingTest.recordings().size());
        assertUploaded(kept);
    }
}
