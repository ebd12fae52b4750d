/*
 * Entry activity. It sets the action bar to a custom status layout and, only on first creation,
 * picks the screen fragment. It reads the query from an ACTION_SEARCH intent and checks the
 * database for any rows. It shows EmptyRecordsFragment only for a non-search launch with no
 * recordings, and RecordingsListFragment otherwise. Either fragment receives the query as its
 * "query" argument.
 */
package polis.app.callrecorder.pro.passcode;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import polis.app.callrecorder.pro.R;
import polis.app.callrecorder.pro.data.RecordingsDatabase;
import polis.app.callrecorder.pro.recordings.EmptyRecordsFragment;
import polis.app.callrecorder.pro.recordings.RecordingsListFragment;

/**
 * The launcher and search activity. It puts the recording toggle into the action bar and shows
 * the recordings, or the empty screen when there are none and this is no search.
 */
public class PasscodeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passcode);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_status);
        }

        // On recreation the fragment manager restores the earlier fragment, so adding another here
        // would stack a second one in the container.
        if (savedInstanceState == null) {
            // An empty query tells the list fragment that this is no search.
            String query = "";
            boolean search = Intent.ACTION_SEARCH.equals(getIntent().getAction());
            if (search)
                query = getIntent().getStringExtra(SearchManager.QUERY);

            RecordingsDatabase db = new RecordingsDatabase(getApplicationContext());
            boolean empty = db.getAllRecordings().isEmpty();
            db.close();

            Fragment fragment = empty && !search
                    ? new EmptyRecordsFragment() : new RecordingsListFragment();
            Bundle arguments = new Bundle();
            arguments.putString("query", query);
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }
}
