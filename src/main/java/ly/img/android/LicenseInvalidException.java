/*
 * Checked exception carrying a readable reason why a license was rejected. The reason texts are
 * shared constants so that callers pass one of them as the detail message.
 */
package ly.img.android;

/**
 * Exception thrown in the case the LICENSE file is not valid.
 */
public class LicenseInvalidException extends Exception {

    public static final String EXPIRED_MASSAGE = "Your PESDK license is expired.";
    public static final String EXPIRED_EXPIRE_SOON = "Your PESDK license expire soon at: ";
    public static final String JSON_PARSE_ERROR_MASSAGE = "The license file could not be parsed.";
    public static final String NOT_MATCH_CONTENT_MASSAGE = "The license signature does not match its content.";
    public static final String NOT_COVER_ANDROID_PLATFORM = "The given license does not cover the Android platform.";
    public static final String NOT_COVER_APP_ID = "The given license does not cover the current app.";

    public LicenseInvalidException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Keeps the underlying failure, such as a JSON parse error, as the cause alongside the
     * message.
     */
    public LicenseInvalidException(String detailMessage, Exception exception) {
        super(detailMessage, exception);
    }
}
