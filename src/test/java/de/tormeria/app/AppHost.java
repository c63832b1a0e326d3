/*
 * Runs one app instance under Robolectric for a test and drives its plugins through the Capacitor
 * bridge. The constructor sets up the WebView package, permission, Bluetooth and socket before it
 * builds MainActivity, because setup() runs the activity's onCreate. post() sends a message
 * through the androidBridge handler. pump() runs the main looper and gathers each fromNative
 * script the bridge evaluates into answers. next() waits for one callbackId, and call() and data()
 * build on it. next() removes only the answer it returns and leaves the other callbacks' answers
 * for later.
 */
package de.tormeria.app;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import elm327.Elm327Adapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app as a device runs it, under Robolectric: a WebView package is installed, Bluetooth is on
 * with the stand-in ELM327 adapter paired, and Android launches MainActivity. The app's JavaScript
 * is played by post(), which posts to the bridge as native-bridge.js does.
 */
public class AppHost {

    /**
     * Address of the one bonded device, which OBD2Test connects to.
     */
    static final String ADAPTER_ADDRESS = "00:1D:A5:68:98:8B";

    /**
     * Its streams replace the paired device's socket streams; tests set its vehicle values and
     * read its commands.
     */
    final Elm327Adapter adapter = new Elm327Adapter();
    final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
    final ActivityController<MainActivity> controller;
    final Bridge bridge;
    final WebView webView;
    private final MessageHandler handler;
    /**
     * Answers gathered by pump and not yet taken by next, in arrival order.
     */
    final List<JSObject> answers = new ArrayList<>();
    /**
     * Compared by identity, not equals, so two evaluations with the same text are both recorded,
     * while looper tasks that evaluate nothing add no copy.
     */
    private String lastScript;
    /**
     * Pre-incremented in post, so the first id is 1 and ids are unique within one AppHost.
     */
    private int callbackId;

    AppHost() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);

        // Granted up front so the OBD2 calls reach Bluetooth without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(bluetooth).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADAPTER_ADDRESS);
        shadowOf(device).setName("OBDII");
        shadowOf(bluetooth).setBondedDevices(Set.of(device));
        // Robolectric hands every device one shared RFCOMM socket. Its pipes fail once the thread
        // that last read has ended, so the stand-in's own streams take their place.
        try {
            // Any UUID works: the shared socket is the one the app opens later, so changing its
            // fields here takes effect there.
            Object socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
            ReflectionHelpers.setField(socket, "inputStream", adapter.toApp);
            ReflectionHelpers.setField(socket, "outputStream", adapter.fromApp);
        } catch (java.io.IOException e) {
            // Turns the declared IOException into a test failure at construction.
            throw new AssertionError(e);
        }

        // setup() takes the activity through create, start, resume and visible, so the bridge
        // exists for getBridge.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = controller.get().getBridge();
        webView = bridge.getWebView();
        handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    }

    /** Posts a plugin call as the app's JavaScript does and returns its callbackId. */
    String post(String plugin, String method, String options) {
        String id = String.valueOf(++callbackId);
        // The options text goes in raw and must already be a JSON object. For example,
        // post("OBD2", "readPID", "{\"pid\":\"010C\"}") as the first call sends callbackId "1",
        // pluginId OBD2, methodName readPID and options {"pid":"010C"}.
        handler.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
            + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** A call and its first answer. */
    JSObject call(String plugin, String method, String options) {
        return next(post(plugin, method, options));
    }

    /** The data of a call that must succeed (empty when it resolves with none). */
    JSObject data(String plugin, String method, String options) throws org.json.JSONException {
        JSObject answer = call(plugin, method, options);
        // On failure, the whole answer becomes the assertion message.
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.has("data") ? answer.getJSObject("data") : new JSObject();
    }

    /** The next answer that the bridge sends to the page for this callbackId. */
    JSObject next(String id) {
        // A 10 s wall-clock deadline, because plugin work on other threads can answer late; the
        // loop keeps pumping, with 10 ms sleeps between rounds.
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            pump();
            for (JSObject a : answers) {
                if (id.equals(a.getString("callbackId"))) {
                    // Removing inside the for-each is fine only because the method returns right
                    // after.
                    answers.remove(a);
                    return a;
                }
            }
            try { Thread.sleep(10); } catch (InterruptedException e) { break; }
        }
        // fail throws, so the null is never returned.
        fail("no answer for callback " + id);
        return null;
    }

    /** Runs the main looper task by task, keeping each script that the bridge evaluates. */
    void pump() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (true) {
            // Only the last evaluated script is visible, so it is read after every single task;
            // running the looper to idle in one go would lose all but the last answer.
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != lastScript && script != null && script.startsWith("window.Capacitor.fromNative(")) {
                try {
                    // 28 is the length of "window.Capacitor.fromNative(", and the last character
                    // is the closing parenthesis, which leaves the JSON argument.
                    answers.add(new JSObject(script.substring(28, script.length() - 1)));
                } catch (org.json.JSONException e) {
                    throw new AssertionError(e);
                }
            }
            lastScript = script;
            // The script is read before this check, so the last task's answer is still gathered.
            if (main.isIdle()) return;
            main.runOneTask();
        }
    }
}
