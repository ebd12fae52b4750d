/*
 * AsyncTask that works on its worker thread. It first checks that the session is linked, then
 * hands the recording's file and the current token to DropboxClient.upload, which blocks there.
 * The result is true only when the upload returns without an exception. An unlinked session, or
 * any failure, gives false, and failures are printed.
 */
package polis.app.callrecorder.pro.cloud.dropbox;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

import polis.app.callrecorder.pro.data.Recording;

/**
 * Uploads one recording's file to Dropbox in the background, when the session is linked.
 */
@SuppressWarnings("deprecation")
public class DropboxUploadTask extends AsyncTask<Void, Void, Boolean> {
    private final DropboxSession session;
    private final DropboxClient client;
    private final Recording recording;


    public DropboxUploadTask(Context context, DropboxSession session, DropboxClient client,
                             Recording recording) {
        this.session = session;
        this.client = client;
        this.recording = recording;
    }


    @Override
    protected Boolean doInBackground(Void... params) {
        if (!session.isLinked())
            return false;
        try {
            client.upload(session.getAccessToken(), new File(recording.getFilePath()));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
