/*
 * Talks to an ELM327-style OBD2 adapter over a classic Bluetooth RFCOMM socket and exposes it to
 * JavaScript as the OBD2 plugin. connect opens the socket on a worker thread and sends the setup
 * commands. After that, readPID, readFuelRate and the polling loop all go through sendCommand,
 * which is synchronized, so the call thread and the poll thread never interleave on the stream.
 * Each reply is cut down to hex digits and decoded by parsePID, which returns -1 for no data,
 * errors or unparsable text. The socket, its streams and the connected and polling flags form
 * shared state that disconnect resets.
 */
package de.tormeria.app;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

@CapacitorPlugin(
    name = "OBD2",
    permissions = {
        @Permission(alias = "bluetoothConnect", strings = { Manifest.permission.BLUETOOTH_CONNECT }),
        @Permission(alias = "bluetoothScan",    strings = { Manifest.permission.BLUETOOTH_SCAN }),
        @Permission(alias = "bluetooth",        strings = { Manifest.permission.BLUETOOTH }),
        @Permission(alias = "bluetoothAdmin",   strings = { Manifest.permission.BLUETOOTH_ADMIN })
    }
)
public class OBD2Plugin extends Plugin {

    private static final String TAG = "OBD2Plugin";
    // Service UUID handed to createRfcommSocketToServiceRecord when connecting.
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // btAdapter is refreshed by each checkBluetooth call; the socket and streams are set by the
    // connect thread and cleared by disconnect, and sendCommand treats null streams as not
    // connected.
    private BluetoothAdapter  btAdapter;
    private BluetoothSocket   btSocket;
    private OutputStream      btOut;
    private InputStream       btIn;
    // These are volatile so that the poll loop and the connect thread see changes made from
    // plugin-call threads.
    private volatile Thread   pollThread;
    private volatile boolean  connected = false;
    private volatile boolean  polling   = false;

    // ── Permissions ──────────────────────────────────────────────────────────

    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        // From Android 12 Bluetooth access needs the runtime CONNECT and SCAN permissions; older
        // releases use the BLUETOOTH and BLUETOOTH_ADMIN aliases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requestPermissionForAliases(
                new String[]{ "bluetoothConnect", "bluetoothScan" },
                call, "permissionsResult");
        } else {
            requestPermissionForAliases(
                new String[]{ "bluetooth", "bluetoothAdmin" },
                call, "permissionsResult");
        }
    }

    @PermissionCallback
    private void permissionsResult(PluginCall call) {
        // The call resolves whatever the user chose, so the result carries no grant status.
        call.resolve();
    }

    // ── Paired Devices ───────────────────────────────────────────────────────

    @PluginMethod
    public void getPairedDevices(PluginCall call) {
        // checkBluetooth rejects the call itself when the adapter is missing or off, so returning
        // here is enough.
        if (!checkBluetooth(call)) return;

        Set<BluetoothDevice> paired = btAdapter.getBondedDevices();
        JSArray list = new JSArray();
        for (BluetoothDevice d : paired) {
            JSObject item = new JSObject();
            // Devices without a name are listed as Unknown; the address is the value connect
            // expects.
            item.put("name",    d.getName()    != null ? d.getName()    : "Unknown");
            item.put("address", d.getAddress());
            list.put(item);
        }
        JSObject ret = new JSObject();
        ret.put("devices", list);
        call.resolve(ret);
    }

    // ── Connect / Disconnect ─────────────────────────────────────────────────

    @PluginMethod
    public void connect(PluginCall call) {
        String address = call.getString("address");
        if (address == null || address.isEmpty()) {
            call.reject("address required");
            return;
        }
        if (!checkBluetooth(call)) return;

        // Any previous socket and poll loop are torn down first, so only one connection exists at
        // a time.
        disconnect();

        // Socket connect blocks, so it runs on a new thread, and the call is resolved or rejected
        // from there.
        new Thread(() -> {
            try {
                BluetoothDevice device = btAdapter.getRemoteDevice(address);
                // An ongoing discovery scan slows down RFCOMM connects, so it is cancelled first.
                btAdapter.cancelDiscovery();
                btSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                btSocket.connect();
                btIn  = btSocket.getInputStream();
                btOut = btSocket.getOutputStream();
                // connected turns true before the setup commands; if any of them throws, the catch
                // calls disconnect, which sets it back to false and closes the socket.
                connected = true;

                // ELM327 init sequence
                initElm327();

                JSObject ret = new JSObject();
                ret.put("connected", true);
                call.resolve(ret);
            } catch (Exception e) {
                Log.e(TAG, "connect failed: " + e.getMessage());
                disconnect();
                call.reject("connect failed: " + e.getMessage());
            }
        }).start();
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        disconnect();
        JSObject ret = new JSObject();
        ret.put("connected", false);
        call.resolve(ret);
    }

    // ── OBD2 Polling ─────────────────────────────────────────────────────────

    @PluginMethod
    public void readPID(PluginCall call) {
        if (!connected) { call.reject("not connected"); return; }
        // raw is returned alongside value, so the script can decode PIDs that parsePID handles
        // only through its default branch.
        String pid = call.getString("pid", "010D"); // default: speed
        try {
            String raw = sendCommand(pid);
            JSObject ret = new JSObject();
            ret.put("pid",   pid);
            ret.put("raw",   raw);
            ret.put("value", parsePID(pid, raw));
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("read error: " + e.getMessage());
        }
    }

    @PluginMethod
    public void startPolling(PluginCall call) {
        if (!connected) { call.reject("not connected"); return; }
        // A second start while a loop is running resolves without changing the interval.
        if (polling)    { call.resolve(); return; }
        // This is the pause after each round of three requests, so with 1000 a round can take up
        // to 1 s plus three 2 s reply timeouts, 7 s in all.
        int intervalMs = call.getInt("intervalMs", 1000);
        polling = true;

        pollThread = new Thread(() -> {
            while (polling && connected) {
                try {
                    // Poll speed (010D), RPM (010C), odometer (01A6)
                    double speed   = parsePID("010D", sendCommand("010D"));
                    double rpm     = parsePID("010C", sendCommand("010C"));
                    double odometer= parsePID("01A6", sendCommand("01A6"));

                    JSObject data = new JSObject();
                    data.put("speed",     speed);
                    data.put("rpm",       rpm);
                    data.put("odometer",  odometer);
                    // An RPM read that fails yields -1, so engineOn reports the engine as off.
                    data.put("engineOn",  rpm > 0);
                    // Each sample goes to JavaScript as an obd2Data event; parse failures show up
                    // as -1 values, not as errors.
                    notifyListeners("obd2Data", data);

                    Thread.sleep(intervalMs);
                } catch (InterruptedException ie) {
                    break;
                } catch (Exception e) {
                    // Any other exception ends the loop and is reported once as obd2Error, so the
                    // script must call startPolling again to resume.
                    Log.w(TAG, "poll error: " + e.getMessage());
                    JSObject err = new JSObject();
                    err.put("error", e.getMessage());
                    notifyListeners("obd2Error", err);
                    break;
                }
            }
            // A loop that was stopped and replaced by a new one leaves the flag to its successor.
            if (pollThread == Thread.currentThread()) polling = false;
        });
        pollThread.start();
        call.resolve();
    }

    @PluginMethod
    public void stopPolling(PluginCall call) {
        // Clearing the flag ends the loop at its next check, and the interrupt wakes it from sleep
        // or a reply wait so that it stops promptly.
        polling = false;
        if (pollThread != null) pollThread.interrupt();
        call.resolve();
    }

    @PluginMethod
    public void readFuelRate(PluginCall call) {
        if (!connected) { call.reject("not connected"); return; }
        try {
            String raw = sendCommand("015E");
            JSObject ret = new JSObject();
            // Decoded in litres per hour, or -1 when the adapter gives no usable reply.
            ret.put("fuelRateLph", parsePID("015E", raw));
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("read error: " + e.getMessage());
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private boolean checkBluetooth(PluginCall call) {
        // The adapter is looked up again on each check, so a later change to the Bluetooth state
        // is seen.
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null) { call.reject("Bluetooth not available"); return false; }
        if (!btAdapter.isEnabled()) { call.reject("Bluetooth disabled"); return false; }
        return true;
    }

    private void initElm327() throws Exception {
        // ATZ resets the adapter, and the 500 ms pause gives it time to restart; with echo, spaces
        // and headers off, replies hold only the bytes that parsePID expects.
        sendCommand("ATZ");  Thread.sleep(500);
        sendCommand("ATE0");                        // echo off
        sendCommand("ATL0");                        // linefeed off
        sendCommand("ATS0");                        // spaces off
        sendCommand("ATH0");                        // headers off
        sendCommand("ATSP0");                       // auto protocol
    }

    // synchronized so that a readPID call and the poll thread cannot interleave a command and read
    // each other's reply.
    private synchronized String sendCommand(String cmd) throws Exception {
        if (btOut == null || btIn == null) throw new IOException("not connected");
        // Commands end with a carriage return; these ASCII commands encode to one byte per
        // character.
        btOut.write((cmd + "\r").getBytes());
        btOut.flush();

        // Read until the '>' prompt or a 2 s timeout
        StringBuilder sb = new StringBuilder();
        // If no prompt arrives in time, the text read so far is returned, possibly empty, and
        // parsePID turns an empty reply into -1.
        long deadline = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < deadline) {
            if (btIn.available() > 0) {
                // Each byte is taken as one character; CR and LF are dropped, so multi-line
                // replies are joined into one string.
                char c = (char) btIn.read();
                if (c == '>') break;
                if (c != '\r' && c != '\n') sb.append(c);
            } else {
                // Short sleeps instead of a blocking read keep the deadline enforceable; an
                // interrupt here throws InterruptedException out of sendCommand.
                Thread.sleep(20);
            }
        }
        return sb.toString().trim();
    }

    private double parsePID(String pid, String raw) {
        try {
            // Keep only hex digits
            String r = raw.replaceAll("[^0-9A-Fa-f]", "");
            // The NO DATA and ERROR checks use the original text, because stripping would turn NO
            // DATA into the hex-looking DAA.
            if (r.isEmpty() || raw.contains("NO DATA") || raw.contains("ERROR")) return -1;

            // Response starts with 41XX
            if (r.length() > 4) r = r.substring(4);

            switch (pid.toUpperCase()) {
                case "010D": // Speed — A (hex) = km/h
                    return Integer.parseInt(r.substring(0, 2), 16);
                case "010C": { // RPM — (A*256+B)/4
                    int a = Integer.parseInt(r.substring(0, 2), 16);
                    int b = Integer.parseInt(r.substring(2, 4), 16);
                    // Example: 410C1AF8 leaves 1AF8, so A=26, B=248, and (26*256+248)/4 gives 1726
                    // rpm.
                    return (a * 256 + b) / 4.0;
                }
                case "01A6": { // Odometer — (A*16777216+B*65536+C*256+D)/10 km
                    // Eight hex digits are read as one unsigned 32-bit value, for example 000186A0
                    // = 100000, which gives 10000.0 km; fewer digits make substring throw and lead
                    // to -1.
                    long o = Long.parseLong(r.substring(0, 8), 16);
                    return o / 10.0;
                }
                case "015E": { // Fuel rate — (A*256+B)/20 L/h
                    int fa = Integer.parseInt(r.substring(0, 2), 16);
                    int fb = Integer.parseInt(r.substring(2, 4), 16);
                    // Example: data 0190 gives (1*256+144)/20 = 20.0 L/h.
                    return (fa * 256 + fb) / 20.0;
                }
                default:
                    // Other PIDs return only the first data byte as an integer.
                    return Integer.parseInt(r.substring(0, 2), 16);
            }
        } catch (Exception e) {
            Log.w(TAG, "parsePID " + pid + " failed for raw=" + raw);
            // Data that is too short or is not valid hex ends here, so -1 is the failure value on
            // both paths.
            return -1;
        }
    }

    private void disconnect() {
        // The flags are cleared before the interrupt, so the poll loop stops at its next check
        // even if it is not waiting at that moment.
        polling   = false;
        connected = false;
        if (pollThread != null) pollThread.interrupt();
        try { if (btSocket != null) btSocket.close(); } catch (Exception ignored) {}
        // With the streams nulled, any later sendCommand throws not connected instead of writing
        // to a closed socket.
        btIn = null; btOut = null; btSocket = null;
    }
}
