/*
 * Shows the empty-list screen and keeps its two texts in step with the recording switch in the
 * action bar's custom view. onCreateView reads the stored recording flag, checks the switch to
 * match it, fills the texts, and registers a listener that writes each toggle back to the settings
 * and refreshes the texts. While recording is enabled the texts show the start-recording strings;
 * otherwise they show the stop-recording strings.
 */
package polis.app.callrecorder.pro.recordings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import polis.app.callrecorder.pro.R;
import polis.app.callrecorder.pro.data.AppSettings;

public class EmptyRecordsFragment extends Fragment {

    /**
     * Shared settings instance, set in onCreateView and used later by the checkbox listener.
     */
    AppSettings settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_main_no_data, container, false);

        // Initialize preferences
        settings = AppSettings.getInstance();
        // init binds the settings to a context before any read, and the recording flag read next
        // depends on it.
        settings.init(view.getContext());

        // Obtain the current recording status
        final boolean recordingEnabled = settings.isRecordingEnabled();

        // Fetch the checkbox and update its state
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // Without a support action bar there is no switch, so the texts keep whatever the layout
        // gives them.
        if (actionBar != null) {
            // Fetch the checkbox and update its state
            final CheckBox checkBox = (CheckBox) actionBar.getCustomView().findViewById(R.id.ch_status);
            // The checked state is set before the listener is attached, so this sync does not
            // write back to the settings.
            checkBox.setChecked(recordingEnabled);
            updateEmptyText(recordingEnabled, view);
            // Setup the listener for the checkbox
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    settings.setRecordingEnabled(isChecked);
                    updateEmptyText(isChecked, view);
                }
            });
        }

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }


    /**
     * Picks the text pair from the flag: true gives the start-recording strings and false gives
     * the stop-recording ones. The isAdded check guards getString, which needs the fragment
     * attached to its activity.
     */
    private void updateEmptyText(boolean on, View view) {
        // Only update when the fragment is added to its activity
        if (isAdded()) {
            TextView emptyData = (TextView) view.findViewById(R.id.text_emptydata);
            TextView emptyDataDetails = (TextView) view.findViewById(R.id.text_emptydata_details);
            if (on) {
                emptyData
                        .setText(getString(R.string.start_recording));
                emptyDataDetails
                        .setText(getString(R.string.start_recording_details));
            } else {
                emptyData
                        .setText(getString(R.string.stop_recording));
                emptyDataDetails
                        .setText(getString(R.string.stop_recording_details));
            }
        }
    }
}
