import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ly.img.android.AuthorizationException;
import ly.img.android.PESDK;
import ly.img.android.PESDK_STATIC_METHODS;
import ly.img.android.authorization.AuthorizationManager;

/**
 * Starts each test as an app starts the library. A License can be read once per process, so each
 * test class runs in its own JVM and reads one license.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LicenseCase {

    /** Where the test licenses expect the license server stand-in. */
    static final int STAND_IN_PORT = 28451;

    /**
     * This is static, so it lasts across the tests of one JVM; non-null means a license was
     * already read.
     */
    private static AuthorizationException refusal;

    AuthorizationManager manager;

    @Before
    public void startApp() {
        // Runs before every test, so PESDK holds the Robolectric application before the manager or
        // preferences are used.
        PESDK.init(RuntimeEnvironment.getApplication());
        manager = AuthorizationManager.getInstance();
    }

    /** Reads the license on the first call in this process; gives why authorize() refused it. */
    AuthorizationException authorize(String licenseFilename) {
        // Only the first call reads a license, and later calls return that refusal whatever
        // filename they pass.
        if (refusal == null) {
            AuthorizationManager.licenseFilename = licenseFilename;
            // These tests expect every license to be refused, so an authorize that returns
            // normally fails the test.
            refusal = assertThrows(AuthorizationException.class, manager::authorize);
        }
        return refusal;
    }

    static SharedPreferences preferences() {
        return PESDK_STATIC_METHODS.getSharedPreferences(
                PESDK_STATIC_METHODS.getPackageName() + "_authorization_preferences", Context.MODE_PRIVATE);
    }

    /** Waits, bounded, for the threads that report edit counts. */
    static void awaitReports() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().endsWith("EditCountUpdateThread")) {
                // Each join waits at most 10 seconds, so a stuck report delays the test but cannot
                // hang it.
                thread.join(10_000);
            }
        }
    }
}
