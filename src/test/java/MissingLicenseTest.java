/*
 * Checks that a license file that can't be found is refused, shown as a toast and not looked for
 * again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ly.img.android.AuthorizationException;
import ly.img.android.LicenseInvalidException;

public class MissingLicenseTest extends LicenseCase {

    @Test
    public void missingLicenseIsRefusedWithAToastAndNotReadAgain() {
        String message = authorize("MISSING").getMessage();

        assertTrue(message.startsWith("Could not find"));
        // The toast shows the same text as the exception.
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        // A second authorize gives the signature reason, not the not-found message.
        assertEquals(LicenseInvalidException.NOT_MATCH_CONTENT_MASSAGE,
                assertThrows(AuthorizationException.class, manager::authorize).getMessage());
    }
}
