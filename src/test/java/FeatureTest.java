/*
 * Reads the LICENSE file, whose signature doesn't verify, and checks the refusal and the feature
 * answers given afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ly.img.android.Feature;
import ly.img.android.LicenseInvalidException;

public class FeatureTest extends LicenseCase {

    @Test
    public void unverifiedSignatureIsRefused() {
        assertEquals(LicenseInvalidException.NOT_MATCH_CONTENT_MASSAGE, authorize("LICENSE").getMessage());
    }

    @Test
    public void refusedLicenseStillAnswersWhichFeaturesItLists() {
        authorize("LICENSE");

        // Despite the refusal, hasFeature still answers from the listed features: FILTER and TEXT
        // yes, BRUSH no.
        assertTrue(manager.hasFeature(Feature.FILTER));
        assertTrue(manager.hasFeature(Feature.TEXT));
        assertFalse(manager.hasFeature(Feature.BRUSH));
    }
}
