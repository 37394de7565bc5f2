/*
 * Static helpers that pick the platform call suited to the running API level for permission
 * checks, drawables, colors, color state lists and starting several activities. Most public
 * methods compare Build.VERSION.SDK_INT against a version code and delegate to a nested ApiNNImpl
 * class holding the call that exists only from that level, falling back to older Resources or
 * Context calls otherwise.
 */
package jalvalio.core.content;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;

import jalvalio.core.app.NotificationManagerCompat;
import jalvalio.core.content.res.ResourcesCompat;
import jalvalio.core.util.Preconditions;

public class ContextCompat {

    private static final Object sLock = new Object();
    private static final Object sResourceLock = new Object();
    private static TypedValue sTypedValue;

    public static int checkSelfPermission(Context context, String permission) {
        Preconditions.checkNotNull(permission, "permission must be non-null");
        // Before API 33 notifications need no runtime permission, so POST_NOTIFICATIONS counts as
        // granted exactly when notifications are enabled for the app.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && TextUtils.equals("android.permission.POST_NOTIFICATIONS", permission)) {
            return NotificationManagerCompat.from(context).areNotificationsEnabled()
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Other permissions are checked for this process's own pid and uid.
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
    }

    public static Drawable getDrawable(Context context, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return Api21Impl.getDrawable(context, id);
        }
        // Below API 16 the id is first resolved, following references, through one shared
        // TypedValue; the lock guards that shared object across threads.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // resolve the resource reference to its target id before loading
            synchronized (sLock) {
                if (sTypedValue == null) {
                    sTypedValue = new TypedValue();
                }
                context.getResources().getValue(id, sTypedValue, true);
                id = sTypedValue.resourceId;
            }
        }
        return context.getResources().getDrawable(id);
    }

    public static boolean startActivities(Context context, Intent[] intents, Bundle options) {
        // Returns true in both branches, whatever happens when the activities start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Api16Impl.startActivities(context, intents, options);
            return true;
        }
        // Before API 16 there is no overload taking options, so the options are dropped.
        context.startActivities(intents);
        return true;
    }

    static class Api16Impl {
        static void startActivities(Context context, Intent[] intents, Bundle options) {
            context.startActivities(intents, options);
        }
    }

    public static ColorStateList getColorStateList(Context context, int id) {
        return ResourcesCompat.getColorStateList(context.getResources(), id, context.getTheme());
    }

    public static int getColor(Context context, int id) {
        // From API 23 the color is resolved with the context's theme; earlier versions use the
        // Resources lookup without a theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Api23Impl.getColor(context, id);
        }
        return context.getResources().getColor(id);
    }

    static class Api21Impl {
        static Drawable getDrawable(Context context, int id) {
            return context.getDrawable(id);
        }
    }

    static class Api23Impl {
        static int getColor(Context context, int id) {
            return context.getColor(id);
        }
    }
}
