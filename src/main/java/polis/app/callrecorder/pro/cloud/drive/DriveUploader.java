/*
 * Sends one file to Google Drive as soon as the object is built. The constructor loads the shared
 * settings and starts a thread that runs upload, so callers only create the object. upload takes
 * the first Google account and blocks for an OAuth token. It then reads the whole file into memory
 * and posts it as a multipart/related body: a JSON part naming the file, then a binary part. Any
 * failure, including an answer other than 200, ends as a printed stack trace on that thread; the
 * caller is never told.
 */
package polis.app.callrecorder.pro.cloud.drive;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import polis.app.callrecorder.pro.data.AppSettings;

/**
 * Uploads one file to the Google Drive of the device's first Google account. It starts at once,
 * on a background thread.
 */
public class DriveUploader {
    /**
     * The auth-token type passed to AccountManager: the oauth2: prefix asks for an OAuth access
     * token limited to this scope.
     */
    private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/drive.file";

    private final AccountManager accountManager;
    private final AppSettings settings;
    private final File file;


    public DriveUploader(Context context, File file) {
        this.accountManager = AccountManager.get(context);
        this.settings = AppSettings.getInstance();
        // init must run before the thread below reads getDriveUploadUrl; it points the shared
        // singleton at this context's preferences.
        this.settings.init(context);
        this.file = file;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    upload();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    private void upload() throws Exception {
        Account[] accounts = accountManager.getAccountsByType("com.google");
        if (accounts.length == 0)
            return;
        // This blocks the background thread. With true, the account manager posts a notification
        // when the user must first grant access, instead of prompting here.
        String token = accountManager.blockingGetAuthToken(accounts[0], SCOPE, true);

        byte[] bytes = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        in.readFully(bytes);
        in.close();

        // The same boundary opens the metadata part and the file part, and ends the body when it
        // is followed by two dashes.
        String boundary = "recording_" + System.currentTimeMillis();
        HttpURLConnection connection = (HttpURLConnection) new URL(settings.getDriveUploadUrl()
                + "/upload/drive/v3/files?uploadType=multipart").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Content-Type", "multipart/related; boundary=" + boundary);
        OutputStream out = connection.getOutputStream();
        out.write(("--" + boundary + "\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n"
                + new JSONObject().put("name", file.getName()) + "\r\n--" + boundary
                + "\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
        out.write(bytes);
        out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        int status = connection.getResponseCode();
        connection.disconnect();
        if (status != HttpURLConnection.HTTP_OK)
            throw new IOException("Drive upload answered " + status);
    }
}
