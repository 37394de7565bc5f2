package jalvalio.core.app;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Each from call wraps the system notification service in a new instance.
 */
public final class NotificationManagerCompat {

    private final NotificationManager mNotificationManager;

    private NotificationManagerCompat(Context context) {
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationManagerCompat from(Context context) {
        return new NotificationManagerCompat(context);
    }

    /**
     * The platform answers from API 24 on; below it notifications count as enabled.
     */
    public boolean areNotificationsEnabled() {
        // NotificationManager.areNotificationsEnabled only exists from API 24, hence the guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return mNotificationManager.areNotificationsEnabled();
        }
        return true;
    }
}
