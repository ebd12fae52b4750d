/*
 * RecyclerView adapter over a list that the fragment owns; it also serves as the ActionMode
 * callback for multi-select. Tapping a photo flips that recording's id in selection. The first tap
 * starts the action mode and hides the search button; emptying the selection ends the mode. Delete
 * moves the selected recordings from records into selectedRecords and finishes the mode.
 * onDestroyActionMode then clears the selection, shows the button and redraws every row. Each bind
 * looks up the contact name and photo anew.
 */
package polis.app.callrecorder.pro.recordings;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import polis.app.callrecorder.pro.R;
import polis.app.callrecorder.pro.data.CallerInfo;
import polis.app.callrecorder.pro.data.Recording;

/**
 * Shows a row per recording. Tapping a row's photo selects it; while rows are selected the
 * activity's action mode offers to delete them. Deleted rows go to selectedRecords, whose files
 * and rows the fragment removes when it pauses.
 */
public class RecordingsAdapter extends RecyclerView.Adapter<RecordingsAdapter.Row>
        implements ActionMode.Callback {

    private final Activity activity;
    private final List<Recording> records;
    /**
     * Shared with the fragment; this adapter only appends to it.
     */
    private final List<Recording> selectedRecords;
    private final ImageButton searchButton;
    private final CallerInfo callerInfo;
    /** The ids of the rows selected in the action mode. */
    private final Set<Integer> selection = new HashSet<>();
    /** Null outside the action mode. */
    ActionMode actionMode;


    public RecordingsAdapter(Activity activity, List<Recording> records,
                             List<Recording> selectedRecords, ImageButton searchButton) {
        this.activity = activity;
        this.records = records;
        this.selectedRecords = selectedRecords;
        this.searchButton = searchButton;
        this.callerInfo = new CallerInfo(activity);
    }


    static class Row extends RecyclerView.ViewHolder {
        final ImageView photo;
        final TextView caller;
        final TextView date;
        final TextView direction;

        Row(View itemView) {
            super(itemView);
            photo = (ImageView) itemView.findViewById(R.id.photo);
            caller = (TextView) itemView.findViewById(R.id.caller);
            date = (TextView) itemView.findViewById(R.id.date);
            direction = (TextView) itemView.findViewById(R.id.direction);
        }
    }


    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Row(LayoutInflater.from(activity).inflate(R.layout.recording_item, parent, false));
    }


    @Override
    public void onBindViewHolder(Row row, int position) {
        final Recording recording = records.get(position);
        String number = recording.getPhoneNumber();
        String caller = callerInfo.getContactName(number);
        // A stored number of "hidden" overrides any contact name; otherwise a number with no
        // contact is shown as itself. Example: 5550001 with no contact shows "5550001".
        if (number.equals("hidden"))
            caller = activity.getString(R.string.hidden);
        else if (caller.equals("unknown"))
            caller = number;
        row.caller.setText(caller);
        // callTime is read as epoch milliseconds and formatted in the device's locale.
        row.date.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(recording.getCallTime()));
        row.direction.setText(recording.getCallState());

        // The photo is looked up even for selected rows, where the checkbox image replaces it.
        Bitmap photo = callerInfo.getContactPhoto(number);
        if (selection.contains(recording.getId()))
            row.photo.setImageResource(android.R.drawable.checkbox_on_background);
        else if (photo != null)
            row.photo.setImageBitmap(photo);
        else
            row.photo.setImageResource(android.R.drawable.ic_menu_call);
        row.photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle(recording);
            }
        });
    }


    @Override
    public int getItemCount() {
        return records.size();
    }


    private void toggle(Recording recording) {
        // Set.remove returns false when the id was absent, so this one call deselects a selected
        // row and otherwise selects it.
        if (!selection.remove(recording.getId()))
            selection.add(recording.getId());
        if (actionMode == null) {
            // Activity.startActionMode calls onCreateActionMode on this callback. The returned
            // mode is kept so that later taps, and the tests, can reach it.
            actionMode = activity.startActionMode(this);
            searchButton.setVisibility(View.GONE);
        } else if (selection.isEmpty()) {
            // Ending the mode refills the rows.
            actionMode.finish();
            // onDestroyActionMode already calls notifyDataSetChanged, so returning here avoids a
            // second redraw.
            return;
        }
        // The full redraw swaps the photo and the checkbox image on the toggled row.
        notifyDataSetChanged();
    }


    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.menu_recordings_selected, menu);
        return true;
    }


    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False tells the framework that the menu needed no update after creation.
        return false;
    }


    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Any other item is left unhandled, so the mode stays open.
        if (item.getItemId() != R.id.action_delete)
            return false;
        // The iterator's remove lets rows be dropped during the walk without a
        // ConcurrentModificationException. The shared records list shrinks, and that list is what
        // the screen shows.
        for (Iterator<Recording> it = records.iterator(); it.hasNext(); ) {
            Recording recording = it.next();
            if (selection.contains(recording.getId())) {
                selectedRecords.add(recording);
                it.remove();
            }
        }
        // Finishing ends the mode, and its destroy callback redraws the now shorter list.
        mode.finish();
        return true;
    }


    @Override
    public void onDestroyActionMode(ActionMode mode) {
        selection.clear();
        actionMode = null;
        searchButton.setVisibility(View.VISIBLE);
        notifyDataSetChanged();
    }
}
