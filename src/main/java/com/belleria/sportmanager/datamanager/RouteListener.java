package com.belleria.sportmanager.datamanager;

/**
 * Told once when the rider reaches the last point of the route.
 */
public interface RouteListener {
    void finishRoute();
}
