/*
 * Brings the database in line with the files already in the recordings folder. A thread lists the
 * folder and skips names that do not match the pattern, along with paths already stored. It
 * inserts a row for each remaining file, with the call time parsed from the name, an empty contact
 * name and duration 0. When notify is true, the listener hears onScanFinished on the UI thread
 * after all inserts, so the caller can reload its list.
 */
package polis.app.callrecorder.pro.storage;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import polis.app.callrecorder.pro.data.AppSettings;
import polis.app.callrecorder.pro.data.Recording;
import polis.app.callrecorder.pro.data.RecordingsDatabase;

/**
 * Adds to the database the recordings found in the recordings folder that it lacks. The files are
 * named by CallRecorderService: yyyy_MM_dd_HH_mm[_ss]_<number>_<In|Out>.<ext>.
 */
public class StorageScanner {

    public interface OnScanListener {
        void onScanFinished();
    }

    /**
     * Group 1 is the time with optional seconds, group 2 the number and group 3 In or Out.
     * matches() requires the whole name to fit.
     */
    private static final Pattern NAME =
            Pattern.compile("(\\d{4}_\\d{2}_\\d{2}_\\d{2}_\\d{2}(?:_\\d{2})?)_(\\w+)_(In|Out)\\.\\w+");

    private final Context context;
    private final Activity activity;
    private final OnScanListener listener;


    public StorageScanner(Context context, Activity activity, OnScanListener listener) {
        // The worker thread uses the application context for the settings and the database, so the
        // activity is needed only to reach the UI thread.
        this.context = context.getApplicationContext();
        this.activity = activity;
        this.listener = listener;
    }


    /** Scans off the UI thread; when notify is true, tells the listener on the UI thread. */
    public void scan(final boolean notify) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                addNewFiles();
                if (notify) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onScanFinished();
                        }
                    });
                }
            }
        }).start();
    }


    private void addNewFiles() {
        AppSettings settings = AppSettings.getInstance();
        settings.init(context);
        File[] files = new File(settings.getRecordingsPath()).listFiles();
        if (files == null)
            return;
        RecordingsDatabase db = new RecordingsDatabase(context);
        // Stored paths are collected once before the loop, so a file is skipped only when its path
        // string equals a stored path exactly.
        Set<String> known = new HashSet<>();
        for (Recording recording : db.getAllRecordings())
            known.add(recording.getFilePath());
        // The format stops at minutes. parse reads only the leading part it needs, so the optional
        // seconds never reach callTime.
        SimpleDateFormat date = new SimpleDateFormat("yyyy_MM_dd_HH_mm", Locale.getDefault());
        for (File file : files) {
            Matcher name = NAME.matcher(file.getName());
            if (!name.matches() || known.contains(file.getPath()))
                continue;
            try {
                // A parse failure skips only that file; the remaining files are still added.
                long callTime = date.parse(name.group(1)).getTime();
                db.addRecording(new Recording("", name.group(2), name.group(3), callTime, 0,
                        file.getPath(), 0));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        db.close();
    }
}
