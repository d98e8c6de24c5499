/*
 * Checks the grade from 0 to 4 that WLAN.GetSignalQuality gives for RSSI values on and between the
 * band edges, and its answer for null.
 */
package com.zalvidor.rxlogger.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WLANTest {

    /**
     * Builds a WifiInfo through the shadow with the given RSSI and grades it.
     */
    private static int grade(int rssi) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setRssi(rssi);
        return WLAN.GetSignalQuality(info);
    }

    @Test
    public void signalGradesUseStrictLowerBounds() {
        // -55, -70 and -85 drop to 3, 1 and 0, while -50, -60 and -80 stay in the band above. So a
        // value on a bound falls into the lower grade.
        assertEquals(4, grade(-50));
        assertEquals(3, grade(-55));
        assertEquals(3, grade(-60));
        assertEquals(2, grade(-65));
        assertEquals(2, grade(-68));
        assertEquals(1, grade(-70));
        assertEquals(1, grade(-80));
        assertEquals(0, grade(-85));
        assertEquals(0, grade(-95));
        // no connection info
        assertEquals(0, WLAN.GetSignalQuality(null));
    }
}
