/*
 * The host's part of a run (Robolectric stands in for the device): starts DevicesActivity with the
 * instrument stand-in attached on USB and prints what the device list shows.
 * Run: mvn -B -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
package ru.taltenor.eksisandroidlab;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Instrument.Connection.class, Instrument.Remote.class, Instrument.Socket.class})
public class Launcher {
    @Test
    public void run() {
        Instrument instrument = new Instrument();
        instrument.mIdentity = "ИВТМ-7 Р-02 12345678 EAL=0002";
        instrument.attachUsb(RuntimeEnvironment.getApplication(), true);

        DevicesActivity activity = Robolectric.buildActivity(DevicesActivity.class).setup().get();
        System.out.println(activity.getTitle());
        ListView list = activity.findViewById(R.id.lvDevices);
        if (list.getAdapter().isEmpty())
            System.out.println(((TextView) activity.findViewById(R.id.tvDevicesListViewEmpty)).getText());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println(((TextView) row.findViewById(R.id.tvName)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.tvType)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.tvDescription)).getText());
        }
    }
}
