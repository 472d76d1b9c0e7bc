// Stand-in for com.lyft.deeplink.DeepLink (Lyft Android SDK, deeplink module), written from this
// app's call: launchLyftApp(Context, DeepLinkParams). It opens Lyft's documented ride request
// link (lyft://ridetype?id=..&pickup[latitude]=..), or Lyft's store page when no app takes it.
package com.lyft.deeplink;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class DeepLink {

    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=me.lyft.android";

    private DeepLink() {
    }

    public static void launchLyftApp(Context context, DeepLinkParams params) {
        StringBuilder link = new StringBuilder("lyft://ridetype?id=").append(Uri.encode(params.getRideType()));
        if (params.getPickup() != null) {
            link.append("&pickup[latitude]=").append(params.getPickup()[0])
                    .append("&pickup[longitude]=").append(params.getPickup()[1]);
        }
        if (params.getDropoff() != null) {
            link.append("&destination[latitude]=").append(params.getDropoff()[0])
                    .append("&destination[longitude]=").append(params.getDropoff()[1]);
        }
        if (params.getClientId() != null) {
            link.append("&partner=").append(Uri.encode(params.getClientId()));
        }
        try {
            start(context, link.toString());
        } catch (ActivityNotFoundException e) {
            start(context, STORE_URL);
        }
    }

    private static void start(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
