/*
 * Stand-in for the support library's AppCompatActivity under the short name the app calls it by.
 * No registry serves it, so it is a plain android.app.Activity.
 */
package android.support.v7.a;

import android.app.ActionBar;
import android.app.Activity;

public class f extends Activity {

    /** getSupportActionBar: null without an action bar */
    public a_2 f() {
        ActionBar actionBar = getActionBar();
        return actionBar == null ? null : new a_2(actionBar);
    }
}
