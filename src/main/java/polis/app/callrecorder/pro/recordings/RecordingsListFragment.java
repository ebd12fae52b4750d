package polis.app.callrecorder.pro.recordings;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import polis.app.callrecorder.pro.R;
import polis.app.callrecorder.pro.data.AppSettings;
import polis.app.callrecorder.pro.data.Recording;
import polis.app.callrecorder.pro.data.RecordingsDatabase;
import polis.app.callrecorder.pro.storage.StorageScanner;

/**
 * Lists saved recordings. It also listens for storage scans so that files found on disk appear
 * once a scan finishes.
 */
public class RecordingsListFragment extends Fragment
        implements StorageScanner.OnScanListener {

    AppSettings settings;
    RecordingsAdapter adapter;
    /**
     * The adapter shares these two lists. They are refilled in place with clear/addAll and never
     * reassigned, so the adapter keeps seeing the same objects.
     */
    List<Recording> records = new ArrayList<>();
    List<Recording> selectedRecords = new ArrayList<>();
    RecyclerView recyclerView;
    String query = "";
    ImageButton searchButton;


    /**
     * Replaces the list contents with every row in the database. It does not notify the adapter;
     * callers do that.
     */
    private void loadRecords() {
        // Only load when the fragment is added to its activity
        if (isAdded()) {
            // A new database helper is opened for each load and closed straight after the copy.
            RecordingsDatabase db = new RecordingsDatabase(getActivity().getApplicationContext());
            records.clear();
            records.addAll(db.getAllRecordings());
            db.close();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_main_list, container, false);

        // Initialize preferences
        settings = AppSettings.getInstance();
        settings.init(view.getContext());

        // Obtain the current recording status
        final boolean recordingEnabled = settings.isRecordingEnabled();

        // Fetch the checkbox and update its state
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            // Fetch the checkbox and update its state
            final CheckBox checkBox = (CheckBox) actionBar.getCustomView().findViewById(R.id.ch_status);
            // The stored state is applied before the listener is attached, so restoring it does
            // not write it back to the settings.
            checkBox.setChecked(recordingEnabled);
            // Setup the listener for the checkbox
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    settings.setRecordingEnabled(isChecked);
                }
            });
        }

        // Hint layout, shown until the user closes it
        final FrameLayout hintLayout = (FrameLayout) view.findViewById(R.id.frame_layout_hint_tap_on_photo);

        // Check if we should show the hint
        if (settings.isHintEnabled()) {
            // The settings say we should show the hint
            hintLayout.setVisibility(View.VISIBLE);
        } else {
            // Hide the hint
            hintLayout.setVisibility(View.GONE);
        }

        // Set the 'Close' button to dismiss the hint layout
        ImageButton button = (ImageButton) view.findViewById(R.id.button_close_hint);
        button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Turning the hint off is stored in the settings, so it stays hidden the next time
                // this view is created.
                settings.setHintEnabled(false);
                hintLayout.setVisibility(View.GONE);
            }
        });

        // Init buttons etc
        searchButton = (ImageButton) view.findViewById(R.id.search);
        // Setup the listener for the search button
        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getActivity().onSearchRequested();
            }
        });

        // Check if this is a search query
        query = getArguments().getString("query");
        // With a non-empty query, only matching rows are shown and no storage scan runs. Otherwise
        // all rows are loaded and a scan looks for files not yet in the database.
        if (query != null && !query.isEmpty()) {
            // Load the records filtered by query
            searchRecords(query);
        } else {
            // Otherwise just load the records from the database
            loadRecords();
            // and check if there are any new files to be added to the database
            new StorageScanner(view.getContext(),
                    (Activity) view.getContext(), this).scan(true);
        }

        // Initialize Recycler view
        recyclerView = (RecyclerView) view.findViewById(R.id.recordList);
        adapter = new RecordingsAdapter(getActivity(), records, selectedRecords, searchButton);
        LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Hide or show the search button while scrolling the list of records
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Scrolling down hides the search button. The visibility check keeps the animation
                // from restarting on every scroll event.
                if (dy > 0
                        && searchButton.getVisibility() != View.GONE) {
                    Animation anim = AnimationUtils.loadAnimation(view.getContext(), R.anim.move_down);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            searchButton.clearAnimation();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                    });
                    searchButton.startAnimation(anim);
                    // GONE is set at once while the move-down animation still plays on the view.
                    // clearAnimation at its end leaves the button hidden.
                    searchButton.setVisibility(View.GONE);
                }

                // Scrolling up shows the button again, but only while adapter.actionMode is null.
                if (dy < 0
                        && searchButton.getVisibility() != View.VISIBLE
                        && adapter.actionMode == null) {
                    Animation anim = AnimationUtils.loadAnimation(view.getContext(), R.anim.move_up);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            searchButton.clearAnimation();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationStart(Animation animation) {
                            // The button becomes visible when the move-up animation starts, so it
                            // is seen sliding in.
                            searchButton.setVisibility(View.VISIBLE);
                        }
                    });
                    searchButton.startAnimation(anim);
                }
            }
        });

        return view;
    }


    @Override
    public void onScanFinished() {
        // Re-load the records cache
        loadRecords();
        // Notify the change
        adapter.notifyDataSetChanged();
    }


    /**
     * Refills the shared list in place with the database's matches for query. The adapter is not
     * notified here.
     */
    public void searchRecords(String query) {
        RecordingsDatabase db = new RecordingsDatabase(getActivity().getApplicationContext());
        records.clear();
        records.addAll(db.searchRecordings(query));
        db.close();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Delete the selected records
        RecordingsDatabase db = new RecordingsDatabase(getActivity().getApplicationContext());
        // The row is removed whatever File.delete returns.
        for (Recording selectedRecord : selectedRecords) {
            // Delete them from the file system
            new File(selectedRecord.getFilePath()).delete();
            // and from the database
            db.deleteRecording(selectedRecord);
        }
        // Emptying the selection keeps the same recordings from being deleted again on a later
        // call.
        if (!selectedRecords.isEmpty())
            selectedRecords.clear();
        db.close();
    }

}
