/*
 * Stand-in for the support library's LinearLayoutManager. The RecyclerView stand-in always lays
 * its rows out vertically, so this only carries the type.
 */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager {

    public LinearLayoutManager(Context context) {
    }
}
