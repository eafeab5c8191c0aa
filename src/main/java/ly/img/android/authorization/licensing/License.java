/*
 * Reads a JSON license from the app's assets and extracts its fields, deriving expiry flags once
 * at construction time. The constructor loads the file as UTF-8 and keeps a copy of the text with
 * the signature part cut out. It then parses domains, owner, signature, app identifiers, expiry,
 * platform, API token, enterprise flag and feature list, turning any JSON error into a
 * LicenseInvalidException. Package-private getters expose the signature, the stripped text, the
 * owner, the platform and the identifier match. hasFeature refuses to answer once the license is
 * hard-expired, and only one instance can be built per process.
 */
package ly.img.android.authorization.licensing;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import ly.img.android.AuthorizationException;
import ly.img.android.Feature;
import ly.img.android.LicenseInvalidException;
import ly.img.android.PESDK;
import ly.img.android.PESDK_STATIC_METHODS;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class License {

    private final static String CHARSET = "UTF-8";
    private final static String ATTRIBUTE_NAME_OWNER = "owner";
    private final static String ATTRIBUTE_NAME_DOMAINS = "domains";
    private final static String ATTRIBUTE_NAME_SIGNATURE = "signature";
    private final static String ATTRIBUTE_NAME_EXPIRES_AT = "expires_at";
    private final static String ATTRIBUTE_NAME_APP_PLATFORM = "platform";
    private final static String ATTRIBUTE_NAME_APP_API_TOKEN = "api_token";
    private final static String ATTRIBUTE_NAME_APP_IDENTIFIERS = "app_identifiers";
    private final static String ATTRIBUTE_NAME_ENTERPRISE_FLAG = "enterprise_license";
    private final static String ATTRIBUTE_NAME_APP_AVAILABLE_ACTIONS = "features";
    private final static String QUOTE = "\"";
    /**
     * Counts constructions across the whole process; the constructor refuses to run once this is
     * nonzero.
     */
    private static volatile int count = 0;
    private final String[] domains;
    private final String owner;
    private final String signature;
    private final String[] appIdentifiers;
    private final String platform;
    private final String apiToken;
    private final String licenseStringWithoutSignature;
    private final boolean isEnterprise;
    private final boolean isSoftExpired;
    private final boolean isHardExpired;
    private final Feature[] availableActions;

    @Nullable
    public final boolean hasFeature(Feature feature) {
        if (isHardExpired) {
            throw new AuthorizationException(LicenseInvalidException.EXPIRED_MASSAGE);
        }

        for (int i = 0; i < availableActions.length; i++) {
            if (availableActions[i] == feature) {
                return true;
            }
        }
        return false;
    }

    public final boolean isEnterprise() {
        return isEnterprise;
    }

    /**
     * Reads the whole asset into a buffer sized by available() and decodes it as UTF-8.
     */
    private String readFile(String licenseFilename) throws IOException {
        InputStream is = PESDK_STATIC_METHODS.getAppResource().getAssets().open(licenseFilename);

        int size = is.available();

        byte[] buffer = new byte[size];

        is.read(buffer);

        is.close();

        return new String(buffer, CHARSET);
    }

    @Override
    protected final void finalize() throws Throwable {
        super.finalize();
        System.exit(0);
    }

    public License(@NonNull String licenseFilename) throws LicenseInvalidException, IOException {
        // A second construction in the same process is rejected with the signature-mismatch
        // message before the file is even read.
        if (count != 0) {
            throw new LicenseInvalidException(LicenseInvalidException.NOT_MATCH_CONTENT_MASSAGE);
        }
        ++count;

        String jsonString = readFile(licenseFilename);

        try {
            // Taken from the raw text before parsing, so it reflects the file's exact characters
            // rather than a re-serialized object.
            licenseStringWithoutSignature = jsonStringWithoutSignature(jsonString);

            JSONObject licenseObject = new JSONObject(jsonString);

            JSONArray domainArray = licenseObject.getJSONArray(ATTRIBUTE_NAME_DOMAINS);
            domains = new String[domainArray.length()];
            for(int i = 0; i < domains.length; i++) {
                domains[i] = domainArray.getString(i);
            }
            owner = licenseObject.getString(ATTRIBUTE_NAME_OWNER);
            // Line breaks are removed so that a signature wrapped over several lines compares as
            // one string.
            signature = normalizedSignature(licenseObject.getString(ATTRIBUTE_NAME_SIGNATURE));

            JSONArray appIdentifierJSONArray = licenseObject.getJSONArray(ATTRIBUTE_NAME_APP_IDENTIFIERS);
            appIdentifiers = new String[appIdentifierJSONArray.length()];
            for(int i = 0; i < appIdentifierJSONArray.length(); i++) {
                appIdentifiers[i] = appIdentifierJSONArray.getString(i);
            }

            // A missing expires_at means no expiry. Both values are in seconds; for example,
            // expiry 1,000,000 with now 850,000 gives 827,200 < 850,000, which is soft-expired,
            // and now 1,000,001 is hard-expired.
            final long expiresTime = licenseObject.has(ATTRIBUTE_NAME_EXPIRES_AT) ? licenseObject.getLong(ATTRIBUTE_NAME_EXPIRES_AT) : Long.MAX_VALUE;
            final long currentTime = new Date().getTime() / 1000;

            if (expiresTime < currentTime) {
                isHardExpired = true;
                isSoftExpired = false;
            } else {
                // both times are in seconds; warn two days ahead
                if ((expiresTime - (2 * 24 * 60 * 60)) < currentTime) {
                    isHardExpired = false;
                    isSoftExpired = true;
                    // The toast is posted to the main looper because the constructor may run on
                    // any thread; the expiry is multiplied back to milliseconds for display.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(
                                    PESDK.getAppContext(),
                                    LicenseInvalidException.EXPIRED_EXPIRE_SOON + new Date(expiresTime * 1000).toString(),
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    });
                } else {
                    isHardExpired = false;
                    isSoftExpired = false;
                }
            }

            platform = licenseObject.getString(ATTRIBUTE_NAME_APP_PLATFORM);
            apiToken = licenseObject.getString(ATTRIBUTE_NAME_APP_API_TOKEN);
            // The enterprise flag is required; if it is missing, a JSONException surfaces as the
            // parse-error message.
            isEnterprise = licenseObject.getBoolean(ATTRIBUTE_NAME_ENTERPRISE_FLAG);
            JSONArray availableActions = licenseObject.getJSONArray(ATTRIBUTE_NAME_APP_AVAILABLE_ACTIONS);
            this.availableActions = new Feature[availableActions.length()];
            for(int i = 0; i < availableActions.length(); i++) {
                this.availableActions[i] = Feature.parse(availableActions.getString(i));
            }
        } catch (JSONException e) {
            throw new LicenseInvalidException(LicenseInvalidException.JSON_PARSE_ERROR_MASSAGE, e);
        }
    }

    private String normalizedSignature(@NonNull String signature) {
        return signature.replace("\n", "").replace("\r", "");
    }

    /**
     * Finds the quoted "signature" key, steps back one character to the separator before it, and
     * deletes up to but not including the last character. For example, {"a":1,"signature":"X"}
     * (length 23) deletes indexes 6 to 21 and leaves {"a":1}. When the key is absent, it returns
     * an empty string.
     */
    private String jsonStringWithoutSignature(@NonNull String jsonString) {
        int signatureBeginIndex = jsonString.indexOf("\"" + ATTRIBUTE_NAME_SIGNATURE + "\"");
        if (signatureBeginIndex >= 0) {
            signatureBeginIndex -= 1;
            int signatureEndIndex = jsonString.length() - 1;

            StringBuilder stringBuilder = new StringBuilder(jsonString);
            stringBuilder.delete(signatureBeginIndex, signatureEndIndex);

            return stringBuilder.toString();
        }

        return "";
    }

    public final String[] getDomains() {
        return domains;
    }

    final String getLicenseStringWithoutSignature() {
        return licenseStringWithoutSignature;
    }

    final String getOwner() {
        return owner;
    }

    final String getSignature() {
        return signature;
    }

    /**
     * Identifiers are matched case-insensitively against the given one.
     */
    final boolean hasAppIdentifier(String appIdentifier) {
        for(int i = 0; i < appIdentifiers.length; i++) {
            if (appIdentifiers[i].equalsIgnoreCase(appIdentifier)) {
                return true;
            }
        }

        return false;
    }

    final String getPlatform() {
        return platform;
    }

    public final String getApiToken() {
        return apiToken;
    }
}
