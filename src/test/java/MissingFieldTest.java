/*
 * Checks that a license file lacking a required field is refused with the JSON parse error reason.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import ly.img.android.LicenseInvalidException;

public class MissingFieldTest extends LicenseCase {

    @Test
    public void licenseLackingARequiredFieldIsRefused() {
        assertEquals(LicenseInvalidException.JSON_PARSE_ERROR_MASSAGE, authorize("missing_field.json").getMessage());
    }
}
