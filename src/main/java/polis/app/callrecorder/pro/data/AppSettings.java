/*
 * Process-wide singleton over the default SharedPreferences. Every getter reads one key and falls
 * back to a default while the key is absent; every setter writes one key with apply, which commits
 * in the background. init only stores the preferences object, so any component may call it again
 * before use, and all of them share one preferences file.
 */
package polis.app.callrecorder.pro.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in its default SharedPreferences. init must be called with a context
 * before any getter or setter.
 */
public class AppSettings {

    private static final AppSettings instance = new AppSettings();
    /**
     * Null until init; every accessor dereferences it.
     */
    private SharedPreferences preferences;


    public static AppSettings getInstance() {
        return instance;
    }


    @SuppressWarnings("deprecation")
    public void init(Context context) {
        // getDefaultSharedPreferences returns the same preferences file whichever context of this
        // app is passed.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }


    public boolean isRecordingEnabled() {
        return preferences.getBoolean("recording_enabled", true);
    }

    public void setRecordingEnabled(boolean enabled) {
        preferences.edit().putBoolean("recording_enabled", enabled).apply();
    }

    /**
     * This class has only a setter for this key.
     */
    public void setServiceRunning(boolean running) {
        preferences.edit().putBoolean("service_running", running).apply();
    }

    public boolean isHintEnabled() {
        return preferences.getBoolean("hint_enabled", true);
    }

    public void setHintEnabled(boolean enabled) {
        preferences.edit().putBoolean("hint_enabled", enabled).apply();
    }

    /** "media" records with MediaRecorder, "audio" with AudioRecord into a WAV file. */
    public String getRecordingType() {
        return preferences.getString("recording_type", "media");
    }

    public String getRecordingExtension() {
        // The default suffix is 3gp. StorageScanner's pattern accepts any word-character
        // extension, so files with a changed suffix are still found by a scan.
        return preferences.getString("recording_extension", "3gp");
    }

    public String getAudioInput() {
        return preferences.getString("audio_input", "voice_call");
    }

    @SuppressWarnings("deprecation")
    public String getRecordingsPath() {
        // The default is a CallRecorder folder under the external storage root. StorageScanner
        // lists this folder and MainScreenTest creates it.
        return preferences.getString("recordings_path",
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/CallRecorder/");
    }

    public boolean shouldSaveRecording() {
        return preferences.getBoolean("save_recordings", true);
    }

    public boolean isNotificationEnabled() {
        return preferences.getBoolean("notification_enabled", true);
    }

    public boolean isKeepDialogEnabled() {
        return preferences.getBoolean("keep_dialog_enabled", false);
    }

    public boolean isDropboxUploadEnabled() {
        // Both cloud upload switches default to off, and their Wi-Fi-only companions default to
        // on.
        return preferences.getBoolean("dropbox_upload_enabled", false);
    }

    public boolean isDropboxWifiOnly() {
        return preferences.getBoolean("dropbox_wifi_only", true);
    }

    public boolean isDriveUploadEnabled() {
        return preferences.getBoolean("drive_upload_enabled", false);
    }

    public boolean isDriveWifiOnly() {
        return preferences.getBoolean("drive_wifi_only", true);
    }

    /** Set by signing in to Dropbox; null while not linked. */
    public String getDropboxAccessToken() {
        // DropboxSession.isLinked reads the null default as not linked; this class has no setter
        // for it.
        return preferences.getString("dropbox_access_token", null);
    }

    public String getDropboxContentUrl() {
        // A stored value replaces the public endpoint. DropboxClient and DriveUploader append
        // their API paths to these base URLs.
        return preferences.getString("dropbox_content_url", "https://content.dropboxapi.com");
    }

    public String getDriveUploadUrl() {
        return preferences.getString("drive_upload_url", "https://www.googleapis.com");
    }
}
