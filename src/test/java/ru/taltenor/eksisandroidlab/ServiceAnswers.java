/*
 * Starts DeviceIntentService under Robolectric with a request intent and waits until the app
 * receives one of the known answer broadcasts. request calls listen first, so the receiver is
 * registered before the service runs, then builds and starts the service, then hands the collected
 * list to await. The same list is filled by the receiver's onReceive and polled by await. Each
 * request registers one more receiver.
 */
package ru.taltenor.eksisandroidlab;

import static org.junit.Assert.assertNotNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.Serializable;
import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

/** Sends a request to DeviceIntentService and waits for its answer broadcast. */
final class ServiceAnswers {
    /**
     * Only broadcasts with one of these actions are collected, so an answer with any other action
     * makes await time out with null.
     */
    static final String[] ANSWERS = {
            DeviceIntentService.ACTION_READ_INFORMATION, DeviceIntentService.ACTION_READ_STATISTIC_PARAMETERS,
            DeviceIntentService.ACTION_WRITE_STATISTIC_PARAMETERS, DeviceIntentService.ACTION_DOWNLOAD_STATISTIC,
            DeviceIntentService.ACTION_RESET_STATISTIC, DeviceIntentService.ERROR_CONNECTION_DEVICE,
            DeviceIntentService.ERROR_PARSING_STATISTIC, "DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DISABLED",
            "DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DENIED", "DEVICE_INTENT_SERVICE_ERROR_NOT_PAIRED",
            "DEVICE_INTENT_SERVICE_USB_DENIED"};

    private ServiceAnswers() {}

    /** Waits up to 10 s for the first of the answers above; null when none came. */
    static Intent await(ArrayList<Intent> received) {
        // Up to 1000 rounds of idling plus a 10 ms sleep give the bound of about 10 s. The loop
        // stops as soon as the list holds an intent.
        for (int i = 0; i < 1000 && received.isEmpty(); i++) {
            // Robolectric delivers broadcasts only when the main looper is idled, so without this
            // onReceive would never run.
            shadowOf(Looper.getMainLooper()).idle();
            if (received.isEmpty()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait with null, which request turns into an assertion
                    // failure.
                    return null;
                }
            }
        }
        // Only the first answer is returned, and any later ones stay in the list.
        return received.isEmpty() ? null : received.get(0);
    }

    /** Collects every answer the app receives from now on. */
    static ArrayList<Intent> listen() {
        final ArrayList<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : ANSWERS)
            filter.addAction(action);
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from inside the app.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        return received;
    }

    /** Runs the action for the device (with extra data) in the service and returns its answer. */
    static Intent request(String action, Device device, Serializable... extras) {
        ArrayList<Intent> received = listen();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceIntentService.class);
        intent.setAction(action);
        intent.putExtra(Device.class.getName(), device);
        for (Serializable extra : extras)
            intent.putExtra(extra.getClass().getName(), extra);
        // Robolectric does not run the service on its own, so create and startCommand drive its
        // lifecycle directly, with flags 0 and start id 1.
        Robolectric.buildService(DeviceIntentService.class, intent).create().startCommand(0, 1);
        Intent answer = await(received);
        // Fails the calling test when await gave null.
        assertNotNull("no answer to " + action, answer);
        return answer;
    }
}
