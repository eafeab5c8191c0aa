package ly.img.android;

import android.content.SharedPreferences;
import android.content.res.Resources;

import ly.img.android.authorization.BuildConfig;

/**
 * App-wide lookups made through the context that PESDK holds.
 */
public final class PESDK_STATIC_METHODS {

    /**
     * Each lookup needs PESDK.init first, because it throws NullPointerException on a null
     * context.
     */
    public static String getPackageName() {
        return PESDK.getAppContext().getPackageName();
    }

    public static SharedPreferences getSharedPreferences(String name, int mode) {
        return PESDK.getAppContext().getSharedPreferences(name, mode);
    }

    public static Resources getAppResource() {
        return PESDK.getAppContext().getResources();
    }

    /**
     * The version sent to the license domains.
     */
    public static String getVersion() {
        // This is the authorization module's BuildConfig, not the app's.
        return BuildConfig.VERSION_NAME;
    }
}
