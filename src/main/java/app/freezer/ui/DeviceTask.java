package app.freezer.ui;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.example.freezzer.MainActivity;

import kotlin.Pair;

import java.util.List;
import java.util.UUID;

/**
 * Mode 1 shows the temperature of a batch of readings, and any other mode connects to a device
 * (run on its own thread).
 */
public final class DeviceTask implements Runnable {
    public final MainActivity activity;
    public final int mode;
    public final Object argument;

    public DeviceTask(MainActivity activity, int mode, Object argument) {
        this.activity = activity;
        this.mode = mode;
        this.argument = argument;
    }

    @Override
    public final void run() {
        MainActivity owner = activity;
        switch (mode) {
            case 1:
                // The second value of the batch is the freezer's temperature
                int value = ((Number) ((Pair) ((List) argument).get(1)).getFirst()).intValue();
                owner.tempText.setText("Температура: " + MainActivity.formatTemperature(value) + " °C");
                return;
            default:
                // Connects over the serial port profile and remembers the device for the next start
                BluetoothDevice device = (BluetoothDevice) argument;
                try {
                    BluetoothSocket socket = device.createRfcommSocketToServiceRecord(
                            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                    socket.connect();
                    owner.socket = socket;
                    owner.inputStream = socket.getInputStream();
                    owner.address = device.getAddress();
                    owner.deviceName = device.getName();
                    owner.prefs.edit().putString("addr", owner.address).putString("name", owner.deviceName).apply();
                    owner.handler.post(new StatusUpdater(owner, 1));
                    (new Thread(new StatusUpdater(owner, 3))).start();
                } catch (Exception e) {
                    owner.handler.post(new StatusUpdater(owner, 2));
                }
        }
    }
}
