package ly.img.android;

/**
 * Exception thrown when the SDK is not authorized, for example because the LICENSE file is missing,
 * invalid or expired.
 */
public class AuthorizationException extends RuntimeException {

    /**
     * A RuntimeException, so methods that throw it need no throws clause.
     */
    public AuthorizationException(String detailMessage) {
        super(detailMessage);
    }
}
