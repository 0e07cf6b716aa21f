// Stand-in for androidx.core's ActivityCompat (androidx.core is not practical here): the permission
// check is handed on to the Context.
package androidx.core.app;

import android.content.Context;

public class ActivityCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
