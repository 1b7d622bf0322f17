/*
 * Runs MainActivity under Robolectric as an interactive console session. main launches the nested
 * Phone test through JUnitCore, which bonds one device, builds the activity, and queues lines
 * typed on a daemon thread. While no line arrives, the loop advances the main looper and calls
 * FreezerStandIn.tick every 50 ms. After each command it steps 200 ms and prints the screen state.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.example.freezzer.MainActivity;
import com.example.freezzer.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: stands in for the phone around the app. Bluetooth is on with the freezer stand-in
 * paired, MainActivity runs under Robolectric with its main looper kept in step with real time, and
 * typed lines stand in for taps and for the phone's settings (see README). After each line it prints
 * what the screen shows.
 */
public final class PhoneHost {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Phone.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Phone {
        final BlockingQueue<String> typed = new LinkedBlockingQueue<>();
        BluetoothAdapter adapter;
        BluetoothDevice device;
        FreezerStandIn freezer;
        MainActivity activity;
        ShadowActivity.PermissionsRequest answered;

        @Test
        public void run() throws Exception {
            adapter = BluetoothAdapter.getDefaultAdapter();
            shadowOf(adapter).setEnabled(true);
            device = adapter.getRemoteDevice("00:0E:0E:12:34:56");
            shadowOf(device).setName("Freezer");
            shadowOf(adapter).setBondedDevices(Collections.singleton(device));
            freezer = new FreezerStandIn(device);
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Thread keyboard = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                    for (String line; (line = in.readLine()) != null; ) typed.add(line);
                } catch (Exception ignored) {
                }
                typed.add("quit");
            });
            keyboard.setDaemon(true);
            keyboard.start();
            screen();
            while (true) {
                String line = typed.poll(50, TimeUnit.MILLISECONDS);
                if (line == null) {
                    advance();
                    continue;
                }
                System.out.println("> " + line);
                String[] word = line.trim().split("\\s+");
                try {
                    command(word);
                } catch (RuntimeException e) {
                    System.out.println("? " + e);
                }
                if (word[0].equals("quit")) return;
                step(200);
                screen();
            }
        }

        void command(String[] word) throws Exception {
            AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
            switch (word[0]) {
                case "quit": break;
                case "bt": tap(activity.selectBluetoothButton); break;
                case "connect": tap(activity.connectButton); break;
                case "plus": tap(activity.plusButton); break;
                case "minus": tap(activity.minusButton); break;
                case "pick": if (list != null && list.isShowing()) shadowOf(list).clickOnItem(Integer.parseInt(word[1])); break;
                case "allow": answer(true); break;
                case "deny": answer(false); break;
                case "wait": step((long) (Double.parseDouble(word[1]) * 1000)); break;
                case "screen": break;
                case "bluetooth": shadowOf(adapter).setEnabled(word[1].equals("on")); break;
                case "unpair": shadowOf(adapter).setBondedDevices(Collections.emptySet()); break;
                case "pair": shadowOf(adapter).setBondedDevices(Collections.singleton(device)); break;
                case "freezer": if (word[1].equals("on")) freezer.switchOn(); else freezer.switchOff(); break;
                default: System.out.println("commands: bt, connect, plus, minus, pick N, allow, deny, wait S,"
                        + " screen, bluetooth on|off, unpair, pair, freezer off|on, quit");
            }
        }

        /** A disabled button ignores the tap, as on the phone. */
        void tap(View button) {
            if (button.isEnabled()) button.performClick();
        }

        /** Answers the app's last permission request as the phone's dialog would. */
        void answer(boolean allow) {
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request == null) return;
            answered = request;
            if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }

        void advance() throws Exception {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            freezer.tick();
        }

        void step(long millis) throws Exception {
            for (long t = 0; t < millis; t += 50) {
                Thread.sleep(50);
                advance();
            }
        }

        static String text(TextView view) {
            return view.getText().toString();
        }

        void screen() {
            AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            boolean bright = shadowOf(activity.connectButton.getBackground()).getCreatedFromResId() == R.drawable.btn_circle_bright;
            System.out.println("  " + text(activity.statusText) + " | " + text(activity.statusDetailText)
                    + " | " + text(activity.tempText) + " | set-point " + text(activity.freezerSetText)
                    + "\n  + " + (activity.plusButton.isEnabled() ? "enabled" : "disabled")
                    + ", − " + (activity.minusButton.isEnabled() ? "enabled" : "disabled")
                    + ", connect button " + (bright ? "bright" : "dim")
                    + " | toast: " + ShadowToast.getTextOfLatestToast()
                    + (asked != null && asked != answered ? " | asks for " + Arrays.toString(asked.requestedPermissions) : "")
                    + " | list: " + (list != null && list.isShowing() ? Arrays.toString(shadowOf(list).getItems()) : "none")
                    + " | freezer: " + (freezer.on ? "on" : "off") + ", set-point " + freezer.setPoint
                    + ", temperature " + freezer.temperature);
        }
    }
}
