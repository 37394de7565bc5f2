package jalvalio.core.content;

import android.content.Context;
import android.content.Intent;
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

    /**
     * Returns 0 when granted and -1 when denied, the same values Context.checkPermission uses; a
     * null permission fails at the precondition.
     */
    public static int checkSelfPermission(Context context, String str) {
        Preconditions.checkNotNull(str, "permission must be non-null");
        // Before API 33 the notification permission can't be checked as a runtime grant, so the
        // answer comes from whether notifications are enabled.
        if (Build.VERSION.SDK_INT < 33 && TextUtils.equals("android.permission.POST_NOTIFICATIONS", str)) {
            return NotificationManagerCompat.from(context).areNotificationsEnabled() ? 0 : -1;
        }
        return context.checkPermission(str, android.os.Process.myPid(), android.os.Process.myUid());
    }

    /**
     * Loads a drawable by resource id and picks the platform call that exists on the running API
     * level.
     */
    public static Drawable getDrawable(Context context, int i) {
        if (Build.VERSION.SDK_INT >= 21) {
            return Api21Impl.getDrawable(context, i);
        }
        if (Build.VERSION.SDK_INT < 16) {
            // resolve the resource reference to its target id before loading
            synchronized (sLock) {
                if (sTypedValue == null) {
                    sTypedValue = new TypedValue();
                }
                // Passing true resolves references, so resourceId ends up as the final target id
                // and not the alias.
                context.getResources().getValue(i, sTypedValue, true);
                i = sTypedValue.resourceId;
            }
        }
        return context.getResources().getDrawable(i);
    }

    /**
     * Always returns true; a failure to start surfaces as an exception from the platform call.
     */
    public static boolean startActivities(Context context, Intent[] intentArr, Bundle bundle) {
        if (Build.VERSION.SDK_INT >= 16) {
            Api16Impl.startActivities(context, intentArr, bundle);
            return true;
        }
        // Before API 16 there is no overload taking options, so the bundle is dropped.
        context.startActivities(intentArr);
        return true;
    }

    static class Api16Impl {
        static void startActivities(Context context, Intent[] intentArr, Bundle bundle) {
            context.startActivities(intentArr, bundle);
        }
    }

    public static ColorStateList getColorStateList(Context context, int i) {
        return ResourcesCompat.getColorStateList(context.getResources(), i, context.getTheme());
    }

    /**
     * Colors are resolved against the theme only from API 23 on; the older path ignores the theme.
     */
    public static int getColor(Context context, int i) {
        if (Build.VERSION.SDK_INT >= 23) {
            return Api23Impl.getColor(context, i);
        }
        return context.getResources().getColor(i);
    }

    static class Api21Impl {
        static Drawable getDrawable(Context context, int i) {
            return context.getDrawable(i);
        }
    }

    static class Api23Impl {
        static int getColor(Context context, int i) {
            return context.getColor(i);
        }
    }
}
