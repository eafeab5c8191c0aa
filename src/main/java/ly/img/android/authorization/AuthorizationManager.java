/*
 * Reads a license file from the app's assets, validates it, and keeps an authorization state and
 * an edit counter in the app's private shared preferences. authorize() stores the parsed license
 * in a static field, then starts a background thread that asks each license domain in turn over
 * HTTP whether the API token is authorized; the first domain that answers with usable JSON sets
 * the stored state. incrementEditCount() bumps the stored counter and reports it the same way,
 * resetting it to zero once a domain has answered. hasFeature and incrementEditCount rely on the
 * license that authorize() stored, so authorize() has to run first in non-debug builds.
 */
package ly.img.android.authorization;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import ly.img.android.AuthorizationException;
import ly.img.android.Feature;
import ly.img.android.LicenseInvalidException;
import ly.img.android.PESDK;
import ly.img.android.PESDK_STATIC_METHODS;
import ly.img.android.authorization.licensing.License;
import ly.img.android.authorization.licensing.LicenseChecker;

import org.json.JSONObject;

public final class AuthorizationManager {

    private static final String TAG = "PESDK";
    private static final String ERROR = "Could not find \"LICENSE\" file in assets folder. Please provide one.";
    private static final String COUNT_PARAM = "&count=";
    private static final String EDIT_COUNT_KEY = "edit_count";
    private static final String DOMAINS_REPLACER = "$DOMAIN$";
    private static final String API_TOKEN_REPLACE = "$API_TOKEN$";
    private static final String VERSION_REPLACE = "$VERSION$";
    /**
     * buildURL substitutes the domain, API token and version placeholders in this template, then
     * appends any extras such as the count parameter after the version.
     */
    private static final String AUTHORIZATION_URL = "$DOMAIN$/track?apiKey=$API_TOKEN$&version=$VERSION$";
    private static final String PLEASE_DO_NOT_HACK = "Please, do not hack the licence check photoeditorsdk.com";
    private static final String AUTHORIZED_JSON_KEY = "authorized";
    private static final String AUTHORIZATION_STATE_KEY = "authorization_state";
    private static final String AUTHORIZATION_PREFERENCES_SUFFIX = "_authorization_preferences";
    /**
     * The file name comes from the host app's package name, so each app keeps its own state and
     * counter.
     */
    private static final String AUTHORIZATION_PREFERENCES = PESDK_STATIC_METHODS.getPackageName() + AUTHORIZATION_PREFERENCES_SUFFIX;

    public static String licenseFilename = "LICENSE";

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static AuthorizationManager authorizationManager;

    /**
     * Stored in preferences by ordinal, so reordering the constants changes what stored values
     * mean; UNKNOWN is ordinal 0 and is what a missing value reads as.
     */
    public enum AuthorizationState{UNKNOWN, AUTHORIZED, UNAUTHORIZED};

    public static AuthorizationManager getInstance() {
        if (authorizationManager == null) {
            authorizationManager = new AuthorizationManager();
        }
        return authorizationManager;
    }

    /**
     * Method used to start a code that checks if the integration of the SDK is correct
     *
     * @throws AuthorizationException Gets thrown if a problem with reading the license file is occurred or the license is wrong
     */
    public final void authorize() throws AuthorizationException {
        // When BuildConfig.DEBUG is true, nothing is read or checked and the license field stays
        // null.
        if (!BuildConfig.DEBUG) {
            // License allows only one construction per process, so a second authorize() call fails
            // here with the signature-mismatch message.
            license = readLicense();
            // A failed check aborts with the checker's reason before any network thread is
            // started.
            LicenseChecker.CheckLicenseResult checkLicenseResult = licenseChecker.checkLicense(license);
            if (!checkLicenseResult.isLicenseValid()) {
                throw new AuthorizationException(checkLicenseResult.getInvalidationReason());
            }
            // The remote check runs off the calling thread, so authorize returns before the stored
            // state changes.
            new AuthorizationCheckThread(license.getDomains(), license.getApiToken()).start();
        }
    }

    /**
     * Method used to identify if the authorized license have the requested feature
     *
     * @param feature The feature to look up
     * @return Returns true if the given feature is available in the license file
     */
    public final boolean hasFeature(Feature feature) {
        if (BuildConfig.DEBUG) {
            return true;
        } else {
            // Delegates to License.hasFeature, which throws AuthorizationException once the
            // license is hard-expired.
            return license.hasFeature(feature);
        }
    }

    private static final LicenseChecker licenseChecker = new LicenseChecker();

    public final AuthorizationState getAuthorizationState() {
        if (BuildConfig.DEBUG) {
            return AuthorizationState.AUTHORIZED;
        } else {
            final SharedPreferences prefs = PESDK_STATIC_METHODS.getSharedPreferences(AUTHORIZATION_PREFERENCES, Context.MODE_PRIVATE);

            // Indexes values() by the stored ordinal; with nothing stored, 0 gives UNKNOWN.
            final int state = prefs.getInt(AUTHORIZATION_STATE_KEY, 0);
            return AuthorizationState.values()[state];
        }
    }

    /**
     * Increments the edit count in the shared preferences and reports it to the license domains.
     */
    public final void incrementEditCount() {
        // Outside debug builds, the method ends before the counter is touched when no license has
        // been stored yet or the license is an enterprise one.
        if (BuildConfig.DEBUG) {
            // do nothing
        } else if (license == null || license.isEnterprise()) {
            return;
        }

        SharedPreferences prefs = PESDK_STATIC_METHODS.getSharedPreferences(AUTHORIZATION_PREFERENCES, Context.MODE_PRIVATE);
        int currentEditCount = prefs.getInt(EDIT_COUNT_KEY, 0);

        // A negative stored count is logged and restarted at 1 instead of being incremented; for
        // example, a stored -5 becomes 1 and a stored 3 becomes 4.
        if (currentEditCount >= 0) {
            ++currentEditCount;
        } else {
            Log.i(TAG, PLEASE_DO_NOT_HACK);
            currentEditCount = 1;
        }

        prefs.edit().putInt(EDIT_COUNT_KEY, currentEditCount).apply();

        // The report carries the absolute count, and the stored counter only returns to zero after
        // a domain answers, so counts from unanswered reports carry over into the next call.
        new EditCountUpdateThread(license.getDomains(), license.getApiToken(), currentEditCount).start();
    }

    private static License license = null;

    /**
     * A read failure shows a long toast with the missing-file text and throws
     * AuthorizationException; a rejected license is rethrown as AuthorizationException with the
     * same message.
     */
    private static License readLicense() {
        License license = null;

        try {
            license = new License(licenseFilename);
        } catch (IOException inputOutputException) {
            Toast.makeText(PESDK.getAppContext(),
                    ERROR,
                    Toast.LENGTH_LONG
            ).show();
            throw new AuthorizationException(ERROR);
        } catch (LicenseInvalidException e) {
            throw new AuthorizationException(e.getMessage());
        }

        return license;
    }

    private void resetEditCount() {
        final SharedPreferences prefs = PESDK_STATIC_METHODS.getSharedPreferences(AUTHORIZATION_PREFERENCES, Context.MODE_PRIVATE);
        prefs.edit().putInt(EDIT_COUNT_KEY, 0).apply();
    }

    /**
     * UNAUTHORIZED first triggers DeAuthorize.deAuthorize(); the state is then persisted as its
     * ordinal.
     */
    private void updateAuthorizationState(AuthorizationState authorizationState) {
        if (authorizationState == AuthorizationState.UNAUTHORIZED) {
            DeAuthorize.deAuthorize();
        }

        final SharedPreferences prefs = PESDK_STATIC_METHODS.getSharedPreferences(AUTHORIZATION_PREFERENCES, Context.MODE_PRIVATE);
        prefs.edit().putInt(AUTHORIZATION_STATE_KEY, authorizationState.ordinal()).apply();
    }

    /**
     * Tries the domains in array order. Any exception, whether network, parse or a missing
     * "authorized" key, moves on to the next domain, so if every domain fails the stored state is
     * left unchanged.
     */
    private static class AuthorizationCheckThread extends Thread implements Runnable {

        private String apiKey;
        private String[] domains;

        AuthorizationCheckThread(String[] domains, String apiKey) {
            this.apiKey = apiKey;
            this.domains = domains;
        }

        @Override
        public void run() {
            for (final String domain : domains) {
                try {
                    final JSONObject jsonObject = new JSONObject(AuthorizationCheck.content(domain, apiKey));
                    if (!jsonObject.getBoolean(AUTHORIZED_JSON_KEY)) {
                        getInstance().updateAuthorizationState(AuthorizationState.UNAUTHORIZED);
                    } else {
                        getInstance().updateAuthorizationState(AuthorizationState.AUTHORIZED);
                    }

                    // The first domain that gives a usable answer decides, and the rest are not
                    // contacted.
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * The reader chain is AuthorizationCheckStream, which opens the HTTP connection to the
         * built URL, wrapped in this BufferedReader; content() collects the lines into the static
         * response field.
         */
        private static class AuthorizationCheck extends BufferedReader {

            static private String response = "";
            static private AuthorizationCheck check;

            private AuthorizationCheck(String domain, String apiKey) throws IOException {
                super(new AuthorizationCheckStream(domain, apiKey));
            }

            private static String content(String domain, String apiKey) throws IOException {
                final AuthorizationCheck buffer = new AuthorizationCheck(domain, apiKey);
                // start from an empty response for each request
                response = "";
                String line;
                while ((line = buffer.readLine()) != null) {
                    // Lines are concatenated without separators, which JSON parsing tolerates
                    // because whitespace between tokens is insignificant.
                    response += line;
                }

                return response;
            }

            private static class AuthorizationCheckStream extends InputStreamReader {

                private AuthorizationCheckStream(String domain, String apiKey) throws IOException {
                    // getInputStream performs the request; an HTTP error status surfaces as an
                    // IOException, which the thread's loop catches before trying the next domain.
                    super(((HttpURLConnection) buildURL(domain, apiKey).openConnection()).getInputStream());
                }

            }

        }

    }

    private static URL buildURL(String domain, String apiKey) throws MalformedURLException {
        return buildURL(domain, apiKey, "");
    }

    /**
     * For example, domain D, token T, version V and extras "&count=3" give
     * "D/track?apiKey=T&version=V&count=3"; the single-domain overload passes empty extras.
     */
    private static URL buildURL(String domain, String apiKey, String extras) throws MalformedURLException {
        return new URL(AUTHORIZATION_URL.replace(DOMAINS_REPLACER, domain)
                .replace(API_TOKEN_REPLACE, apiKey)
                .replace(VERSION_REPLACE, PESDK_STATIC_METHODS.getVersion())
                .concat(extras));
    }

    /**
     * Uses the same domain-order fallback as the check thread, but appends the count to the URL
     * and swallows failures silently.
     */
    private static class EditCountUpdateThread extends Thread implements Runnable {

        private String[] domains;
        private String apiKey;
        private int newCount;

        EditCountUpdateThread(String[] domains, String apiKey, int newCount) {
            this.domains = domains;
            this.apiKey = apiKey;
            this.newCount = newCount;
        }

        @Override
        public final void run() {
            for (final String domain : domains) {
                try {
                    final JSONObject jsonObject = new JSONObject(EditCountUpdate.content(buildURL(domain, apiKey, COUNT_PARAM + newCount)));
                    if (!jsonObject.getBoolean(AUTHORIZED_JSON_KEY)) {
                        getInstance().updateAuthorizationState(AuthorizationState.UNAUTHORIZED);
                    } else {
                        getInstance().updateAuthorizationState(AuthorizationState.AUTHORIZED);
                    }

                    // Resetting only after a successful response means the counter reaches 0 only
                    // once a domain has accepted the report.
                    getInstance().resetEditCount();

                    return;
                } catch (Exception ignored) {
                }
            }
        }

        /**
         * Same line-collecting reader as AuthorizationCheck, but it takes an already built URL.
         */
        private static class EditCountUpdate extends BufferedReader {

            private static String response = "";
            private static EditCountUpdate update;

            private EditCountUpdate(URL url) throws IOException {
                super(new EditCountUpdateStream(url));
            }

            private static String content(URL url) throws IOException {
                final EditCountUpdate buffer = new EditCountUpdate(url);
                // start from an empty response for each request
                response = "";
                String line;
                while ((line = buffer.readLine()) != null) {
                    response += line;
                }

                return response;
            }

            private static class EditCountUpdateStream extends InputStreamReader {

                private EditCountUpdateStream(URL url) throws IOException {
                    super(openConnection(url).getInputStream());
                }

                private static HttpURLConnection openConnection(URL url) throws IOException {
                    return (HttpURLConnection) url.openConnection();
                }

            }

        }

    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        System.exit(0);
    }

}
