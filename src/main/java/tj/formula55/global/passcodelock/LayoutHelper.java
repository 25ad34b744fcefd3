/*
 * Reads the screen-size bits of a Configuration and locks small and normal screens to portrait;
 * large and extra-large screens are left unlocked.
 */
package tj.formula55.global.passcodelock;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

public class LayoutHelper {

    /** Holds phones (screens smaller than large) in portrait; larger screens rotate freely. */
    public static void checkDisplaySize(Activity activity, Configuration configuration) {
        // The mask removes the other screenLayout bits and leaves a size value ordered small <
        // normal < large < xlarge. A normal phone's value is below LARGE, so it gets portrait; an
        // undefined size (0) does too.
        int size = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (size < Configuration.SCREENLAYOUT_SIZE_LARGE) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
