/*
 * Handles Bluetooth ACL connect and disconnect broadcasts, but acts only for the device whose
 * address BluetoothTriggerPlugin stored as the trigger. On a connect it sets the pending
 * auto-start flag for the script and starts TripTrackingService. It then either brings
 * MainActivity to the front when the screen is interactive or posts a notification that opens it.
 * On a disconnect it stops the service and cancels that notification. The static keys are shared
 * with the plugin, which writes the trigger address and consumes the pending flag.
 */
package de.tormeria.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;

public class BluetoothTriggerReceiver extends BroadcastReceiver {

    /**
     * These names are shared with BluetoothTriggerPlugin; renaming one changes both sides, but
     * values already stored under the old name are then no longer found.
     */
    static final String PREFS        = "fb_bt_trigger";
    static final String KEY_ADDRESS  = "trigger_address";
    static final String KEY_NAME     = "trigger_name";
    static final String KEY_PENDING  = "pending_autostart";

    private static final String CHANNEL_ID   = "fb_autostart";
    /**
     * A fixed id lets the disconnect handler cancel exactly the notification posted on connect,
     * and a repeat connect replaces it rather than stacking a second one.
     */
    private static final int    NOTIF_ID     = 1001;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts without an action, and below those without a device extra, are ignored.
        if (action == null) return;

        // The typed getParcelableExtra overload exists only from API 33, so older releases need
        // the untyped one.
        BluetoothDevice device = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class)
            : intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        if (device == null) return;

        String address = null;
        // A SecurityException from getAddress is treated as no match, and the broadcast is
        // dropped.
        try { address = device.getAddress(); } catch (SecurityException ignored) { return; }

        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String triggerAddr = prefs.getString(KEY_ADDRESS, null);
        // The comparison ignores case, so a stored address matches one reported in different
        // letter case; with no stored address nothing happens.
        if (triggerAddr == null || !triggerAddr.equalsIgnoreCase(address)) return;

        // Any other action that reaches this point matches neither branch and does nothing.
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            onCarConnected(context, prefs, device);
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            onCarDisconnected(context);
        }
    }

    /**
     * The flag is written before the service start, so the script still sees a pending start if
     * that start throws.
     */
    private void onCarConnected(Context context, SharedPreferences prefs, BluetoothDevice device) {
        // Flag setzen – JS prüft das beim nächsten checkPendingAutoStart-Aufruf
        prefs.edit().putBoolean(KEY_PENDING, true).apply();

        // GPS im Hintergrund starten ohne auf App-Öffnung zu warten
        Intent svc = new Intent(context, TripTrackingService.class);
        // Any exception from starting the service is swallowed, so the screen check and the
        // notification below still run.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(svc);
            } else {
                context.startService(svc);
            }
        } catch (Exception ignored) {
            // Fehler beim Service-Start ignorieren
        }

        // Bei aktivem Bildschirm App in den Vordergrund holen, sonst Notification zeigen
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as non-interactive, so the notification path is taken.
        boolean isInteractive = pm != null && pm.isInteractive();

        if (isInteractive) {
            Intent launch = new Intent(context, MainActivity.class);
            // NEW_TASK is required to start an activity from a receiver's context; SINGLE_TOP
            // reuses an activity already on top instead of creating another.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            try {
                context.startActivity(launch);
            } catch (Exception ignored) {}
        } else {
            // The address is the fallback label; a non-empty device name replaces it, and a
            // SecurityException from getName keeps the address.
            String name = device.getAddress();
            try {
                String deviceName = device.getName();
                if (deviceName != null && !deviceName.isEmpty()) name = deviceName;
            } catch (SecurityException ignored) {}
            showAutoStartNotification(context, name);
        }
    }

    /**
     * Stops the tracking service and removes the auto-start notification. A pending flag set on
     * connect stays until JavaScript consumes it.
     */
    private void onCarDisconnected(Context context) {
        // Service stoppen
        try {
            context.stopService(new Intent(context, TripTrackingService.class));
        } catch (Exception ignored) {}
        NotificationManager nm = (NotificationManager)
            context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling an id that is not showing does nothing, so this runs safely on every matching
        // disconnect.
        if (nm != null) nm.cancel(NOTIF_ID);
    }

    // Notification die User darauf hinweist dass Aufzeichnung läuft
    private void showAutoStartNotification(Context context, String deviceName) {
        NotificationManager nm = (NotificationManager)
            context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // Channels exist only from Android O; creating a channel with an existing id updates it
        // instead of adding a duplicate, so this can run on every connect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                "Fahrt starten",
                NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("Automatischer Fahrtstart via Bluetooth");
            nm.createNotificationChannel(ch);
        }

        Intent launch = new Intent(context, MainActivity.class);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // From Android 12 a mutability flag must be given; request code 0 with UPDATE_CURRENT
        // reuses one PendingIntent across notifications.
        PendingIntent pi = PendingIntent.getActivity(context, 0, launch,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(context, CHANNEL_ID)
            : new Notification.Builder(context);

        // Auto-cancel is off, so tapping opens the app but the notification stays until the
        // disconnect handler cancels it.
        b.setSmallIcon(android.R.drawable.ic_menu_mylocation)
         .setContentTitle("Fahrt wird aufgezeichnet")
         .setContentText(deviceName + " verbunden – GPS läuft im Hintergrund")
         .setAutoCancel(false)
         .setContentIntent(pi);

        // A SecurityException from notify is ignored, and no notification appears.
        try { nm.notify(NOTIF_ID, b.build()); } catch (SecurityException ignored) {}
    }
}
