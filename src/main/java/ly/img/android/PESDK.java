package ly.img.android;

import android.app.Application;
import android.content.Context;

/**
 * Holds the app's context. The app calls init once, in its Application's onCreate.
 */
public final class PESDK {

    private static Context appContext;

    public static void init(Application application) {
        appContext = application;
    }

    /**
     * Until init runs this returns null, and every lookup through it throws NullPointerException.
     */
    public static Context getAppContext() {
        return appContext;
    }
}
