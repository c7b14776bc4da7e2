/*
 * Hosts the React Native root view and loads the JS component registered as brisatix.
 */
package com.brisatix;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {
    /**
     * The name of the main component registered from JS.
     */
    @Override
    protected String getMainComponentName() {
        return "brisatix";
    }
}
