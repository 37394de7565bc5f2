package jalvalio.appcompat.app;

import android.app.Activity;

/**
 * Base class of the app's activities; they call nothing beyond Activity's own members.
 */
public class AppCompatActivity extends Activity {
}
