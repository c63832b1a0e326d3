package elm327;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for an ELM327 OBD-II Bluetooth adapter and the car behind it, devices that these
 * machines lack. The app writes its commands to fromApp and reads the replies from toApp, as on an
 * RFCOMM socket. AT commands answer OK (ATZ its version line, resetting echo and spaces), mode 01
 * PIDs 0D, 0C, A6 and 5E are encoded from the vehicle values below, anything else answers NO DATA.
 * Each reply ends with the '>' prompt.
 */
public class Elm327Adapter {

    public volatile int    speedKmh;
    public volatile double rpm;
    public volatile double odometerKm;
    public volatile double fuelRateLph;
    /** Every command received, in order. */
    public final List<String> commands = new ArrayList<>();

    private final StringBuilder command = new StringBuilder();
    private final StringBuilder replies = new StringBuilder();
    private boolean echo = true, spaces = true;
    private volatile boolean linked = true;

    public final OutputStream fromApp = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            synchronized (Elm327Adapter.this) {
                if (!linked) throw new IOException("link lost");
                if (b != '\r') { command.append((char) b); return; }
                String cmd = command.toString().trim().toUpperCase();
                command.setLength(0);
                commands.add(cmd);
                replies.append(echo ? cmd + "\r" : "").append(answer(cmd)).append("\r\r>");
            }
        }
    };

    public final InputStream toApp = new InputStream() {
        @Override
        public int available() {
            synchronized (Elm327Adapter.this) { return replies.length(); }
        }

        @Override
        public int read() {
            synchronized (Elm327Adapter.this) {
                // An empty buffer gives -1 at once, unlike a real socket stream, whose read blocks
                // until a byte arrives and gives -1 only at end of stream.
                if (replies.length() == 0) return -1;
                char c = replies.charAt(0);
                replies.deleteCharAt(0);
                return c;
            }
        }
    };

    /** The car is out of reach: every later write fails. */
    public void dropLink() {
        linked = false;
    }

    private String answer(String cmd) {
        if (cmd.equals("ATZ")) { echo = true; spaces = true; return "ELM327 v1.5"; }
        if (cmd.equals("ATE0")) echo = false;
        if (cmd.equals("ATS0")) spaces = false;
        // Every AT command answers OK here, unlike a real ELM327, which answers ? to one it
        // doesn't know.
        if (cmd.startsWith("AT")) return "OK";
        switch (cmd) {
            case "010D": return data(cmd, speedKmh, 1);
            case "010C": return data(cmd, Math.round(rpm * 4), 2);
            case "01A6": return data(cmd, Math.round(odometerKm * 10), 4);
            case "015E": return data(cmd, Math.round(fuelRateLph * 20), 2);
            default:     return "NO DATA";
        }
    }

    // Mode 01 answers as 41, the PID, then the value in the given number of bytes, A first.
    private String data(String cmd, long value, int bytes) {
        String hex = String.format("41%s%0" + (bytes * 2) + "X", cmd.substring(2), value);
        return spaces ? hex.replaceAll("(..)(?!$)", "$1 ") : hex;
    }
}
