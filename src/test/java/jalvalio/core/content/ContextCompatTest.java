package jalvalio.core.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContextCompatTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void checkSelfPermissionAnswersGrantedDeniedAndRejectsNull() {
        shadowOf(context).grantPermissions("android.permission.INTERNET");
        // 0 and -1 are PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED.
        assertEquals(0, ContextCompat.checkSelfPermission(context, "android.permission.INTERNET"));
        assertEquals(-1, ContextCompat.checkSelfPermission(context, "android.permission.CAMERA"));
        try {
            ContextCompat.checkSelfPermission(context, null);
            fail();
        } catch (NullPointerException e) {
            // The exact message is checked, so rewording it in ContextCompat fails this test.
            assertEquals("permission must be non-null", e.getMessage());
        }
    }

    @Test
    public void resourceLookUpsServeFrameworkIds() {
        assertEquals(0xffcc0000, ContextCompat.getColor(context, android.R.color.holo_red_dark));
        assertEquals(Color.WHITE, ContextCompat.getColorStateList(context, android.R.color.white).getDefaultColor());
        // primary_text_dark is a selector, so its list is stateful; white is a single color.
        assertTrue(ContextCompat.getColorStateList(context, android.R.color.primary_text_dark).isStateful());
        assertEquals(Color.BLACK, ((ColorDrawable) ContextCompat.getDrawable(context, android.R.color.black)).getColor());
    }

    @Test
    public void startActivitiesStartsEachIntent() {
        // Starting from an application context needs FLAG_ACTIVITY_NEW_TASK on the first intent.
        Intent first = new Intent(Intent.ACTION_VIEW, Uri.parse("fast://first")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent second = new Intent(Intent.ACTION_VIEW, Uri.parse("fast://second"));
        assertTrue(ContextCompat.startActivities(context, new Intent[]{first, second}, null));
        // Robolectric hands the started intents back newest first.
        assertEquals("fast://second", shadowOf(context).getNextStartedActivity().getDataString());
        assertEquals("fast://first", shadowOf(context).getNextStartedActivity().getDataString());
    }
}
