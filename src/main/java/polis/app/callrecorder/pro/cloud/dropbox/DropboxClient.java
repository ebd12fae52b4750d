/*
 * Posts a file's bytes to the files/upload content endpoint of Dropbox. The target path goes as
 * JSON in the Dropbox-API-Arg header and the whole file as the raw body. The base URL comes from
 * AppSettings, so the constructor must init the shared settings first. An answer other than 200
 * becomes an IOException for the caller, and the call blocks its thread until the server answers.
 */
package polis.app.callrecorder.pro.cloud.dropbox;

import android.content.Context;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import polis.app.callrecorder.pro.data.AppSettings;

/**
 * Uploads files to Dropbox with its v2 content call.
 */
public class DropboxClient {
    private final AppSettings settings;


    public DropboxClient(Context context) {
        settings = AppSettings.getInstance();
        settings.init(context);
    }


    /** Puts file into the Dropbox root under its own name. */
    public void upload(String accessToken, File file) throws Exception {
        HttpURLConnection connection = (HttpURLConnection)
                new URL(settings.getDropboxContentUrl() + "/2/files/upload").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        // The JSON arguments travel in this header because the body holds only the raw file bytes.
        connection.setRequestProperty("Dropbox-API-Arg",
                new JSONObject().put("path", "/" + file.getName()).toString());
        // The array is sized from file.length() when the upload runs, so the body is the file as
        // it stands at that moment.
        byte[] bytes = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        in.readFully(bytes);
        in.close();
        connection.getOutputStream().write(bytes);
        int status = connection.getResponseCode();
        connection.disconnect();
        if (status != HttpURLConnection.HTTP_OK)
            throw new IOException("Dropbox upload answered " + status);
    }
}
