/*
 * Checks that once an expired license is read, asking for a feature throws instead of answering.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import ly.img.android.AuthorizationException;
import ly.img.android.Feature;
import ly.img.android.LicenseInvalidException;

public class ExpiredTest extends LicenseCase {

    @Test
    public void expiredLicenseAnswersNoFeature() {
        authorize("expired.json");

        // The exception's message must be the expiry reason; FILTER is only the feature asked.
        assertEquals(LicenseInvalidException.EXPIRED_MASSAGE,
                assertThrows(AuthorizationException.class, () -> manager.hasFeature(Feature.FILTER)).getMessage());
    }
}
