/*
 * Has a single callback, so one implementer handles each finished directions lookup.
 */
package com.lantara.android.template.listeners;

/**
 * Receives the duration text of a directions request once ParserTask has parsed the answer.
 */
public interface IGetRideDirectionsListener
{
    void GetRideDirectionsComplete(String duration);
}
