/*
 * Checks LocationModule's reporting. A fix with a city is sent once as locationNotification and
 * removes the update listener. A fix without a city is dropped while updates continue.
 */
package com.brisatix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;

import org.junit.Test;

public class LocationTest extends JsSide {
    /**
     * The number of listeners registered for location updates, which shows whether a client is
     * still running.
     */
    private int clients() {
        return shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().size();
    }

    @Test
    public void theFirstFixWithACityIsSentAndStopsTheClient() throws Exception {
        run("LocationModule.startLocation");
        run("fix 31.2304 121.4737 上海市");
        run("fix 39.9042 116.4074 北京市");
        assertEquals("[locationNotification={errorCode=0, msg=成功, city=上海市, latitude=31.2304, "
                + "longitude=121.4737}]", heard.toString());
        assertEquals(0, clients());
    }

    @Test
    public void aSecondStartReportsOnce() throws Exception {
        run("LocationModule.startLocation");
        run("fix 31.2304 121.4737 上海市");
        run("LocationModule.startLocation"); // the last known fix comes again
        run("wait 10");
        // Two events, one per start, both with the first fix's city.
        assertEquals("[上海市, 上海市]", values("locationNotification", "city").toString());
    }

    @Test
    public void aFixWithoutACityIsNotSentAndTheClientKeepsRunning() throws Exception {
        run("LocationModule.startLocation");
        run("fix 31.2304 121.4737");
        assertEquals("[]", heard.toString());
        // The single listener stays registered, waiting for a fix with a city.
        assertEquals(1, clients());
    }
}
