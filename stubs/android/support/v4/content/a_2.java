/*
 * Stand-in for the support library's ContextCompat under the short name the app calls it by.
 * No registry serves it, so the permission check hands on to the framework.
 */
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class a_2 {

    /** checkSelfPermission */
    public static int b(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
