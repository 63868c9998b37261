package com.cynero.fakelocation.app;

import android.location.Location;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Robolectric hands the test provider calls to a service that does nothing: this records the
 * fixes that FakeGPSService pushes, and lets a test make the provider setup throw.
 */
@Implements(LocationManager.class)
public class ShadowMockLocationManager extends ShadowLocationManager {

    static final BlockingQueue<Location> fixes = new LinkedBlockingQueue<Location>();
    static boolean setupThrows;

    @Implementation
    protected void addTestProvider(String provider, boolean requiresNetwork, boolean requiresSatellite,
            boolean requiresCell, boolean hasMonetaryCost, boolean supportsAltitude, boolean supportsSpeed,
            boolean supportsBearing, int powerRequirement, int accuracy) {
        if (setupThrows) {
            throw new SecurityException("not allowed to mock locations");
        }
    }

    @Implementation
    protected void setTestProviderLocation(String provider, Location location) {
        fixes.add(location);
    }
}
