/*
 * Records one phone call per start and stores the result when the service is destroyed.
 * onStartCommand reads the number and direction from the intent, checks the recording flag and
 * permissions, builds a timestamped file path and starts either the audio recorder or the
 * MediaRecorder wrapper, as the recording type setting selects. onDestroy stops that recorder and
 * adds a database row, and may post a notification. It then either opens the keep dialog or starts
 * the cloud uploads that the network settings allow. The running flag in the settings is set on
 * create and cleared on destroy.
 */
package polis.app.callrecorder.pro.service;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import polis.app.callrecorder.pro.R;
import polis.app.callrecorder.pro.data.AppSettings;
import polis.app.callrecorder.pro.data.CallerInfo;
import polis.app.callrecorder.pro.data.Recording;
import polis.app.callrecorder.pro.data.RecordingsDatabase;
import polis.app.callrecorder.pro.cloud.dropbox.DropboxSession;
import polis.app.callrecorder.pro.cloud.dropbox.DropboxUploadTask;
import polis.app.callrecorder.pro.cloud.dropbox.DropboxClient;
import polis.app.callrecorder.pro.cloud.drive.DriveUploader;
import polis.app.callrecorder.pro.passcode.PasscodeActivity;

public class CallRecorderService extends Service {

    /**
     * Set only when recordingType is "audio"; onDestroy stops whichever recorder matches the type.
     */
    private CallAudioRecorder audioRecorder = null;

    /**
     * Set only when recordingType is "media".
     */
    private CallMediaRecorder mediaRecorder = null;

    /**
     * Stays null until onStartCommand passes the settings and permission check. onDestroy stops
     * and saves only a recording that was started.
     */
    String recordingType;
    /**
     * Direction text from the intent extras; it goes into the file name and the database row.
     */
    String callState = "NotSet";
    String phoneNumber = "";
    /**
     * The phone number with non-word characters removed, used for the file name, the contact
     * lookup and the database row.
     */
    String sanitizedNumber = "";
    /**
     * Call start in epoch milliseconds, taken from the same Date that names the file.
     */
    Long callTime = 0L;

    /**
     * Built in onStartCommand and read in onDestroy for the database row and the Drive upload.
     */
    private String filePath;

    AppSettings settings;
    DriveUploader driveUploader;
    DropboxClient dropboxClient;


    /**
     * API 21 and later get the notify drawable, and older versions get the launcher icon.
     */
    private int getNotificationIcon() {
        boolean whiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return whiteIcon ? R.drawable.ic_notify : R.drawable.ic_launcher;
    }


    @SuppressWarnings("deprecation")
    private void showNotification() {
        CallerInfo callerInfo = new CallerInfo(this);
        String callerDisplayName = callerInfo.getContactName(sanitizedNumber);

        // A hidden number shows the localized hidden label. When no contact matches and the lookup
        // returns "unknown", the raw number is shown as it was received.
        if (phoneNumber.equals("hidden"))
            callerDisplayName = this.getString(R.string.hidden);
        else if(callerDisplayName.equals("unknown"))
            callerDisplayName = phoneNumber;

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(getNotificationIcon())//Tray Icon
                .setLargeIcon(callerInfo.getContactPhoto(sanitizedNumber))//Large Icon
                .setContentTitle(getString(R.string.app_name))
                .setContentText(callerDisplayName)//Number/"Contact name"
                .setAutoCancel(true);//Autodismissal

        // Tapping the notification opens the passcode screen. FLAG_UPDATE_CURRENT reuses the
        // PendingIntent for request code 0 and replaces its extras.
        Intent resultIntent = new Intent(this, PasscodeActivity.class);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // A fixed id makes each new notification replace the previous one instead of stacking.
        mNotificationManager.notify(777, mBuilder.build());
    }


    /**
     * Returns true only when all nine permissions are granted. A single denial makes
     * onStartCommand skip recording and onDestroy skip stopping and saving.
     */
    private boolean hasPermissions() {
        int RecordAudio = ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO);
        int StorageWrite = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int ReadPhoneState = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE);
        int ProcessOutgoingCalls = ContextCompat.checkSelfPermission(this,
                Manifest.permission.PROCESS_OUTGOING_CALLS);
        int ReadContacts = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_CONTACTS);
        int Internet = ContextCompat.checkSelfPermission(this,
                Manifest.permission.INTERNET);
        int AccessNetworkState = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_NETWORK_STATE);
        int GetAccounts = ContextCompat.checkSelfPermission(this,
                Manifest.permission.GET_ACCOUNTS);
        int ModifyAudioSettings = ContextCompat.checkSelfPermission(this,
                Manifest.permission.MODIFY_AUDIO_SETTINGS);

        return                      RecordAudio == PackageManager.PERMISSION_GRANTED
                                    && StorageWrite == PackageManager.PERMISSION_GRANTED
                                    && ReadPhoneState == PackageManager.PERMISSION_GRANTED
                                    && ProcessOutgoingCalls == PackageManager.PERMISSION_GRANTED
                                    && ReadContacts == PackageManager.PERMISSION_GRANTED
                                    && Internet == PackageManager.PERMISSION_GRANTED
                                    && AccessNetworkState == PackageManager.PERMISSION_GRANTED
                                    && GetAccounts == PackageManager.PERMISSION_GRANTED
                                    && ModifyAudioSettings == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Returns true only when the active network is of Wi-Fi type. No active network, a mobile
     * network or any exception gives false.
     */
    private boolean isWifiConnected() {
        ConnectivityManager connManager = null;
        NetworkInfo activeInfo;
        try {
            connManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            activeInfo = connManager.getActiveNetworkInfo();
            if (activeInfo != null) {
                if (activeInfo.getType() == ConnectivityManager.TYPE_WIFI)
                    return true;
                else if (activeInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        // Initialize preferences
        settings = AppSettings.getInstance();
        // init binds the settings to the application context before the running flag is written.
        // The native call that follows runs only on API 16 and later, the same level at which
        // PhoneCallReceiver delays audio-type starts.
        settings.init(getApplicationContext());
        // Initialize that the service is running
        settings.setServiceRunning(true);

        // Initialize the native audio layer
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            Audio.jniNativeInit();
    }


    @Override
    public void onDestroy() {
        // recordingType stays null when the start never passed the settings and permission check,
        // so nothing is stopped or saved and only the running flag is cleared.
        if (recordingType != null) {
            // Determine if we have a valid permission set
            boolean hasPermissions = hasPermissions();
            try {
                // Stop recording
                if (hasPermissions) {
                    // A type matching neither case stops nothing but still goes on to the save
                    // step.
                    switch(recordingType) {
                        case "audio":
                            audioRecorder.stop();
                            break;
                        case "media":
                            mediaRecorder.stop();
                            break;
                    }

                    // Save the recording to the DB
                    if (settings.shouldSaveRecording()) {
                        // Update database
                        RecordingsDatabase db = new RecordingsDatabase(this);
                        // The row takes the sanitized number, direction, call start time and file
                        // path.
                        db.addRecording(new Recording("", sanitizedNumber, callState, callTime, 0, filePath, 0));
                        db.close();

                        if (settings.isNotificationEnabled()) {
                            // Show notification
                            showNotification();
                        }
                    }

                    // Save a keeper?
                    if (settings.isKeepDialogEnabled()
                            && settings.shouldSaveRecording()) {
                        // Ask the user if they want to keep the recording
                        Intent i = new Intent(getApplicationContext(), KeepRecord.class);
                        // NEW_TASK is needed because the activity is started from a service
                        // context, which has no task of its own.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    } else {
                        // The Wi-Fi state is read once and shared by both upload checks.
                        boolean wifi = isWifiConnected();
                        try {
                            // Each upload runs when it is enabled and either Wi-Fi-only is off or
                            // Wi-Fi is connected. For example, upload enabled with Wi-Fi-only on
                            // while on mobile data gives no upload.
                            if (       (wifi && settings.isDropboxWifiOnly() && settings.isDropboxUploadEnabled())
                                    || (!settings.isDropboxWifiOnly() && settings.isDropboxUploadEnabled())) {
                                // Start uploading to Dropbox
                                dropboxClient = new DropboxClient(getApplicationContext());
                                // Get the latest recording from the database
                                RecordingsDatabase db = new RecordingsDatabase(this);
                                // The upload uses the newest database row, which is the row added
                                // above when saving is on.
                                Recording dropboxRecording = db.getLatestRecording();
                                db.close();
                                // Create a dropbox upload task
                                DropboxUploadTask dropboxUploadTask = new DropboxUploadTask(
                                        getApplicationContext(), DropboxSession.getInstance(),
                                        dropboxClient, dropboxRecording);
                                dropboxUploadTask.execute();
                            }
                            if (       (wifi && settings.isDriveWifiOnly() && settings.isDriveUploadEnabled())
                                    || (!settings.isDriveWifiOnly() && settings.isDriveUploadEnabled())) {
                                // Start uploading to Google Drive
                                File file = new File(filePath);
                                // The Drive upload works from the file path directly rather than
                                // from a database row.
                                driveUploader = new DriveUploader(getApplicationContext(), file);
                            }
                        }catch(Exception e)
                        {
                            // Upload errors are only logged and do not touch the saved file or
                            // row.
                            e.printStackTrace();
                        }
                    }
                }
            }catch(Exception e)
            {
                e.printStackTrace();
                settings.setServiceRunning(false);
            }
        }
        // Runs on every path, so the running flag is cleared even when nothing was recorded.
        settings.setServiceRunning(false);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Without extras the fields keep their defaults, "NotSet" and "".
            phoneNumber = extras.getString("PhoneNumber");
            callState = extras.getString("CallState");
        }

        // Check if the service is enabled from the settings
        // and we have the proper permissions
        if (settings.isRecordingEnabled() && hasPermissions()) {

            // recordingType is assigned only inside this check, and onDestroy tests it to decide
            // whether to stop and save.
            recordingType = settings.getRecordingType();
            String recordingExtension = settings.getRecordingExtension();
            String input = settings.getAudioInput();

            // Starts from the call stream. Each later matching substring overrides earlier ones,
            // so the last match in this order wins; for example, "mic_uplink" ends as
            // VOICE_UPLINK. "communication" (API 11+) and "line" (API 23+) both map to
            // VOICE_COMMUNICATION.
            int audioSource = MediaRecorder.AudioSource.VOICE_CALL;
            if(input.contains("mic"))
                audioSource = MediaRecorder.AudioSource.MIC;
            if(input.contains("uplink"))
                audioSource = MediaRecorder.AudioSource.VOICE_UPLINK;
            if(input.contains("downlink"))
                audioSource = MediaRecorder.AudioSource.VOICE_DOWNLINK;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && input.contains("communication"))
                audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && input.contains("line"))
                audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;

            // A fixed folder under external storage, created below if it is missing; the recording
            // itself goes under getRecordingsPath.
            File sampleDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CallRecorder/");

            // A missing or empty number becomes "hidden", which showNotification checks for.
            if (phoneNumber == null || phoneNumber.isEmpty())
                phoneNumber = "hidden";

            // Removes every non-word character, including '+', spaces and dashes; for example,
            // "+12 34-5" becomes "12345".
            sanitizedNumber = phoneNumber.replaceAll("[\\W+]", "");
            SimpleDateFormat date = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
            Date today = new Date();
            callTime = today.getTime();
            // The underscored timestamp keeps the file name free of separators, and the names sort
            // by call start time.
            String dateString = date.format(today);

            // Name pattern: <recordings path>yyyy_MM_dd_HH_mm_ss_<number>_<In|Out>.<ext>.
            filePath = settings.getRecordingsPath()
                    + dateString + "_"
                    + sanitizedNumber + "_"
                    + callState +
                    "." + recordingExtension;

            if (!sampleDir.isDirectory()) {
                sampleDir.mkdirs();
            }

            // Errors here are logged and the running flag is cleared. recordingType stays set, so
            // onDestroy still runs its stop path, which catches its own errors.
            try {
                switch (recordingType) {
                    case "audio":
                        audioRecorder = new CallAudioRecorder(filePath, recordingExtension, audioSource);
                        audioRecorder.start();
                        break;
                    case "media":
                        mediaRecorder = new CallMediaRecorder(filePath, recordingExtension, audioSource);
                        mediaRecorder.start();
                        break;
                }
            }catch(Exception e)
            {
                e.printStackTrace();
                settings.setServiceRunning(false);
            }
        }

        // START_REDELIVER_INTENT makes the system restart a killed service with the same intent,
        // so the number and direction come back.
        return Service.START_REDELIVER_INTENT;
    }
}
