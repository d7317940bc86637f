// Stand-in for Capacitor's BridgeActivity (no Maven registry serves Capacitor): only what MainActivity calls.
package com.getcapacitor;

import android.os.Bundle;

import androidx.activity.ComponentActivity;

public class BridgeActivity extends ComponentActivity {

    private Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds only the bridge, while Capacitor's BridgeActivity also registers and loads
        // plugins.
        bridge = new Bridge(this);
    }

    public Bridge getBridge() {
        return bridge;
    }
}
