/*
 * Three self-rescheduling handler jobs, chosen by mode, each posting itself again 500 ms later.
 * Mode 0 waits until no reading has arrived for scanTimeoutMs, then snapshots the readings, ends
 * the scanning phase, decides whether to adopt the device's set temperature and hands the snapshot
 * to DeviceTask. Mode 1 sends a user-edited set temperature once edits have paused for
 * sendDelayMs, and starts the countdown that mode 0 uses to skip a stale device value. Mode 2
 * blinks placeholders while scanning is true and stops rescheduling once it is false.
 */
package app.freezer.ui;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import com.example.freezzer.MainActivity;
import com.example.freezzer.R;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.text.Charsets;

import java.io.OutputStream;
import java.util.List;

public final class PeriodicTask implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public PeriodicTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        String formatted;
        switch (mode) {
            case 0:
                // Processes collected readings once no new data arrived for a while
                long now = System.currentTimeMillis();
                MainActivity owner = activity;
                Handler handler = owner.handler;

                if (!owner.temperatureReadings.isEmpty()) {
                    if (now - owner.lastScanTime > owner.scanTimeoutMs) {
                        // The list is copied so that clearing temperatureReadings below does not
                        // change what DeviceTask receives.
                        List latest = CollectionsKt.toList(owner.temperatureReadings);

                        // A batch with fewer than two readings is dropped: it is still cleared
                        // below, but nothing is adopted or forwarded.
                        if (latest.size() >= 2) {
                            if (owner.scanning) {
                                handler.post(new StatusUpdater(owner, 6));
                            }

                            // While the user has an unsent edit, the device value is not adopted,
                            // so it cannot overwrite the edit on screen.
                            if (!owner.pendingChange) {
                                // A non-zero lastUpdateTime means mode 1 just sent a change and
                                // set batchesSinceSend to 0. The device value is adopted only on the
                                // second batch after that: 0→1 ignored, 1→2 adopted.
                                if (owner.lastUpdateTime > 0L) {
                                    owner.batchesSinceSend++;
                                    if (owner.batchesSinceSend >= 2) {
                                        owner.lastUpdateTime = 0L;
                                        // The first element of the first pair is taken as the
                                        // device's set temperature. Action 7 also restores the
                                        // normal colour, whereas action 8 below only updates the
                                        // text.
                                        owner.setTemperature = ((Number) ((Pair) latest.get(0)).getFirst()).intValue();
                                        handler.post(new StatusUpdater(owner, 7));
                                    }
                                } else {
                                    owner.setTemperature = ((Number) ((Pair) latest.get(0)).getFirst()).intValue();
                                    handler.post(new StatusUpdater(owner, 8));
                                }
                            }

                            handler.post(new DeviceTask(owner, 1, latest));
                        }

                        owner.temperatureReadings.clear();
                    }
                }

                handler.postDelayed(this, 500L);
                break;
            case 1:
                // Sends a pending set-temperature change after the edit delay
                long currentTime = System.currentTimeMillis();
                MainActivity host = activity;
                if (host.pendingChange && currentTime - host.lastEditTime >= host.sendDelayMs) {
                    try {
                        host.batchesSinceSend = 0;
                        host.lastUpdateTime = System.currentTimeMillis();
                        // Only the magnitude is sent: a set temperature of -18 becomes "+F18\n",
                        // so the sign is not part of the message.
                        formatted = "+F" + Math.abs(host.setTemperature) + "\n";
                        BluetoothSocket socket = host.socket;
                        if (socket != null) {
                            OutputStream outputStream = socket.getOutputStream();
                            if (outputStream != null) {
                                outputStream.write(formatted.getBytes(Charsets.UTF_8));
                            }
                        }
                    } catch (Exception ignored) {
                    }

                    // The flag and colour are reset even when there is no socket or the write
                    // throws, so a failed send is not retried.
                    host.pendingChange = false;
                    host.freezerSetText.setTextColor(ContextCompat.getColor(host, R.color.set_normal));
                }

                host.handler.postDelayed(this, 500L);
                break;
            default:
                // Blinks the placeholders while waiting for the first readings
                MainActivity screen = activity;
                if (screen.scanning) {
                    // Alternating "--" and two spaces every 500 ms makes the placeholders blink.
                    // Not posting again once scanning is false ends the loop.
                    screen.placeholderShown = !screen.placeholderShown;
                    if (screen.placeholderShown) {
                        formatted = "--";
                    } else {
                        formatted = "  ";
                    }
                    screen.freezerSetText.setText(formatted);
                    screen.tempText.setText("Температура: " + formatted + " °C");
                    screen.handler.postDelayed(this, 500L);
                }
        }
    }
}
