/*
 * Checks that edits are neither reported nor stored when one comes before any license is read and
 * another after an enterprise license is read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;

import org.junit.Test;

public class EnterpriseTest extends LicenseCase {

    @Test
    public void nothingIsSentBeforeALicenseIsReadNorForAnEnterpriseLicense() throws Exception {
        LicenseServer server = new LicenseServer(STAND_IN_PORT);
        try {
            // No license has been read yet at this point.
            manager.incrementEditCount();
            authorize("enterprise.json");
            manager.incrementEditCount();
            awaitReports();
        } finally {
            server.stop();
        }
        // An empty list means no /track request reached the server.
        assertEquals(List.of(), server.queries());
        assertFalse(preferences().contains("edit_count"));
    }
}
