/*
 * Exercises MainActivity under Robolectric against a shadowed Bluetooth adapter, checking the
 * screen's texts, button states and backgrounds, the remembered preferences, and the bytes
 * exchanged over the socket. Each test starts from pairFreezer, which turns Bluetooth on, grants
 * the permission and bonds one device named Freezer. It then opens the screen through open, which
 * keeps the controller in screen so a test can later drive the lifecycle. The app posts results
 * back from other threads, so tests poll with waitFor instead of asserting right after a click.
 * freezerSends and the socket's output sink are the device's side of the stream: lines written to
 * the first reach the app as readings, and the app's commands appear in the second.
 */
package com.example.freezzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The runtime permission the picker checks; pairFreezer grants it up front, and one test
     * denies it to reach the request path.
     */
    static final String PERMISSION = "android.permission.BLUETOOTH_CONNECT";
    static final String ADDRESS = "00:11:22:33:44:55";

    BluetoothAdapter adapter;
    BluetoothDevice freezer;
    SharedPreferences prefs;
    ActivityController<MainActivity> screen;

    @Before
    public void pairFreezer() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSION);
        freezer = adapter.getRemoteDevice(ADDRESS);
        shadowOf(freezer).setName("Freezer");
        // The picker lists the bonded set, so with this single device, item 0 is Freezer; tests
        // replace the set to get an empty list or a different device.
        shadowOf(adapter).setBondedDevices(Collections.singleton(freezer));
        // Same preferences file the app writes to, read here to check the remembered address and
        // name under the keys addr and name.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("bt_prefs", Context.MODE_PRIVATE);
    }

    MainActivity open() {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        return screen.get();
    }

    /** Runs the main looper in step with real time until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 200 rounds of 50 ms, about 10 s; the real sleep lets the app's worker
        // threads run, and idleFor then moves the looper clock so runnables they posted execute.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }

    static String text(android.widget.TextView view) {
        return view.getText().toString();
    }

    static int background(View view) {
        // Compares backgrounds by the drawable resource they were inflated from, so asserts can
        // name R.drawable ids.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    MainActivity pickFreezer() throws InterruptedException {
        MainActivity activity = open();
        activity.selectBluetoothButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Freezer", shadowOf(dialog).getItems()[0].toString());
        shadowOf(dialog).clickOnItem(0);
        waitFor(() -> text(activity.statusDetailText).equals("Підключено"));
        return activity;
    }

    /** The freezer's end of the one socket that Robolectric hands to every connect. */
    OutputStream freezerSends() throws Exception {
        return shadowOf(freezer.createRfcommSocketToServiceRecord(UUID.randomUUID())).getInputStreamFeeder();
    }

    @Test
    public void opensDisconnectedWithTheRememberedName() {
        MainActivity activity = open();
        assertEquals("Морозилка: —", text(activity.statusText));
        assertEquals("Температура: -- °C", text(activity.tempText));
        assertEquals("--", text(activity.freezerSetText));
        assertFalse(activity.plusButton.isEnabled());
        assertFalse(activity.minusButton.isEnabled());
        assertEquals(R.drawable.btn_circle_green_dim, background(activity.connectButton));

        View root = activity.findViewById(R.id.rootLayout);
        int top = root.getPaddingTop();
        int bottom = root.getPaddingBottom();
        // Feeds system-bar insets of 24 top and 48 bottom; the asserts expect them added to the
        // layout's own padding rather than replacing it.
        ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48)).build());
        assertEquals(top + 24, root.getPaddingTop());
        assertEquals(bottom + 48, root.getPaddingBottom());

        // commit writes synchronously, so the second open already sees Kitchen as the remembered
        // name.
        prefs.edit().putString("name", "Kitchen").commit();
        assertEquals("Морозилка: Kitchen", text(open().statusText));
    }

    @Test
    public void pickingAPairedFreezerConnectsAndRemembersItUntilTheScreenCloses() throws Exception {
        MainActivity activity = pickFreezer();
        assertEquals("Морозилка: Freezer", text(activity.statusText));
        assertEquals(R.drawable.btn_circle_bright, background(activity.connectButton));
        assertEquals(ADDRESS, prefs.getString("addr", null));
        assertEquals("Freezer", prefs.getString("name", null));

        // Tearing the screen down must close the socket and, after a second of looper time, leave
        // nothing scheduled on the main looper, so no repeating work outlives the activity.
        screen.pause().stop().destroy();
        assertFalse(activity.socket.isConnected());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void pickerAsksForBluetoothPermissionAndDevices() {
        MainActivity activity = open();
        // With Bluetooth off, the click only shows a toast.
        shadowOf(adapter).setEnabled(false);
        activity.selectBluetoothButton.performClick();
        assertEquals("Увімкніть Bluetooth на телефоні", ShadowToast.getTextOfLatestToast());

        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSION);
        activity.selectBluetoothButton.performClick();
        assertEquals(PERMISSION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // While permission is denied, the click requests it and shows no list; feeding a granted
        // result then opens the list.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSION);
        activity.onRequestPermissionsResult(MainActivity.PERM_REQUEST, new String[] {PERMISSION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        shadowOf(adapter).setBondedDevices(Collections.emptySet());
        activity.selectBluetoothButton.performClick();
        // Runs whatever the click posted, so the empty-list toast exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bluetooth-пристрої відсутні", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectButtonReconnectsDisconnectsAndForgetsAnUnpairedFreezer() throws Exception {
        // Seeding the remembered address lets the connect button reconnect without the picker; the
        // next click on it disconnects.
        prefs.edit().putString("addr", ADDRESS).putString("name", "Freezer").commit();
        MainActivity activity = open();
        activity.connectButton.performClick();
        waitFor(() -> text(activity.statusDetailText).equals("Підключено"));

        activity.connectButton.performClick();
        assertFalse(activity.socket.isConnected());
        assertEquals("Температура: -- °C", text(activity.tempText));
        assertEquals(R.drawable.btn_circle_green_dim, background(activity.connectButton));

        // Once the remembered device is no longer bonded, a click on connect clears the saved
        // address in prefs and on the activity, and opens the picker with what remains paired.
        BluetoothDevice other = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(other).setName("Other");
        shadowOf(adapter).setBondedDevices(Collections.singleton(other));
        activity.connectButton.performClick();
        assertNull(prefs.getString("addr", null));
        assertNull(activity.address);
        assertEquals("Other", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
    }

    @Test
    public void failedConnectShowsTheError() throws Exception {
        // Closing the shared socket beforehand makes the app's connect fail, which the test
        // expects as the error status with the dim button.
        freezer.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
        MainActivity activity = open();
        activity.selectBluetoothButton.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> text(activity.statusDetailText).equals("Помилка підключення"));
        assertEquals(R.drawable.btn_circle_green_dim, background(activity.connectButton));
    }

    @Test
    public void readingShowsSetPointAndTemperatureUntilTheStreamEnds() throws Exception {
        MainActivity activity = pickFreezer();
        OutputStream freezerOut = freezerSends();
        // In each line, T carries the set-point and S the temperature: -19 lands in freezerSetText
        // and -20 in tempText, and a reading enables plus and minus.
        freezerOut.write("T:-19;S:-20\n".getBytes("UTF-8"));
        waitFor(() -> text(activity.tempText).equals("Температура: -20 °C"));
        assertEquals("-19", text(activity.freezerSetText));
        assertTrue(activity.plusButton.isEnabled());
        assertTrue(activity.minusButton.isEnabled());

        // Ending the stream from the device side resets both readouts to -- and disables the
        // set-point buttons.
        freezerOut.close();
        waitFor(() -> text(activity.tempText).equals("Температура: -- °C"));
        assertEquals("--", text(activity.freezerSetText));
        assertFalse(activity.plusButton.isEnabled());
    }

    @Test
    public void plusAndMinusChangeTheSetPointWithinLimitsAndSendIt() throws Exception {
        MainActivity activity = open();
        // Before any reading there is no set-point, so plus changes nothing.
        activity.plusButton.performClick();
        assertEquals("--", text(activity.freezerSetText));

        activity = pickFreezer();
        MainActivity connected = activity;
        freezerSends().write("T:-18;S:-20\n".getBytes("UTF-8"));
        waitFor(() -> connected.plusButton.isEnabled());
        // Starting from -18, plus gives -17 in the editing color; three more clicks stop at -15
        // instead of -14, the upper limit, and two minus clicks bring it back to -17.
        activity.plusButton.performClick();
        assertEquals("-17", text(activity.freezerSetText));
        assertEquals(ContextCompat.getColor(activity, R.color.set_editing), activity.freezerSetText.getCurrentTextColor());
        activity.plusButton.performClick();
        activity.plusButton.performClick();
        activity.plusButton.performClick();
        assertEquals("-15", text(activity.freezerSetText));
        activity.minusButton.performClick();
        activity.minusButton.performClick();
        assertEquals("-17", text(activity.freezerSetText));

        // Holds the bytes the app wrote to its socket output stream.
        InputStream freezerReceives = shadowOf(activity.socket).getOutputStreamSink();
        // The test waits for the color to return to normal before reading; at that point exactly
        // one command, +F17, is expected, carrying the set-point's magnitude rather than each
        // intermediate value.
        waitFor(() -> connected.freezerSetText.getCurrentTextColor()
                == ContextCompat.getColor(connected, R.color.set_normal));
        byte[] sent = new byte[freezerReceives.available()];
        freezerReceives.read(sent);
        assertEquals("+F17\n", new String(sent, "UTF-8"));
    }
}
