package embedding;

import android.app.Activity;

/**
 * Stand-in for the Flutter host activity that runs the app's UI, which is not part of this code.
 * It is a plain Activity: MainActivity calls nothing beyond what Activity offers.
 */
public class HostActivity extends Activity {
}
