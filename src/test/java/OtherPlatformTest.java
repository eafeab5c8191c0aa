/*
 * Checks that a non-android license is refused with the platform reason, the first rule
 * LicenseChecker applies.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import ly.img.android.LicenseInvalidException;

public class OtherPlatformTest extends LicenseCase {

    @Test
    public void licenseForAnotherPlatformIsRefused() {
        assertEquals(LicenseInvalidException.NOT_COVER_ANDROID_PLATFORM, authorize("other_platform.json").getMessage());
    }
}
