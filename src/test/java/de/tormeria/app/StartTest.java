package de.tormeria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.util.Map;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: Android launches MainActivity, and the bridge serves the app's page with the plugins. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void bridgeLoadsThePageAndHoldsThePlugins() {
        AppHost app = new AppHost();
        assertEquals("https://localhost", shadowOf(app.webView).getLastLoadedUrl());
        // WebResourceRequest is an interface, so the test fills in a main-frame GET for the root
        // with no headers.
        WebResourceResponse page = app.bridge.getLocalServer().shouldInterceptRequest(new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://localhost/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
        // The \A delimiter makes the whole stream one token.
        String html = new Scanner(page.getData()).useDelimiter("\\A").next();
        assertTrue(html.contains("<h1>Fahrtenbuch</h1>"));
        assertTrue(html.contains("androidBridge"));
        for (String plugin : new String[] { "OBD2", "BluetoothTrigger", "AdMob" }) {
            assertNotNull(plugin, app.bridge.getPlugin(plugin));
        }
    }
}
