/*
 * Starts the Capacitor bridge activity after registering three native plugins, so the script can
 * call OBD2, BluetoothTrigger and AdMob.
 */
package de.tormeria.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.community.admob.AdMob;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register plugins before super.onCreate()
        registerPlugin(OBD2Plugin.class);
        registerPlugin(BluetoothTriggerPlugin.class);
        registerPlugin(AdMob.class);

        super.onCreate(savedInstanceState);
    }
}
