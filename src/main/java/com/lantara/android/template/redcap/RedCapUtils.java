package com.lantara.android.template.redcap;

import android.content.Intent;
import android.net.Uri;

import com.lantara.android.shared.util.PackageUtils;

public class RedCapUtils {

    private static final String LOGIN_URL_BASE = "https://www.signup.example/newsignup/?redirect_url=";
    private static final String PACKAGE_NAME = "com.lantara.clients.redcapbedriven";
    private static final String LOGIN_PATH = "/login";

    public static boolean isRedCap(String packageName) {
        return PackageUtils.isPackage(packageName, PACKAGE_NAME);
    }

    public static Intent getLoginIntent(String schemaFormat) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(getLoginURL(schemaFormat)));
    }

    /**
     * schemaFormat needs two %s slots: the package name, then the package name plus "/login". For
     * "%s|%s" that gives
     * "com.lantara.clients.redcapbedriven|com.lantara.clients.redcapbedriven/login", appended
     * without URL encoding.
     */
    private static String getLoginURL(String schemaFormat)  {
        return LOGIN_URL_BASE + String.format(schemaFormat, PACKAGE_NAME, PACKAGE_NAME + LOGIN_PATH);
    }

}
