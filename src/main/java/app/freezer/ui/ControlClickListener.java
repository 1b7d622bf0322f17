/*
 * Handles the four control buttons using an action code fixed at construction. Code 0 toggles the
 * Bluetooth link, 1 opens the device picker, 2 lowers the set temperature by one, and any other
 * code raises it by one. For code 0, a live socket is closed and the UI is reset. Otherwise the
 * remembered address is looked up among the bonded devices: a match starts a connection thread,
 * and a miss clears the saved choice and falls back to the picker.
 */
package app.freezer.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.View;

import com.example.freezzer.MainActivity;

import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.Set;

public final class ControlClickListener implements android.view.View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public ControlClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity owner = this.activity;
        switch (this.action) {
            case 0:
                // Connect button: disconnect, reconnect to the remembered device, or ask for one
                if (owner.socket != null && owner.socket.isConnected()) {
                    // Close failures are swallowed so that resetUi still runs and the UI returns
                    // to its disconnected state.
                    try {
                        if (owner.socket != null) {
                            owner.socket.close();
                        }
                    } catch (Exception ignored) {
                    }

                    owner.resetUi();
                } else if (owner.address == null || owner.address.length() == 0) {
                    owner.showPairedDevices();
                } else {
                    BluetoothAdapter bluetoothAdapter = owner.adapter;
                    BluetoothDevice found = null;
                    Iterator iterator;
                    BluetoothDevice device;
                    if (bluetoothAdapter != null) {
                        Set bondedDevices = bluetoothAdapter.getBondedDevices();
                        if (bondedDevices != null) {
                            // Linear scan comparing each bonded device's address with the saved
                            // one using null-safe equality. The device ends up as the match, or
                            // null when the iterator runs out.
                            iterator = bondedDevices.iterator();

                            while (true) {
                                if (!iterator.hasNext()) {
                                    device = null;
                                    break;
                                }

                                device = (BluetoothDevice) iterator.next();
                                if (Intrinsics.areEqual(device.getAddress(), owner.address)) {
                                    break;
                                }
                            }

                            found = device;
                        }
                    }

                    // Found also stays null when the adapter or its bonded set is null, so a
                    // missing adapter is treated like a device that is no longer paired. The whole
                    // preferences file is cleared, not just the address.
                    if (found == null) {
                        owner.address = null;
                        owner.deviceName = null;
                        owner.prefs.edit().clear().apply();
                        owner.showPairedDevices();
                    } else {
                        // The connecting status is queued on the handler before the thread is
                        // started, so the thread's later posts come after it.
                        owner.handler.post(new StatusUpdater(owner, 0));
                        (new Thread(new DeviceTask(owner, 2, found))).start();
                    }
                }

                return;
            case 1:
                owner.showPairedDevices();
                return;
            case 2:
                owner.adjustSetTemperature(-1);
                return;
            default:
                owner.adjustSetTemperature(1);
        }
    }
}
