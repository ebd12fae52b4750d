/*
 * Robolectric tests that drive the phone-state receiver and CallRecorderService through whole
 * calls and then check what each call left behind. Broadcasts of phone states are delivered on the
 * main looper, and the tests assert which service intents get started or stopped. record() then
 * runs the service's create, start and destroy against a fake audio source, and the saved rows are
 * read back from RecordingsDatabase. The tests share the default SharedPreferences, the granted
 * permissions, the database and notification id 777, and they expect index 0 of the recordings to
 * be the newest call.
 */
package polis.app.callrecorder.pro.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import polis.app.callrecorder.pro.R;
import polis.app.callrecorder.pro.data.AppSettings;
import polis.app.callrecorder.pro.data.Recording;
import polis.app.callrecorder.pro.data.RecordingsDatabase;
import polis.app.callrecorder.pro.passcode.PasscodeActivity;

import static android.Manifest.permission.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallRecordingTest {
    /**
     * Granted to every test and reused by UploadTest; one test denies GET_ACCOUNTS alone and
     * expects that to be enough to stop any recording.
     */
    static final String[] PERMISSIONS = {RECORD_AUDIO, WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE,
            PROCESS_OUTGOING_CALLS, READ_CONTACTS, INTERNET, ACCESS_NETWORK_STATE, GET_ACCOUNTS,
            MODIFY_AUDIO_SETTINGS};

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default preferences, where the tests set recording_enabled, recording_type and
     * recording_extension before a call to change what gets recorded.
     */
    SharedPreferences preferences;

    @Before
    public void setUp() {
        // Granted before any broadcast or service start, because the tests expect the service to
        // record only when all of these are held.
        shadowOf(app).grantPermissions(PERMISSIONS);
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Runs the service's lifecycle for one call; an "audio" recorder hears a constant signal. */
    static void record(Intent intent) throws InterruptedException {
        // Only the "audio" recording type reads this source. Each read takes 5 ms, fills the whole
        // request with byte 1 and returns the full size, so no read comes back short and a few
        // chunks arrive before destroy.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                SystemClock.sleep(5);
                Arrays.fill(data, offset, offset + size, (byte) 1);
                return size;
            }
        });
        // Flags 0 and startId 1; the intent's extras decide the number and the call direction of
        // the recording.
        ServiceController<CallRecorderService> service =
                Robolectric.buildService(CallRecorderService.class, intent).create().startCommand(0, 1);
        // Gives the recording about four reads of the source; destroy is where the tests expect
        // the file to be finished, saved to the database and notified.
        Thread.sleep(20);
        service.destroy();
    }

    /**
     * Uses the same extra keys the receiver puts on its start intent, as checked in the
     * outgoing-call test; a null number is the hidden-caller case.
     */
    static Intent call(String number, String state) {
        return new Intent(RuntimeEnvironment.getApplication(), CallRecorderService.class)
                .putExtra("PhoneNumber", number).putExtra("CallState", state);
    }

    /**
     * Opens and closes its own database on each call, so it sees rows written by the service. The
     * outgoing-call test expects index 0 to be the newest row.
     */
    static List<Recording> recordings() {
        RecordingsDatabase db = new RecordingsDatabase(RuntimeEnvironment.getApplication());
        List<Recording> recordings = db.getAllRecordings();
        db.close();
        return recordings;
    }

    private void phoneState(String state, String number) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra("incoming_number", number));
        // Idling delivers the broadcast to the receiver before the test looks at started or
        // stopped services.
        shadowOf(getMainLooper()).idle();
    }

    private Notification notification() {
        // Gives null when the service posted nothing under id 777, which the no-recording test
        // relies on.
        return shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(777);
    }

    @Test
    public void outgoingCallIsRecordedSavedAndNotified() throws Exception {
        // The number comes from the outgoing-call broadcast, and the OFFHOOK that follows carries
        // none. The receiver is expected to remember the number and start the service with it as
        // dialed, marked "Out".
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
                .putExtra(Intent.EXTRA_PHONE_NUMBER, "+1 (555) 010-2000"));
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("+1 (555) 010-2000", started.getStringExtra("PhoneNumber"));
        assertEquals("Out", started.getStringExtra("CallState"));
        // IDLE only has to stop the service. Robolectric does not run the recorded started intent,
        // so record(started) runs it afterwards.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals(CallRecorderService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Taken before recording, so the saved call time must not be earlier.
        long before = System.currentTimeMillis();
        record(started);
        Recording recording = recordings().get(0);
        // The saved number keeps only digits, so "+1 (555) 010-2000" becomes "15550102000", while
        // the notification below still shows the number as dialed.
        assertEquals("15550102000", recording.getPhoneNumber());
        assertEquals("Out", recording.getCallState());
        assertTrue(recording.getCallTime() >= before);
        // init must run before getRecordingsPath. The file name is the call time to the second,
        // then _number_direction, then the default .3gp extension.
        AppSettings.getInstance().init(app);
        assertEquals(AppSettings.getInstance().getRecordingsPath()
                        + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault()).format(new Date(recording.getCallTime()))
                        + "_15550102000_Out.3gp", recording.getFilePath());

        Notification notification = notification();
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("+1 (555) 010-2000", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(PasscodeActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Names only resolve to the second, so a second call within the same second would get the
        // same path. Waiting makes a different path prove that a new file was made rather than one
        // overwritten.
        Thread.sleep(1000);
        record(started);
        assertNotEquals(recording.getFilePath(), recordings().get(0).getFilePath());
    }

    @Test
    public void receiverStartsInOnAnsweredRingOnlyOnceAndNothingOnMissedCall() {
        // The number comes from RINGING. The repeated OFFHOOK must not start the service again,
        // and a RINGING followed directly by IDLE (a missed call) must start and stop nothing.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5550103000");
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "5550103000");
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "5550103000");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("In", started.getStringExtra("CallState"));
        assertEquals("5550103000", started.getStringExtra("PhoneNumber"));
        assertNull(shadowOf(app).getNextStartedService());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertNotNull(shadowOf(app).getNextStoppedService());

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5550104000");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void audioTypeLeavesWavFile() throws Exception {
        // Switches to the AudioRecord path with a WAV file. The header is little-endian while
        // readInt is big-endian, hence reverseBytes. For a 1044-byte file, bytes 4 to 7 must hold
        // 1036 (length minus 8), and offset 40, the data size after a 44-byte header, must hold
        // 1000.
        preferences.edit().putString("recording_type", "audio").putString("recording_extension", "wav").commit();
        record(call("5550105000", "In"));
        File wav = new File(recordings().get(0).getFilePath());
        assertTrue(wav.getName().endsWith("_5550105000_In.wav"));
        RandomAccessFile file = new RandomAccessFile(wav, "r");
        byte[] riff = new byte[4];
        file.readFully(riff);
        assertEquals("RIFF", new String(riff));
        assertEquals(wav.length() - 8, Integer.reverseBytes(file.readInt()));
        file.seek(40);
        assertEquals(wav.length() - 44, Integer.reverseBytes(file.readInt()));
        assertTrue(wav.length() > 44);
        file.close();
    }

    @Test
    public void nothingIsRecordedWhenOffOrPermissionMissing() throws Exception {
        // Disabled recording and a single missing permission are each expected to leave no row and
        // no notification; both are checked together at the end.
        preferences.edit().putBoolean("recording_enabled", false).commit();
        record(call("5550106000", "Out"));
        preferences.edit().putBoolean("recording_enabled", true).commit();
        shadowOf(app).denyPermissions(GET_ACCOUNTS);
        record(call("5550106000", "Out"));
        assertTrue(recordings().isEmpty());
        assertNull(notification());
    }

    /** A device's MediaRecorder throws on stop when the call ended before any audio came. */
    @Implements(MediaRecorder.class)
    public static class NoAudioMediaRecorder extends ShadowMediaRecorder {
        /**
         * Every stop throws, so the test can show that the service still releases the recorder
         * when stopping fails.
         */
        @Implementation
        protected void stop() {
            throw new RuntimeException("no audio");
        }
    }

    @Test
    @Config(shadows = NoAudioMediaRecorder.class)
    public void recorderIsReleasedWhenStopFindsNoAudio() {
        // Destroyed without waiting, as when a call ends before any audio.
        ServiceController<CallRecorderService> service = Robolectric.buildService(CallRecorderService.class,
                call("5550107000", "In")).create().startCommand(0, 1);
        // Reached by reflection through the service's mediaRecorder field to the MediaRecorder it
        // holds, before destroy runs.
        MediaRecorder recorder = ReflectionHelpers.getField(ReflectionHelpers.getField(service.get(), "mediaRecorder"), "recorder");
        service.destroy();
        // Released even though stop threw, and no row is saved for the failed recording.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertTrue(recordings().isEmpty());
    }

    @Test
    public void hiddenNumberIsSavedAsHidden() throws Exception {
        // With no number, the file name uses "hidden" in its place, and the notification shows the
        // app's hidden string.
        record(call(null, "In"));
        assertTrue(recordings().get(0).getFilePath().endsWith("_hidden_In.3gp"));
        assertEquals(app.getString(R.string.hidden), notification().extras.getString(Notification.EXTRA_TEXT));
    }
}
