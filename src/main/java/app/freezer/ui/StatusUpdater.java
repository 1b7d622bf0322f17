/*
 * Runs one UI action on the activity, selected by a code given at construction, and is mostly
 * posted to the handler by other classes. Codes 0 to 2 show the connecting, connected and
 * connection-error states, with 1 also entering the scanning phase and starting the blink job.
 * Code 4 resets the UI, 5 shows a no-devices toast, 6 ends scanning and re-enables the buttons,
 * and 7 and the default show the current set temperature. Code 3 is a blocking loop that feeds
 * socket text to parseTemperatures until reading stops.
 */
package app.freezer.ui;

import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.example.freezzer.MainActivity;
import com.example.freezzer.R;

import kotlin.text.Charsets;

import java.io.InputStream;

public final class StatusUpdater implements Runnable {
    public final int action;
    public final MainActivity activity;

    public StatusUpdater(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity owner = activity;
        switch (action) {
            case 0:
                owner.statusDetailText.setText("Підключення...");
                owner.statusDetailText.setTextColor(ContextCompat.getColor(owner, R.color.set_connecting));
                return;
            case 1:
                owner.statusDetailText.setText("Підключено");
                owner.statusDetailText.setTextColor(ContextCompat.getColor(owner, R.color.set_conn));
                owner.connectButton.setBackgroundResource(R.drawable.btn_circle_bright);
                owner.scanning = true;
                owner.setButtonsEnabled(false);
                // The new PeriodicTask is stored so that action 6 can remove exactly this callback
                // from the handler.
                owner.blinkTask = new PeriodicTask(owner, 2);
                owner.handler.post(owner.blinkTask);
                return;
            case 2:
                owner.resetUi();
                owner.statusDetailText.setText("Помилка підключення");
                owner.statusDetailText.setTextColor(ContextCompat.getColor(owner, R.color.set_editing));
                return;
            case 3:
                // Reads from the socket until the stream is gone or reading fails
                byte[] buffer = new byte[256];

                // The loop ends when inputStream becomes null or any exception is thrown. A read
                // at end of stream returns -1, which makes the String constructor throw, so that
                // case also reaches the catch.
                while (true) {
                    try {
                        InputStream stream = owner.inputStream;
                        if (stream == null) {
                            return;
                        }

                        int count = stream.read(buffer);
                        owner.parseTemperatures(new String(buffer, 0, count, Charsets.UTF_8));
                    } catch (Exception e) {
                        // The reset is posted to the handler rather than run directly inside this
                        // loop.
                        owner.handler.post(new StatusUpdater(owner, 4));
                        return;
                    }
                }
            case 4:
                owner.resetUi();
                return;
            case 5:
                Toast.makeText(owner, "Bluetooth-пристрої відсутні", Toast.LENGTH_SHORT).show();
                return;
            case 6:
                owner.scanning = false;
                if (owner.blinkTask != null) {
                    owner.handler.removeCallbacks(owner.blinkTask);
                }

                owner.setButtonsEnabled(true);
                return;
            case 7:
                owner.freezerSetText.setText(MainActivity.formatTemperature(owner.setTemperature));
                owner.freezerSetText.setTextColor(ContextCompat.getColor(owner, R.color.set_normal));
                return;
            default:
                owner.freezerSetText.setText(MainActivity.formatTemperature(owner.setTemperature));
        }
    }
}
