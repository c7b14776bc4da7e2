/*
 * Checks that booting the app registers the four native modules under their JS names, makes
 * MainActivity the current activity and stores the bridge context in MainApplication.reactContext.
 */
package com.brisatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

public class AppStartTest extends JsSide {
    @Test
    public void theModulesAreReachableByNameWithMainActivityCurrent() {
        for (String name : List.of("SharePlatformModule", "AnalyticsModule", "LocationModule", "RecordModule")) {
            assertEquals(name, react.getNativeModule(name).getName());
        }
        assertTrue(react.getCurrentActivity() instanceof MainActivity);
        // The same object, so AppPackage was handed this very context.
        assertSame(react, MainApplication.reactContext);
        assertEquals("Brisatix", app.getString(com.zhuge.analysis.R.string.app_name));
    }
}
