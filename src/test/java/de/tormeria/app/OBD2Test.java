package de.tormeria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.getcapacitor.JSObject;

import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Jobs 10 to 15: the OBD2 plugin against the stand-in ELM327 adapter. */
@RunWith(RobolectricTestRunner.class)
public class OBD2Test {

    private AppHost app;

    @Before
    public void start() {
        app = new AppHost();
        // The encoding traced: 60 km/h is byte 3C; 1726 rpm goes out in quarter units as 6904,
        // 1AF8; 123456.7 km as 1234567 tenths, 0012D687; 20 L/h as 400 twentieths, 0190.
        app.adapter.speedKmh = 60;
        app.adapter.rpm = 1726;
        app.adapter.odometerKm = 123456.7;
        app.adapter.fuelRateLph = 20;
    }

    private JSObject data(String method, String options) throws Exception {
        return app.data("OBD2", method, options);
    }

    private String error(String method, String options) throws Exception {
        JSObject answer = app.call("OBD2", method, options);
        assertFalse(answer.getBoolean("success"));
        return answer.getJSObject("error").getString("message");
    }

    private void connect() throws Exception {
        assertTrue(data("connect", "{\"address\":\"" + AppHost.ADAPTER_ADDRESS + "\"}").getBoolean("connected"));
    }

    /** No answer for this callback comes within a while. */
    private boolean quiet(String id) throws Exception {
        Thread.sleep(300);
        app.pump();
        // Only answers still in the list count; ones already taken by next are gone.
        return app.answers.stream().noneMatch(a -> id.equals(a.getString("callbackId")));
    }

    @Test
    public void permissionsForSdk35AreRequestedAndTheCallResolvesOnceAnswered() throws Exception {
        String id = app.post("OBD2", "requestPermissions", "{}");
        ShadowActivity activity = shadowOf(app.controller.get());
        // Polls up to 500 times with 20 ms sleeps, about 10 s, pumping between tries, until the
        // activity records a permission request.
        for (int i = 0; i < 500 && activity.getLastRequestedPermission() == null; i++) { Thread.sleep(20); app.pump(); }
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        // Compared as sets, so the order of the two permissions doesn't matter.
        assertEquals(Set.of(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN),
            Set.of(request.requestedPermissions));
        // The call must stay pending until the request is answered.
        assertTrue(quiet(id));
        int[] granted = { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED };
        app.controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertTrue(app.next(id).getBoolean("success"));
    }

    @Test
    public void pairedDevicesAreListedUnlessBluetoothIsOff() throws Exception {
        // The bonded device from AppHost, as name then address.
        assertEquals("[{\"name\":\"OBDII\",\"address\":\"00:1D:A5:68:98:8B\"}]", data("getPairedDevices", "{}").getString("devices"));
        shadowOf(app.bluetooth).setBondedDevices(Set.of(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")));
        // A bonded device without a name is listed as Unknown.
        assertEquals("Unknown", data("getPairedDevices", "{}").getJSONArray("devices").getJSONObject(0).getString("name"));
        shadowOf(app.bluetooth).setEnabled(false);
        assertEquals("Bluetooth disabled", error("getPairedDevices", "{}"));
    }

    @Test
    public void connectInitialisesTheAdapterAndDisconnectEndsTheLink() throws Exception {
        assertEquals("address required", error("connect", "{}"));
        connect();
        // The init sequence in order: reset, echo off, linefeeds off, spaces off, headers off,
        // automatic protocol.
        assertEquals(List.of("ATZ", "ATE0", "ATL0", "ATS0", "ATH0", "ATSP0"), app.adapter.commands);
        assertFalse(data("disconnect", "{}").getBoolean("connected"));
        assertEquals("not connected", error("readPID", "{\"pid\":\"010D\"}"));
    }

    @Test
    public void pidsAreDecodedFromTheCarsValues() throws Exception {
        assertEquals("not connected", error("readPID", "{}"));
        connect();
        JSObject speed = data("readPID", "{}");
        // No pid option reads 010D. With echo and spaces off, the reply is 41 (a mode 01 answer),
        // then 0D, then 3C, which is 60.
        assertEquals("410D3C", speed.getString("raw"));
        assertEquals(60, speed.getDouble("value"), 0);
        assertEquals(1726, data("readPID", "{\"pid\":\"010C\"}").getDouble("value"), 0);
        assertEquals(123456.7, data("readPID", "{\"pid\":\"01A6\"}").getDouble("value"), 1e-9);
        // The adapter answers NO DATA for 0105, and the plugin reports -1.
        assertEquals(-1, data("readPID", "{\"pid\":\"0105\"}").getDouble("value"), 0);
    }

    @Test
    public void fuelRateIsReadInLitresPerHour() throws Exception {
        connect();
        assertEquals(20, data("readFuelRate", "{}").getDouble("fuelRateLph"), 0);
    }

    @Test
    public void pollingSendsDataEventsUntilStoppedAndOneErrorWhenTheLinkDrops() throws Exception {
        connect();
        String events = app.post("OBD2", "addListener", "{\"eventName\":\"obd2Data\"}");
        String errors = app.post("OBD2", "addListener", "{\"eventName\":\"obd2Error\"}");
        data("startPolling", "{\"intervalMs\":50}");
        JSObject event = app.next(events).getJSObject("data");
        // Exact JSON, key order included.
        assertEquals("{\"speed\":60,\"rpm\":1726,\"odometer\":123456.7,\"engineOn\":true}", event.toString());
        data("stopPolling", "{}");
        // The first quiet lets an event already in flight arrive, clear drops it, and only the
        // second quiet must see none.
        quiet(events);
        app.answers.clear();
        assertTrue(quiet(events));

        data("startPolling", "{\"intervalMs\":50}");
        // Every later write throws IOException "link lost", and that message reaches the obd2Error
        // listener.
        app.adapter.dropLink();
        assertEquals("link lost", app.next(errors).getJSObject("data").getString("error"));
        // A single error event: the lost link isn't reported again.
        assertTrue(quiet(errors));
    }
}
