/*
 * Edits one Threshold passed as a serializable extra: its active flag, type and value. The chosen
 * flag and type are kept as tags on their EditTexts, a Boolean and an Integer ordinal, seeded from
 * the threshold on the first update, so the threshold itself changes only in onOKClick. OK writes
 * the tags and the parsed value back, saves through ThresholdFactory and returns RESULT_OK; Cancel
 * and Up return RESULT_CANCELED without saving.
 */
package ru.taltenor.eksisandroidlab;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class ThresholdSettingsActivity extends AppCompatActivity {
    Threshold mThreshold;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_threshold_settings);

        mThreshold = (Threshold)getIntent().getSerializableExtra(Threshold.class.getName());

        setTitle(String.format("%s: %s, %s",
                getString(R.string.threshold),
                mThreshold.mOwner.mSymbol,
                mThreshold.mOwner.mUnit));

        updateActivity();
        updateType();

        EditText etValue = findViewById(R.id.etValue);
        etValue.setText(mThreshold.getValueString());
    }

    public void updateActivity()
    {
        EditText etActivity = findViewById(R.id.etActivity);

        // A null tag means no choice yet: the threshold's flag is copied into it, so later clicks
        // toggle the tag and not the threshold.
        Boolean active = (Boolean)etActivity.getTag();

        if (null == active) {
            active = mThreshold.mActive;
            etActivity.setTag(active);
        }

        etActivity.setText(active? R.string.yes : R.string.no);
    }

    public void onActivityClick(View view) {
        EditText etActivity = findViewById(R.id.etActivity);

        Boolean active = (Boolean)etActivity.getTag();

        // Relies on updateActivity having set the tag in onCreate; a null tag here would fail on
        // unboxing.
        etActivity.setTag(!active);

        updateActivity();
    }

    public void updateType()
    {
        EditText etType = findViewById(R.id.etType);

        // The tag holds a Type ordinal, which also indexes threshold_types for the label.
        Integer value = (Integer)etType.getTag();

        if (null == value)
        {
            value = mThreshold.mType.ordinal();
            etType.setTag(value);
        }

        etType.setText(Utility.GetArrayElement(this, value, R.array.threshold_types));
    }

    public void onTypeClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.threshold_type);
        builder.setItems(getResources().getStringArray(R.array.threshold_types), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                EditText etType = findViewById(R.id.etType);
                // which is the position in threshold_types, later used in onOKClick as the Type
                // ordinal.
                etType.setTag(which);
                updateType();
            }
        });
        builder.show();
    }

    public void onCancelClick(View view) {
        setResult(RESULT_CANCELED);

        finish();
    }

    public void onOKClick(View view) {
        EditText etActivity = findViewById(R.id.etActivity);
        mThreshold.mActive = (Boolean)etActivity.getTag();
        EditText etType = findViewById(R.id.etType);
        Threshold.Type values[] = Threshold.Type.values();
        mThreshold.mType = values[((Integer)etType.getTag())];
        EditText etValue = findViewById(R.id.etValue);

        // An unparsable entry is ignored and the previous value is kept; the threshold is saved
        // either way.
        try {
            mThreshold.mValue = Float.parseFloat(etValue.getText().toString());
        } catch (Exception ex) {
        }

        ThresholdFactory.SaveThreshold(this, mThreshold);

        setResult(RESULT_OK);

        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home)
        {
            onCancelClick(null);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
