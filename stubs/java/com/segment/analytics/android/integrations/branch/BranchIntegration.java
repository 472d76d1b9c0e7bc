// Stand-in for com.segment.analytics.android.integrations.branch.BranchIntegration (Segment's
// Branch integration), written from this app's call: Analytics.Builder.use(BranchIntegration.FACTORY).
// The factory is keyed "Branch Metrics" and makes an integration that forwards nothing (the
// Integration base class does nothing for each event). Branch itself is served and used directly.
package com.segment.analytics.android.integrations.branch;

import com.segment.analytics.Analytics;
import com.segment.analytics.ValueMap;
import com.segment.analytics.integrations.Integration;

public final class BranchIntegration extends Integration<Void> {

    private static final String BRANCH_KEY = "Branch Metrics";

    public static final Factory FACTORY = new Factory() {
        @Override
        public Integration<?> create(ValueMap settings, Analytics analytics) {
            // The settings and analytics passed in are ignored here; the real factory uses them to
            // set up Branch.
            return new BranchIntegration();
        }

        @Override
        public String key() {
            return BRANCH_KEY;
        }
    };

    private BranchIntegration() {
    }
}
