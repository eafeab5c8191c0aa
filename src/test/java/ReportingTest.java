/*
 * Checks edit counting after the LICENSE file is read: counts build up in preferences while no
 * server answers, go out with the next edit once one does, then reset as the answer becomes the
 * state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import ly.img.android.authorization.AuthorizationManager.AuthorizationState;
import ly.img.android.authorization.BuildConfig;

public class ReportingTest extends LicenseCase {

    @Test
    public void editsAccumulateUntilADomainAnswersThenTheStateIsStored() throws Exception {
        authorize("LICENSE");
        // No domain has answered yet.
        assertEquals(AuthorizationState.UNKNOWN, manager.getAuthorizationState());

        manager.incrementEditCount();
        manager.incrementEditCount();
        awaitReports();
        // With nothing listening on the port, both edits stay counted in preferences.
        assertEquals(2, preferences().getInt("edit_count", -1));

        LicenseServer server = new LicenseServer(STAND_IN_PORT);
        try {
            manager.incrementEditCount();
            awaitReports();
        } finally {
            server.stop();
        }
        // The third edit sends the running total of three, not just one.
        assertEquals(List.of("apiKey=token&version=" + BuildConfig.VERSION_NAME + "&count=3"), server.queries());
        assertEquals(AuthorizationState.UNAUTHORIZED, manager.getAuthorizationState());
        assertEquals(0, preferences().getInt("edit_count", -1));

        // The toast is posted to the main looper, so it appears only once that looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("no longer authorized"));
    }

    @Test
    public void negativeStoredCountRestartsAtOne() throws Exception {
        authorize("LICENSE");
        // A negative stored count makes the next edit log a warning under the PESDK tag and
        // restart counting, leaving 1.
        preferences().edit().putInt("edit_count", -5).commit();

        manager.incrementEditCount();
        awaitReports();

        assertEquals(1, preferences().getInt("edit_count", -1));
        assertEquals("Please, do not hack the licence check photoeditorsdk.com",
                ShadowLog.getLogsForTag("PESDK").get(0).msg);
    }
}
