/*
 * Tests that ThresholdSettingsActivity writes a threshold only when OK is pressed. edit opens the
 * activity for a threshold, clicks the activity field, picks the second entry of the type dialog
 * and types a value. The test then reads the threshold back with ThresholdFactory.LoadThresholds,
 * once after Cancel and once after OK.
 */
package ru.taltenor.eksisandroidlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ThresholdSettingsActivityTest {

    private static ThresholdSettingsActivity edit(Context context, Threshold threshold) {
        Intent intent = new Intent(context, ThresholdSettingsActivity.class);
        intent.putExtra(Threshold.class.getName(), threshold);
        ThresholdSettingsActivity activity = Robolectric.buildActivity(ThresholdSettingsActivity.class, intent).setup().get();
        // After this click the field reads yes, which the test asserts. The stored threshold
        // starts inactive, as the check after Cancel shows.
        activity.findViewById(R.id.etActivity).performClick();
        activity.findViewById(R.id.etType).performClick();
        // The type dialog is the latest one because the click just before opened it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 and id 1 select the second list item, and the view argument is null.
        dialog.getListView().performItemClick(null, 1, 1); // HIGH
        ((EditText) activity.findViewById(R.id.etValue)).setText("12.5");
        return activity;
    }

    @Test
    public void okSavesTheThresholdAndCancelDoesNot() {
        Context context = RuntimeEnvironment.getApplication();
        Device device = DeviceFactory.CreateDevice(context, DeviceFactory.IVTM7_M7);
        Parameter temperature = device.getParameters().get(0);

        // Uses the temperature parameter's first threshold. After creation it is stored inactive
        // with type LOW.
        ThresholdSettingsActivity activity = edit(context, temperature.mThresholds.get(0));
        assertEquals(context.getString(R.string.yes), ((EditText) activity.findViewById(R.id.etActivity)).getText().toString());
        // Cancel sets RESULT_CANCELED and stores nothing, so the threshold read back keeps its
        // created state.
        activity.findViewById(R.id.btCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        Threshold stored = ThresholdFactory.LoadThresholds(context, temperature).get(0);
        assertFalse(stored.mActive);
        assertEquals(Threshold.Type.LOW, stored.mType);

        // A new activity is opened and the same form is filled again before OK is pressed.
        activity = edit(context, temperature.mThresholds.get(0));
        activity.findViewById(R.id.btOK).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // OK both sets RESULT_OK and finishes the activity.
        assertTrue(activity.isFinishing());
        stored = ThresholdFactory.LoadThresholds(context, temperature).get(0);
        assertTrue(stored.mActive);
        assertEquals(Threshold.Type.HIGH, stored.mType);
        assertEquals(12.5f, stored.mValue, 0.0001);
    }
}
