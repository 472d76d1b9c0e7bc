// Stand-in for io.fabric.sdk.android.Fabric (Fabric SDK), written from this app's calls:
// Fabric.with(Context, Kit...). It only keeps the kits given, once per application (a new
// Application, as in each Robolectric test, starts again). Nothing is reported anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Only stores the kits and never starts them, unlike the Fabric SDK, whose getKit also throws
 * before with() rather than returning null.
 */
public final class Fabric {

    private static Fabric sInstance;

    private final Context appContext;
    private final List<Kit> kits;

    private Fabric(Context appContext, List<Kit> kits) {
        this.appContext = appContext;
        this.kits = kits;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.appContext != appContext) {
            sInstance = new Fabric(appContext, new ArrayList<>(Arrays.asList(kits)));
        }
        return sInstance;
    }

    /** The kit of the given class given to with(), or null (also before with()). */
    public static synchronized <T extends Kit> T getKit(Class<T> type) {
        if (sInstance != null) {
            for (Kit kit : sInstance.kits) {
                if (type.isInstance(kit)) {
                    return type.cast(kit);
                }
            }
        }
        return null;
    }
}
