/*
 * Tests the trip trigger from end to end. Each test starts the whole app through AppHost and calls
 * BluetoothTrigger methods as the page would. Android's side is played by ACL broadcasts to the
 * manifest receiver, or by running TripTrackingService under a ServiceController. Receiver, plugin
 * and service share one preferences file, so a test can store the car through the plugin, fire a
 * broadcast, and then check the flags, services and activities that result. start() clears the
 * record of started activities, so later getNextStartedActivity calls see only what the test
 * triggers.
 */
package de.tormeria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Jobs 2 to 9: the BluetoothTrigger plugin, the receiver that Android calls, and the trip service. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTriggerTest {

    /**
     * storeCar stores this in lower case while broadcasts use upper case, so the connect tests
     * pass only if the receiver matches addresses regardless of case.
     */
    private static final String CAR = "AA:BB:CC:DD:EE:01";
    private final Application context = RuntimeEnvironment.getApplication();
    private AppHost app;

    @Before
    public void start() {
        app = new AppHost();
        shadowOf(context).clearNextStartedActivities();
    }

    private JSObject data(String method, String options) throws Exception {
        return app.data("BluetoothTrigger", method, options);
    }

    private void storeCar() throws Exception {
        data("setTriggerDevice", "{\"address\":\"" + CAR.toLowerCase() + "\",\"name\":\"Golf\"}");
    }

    /** Android's broadcast of an ACL change, delivered to the manifest's receiver. */
    private void broadcast(String action, String address) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName("Golf");
        context.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // sendBroadcast only queues delivery; idling the main looper runs the receiver before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void triggerDeviceIsStoredReadAndForgotten() throws Exception {
        // Nothing stored gives empty strings and set false; comparing the whole string also fixes
        // the key order.
        assertEquals("{\"address\":\"\",\"name\":\"\",\"set\":false}", data("getTriggerDevice", "{}").toString());
        storeCar();
        JSObject device = data("getTriggerDevice", "{}");
        assertEquals(CAR.toLowerCase(), device.getString("address"));
        assertEquals("Golf", device.getString("name"));
        assertTrue(device.getBoolean("set"));
        data("clearTriggerDevice", "{}");
        assertFalse(data("getTriggerDevice", "{}").getBoolean("set"));
    }

    @Test
    public void carConnectWithScreenOnStartsTrackingAndBringsAppForward() throws Exception {
        storeCar();
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, CAR);
        // The receiver sets this flag; pendingAutoStartIsConsumedOnce shows that the plugin clears
        // it on first read.
        assertTrue(context.getSharedPreferences(BluetoothTriggerReceiver.PREFS, Context.MODE_PRIVATE)
            .getBoolean(BluetoothTriggerReceiver.KEY_PENDING, false));
        // Robolectric records the start request without running the service, so the test builds
        // the service from that intent and runs onStartCommand to check the foreground
        // notification.
        Intent service = shadowOf(context).getNextStartedService();
        assertEquals(TripTrackingService.class.getName(), service.getComponent().getClassName());
        TripTrackingService running = Robolectric.buildService(TripTrackingService.class, service).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(running).getLastForegroundNotification());
        Intent launch = shadowOf(context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // Exact equality: any extra flag on the launch intent fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP, launch.getFlags());
    }

    @Test
    public void carConnectWithScreenOffPostsNotificationNamingTheCar() throws Exception {
        storeCar();
        // With the screen reported off, no activity is launched, and notification 1001 is posted
        // instead.
        shadowOf(context.getSystemService(PowerManager.class)).setIsInteractive(false);
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, CAR);
        assertNull(shadowOf(context).getNextStartedActivity());
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // "android.text" is the key of Notification.EXTRA_TEXT, the content text.
        assertEquals("Golf verbunden – GPS läuft im Hintergrund",
            shadowOf(nm).getNotification(1001).extras.getString("android.text"));
    }

    @Test
    public void anotherDevicesConnectChangesNothing() throws Exception {
        storeCar();
        // Differs from CAR only in the last byte.
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, "AA:BB:CC:DD:EE:02");
        assertFalse(data("checkPendingAutoStart", "{}").getBoolean("pending"));
        assertNull(shadowOf(context).getNextStartedService());
    }

    @Test
    public void carDisconnectStopsTracking() throws Exception {
        storeCar();
        // A disconnect stops the service even when no connect came first; Robolectric records the
        // stop request.
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, CAR);
        assertEquals(TripTrackingService.class.getName(),
            shadowOf(context).getNextStoppedService().getComponent().getClassName());
    }

    private static Location fix(double lat, double lng, long time) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(time);
        // Elapsed realtime is filled from the same milliseconds: 60_000 ms gives 60_000_000_000
        // ns.
        l.setElapsedRealtimeNanos(time * 1_000_000);
        return l;
    }

    @Test
    public void tripIsRecordedFromGpsThenReadAndCleared() throws Exception {
        // Granted before the start, so requestLocationUpdates doesn't throw and the fixes reach
        // the service.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Built without an intent, which onStartCommand doesn't read.
        ServiceController<TripTrackingService> service = Robolectric.buildService(TripTrackingService.class).create().startCommand(0, 1);
        // Reads active right after the start, which works because apply() changes the in-memory
        // preferences at once.
        assertTrue(data("checkBackgroundTrip", "{}").getBoolean("active"));
        LocationManager lm = context.getSystemService(LocationManager.class);
        shadowOf(lm).simulateLocation(fix(52.52, 13.40, 1_000));
        service.startCommand(0, 2); // a second start keeps the trip
        // Had the second start reset the trip, there would be one point and no start position; the
        // asserts on two points and startLat 52.52 show the trip went on.
        shadowOf(lm).simulateLocation(fix(52.53, 13.42, 60_000));
        // Runs any location callbacks still queued before onDestroy writes the end.
        shadowOf(Looper.getMainLooper()).idle();
        service.destroy();

        JSObject trip = data("checkBackgroundTrip", "{}");
        assertFalse(trip.getBoolean("active"));
        assertTrue(trip.getBoolean("ready"));
        assertTrue(trip.getString("startTime").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
        // Comparing strings compares times here, because the fixed-width UTC format sorts in time
        // order.
        assertTrue(trip.getString("endTime").compareTo(trip.getString("startTime")) >= 0);
        // Tolerance 1e-4 because start and end are stored as floats; the points keep doubles,
        // hence 1e-9 below.
        assertEquals(52.52, trip.getDouble("startLat"), 1e-4);
        assertEquals(13.42, trip.getDouble("endLng"), 1e-4);
        JSArray points = new JSArray(trip.getString("gpsPointsJson"));
        assertEquals(2, points.length());
        assertEquals(52.53, points.getJSONObject(1).getDouble("lat"), 1e-9);

        // After clearing, ready is false and the points are an empty array, not absent.
        data("clearBackgroundTrip", "{}");
        trip = data("checkBackgroundTrip", "{}");
        assertFalse(trip.getBoolean("ready"));
        assertEquals("[]", trip.getString("gpsPointsJson"));
    }

    @Test
    public void pendingAutoStartIsConsumedOnce() throws Exception {
        storeCar();
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, CAR);
        assertTrue(data("checkPendingAutoStart", "{}").getBoolean("pending"));
        // The first read reports the flag and clears it, so the second sees none.
        assertFalse(data("checkPendingAutoStart", "{}").getBoolean("pending"));
    }

    @Test
    public void backgroundLocationPermissionIsReported() throws Exception {
        // AppHost granted only BLUETOOTH_CONNECT, so background location starts out denied.
        assertFalse(data("checkBackgroundLocationPermission", "{}").getBoolean("granted"));
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertTrue(data("checkBackgroundLocationPermission", "{}").getBoolean("granted"));
    }

    @Test
    public void locationSettingsOpenTheAppsDetailsPage() throws Exception {
        data("openLocationSettings", "{}");
        Intent settings = shadowOf(context).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data URI names this app's package.
        assertEquals("package:de.tormeria.app", settings.getDataString());
    }
}
