// Stand-in for com.crashlytics.android.Crashlytics (Crashlytics SDK), written from this app's
// calls: new Crashlytics.Builder().core(core).build() (a Fabric kit) and the static
// setUserIdentifier/setUserEmail/setUserName. As with the real kit, the setters act on the
// instance given to Fabric.with and do nothing before that. Nothing is reported anywhere; the
// values are kept and readable for tests (getUserIdentifier/getUserEmail/getUserName).
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public final class Crashlytics extends Kit {

    /**
     * Kept but never read: the setters store the values on this kit, while the real kit passes
     * them to its core to attach to crash reports.
     */
    private final CrashlyticsCore core;
    private String userIdentifier;
    private String userEmail;
    private String userName;

    private Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    /** The kit given to Fabric.with, or null. */
    public static Crashlytics getInstance() {
        return Fabric.getKit(Crashlytics.class);
    }

    public static void setUserIdentifier(String identifier) {
        Crashlytics crashlytics = getInstance();
        if (crashlytics != null) {
            crashlytics.userIdentifier = identifier;
        }
    }

    public static void setUserEmail(String email) {
        Crashlytics crashlytics = getInstance();
        if (crashlytics != null) {
            crashlytics.userEmail = email;
        }
    }

    public static void setUserName(String name) {
        Crashlytics crashlytics = getInstance();
        if (crashlytics != null) {
            crashlytics.userName = name;
        }
    }

    /** (Stand-in accessor for tests.) */
    public static String getUserIdentifier() {
        Crashlytics crashlytics = getInstance();
        return crashlytics == null ? null : crashlytics.userIdentifier;
    }

    /** (Stand-in accessor for tests.) */
    public static String getUserEmail() {
        Crashlytics crashlytics = getInstance();
        return crashlytics == null ? null : crashlytics.userEmail;
    }

    /** (Stand-in accessor for tests.) */
    public static String getUserName() {
        Crashlytics crashlytics = getInstance();
        return crashlytics == null ? null : crashlytics.userName;
    }

    public static final class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core != null ? core : new CrashlyticsCore.Builder().build());
        }
    }
}
