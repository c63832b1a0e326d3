/*
 * Exposes to JavaScript, as the Capacitor plugin BluetoothTrigger, the settings and flags that
 * BluetoothTriggerReceiver reads and writes in a private SharedPreferences file. The script stores
 * or clears the trigger device's address and name, and the receiver compares that address against
 * each Bluetooth broadcast it handles. After a matching connect the receiver sets a pending flag,
 * which checkPendingAutoStart returns once and then resets. The bg_trip_* entries are read and
 * removed here as a snapshot of a background trip, and two helpers check the background location
 * permission and open the app's settings screen.
 */
package de.tormeria.app;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "BluetoothTrigger")
public class BluetoothTriggerPlugin extends Plugin {

    /**
     * Opens the file by the receiver's PREFS name, so the values written here are the ones
     * onReceive compares against.
     */
    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(BluetoothTriggerReceiver.PREFS, android.content.Context.MODE_PRIVATE);
    }

    @PluginMethod
    public void setTriggerDevice(PluginCall call) {
        // Missing arguments become empty strings; an empty address is stored as is, and
        // getTriggerDevice then reports set as false.
        String address = call.getString("address", "");
        String name    = call.getString("name", "");
        // apply() writes to disk asynchronously, so the call resolves before the write finishes,
        // while reads in this process already see the new values.
        prefs().edit()
            .putString(BluetoothTriggerReceiver.KEY_ADDRESS, address)
            .putString(BluetoothTriggerReceiver.KEY_NAME,    name)
            .apply();
        call.resolve();
    }

    @PluginMethod
    public void clearTriggerDevice(PluginCall call) {
        // Once the address is removed, the receiver's null check returns early on every later
        // broadcast, which turns the trigger off.
        prefs().edit()
            .remove(BluetoothTriggerReceiver.KEY_ADDRESS)
            .remove(BluetoothTriggerReceiver.KEY_NAME)
            .apply();
        call.resolve();
    }

    @PluginMethod
    public void getTriggerDevice(PluginCall call) {
        // A null default lets an absent key and an empty stored string both end as set false,
        // while the returned address is normalised to an empty string.
        String address = prefs().getString(BluetoothTriggerReceiver.KEY_ADDRESS, null);
        String name    = prefs().getString(BluetoothTriggerReceiver.KEY_NAME, "");
        JSObject res = new JSObject();
        res.put("address", address != null ? address : "");
        res.put("name", name);
        res.put("set", address != null && !address.isEmpty());
        call.resolve(res);
    }

    @PluginMethod
    public void checkPendingAutoStart(PluginCall call) {
        SharedPreferences p = prefs();
        // Reading and clearing happen in one call, so a second check right after a connect returns
        // false until the receiver sets the flag again.
        boolean pending = p.getBoolean(BluetoothTriggerReceiver.KEY_PENDING, false);
        if (pending) {
            // Flag zurücksetzen, damit es nur einmal feuert
            p.edit().putBoolean(BluetoothTriggerReceiver.KEY_PENDING, false).apply();
        }
        JSObject res = new JSObject();
        res.put("pending", pending);
        call.resolve(res);
    }

    @PluginMethod
    public void checkBackgroundTrip(PluginCall call) {
        SharedPreferences p = prefs();
        JSObject res = new JSObject();
        // Missing entries read as false, empty strings, 0 coordinates and an empty JSON array, so
        // a store with no trip yields a well-formed but inactive result.
        res.put("active", p.getBoolean("bg_trip_active", false));
        res.put("ready",  p.getBoolean("bg_trip_ready", false));
        res.put("startTime",     p.getString("bg_trip_start_time", ""));
        res.put("endTime",       p.getString("bg_trip_end_time",   ""));
        res.put("startLat",      p.getFloat("bg_trip_start_lat", 0f));
        res.put("startLng",      p.getFloat("bg_trip_start_lng", 0f));
        res.put("endLat",        p.getFloat("bg_trip_end_lat",   0f));
        res.put("endLng",        p.getFloat("bg_trip_end_lng",   0f));
        // The GPS points are returned as the stored JSON text, not parsed, so the script must
        // parse gpsPointsJson itself.
        res.put("gpsPointsJson", p.getString("bg_trip_gps_points", "[]"));
        call.resolve(res);
    }

    @PluginMethod
    public void checkBackgroundLocationPermission(PluginCall call) {
        // Reports only whether ACCESS_BACKGROUND_LOCATION is currently granted; it never requests
        // it.
        boolean granted = ContextCompat.checkSelfPermission(getContext(),
            Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        JSObject res = new JSObject();
        res.put("granted", granted);
        call.resolve(res);
    }

    @PluginMethod
    public void openLocationSettings(PluginCall call) {
        // A package: URI opens this app's own details screen; NEW_TASK keeps the start independent
        // of whether the context is an activity, and the call resolves without waiting for the
        // user.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getContext().getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        call.resolve();
    }

    @PluginMethod
    public void clearBackgroundTrip(PluginCall call) {
        // Removes the same nine keys that checkBackgroundTrip reads, after which that method
        // returns its defaults.
        prefs().edit()
            .remove("bg_trip_active")
            .remove("bg_trip_ready")
            .remove("bg_trip_start_time")
            .remove("bg_trip_end_time")
            .remove("bg_trip_start_lat")
            .remove("bg_trip_start_lng")
            .remove("bg_trip_end_lat")
            .remove("bg_trip_end_lng")
            .remove("bg_trip_gps_points")
            .apply();
        call.resolve();
    }
}
