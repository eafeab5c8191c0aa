package ly.img.android.authorization.licensing;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import ly.img.android.LicenseInvalidException;
import ly.img.android.PESDK_STATIC_METHODS;

/**
 * Checks a parsed license against the platform, the current app and its signature.
 */
public final class LicenseChecker {

    private static final String PLATFORM = "android";
    private static final String CHARSET = "UTF-8";
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    private static final String KEY_ALGORITHM = "RSA";
    /**
     * Stand-in for the license issuer's RSA public key (X.509, Base64). Its private half is kept
     * nowhere, so no license verifies against it.
     */
    private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAn+zX+fmgt8N/ZBsqE6GwKgaFQHuNpvlL9YFSvdbVvek8LFXBv5hUO2qJNv4fdWGF7bPDdcXnyBEawp7upZerIM9IflFe1ZNX4KGcAkdFCBIh63BTzXaozbR4SWpsdXnD7vENnF7Knyb6dyOFcpEvas93FHmWAp4Z3f5Xl3eZ3c4QwzV7rkKOG5k/rHcGuBYgkU8UvDSxdUzKGXS4FzFiYFI35Re6PjqTTHpbhCcbHI9tAN0GW4Gn1keMcU2JZaN2LHkrVbHroZ+KxD+mMGLTHDesQXAtXXmI2x1shJaRgbYAlcJ506GZ9+LqLC4mQYjo/xzKldhIfHmrs6+jKqmsWwIDAQAB";

    /**
     * The rules run in order and the first one that fails gives the reason.
     */
    public CheckLicenseResult checkLicense(License license) {
        // Case is ignored, and a null platform fails this rule rather than throwing.
        if (!PLATFORM.equalsIgnoreCase(license.getPlatform())) {
            return new CheckLicenseResult(LicenseInvalidException.NOT_COVER_ANDROID_PLATFORM);
        }
        // Runs before the signature check, so a license for another app reports NOT_COVER_APP_ID
        // even if its signature is bad too.
        if (!license.hasAppIdentifier(PESDK_STATIC_METHODS.getPackageName())) {
            return new CheckLicenseResult(LicenseInvalidException.NOT_COVER_APP_ID);
        }
        // NOT_MATCH_CONTENT_MASSAGE is given only when platform and app id have both passed.
        if (!isSignatureValid(license)) {
            return new CheckLicenseResult(LicenseInvalidException.NOT_MATCH_CONTENT_MASSAGE);
        }
        // A null reason is what makes isLicenseValid true.
        return new CheckLicenseResult(null);
    }

    /**
     * Verifies the license text without its signature, as UTF-8 bytes, against the Base64
     * signature. Any exception returns false.
     */
    private static boolean isSignatureValid(License license) {
        try {
            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initVerify(KeyFactory.getInstance(KEY_ALGORITHM)
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT))));
            signature.update(license.getLicenseStringWithoutSignature().getBytes(CHARSET));
            return signature.verify(Base64.decode(license.getSignature(), Base64.DEFAULT));
        } catch (Exception e) {
            // bad Base64 or any verification error counts as a mismatch
            return false;
        }
    }

    public static final class CheckLicenseResult {

        private final String invalidationReason;

        private CheckLicenseResult(String invalidationReason) {
            this.invalidationReason = invalidationReason;
        }

        public boolean isLicenseValid() {
            return invalidationReason == null;
        }

        public String getInvalidationReason() {
            return invalidationReason;
        }
    }
}
