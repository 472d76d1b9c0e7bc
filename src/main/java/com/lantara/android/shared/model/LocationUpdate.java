/*
 * A mutable record holding whether one upload succeeded, the message to show and when it was sent.
 */
package com.lantara.android.shared.model;

/**
 * The outcome of one location upload, as LocationUpdateAdapter lists it.
 */
public class LocationUpdate {
    /** When the update was sent, in epoch milliseconds; 0 when unknown. */
    public long timeStamp;
    public boolean success;
    public String message;
}
