// Stand-in for com.crashlytics.android.core.CrashlyticsCore (Crashlytics SDK), written from this
// app's calls: new CrashlyticsCore.Builder().disabled(boolean).build().
package com.crashlytics.android.core;

public final class CrashlyticsCore {

    /**
     * Only stored here, while the real core turns crash reporting off when disabled.
     */
    private final boolean disabled;

    private CrashlyticsCore(boolean disabled) {
        this.disabled = disabled;
    }

    public static final class Builder {
        private boolean disabled;

        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(disabled);
        }
    }
}
