package polis.app.callrecorder.pro.recordings;

import android.os.Bundle;
import android.support.v4.app.l;
import android.support.v7.a.f;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import polis.app.callrecorder.pro.R;
import polis.app.callrecorder.pro.data.AppSettings;

/**
 * Uses the no-data layout. It mirrors the recording toggle in the action bar and shows text that
 * matches its state.
 */
public class EmptyRecordsFragment extends l {

    AppSettings settings;

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
    }


    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_main_no_data, container, false);

        // Initialize preferences
        settings = AppSettings.getInstance();
        settings.init(view.getContext());

        // Obtain the current recording status
        final boolean serviceEnabledCheckBox = settings.isRecordingEnabled();

        // Fetch the checkbox and update its state
        android.support.v7.a.a_2 actionBar = ((f) i()).f();
        if (actionBar != null) {
            // Fetch the checkbox and update its state
            final CheckBox Ch = (CheckBox) actionBar.a().findViewById(R.id.ch_status);
            Ch.setChecked(serviceEnabledCheckBox);
            // The first text is set only when an action bar exists, because it sits in the same
            // branch as the checkbox.
            updateEmptyText(serviceEnabledCheckBox, view);
            // Setup the listener for the checkbox
            Ch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    settings.setRecordingEnabled(isChecked);
                    // The setting and the text change together, so the message always matches the
                    // stored state.
                    updateEmptyText(isChecked, view);
                }
            });
        }

        return view;
    }


    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);
        d(true);
    }


    /**
     * on == true picks the start_recording strings; false picks the stop_recording strings.
     */
    private void updateEmptyText(boolean on, View view) {
        // Only update when the fragment is added to its activity
        if (m()) {
            TextView emptyData = (TextView) view.findViewById(R.id.text_emptydata);
            TextView emptyDataDetails = (TextView) view.findViewById(R.id.text_emptydata_details);
            if (on) {
                emptyData
                        .setText(a(R.string.start_recording));
                emptyDataDetails
                        .setText(a(R.string.start_recording_details));
            } else {
                emptyData
                        .setText(a(R.string.stop_recording));
                emptyDataDetails
                        .setText(a(R.string.stop_recording_details));
            }
        }
    }
}
