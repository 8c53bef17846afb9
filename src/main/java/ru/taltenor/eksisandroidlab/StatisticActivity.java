/*
 * Shows one device's statistic settings in editable fields, reads them from the device and writes
 * them back through DeviceIntentService, with results arriving as broadcasts. A Read or Write
 * click sets mBusy, locks the controls and starts the service with the Device and, for a write,
 * parameters packed from the screen. The receiver then clears mBusy, stores any returned
 * parameters, redraws and unlocks, or shows an error hint or a Bluetooth enable or permission
 * request. The statistic type and the sleep-mode flag live in the views' tags: clicks toggle them
 * and the update methods render them as text. mBusy, mDevice, mStatisticParameters and both tags
 * are carried across activity recreation through the saved instance state.
 */
package ru.taltenor.eksisandroidlab;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.GregorianCalendar;

public class StatisticActivity extends AppCompatActivity {
    /**
     * Request code shared by the Bluetooth enable request and the permission request; only
     * onActivityResult checks it.
     */
    private static final int BLUETOOTH_ADAPTER_ACTION_REQUEST_ENABLE = 1;
    private Device mDevice;
    private StatisticParameters mStatisticParameters;
    /**
     * True while a service request is in flight; it locks every control, Read included, until a
     * reply or error broadcast clears it.
     */
    private boolean mBusy;
    private Toast mToast;
    private EditText etDatetime;
    private EditText etPeriod;
    private EditText etStatisticType;
    private EditText etWriteInSleepMode;
    private ProgressBar pbRecords;
    private TextView tvRecordsPercent;
    private Button btRead;
    private Button btWrite;

    /**
     * Every branch clears mBusy before anything else, so the controls unlock whether the request
     * succeeded or failed.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(action.equals("DEVICE_INTENT_SERVICE_ACTION_READ_STATISTIC_PARAMETERS")){
                mBusy = false;

                // The reply's parameters replace the cached ones; if the extra is missing,
                // updateUI blanks the screen and setControlsEnabled keeps Write locked.
                mStatisticParameters = (StatisticParameters) intent.getSerializableExtra(StatisticParameters.class.getName());
                updateUI();
                setControlsEnabled();
            }

            if(action.equals("DEVICE_INTENT_SERVICE_ACTION_WRITE_STATISTIC_PARAMETERS")){
                mBusy = false;

                // The parameters in the write reply become the cached state, so the screen shows
                // them rather than the values the user had edited.
                mStatisticParameters = (StatisticParameters) intent.getSerializableExtra(StatisticParameters.class.getName());
                updateUI();
                setControlsEnabled();
                mToast.setText(getString(R.string.statistic_settings_written));
                mToast.show();
            }

            if(action.equals("DEVICE_INTENT_SERVICE_ERROR_CONNECTION_DEVICE")){
                mBusy = false;
                setControlsEnabled();
                mToast.setText(getString(R.string.device_connection_error));
                mToast.show();
            }
            if(action.equals("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DISABLED")){
                mBusy = false;
                setControlsEnabled();
                // Запросим подключение блютуз модуля
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The user's answer arrives in onActivityResult under the same request code; the
                // read or write is not retried automatically, so the user must press the button
                // again.
                startActivityForResult(enableIntent, BLUETOOTH_ADAPTER_ACTION_REQUEST_ENABLE);
            }
            // The permission outcome is handled in onRequestPermissionsResult.
            if (action.equals("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DENIED")) {
                mBusy = false;
                setControlsEnabled();
                // Разрешения на использование Bluetooth не установлены
                requestPermissions(BluetoothProvider.BluetoothPermissionsStringArray(), BLUETOOTH_ADAPTER_ACTION_REQUEST_ENABLE);
            }
            if(action.equals("DEVICE_INTENT_SERVICE_ERROR_NOT_PAIRED")){
                mBusy = false;
                setControlsEnabled();
                mToast.setText(getString(R.string.not_paired_hint));
                mToast.show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistic);

        mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        // Компоненты пользовательского интерфейса
        etDatetime = findViewById(R.id.etDatetime);
        etPeriod = findViewById(R.id.etPeriod);
        etStatisticType = findViewById(R.id.etStatisticType);
        etWriteInSleepMode = findViewById(R.id.etWriteInSleepMode);
        pbRecords = findViewById(R.id.pbRecords);
        tvRecordsPercent = findViewById(R.id.tvRecordsPercent);

        btRead = findViewById(R.id.btRead);
        btWrite = findViewById(R.id.btWrite);

        // On recreation the saved state wins over the launching intent, so a request still in
        // flight keeps the controls locked.
        if (savedInstanceState != null) {
            // Восстанавливаем данные из сохраненного состояния
            mBusy = (Boolean) savedInstanceState.getSerializable("mBusy");
            mDevice = (Device) savedInstanceState.getSerializable(Device.class.getName());
            mStatisticParameters = (StatisticParameters) savedInstanceState.getSerializable(StatisticParameters.class.getName());
        } else {
            // Формируем состояние заново
            mBusy = false;
            // The launching intent must carry a Device, because setTitle below dereferences
            // mDevice; StatisticParameters may be absent, which leaves the screen empty and only
            // Read enabled.
            Intent intent = getIntent();
            mDevice = (Device) intent.getSerializableExtra(Device.class.getName());
            mStatisticParameters = (StatisticParameters) intent.getSerializableExtra(StatisticParameters.class.getName());
        }

        // Сразу установим название устройства
        setTitle(mDevice.mName);
        // Обновляем данные на экране
        updateUI();
        // Блокируем/разблокируем компоненты в зависимости от статуса
        setControlsEnabled();
    }

    @Override
    public void onResume() {
        super.onResume();

        // From API 33 the receiver is registered as not exported, so other apps' broadcasts cannot
        // reach it; older platforms lack this flag. Six registrations with separate filters share
        // one receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBroadcastReceiver, new IntentFilter("DEVICE_INTENT_SERVICE_ACTION_READ_STATISTIC_PARAMETERS"), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(mBroadcastReceiver, new IntentFilter("DEVICE_INTENT_SERVICE_ACTION_WRITE_STATISTIC_PARAMETERS"), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(mBroadcastReceiver, new IntentFilter("DEVICE_INTENT_SERVICE_ERROR_CONNECTION_DEVICE"), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(mBroadcastReceiver, new IntentFilter("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DISABLED"), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(mBroadcastReceiver, new IntentFilter("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DENIED"), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(mBroadcastReceiver, new IntentFilter("DEVICE_INTENT_SERVICE_ERROR_NOT_PAIRED"), Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(mBroadcastReceiver, new IntentFilter("DEVICE_INTENT_SERVICE_ACTION_READ_STATISTIC_PARAMETERS"));
            registerReceiver(mBroadcastReceiver, new IntentFilter("DEVICE_INTENT_SERVICE_ACTION_WRITE_STATISTIC_PARAMETERS"));
            registerReceiver(mBroadcastReceiver, new IntentFilter("DEVICE_INTENT_SERVICE_ERROR_CONNECTION_DEVICE"));
            registerReceiver(mBroadcastReceiver, new IntentFilter("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DISABLED"));
            registerReceiver(mBroadcastReceiver, new IntentFilter("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DENIED"));
            registerReceiver(mBroadcastReceiver, new IntentFilter("DEVICE_INTENT_SERVICE_ERROR_NOT_PAIRED"));
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // A single unregisterReceiver call drops all six registrations made in onResume, so
        // replies that arrive while the activity is paused are not delivered to it.
        unregisterReceiver(mBroadcastReceiver);
    }

    // Сохранение данных в состояние
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Сохраняем состояние
        outState.putSerializable("mBusy", mBusy);
        outState.putSerializable(Device.class.getName(), mDevice);
        outState.putSerializable(StatisticParameters.class.getName(), mStatisticParameters);
        // Сохранить состояние Tag
        outState.putSerializable("etStatisticType.Tag", (StatisticParameters.StatisticType)etStatisticType.getTag());
        outState.putSerializable("etWriteInSleepMode.Tag", (Boolean)etWriteInSleepMode.getTag());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Восстанавливаем состояние Tag
        StatisticParameters.StatisticType statisticType = (StatisticParameters.StatisticType) savedInstanceState.getSerializable("etStatisticType.Tag");
        // This runs after onCreate, so the restored tags override the ones updateUI set from
        // mStatisticParameters, and the user's unsent toggles survive. Their text is not
        // re-rendered here.
        etStatisticType.setTag(statisticType);
        Boolean writeInSleepMode = (Boolean) savedInstanceState.getSerializable("etWriteInSleepMode.Tag");
        etWriteInSleepMode.setTag(writeInSleepMode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // The action-bar home button closes the screen without saving any edits.
            case android.R.id.home:
                // Close activity
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Обновить данные на экране
    private void updateUI(){
        // Clearing the tags to null also turns the type and sleep-mode clicks into no-ops until
        // parameters arrive.
        if(mStatisticParameters == null){
            etDatetime.setText("");
            etPeriod.setText("");
            etStatisticType.setTag(null);
            updateStatisticType();
            etWriteInSleepMode.setTag(null);
            updateWriteInSleepMode();
            pbRecords.setProgress(0);
            tvRecordsPercent.setText("");
        }
        // For example, mMemoryUsage 42.6 gives progress 42, because intValue truncates, while the
        // label reads "43 %", because %.0f rounds. The datetime shows time first, then date.
        if(mStatisticParameters != null){
            etDatetime.setText(String.format("%s %s", TableActivity.mTimeFormat.format(mStatisticParameters.mDatetime), TableActivity.mDateFormat.format(mStatisticParameters.mDatetime)));
            etPeriod.setText(String.format("%d", mStatisticParameters.mPeriod));
            etStatisticType.setTag(mStatisticParameters.mStatisticType);
            updateStatisticType();
            etWriteInSleepMode.setTag(mStatisticParameters.mWriteInSleepMode);
            updateWriteInSleepMode();
            pbRecords.setProgress(mStatisticParameters.mMemoryUsage.intValue());
            tvRecordsPercent.setText(String.format("%.0f %%", mStatisticParameters.mMemoryUsage));
        }
    }

    // Установить доступность компонентов для ввода/вывода в зависимости от состояния приложения
    private void setControlsEnabled(){
        // Read needs only an idle state, so it is available for the first load. Write also needs
        // loaded parameters, because packStatisticParameters dereferences mStatisticParameters.
        boolean locked = mBusy || mStatisticParameters == null;

        // Поля для ввода данных
        etDatetime.setTextColor(locked ? Color.GRAY : getResources().getColor(android.R.color.holo_green_dark));
        etDatetime.setEnabled(!locked);
        etPeriod.setTextColor(locked ? Color.GRAY : getResources().getColor(android.R.color.holo_green_dark));
        etPeriod.setEnabled(!locked);
        etStatisticType.setTextColor(locked ? Color.GRAY : getResources().getColor(android.R.color.holo_green_dark));
        etStatisticType.setEnabled(!locked);
        etWriteInSleepMode.setTextColor(locked ? Color.GRAY : getResources().getColor(android.R.color.holo_green_dark));
        etWriteInSleepMode.setEnabled(!locked);

        // Кнопки
        btRead.setEnabled(!mBusy);
        btWrite.setEnabled(!locked);
    }

    public void onDatetimeClick(View v) {
    }

    public void onStatisticTypeClick(View v) {
        // Считываем данные из Tag
        StatisticParameters.StatisticType type = (StatisticParameters.StatisticType)etStatisticType.getTag();
        // A null tag means nothing is loaded, so the click does nothing; otherwise the type flips
        // between CYCLIC and LINEAR and only the view changes, not mStatisticParameters.
        if(type != null) {
            // Противоположное значение
            type = (type == StatisticParameters.StatisticType.CYCLIC) ? StatisticParameters.StatisticType.LINEAR : StatisticParameters.StatisticType.CYCLIC;
            // Записываем в Tag
            etStatisticType.setTag(type);
            // Обновляем данные на экране
            updateStatisticType();
        }
    }

    /**
     * Also called from updateUI and on each toggle; a null tag renders as empty text.
     */
    public void updateStatisticType(){
        // Считываем данные из Tag
        StatisticParameters.StatisticType type = (StatisticParameters.StatisticType)etStatisticType.getTag();
        if(type != null) {
            if (type == StatisticParameters.StatisticType.CYCLIC) {
                etStatisticType.setText(R.string.cyclic);
            } else if (type == StatisticParameters.StatisticType.LINEAR) {
                etStatisticType.setText(R.string.linear);
            } else {
                etStatisticType.setText("");
            }
        } else {
            etStatisticType.setText("");
        }
    }

    public void onWriteInSleepModeClick(View v) {
        // Считываем данные из Tag
        Boolean mode = (Boolean)etWriteInSleepMode.getTag();
        // Same toggle rule as the statistic type: with no value loaded, a click changes nothing,
        // and the flip stays in the tag until Write packs it.
        if(mode != null){
            // Противоположное значение
            mode = !mode;
            // Записываем в Tag
            etWriteInSleepMode.setTag(mode);
            // Обновляем данные на экране
            updateWriteInSleepMode();
        }
    }

    /**
     * Renders the tag as yes or no, or as empty text when nothing is loaded.
     */
    public void updateWriteInSleepMode() {
        // Считываем данные из Tag
        Boolean mode = (Boolean)etWriteInSleepMode.getTag();
        if(mode != null) {
            if (mode) {
                etWriteInSleepMode.setText(R.string.yes);
            } else {
                etWriteInSleepMode.setText(R.string.no);
            }
        } else {
            etWriteInSleepMode.setText("");
        }
    }

    public void onMemoryClick(View v){
    }

    /**
     * Controls lock before the service starts, so a second tap cannot queue a duplicate request;
     * only the Device is sent and the answer comes back as the READ broadcast.
     */
    public void onReadClick(View v) {
        mBusy = true;
        setControlsEnabled();
        Intent intent = new Intent(StatisticActivity.this, DeviceIntentService.class);
        intent.setAction("DEVICE_INTENT_SERVICE_ACTION_READ_STATISTIC_PARAMETERS");
        intent.putExtra(Device.class.getName(), mDevice);
        startService(intent);
    }

    /**
     * Uses the same locking as Read; the parameters are packed while the controls are disabled but
     * the tags are unchanged, so the screen values are sent as shown.
     */
    public void onWriteClick(View v) {
        mBusy = true;
        setControlsEnabled();

        Intent intent = new Intent(StatisticActivity.this, DeviceIntentService.class);
        intent.setAction("DEVICE_INTENT_SERVICE_ACTION_WRITE_STATISTIC_PARAMETERS");
        intent.putExtra(Device.class.getName(), mDevice);
        intent.putExtra(StatisticParameters.class.getName(), packStatisticParameters());
        startService(intent);
    }

    /**
     * Builds the write request from the view tags and the period field (the last read period when
     * the text is not a number), stamped with the phone's current time. Memory usage, the config
     * word and the write flag are copied from the last read. This needs mStatisticParameters to be
     * non-null, which holds because setControlsEnabled keeps Write disabled until parameters are
     * loaded.
     */
    public StatisticParameters packStatisticParameters(){
        StatisticParameters result = new StatisticParameters();
        result.mDatetime = GregorianCalendar.getInstance().getTime();
        // Считываем данные из Tag
        result.mStatisticType = (StatisticParameters.StatisticType)etStatisticType.getTag();
        result.mWriteInSleepMode = (Boolean) etWriteInSleepMode.getTag();
        result.mMemoryUsage = mStatisticParameters.mMemoryUsage;
        // Bounds 1 to 65535 are passed to Utility.ParseInteger, together with the last read period
        // as its fallback.
        result.mPeriod = Utility.ParseInteger(etPeriod.getText().toString(), 1, 65535, mStatisticParameters.mPeriod);
        result.mConfigWord = mStatisticParameters.mConfigWord;
        result.mWriteOn = mStatisticParameters.mWriteOn;

        return  result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Either answer only shows a hint; nothing is re-sent to the service.
        if (requestCode == BLUETOOTH_ADAPTER_ACTION_REQUEST_ENABLE) {
            if(resultCode == RESULT_OK) {
                mToast.setText(getString(R.string.bluetooth_enabled_hint));
                mToast.show();
            } else {
                mToast.setText(getString(R.string.request_bluetooth_and_try_again));
                mToast.show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The first denied permission shows a dialog and ends the method; the retry toast appears
        // only when none is denied, which includes empty arrays from a cancelled request.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                new AlertDialog.Builder(this)
                        .setTitle("")
                        .setMessage(getString(R.string.request_bt_permissions))
                        .setPositiveButton(android.R.string.ok, null)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();

                return;
            }
        }
        mToast.setText(getString(R.string.permissions_granted_retry));
        mToast.show();
    }
}
