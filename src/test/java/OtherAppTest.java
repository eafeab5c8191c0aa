/*
 * Checks that a license naming another app identifier is refused with the app-id reason.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import ly.img.android.LicenseInvalidException;

public class OtherAppTest extends LicenseCase {

    @Test
    public void licenseForAnotherAppIsRefused() {
        assertEquals(LicenseInvalidException.NOT_COVER_APP_ID, authorize("other_app.json").getMessage());
    }
}
