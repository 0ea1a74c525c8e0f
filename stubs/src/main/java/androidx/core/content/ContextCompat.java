package androidx.core.content;

import android.content.Context;
import android.os.Process;

/**
 * Stand-in, not part of the SDK: the one member of the AndroidX core library (which a game ships with) that the
 * SDK's PermissionUtils looks up by reflection to check a permission.
 */
public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
