/*
 * Unchecked, so callers of getInstance need not catch or declare it.
 */
package com.lantara.android.template.lyft;

/**
 * Thrown by DRLyftSDK.getInstance when DRLyftSDK.initialize has not run yet.
 */
public class LyftSDKNotInitializedException extends RuntimeException {

    public LyftSDKNotInitializedException(String message) {
        super(message);
    }
}
