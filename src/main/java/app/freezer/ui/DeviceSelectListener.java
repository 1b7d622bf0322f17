/*
 * Handles a tap in the paired-device dialog. It closes any live socket, shows the chosen device as
 * connecting with blank readings and disabled buttons, and then starts a connection thread for
 * that device.
 */
package app.freezer.ui;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;

import androidx.core.content.ContextCompat;

import com.example.freezzer.MainActivity;
import com.example.freezzer.R;

import java.util.List;

public final class DeviceSelectListener implements android.content.DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final List devices;

    public DeviceSelectListener(MainActivity activity, List devices) {
        this.activity = activity;
        this.devices = devices;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int position) {
        MainActivity owner = activity;
        if (owner.socket != null && owner.socket.isConnected()) {
            try {
                if (owner.socket != null) {
                    owner.socket.close();
                }
            } catch (Exception ignored) {
            }
        }

        // The position is used directly as an index, so this list must be in the same order as the
        // dialog's items.
        BluetoothDevice selected = (BluetoothDevice) devices.get(position);
        owner.deviceName = selected.getName();
        String name = selected.getName();
        // deviceName keeps the raw name, which may be null; only the label falls back to a dash.
        if (name == null) {
            name = "—";
        }

        owner.statusText.setText("Морозилка: " + name);
        owner.statusDetailText.setText("Підключення...");
        owner.statusDetailText.setTextColor(ContextCompat.getColor(owner, R.color.set_connecting));
        owner.tempText.setText("Температура: -- °C");
        owner.freezerSetText.setText("--");
        // Buttons stay disabled until StatusUpdater action 6 re-enables them, after the first
        // batch of readings ends the scanning phase.
        owner.setButtonsEnabled(false);
        owner.handler.post(new StatusUpdater(owner, 0));
        (new Thread(new DeviceTask(owner, 2, selected))).start();
    }
}
