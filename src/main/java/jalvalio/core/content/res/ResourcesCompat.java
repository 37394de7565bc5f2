package jalvalio.core.content.res;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Build;

public final class ResourcesCompat {

    /**
     * Resolved against the theme from API 23 on; the older path ignores the theme.
     */
    public static ColorStateList getColorStateList(Resources resources, int id, Resources.Theme theme) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return resources.getColorStateList(id, theme);
        }
        // The one-argument form is the only one below API 23, where the theme argument goes
        // unused.
        return resources.getColorStateList(id);
    }
}
