import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Stand-in for the freezer controller, a device these machines lack. It answers on Robolectric's
 * Bluetooth socket in the app's protocol: it holds a set-point and a temperature, sends a line
 * "T:<set-point>;S:<temperature>" every 4 s, moves the temperature a step toward the set-point each
 * time, and applies each "+F<n>" it receives (set-point = -n). Switched off, it closes its end of the
 * stream and further connects fail. The host calls {@link #tick()} from the main thread.
 */
public final class FreezerStandIn {
    static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    static final long PERIOD_MS = 4000;

    final BluetoothDevice device;
    int setPoint = -18;
    int temperature = -12;
    boolean on = true;
    BluetoothSocket connection;
    long nextReading;
    final StringBuilder received = new StringBuilder();

    FreezerStandIn(BluetoothDevice device) {
        this.device = device;
    }

    /** Robolectric hands every connect to the device one shared socket, until it is reset. */
    BluetoothSocket socket() throws IOException {
        return device.createRfcommSocketToServiceRecord(SERIAL_PORT);
    }

    void tick() throws IOException {
        BluetoothSocket socket = socket();
        if (socket != connection) {
            if (!socket.isConnected()) return;
            connection = socket;
            nextReading = 0;
        }
        if (!socket.isConnected()) {
            // The app hung up: a new socket waits for its next connect.
            connection = null;
            if (on) ShadowBluetoothDevice.reset();
            return;
        }
        ShadowBluetoothSocket end = shadowOf(socket);
        InputStream commands = end.getOutputStreamSink();
        while (commands.available() > 0) {
            char c = (char) commands.read();
            if (c != '\n') {
                received.append(c);
                continue;
            }
            if (received.toString().startsWith("+F")) setPoint = -Integer.parseInt(received.substring(2));
            received.setLength(0);
        }
        long now = System.currentTimeMillis();
        if (now >= nextReading) {
            nextReading = now + PERIOD_MS;
            end.getInputStreamFeeder().write(("T:" + setPoint + ";S:" + temperature + "\n").getBytes(StandardCharsets.UTF_8));
            temperature += Integer.signum(setPoint - temperature);
        }
    }

    void switchOff() throws IOException {
        on = false;
        BluetoothSocket socket = socket();
        if (socket == connection) shadowOf(socket).getInputStreamFeeder().close();
        socket.close();
        connection = null;
    }

    void switchOn() {
        on = true;
        ShadowBluetoothDevice.reset();
    }
}
