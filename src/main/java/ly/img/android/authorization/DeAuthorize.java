package ly.img.android.authorization;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import ly.img.android.PESDK;

/**
 * Tells the user that a license domain no longer authorizes this app.
 */
final class DeAuthorize {

    private static final String MESSAGE = "The license of this app is no longer authorized.";

    /**
     * Returns at once, and the toast shows only when the main looper runs the posted task.
     */
    static void deAuthorize() {
        // Called from a network thread, so the toast is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PESDK.getAppContext(), MESSAGE, Toast.LENGTH_LONG).show();
            }
        });
    }
}
