/*
 * Stand-in for the support library's ActionBar under the short name the app calls it by. No
 * registry serves it, so it wraps android.app.ActionBar.
 */
package android.support.v7.a;

import android.app.ActionBar;
import android.view.View;

public class a_2 {
    private final ActionBar actionBar;

    public a_2(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** getCustomView */
    public View a() {
        return actionBar.getCustomView();
    }
}
