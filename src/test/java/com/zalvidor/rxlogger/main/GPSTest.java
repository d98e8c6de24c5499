/*
 * Checks that GPS keeps taking locations from the GPS provider after the network provider is
 * disabled. collectData's row starts with the latitude and longitude, which is how each simulated
 * location is recognised.
 */
package com.zalvidor.rxlogger.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class GPSTest {

    private static Location fix(double latitude) {
        // Only the latitude changes between the two locations; longitude is fixed at 8.5 and the
        // time is now.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(8.5);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test
    public void gpsFixesStillArriveAfterTheNetworkProviderIsTurnedOff() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowLocationManager locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        locations.setLocationEnabled(true);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        GPS gps = new GPS(null, context);
        gps.setGpsUpdateFreq(0);
        gps.Init();
        locations.simulateLocation(fix(47.0));
        // Idling the main looper runs the location callback before collectData reads the result.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gps.collectData().startsWith("47.0,8.5,"));
        // Disabling the network provider, then idling, delivers the provider change before the
        // second location arrives. This is the case under test.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        locations.simulateLocation(fix(47.5));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gps.collectData().startsWith("47.5,8.5,"));
    }
}
