/*
 * Robolectric tests of the recordings screen, driven through PasscodeActivity. Each test seeds
 * rows with add, opens the activity with an intent and reads back the fragment in the container.
 * rows idles the main looper before returning the RecyclerView, so pending layout and posted work
 * run first; callers then reads each visible row's caller text. Within a test, settings and the
 * database persist, so a later open sees earlier changes such as a closed hint or a turned-off
 * toggle.
 */
package polis.app.callrecorder.pro.recordings;

import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import polis.app.callrecorder.pro.R;
import polis.app.callrecorder.pro.data.AppSettings;
import polis.app.callrecorder.pro.data.Recording;
import polis.app.callrecorder.pro.data.RecordingsDatabase;
import polis.app.callrecorder.pro.passcode.PasscodeActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    final Application app = RuntimeEnvironment.getApplication();
    final AppSettings settings = AppSettings.getInstance();
    /**
     * The default recordings path, which is the same folder that StorageScanner lists.
     */
    String folder;

    @Before
    public void setUp() {
        settings.init(app);
        folder = settings.getRecordingsPath();
        new File(folder).mkdirs();
    }

    /** Adds a recording of number, made at time, with its file. */
    private File add(String number, long time) throws Exception {
        // The file is named only by its number, so it does not fit StorageScanner's pattern and a
        // scan never adds it a second time.
        File file = new File(folder, number + ".3gp");
        file.createNewFile();
        RecordingsDatabase db = new RecordingsDatabase(app);
        db.addRecording(new Recording("", number, "In", time, 0, file.getPath(), 0));
        db.close();
        return file;
    }

    private static ActivityController<PasscodeActivity> open(Intent intent) {
        // setup drives the activity from create through resume, so the fragment added in onCreate
        // is in place when this returns.
        return Robolectric.buildActivity(PasscodeActivity.class, intent).setup();
    }

    private static Object screen(PasscodeActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static RecordingsListFragment list(ActivityController<PasscodeActivity> controller) {
        return (RecordingsListFragment) screen(controller.get());
    }

    private static ViewGroup rows(RecordingsListFragment list) {
        // Idling runs the posted layout passes, so the RecyclerView has bound children to read.
        shadowOf(getMainLooper()).idle();
        return list.recyclerView;
    }

    private static List<String> callers(RecordingsListFragment list) {
        List<String> callers = new ArrayList<>();
        ViewGroup rows = rows(list);
        for (int i = 0; i < rows.getChildCount(); i++)
            callers.add(((TextView) rows.getChildAt(i).findViewById(R.id.caller)).getText().toString());
        return callers;
    }

    @Test
    public void listsNewestFirstAndAddsScannedFiles() throws Exception {
        add("5550001", 1000);
        add("5550003", 3000);
        add("5550002", 2000);
        // This file has no row and fits StorageScanner's name pattern; its time is far larger than
        // 3000 ms, so it sorts first.
        new File(folder, "2026_01_02_03_04_05_15550102000_In.3gp").createNewFile();
        RecordingsListFragment list = list(open(new Intent()));
        // The scan runs on its own thread, so this polls up to 50 times, 100 ms apart. Idling lets
        // the main looper deliver the scan's callback until the fourth row appears.
        for (int i = 0; i < 50 && list.records.size() < 4; i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("15550102000", "5550003", "5550002", "5550001"), callers(list));
    }

    @Test
    public void searchListsOnlyMatches() throws Exception {
        add("5551234", 1000);
        add("7770000", 2000);
        PasscodeActivity activity = open(new Intent()).get();
        ((RecordingsListFragment) screen(activity)).searchButton.performClick();
        // Robolectric's SearchManager knows no searchable, so its dialog is made but stays hidden.
        assertNotNull(ReflectionHelpers.getField(activity.getSystemService(SearchManager.class), "mSearchDialog"));
        // Each open builds a fresh activity from this intent, and putExtra replaces the query, so
        // one intent serves both searches.
        Intent search = new Intent(Intent.ACTION_SEARCH);
        assertEquals(Arrays.asList("5551234"), callers(list(open(search.putExtra(SearchManager.QUERY, "555")))));
        // A search with no match still gets the list fragment, which is empty, rather than the
        // empty-records screen.
        assertEquals(Arrays.asList(), callers(list(open(search.putExtra(SearchManager.QUERY, "999")))));
        // ACTION_SEARCH without a query lists all rows, newest first.
        assertEquals(Arrays.asList("7770000", "5551234"), callers(list(open(new Intent(Intent.ACTION_SEARCH)))));
    }

    @Test
    public void deletesSelectedRecordings() throws Exception {
        File first = add("5550001", 1000);
        File second = add("5550002", 2000);
        add("5550003", 3000);
        ActivityController<PasscodeActivity> controller = open(new Intent());
        RecordingsListFragment list = list(controller);
        // Children 1 and 2 are the 2000 and 1000 rows, because the 3000 row is drawn first.
        rows(list).getChildAt(1).findViewById(R.id.photo).performClick();
        rows(list).getChildAt(2).findViewById(R.id.photo).performClick();
        assertEquals(View.GONE, list.searchButton.getVisibility());
        // Performing the item on the mode's menu reaches onActionItemClicked, just as a tap on
        // delete would.
        list.adapter.actionMode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        assertEquals(Arrays.asList("5550003"), callers(list));
        assertNull(list.adapter.actionMode);
        assertEquals(View.VISIBLE, list.searchButton.getVisibility());
        // Pausing is when the fragment deletes the moved recordings' files and rows, which the
        // next lines check.
        controller.pause();
        assertFalse(first.exists() || second.exists());
        RecordingsDatabase db = new RecordingsDatabase(app);
        assertEquals(1, db.getAllRecordings().size());
        db.close();
    }

    @Test
    public void closedHintStaysClosed() throws Exception {
        add("5550001", 1000);
        View hint = list(open(new Intent())).getView().findViewById(R.id.frame_layout_hint_tap_on_photo);
        assertEquals(View.VISIBLE, hint.getVisibility());
        hint.findViewById(R.id.button_close_hint).performClick();
        assertEquals(View.GONE, hint.getVisibility());
        // The new activity reads the stored hint setting, so the hint stays closed beyond the
        // screen that closed it.
        hint = list(open(new Intent())).getView().findViewById(R.id.frame_layout_hint_tap_on_photo);
        assertEquals(View.GONE, hint.getVisibility());
    }

    @Test
    public void toggleSetsRecordingOnBothScreens() throws Exception {
        PasscodeActivity activity = open(new Intent()).get();
        // No rows exist yet, so the empty screen is shown.
        EmptyRecordsFragment empty = (EmptyRecordsFragment) screen(activity);
        CheckBox toggle = (CheckBox) activity.getSupportActionBar().getCustomView().findViewById(R.id.ch_status);
        // recording_enabled defaults to true, so the toggle starts checked.
        assertTrue(toggle.isChecked());
        toggle.performClick();
        assertFalse(settings.isRecordingEnabled());
        assertEquals(app.getString(R.string.stop_recording),
                ((TextView) empty.getView().findViewById(R.id.text_emptydata)).getText().toString());

        add("5550001", 1000);
        // With a row added, the list screen opens instead, and its toggle reads the same stored
        // false.
        activity = open(new Intent()).get();
        toggle = (CheckBox) activity.getSupportActionBar().getCustomView().findViewById(R.id.ch_status);
        assertFalse(toggle.isChecked());
        toggle.performClick();
        assertTrue(settings.isRecordingEnabled());
    }

    @Test
    public void searchButtonHidesOnScrollDownAndReturnsOnScrollUpOutsideActionMode() throws Exception {
        // Twenty rows, at times 0 to 19, make the list tall enough to scroll.
        for (int i = 0; i < 20; i++)
            add("55500" + i, i);
        ActivityController<PasscodeActivity> controller = open(new Intent()).visible();
        RecordingsListFragment list = list(controller);
        list.recyclerView.scrollBy(0, 300);
        assertEquals(View.GONE, list.searchButton.getVisibility());
        list.recyclerView.scrollBy(0, -300);
        // The button shows again as the move-up animation starts.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, list.searchButton.getVisibility());

        // Selecting a row starts the action mode, which keeps the button hidden whichever way the
        // list scrolls.
        rows(list).getChildAt(0).findViewById(R.id.photo).performClick();
        list.recyclerView.scrollBy(0, 300);
        list.recyclerView.scrollBy(0, -300);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, list.searchButton.getVisibility());
    }
}
