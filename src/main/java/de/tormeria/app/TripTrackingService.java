/*
 * Records a GPS trip into shared preferences as a foreground service. onStartCommand resets the
 * bg_trip_* keys and asks for GPS fixes. onLocationChanged appends each fix to the in-memory
 * points array and rewrites the stored JSON. onDestroy stops the updates and marks the trip ready,
 * with its end time and last position. locationManager, lastFix and points live only as long as
 * this service instance, and a non-null locationManager marks a trip that is already running.
 */
package de.tormeria.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Records a trip from GPS while the car's Bluetooth is connected: BluetoothTriggerReceiver starts
 * it on connect and stops it on disconnect. The trip goes into BluetoothTriggerReceiver.PREFS under
 * the bg_trip_* keys that BluetoothTriggerPlugin.checkBackgroundTrip reads.
 */
public class TripTrackingService extends Service implements LocationListener {

    private static final String CHANNEL_ID = "fb_trip_tracking";
    private static final int    NOTIF_ID   = 1002;

    /**
     * Null until the first start; once set, later starts see a trip in progress and leave it
     * alone.
     */
    private LocationManager locationManager;
    /**
     * Newest fix, null until the first arrives: onLocationChanged then stores the start position
     * once, and onDestroy writes an end position only when it is set.
     */
    private Location        lastFix;
    // The trip's points, kept here so a fix only appends instead of parsing the stored JSON again.
    private final JSArray   points = new JSArray();

    /**
     * Every read and write uses the receiver's preference file, so the plugin sees the same
     * bg_trip_* values.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences(BluetoothTriggerReceiver.PREFS, Context.MODE_PRIVATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every startForegroundService needs its startForeground, also a second one.
        startForeground(NOTIF_ID, buildNotification());
        // A second start while recording keeps the running trip.
        if (locationManager != null) return START_STICKY;

        // Clears the previous trip: active on, ready off, an empty point list, and start and end
        // positions removed so none survive from an earlier trip. apply() writes to disk later but
        // changes the in-memory values at once.
        prefs().edit()
            .putBoolean("bg_trip_active", true)
            .putBoolean("bg_trip_ready", false)
            .putString("bg_trip_start_time", now())
            .putString("bg_trip_gps_points", "[]")
            .remove("bg_trip_end_time")
            .remove("bg_trip_start_lat")
            .remove("bg_trip_start_lng")
            .remove("bg_trip_end_lat")
            .remove("bg_trip_end_lng")
            .apply();

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Without the location permission the trip is kept, only without fixes.
        try {
            // A fix comes at most every 5000 ms and only after 10 m of movement; callbacks run on
            // the main thread, whose looper this call uses.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, this);
        } catch (SecurityException ignored) {}
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        SharedPreferences.Editor e = prefs().edit();
        // Only the first fix writes the start position; start and end are stored as floats (about
        // seven significant digits), while the points keep doubles.
        if (lastFix == null) {
            e.putFloat("bg_trip_start_lat", (float) location.getLatitude())
             .putFloat("bg_trip_start_lng", (float) location.getLongitude());
        }
        // With fixes 52.52/13.40 then 52.53/13.42, the stored string becomes a two-element array
        // of lat/lng objects; the whole array is rewritten on every fix.
        points.put(new JSObject().put("lat", location.getLatitude()).put("lng", location.getLongitude()));
        e.putString("bg_trip_gps_points", points.toString()).apply();
        lastFix = location;
    }

    @Override
    public void onDestroy() {
        // Null when the service is destroyed without ever being started.
        if (locationManager != null) locationManager.removeUpdates(this);
        SharedPreferences.Editor e = prefs().edit()
            .putBoolean("bg_trip_active", false)
            .putBoolean("bg_trip_ready", true)
            .putString("bg_trip_end_time", now());
        // With no fix at all, the end keys stay absent, since onStartCommand removed them.
        if (lastFix != null) {
            e.putFloat("bg_trip_end_lat", (float) lastFix.getLatitude())
             .putFloat("bg_trip_end_lng", (float) lastFix.getLongitude());
        }
        e.apply();
        super.onDestroy();
    }

    private Notification buildNotification() {
        Notification.Builder b;
        // Channels exist only from API 26; creating one with an existing id reuses it, so repeated
        // starts add none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                "Fahrtaufzeichnung", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(ch);
            b = new Notification.Builder(this, CHANNEL_ID);
        } else {
            b = new Notification.Builder(this);
        }
        return b.setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Fahrt wird aufgezeichnet")
            .setContentText("GPS läuft im Hintergrund")
            .setOngoing(true)
            .build();
    }

    // ISO-8601 in UTC, as JavaScript's Date.toISOString writes it.
    private static String now() {
        // A new formatter per call because SimpleDateFormat keeps mutable state; Locale.US keeps
        // the digits ASCII, and the literal 'Z' holds only because the zone is set to UTC next.
        // The fixed-width text sorts in time order.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    // Abstract in LocationListener before API 30, so older releases need them.
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onProviderDisabled(String provider) {}

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: null means no client can bind.
        return null;
    }
}
