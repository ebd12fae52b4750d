/*
 * Process-wide singleton that wraps the stored Dropbox access token. Each call reads the token
 * anew from AppSettings, so a sign-in is seen at once. AppSettings must already have been
 * initialised by some component.
 */
package polis.app.callrecorder.pro.cloud.dropbox;

import polis.app.callrecorder.pro.data.AppSettings;

/**
 * The link to the user's Dropbox. Signing in keeps the access token in the app's preferences;
 * without one the app is not linked.
 */
public class DropboxSession {

    private static final DropboxSession instance = new DropboxSession();


    public static DropboxSession getInstance() {
        return instance;
    }


    /** The access token, or null when not linked. */
    public String getAccessToken() {
        return AppSettings.getInstance().getDropboxAccessToken();
    }


    public boolean isLinked() {
        return getAccessToken() != null;
    }
}
