package ru.taltenor.eksisandroidlab;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.Serializable;

/**
 * One device: its information, its statistic (settings, download, reset) and its structure of
 * channels and parameters. Device requests go to DeviceIntentService; its answers come back as
 * broadcasts while the activity is in front.
 */
public class DeviceActivity extends AppCompatActivity {
    private static final int REQUEST_ENABLE_BLUETOOTH = 1;
    private static final int REQUEST_BLUETOOTH_PERMISSIONS = 2;
    private static final int REQUEST_THRESHOLD = 3;

    private static final String[] ANSWERS = {
            DeviceIntentService.ACTION_READ_INFORMATION, DeviceIntentService.ACTION_READ_STATISTIC_PARAMETERS,
            DeviceIntentService.ACTION_DOWNLOAD_STATISTIC, DeviceIntentService.ACTION_DOWNLOAD_STATISTIC_PROGRESS,
            DeviceIntentService.ACTION_PARSE_STATISTIC_PROGRESS, DeviceIntentService.ACTION_RESET_STATISTIC,
            DeviceIntentService.ERROR_CONNECTION_DEVICE, DeviceIntentService.ERROR_PARSING_STATISTIC,
            "DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DISABLED", "DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DENIED",
            "DEVICE_INTENT_SERVICE_ERROR_NOT_PAIRED", "DEVICE_INTENT_SERVICE_USB_DENIED"};

    private Device mDevice;
    private DeviceInformation mDeviceInformation;
    private StatisticParameters mStatisticParameters;
    private String mRequest;
    private Toast mToast;
    private ProgressDialog mProgressDialog;

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DeviceIntentService.ACTION_DOWNLOAD_STATISTIC_PROGRESS.equals(action)
                    || DeviceIntentService.ACTION_PARSE_STATISTIC_PROGRESS.equals(action)) {
                mProgressDialog.setMessage(getString(DeviceIntentService.ACTION_PARSE_STATISTIC_PROGRESS.equals(action) ?
                                R.string.statistic_parsing_progress : R.string.statistic_download_progress,
                        100 * intent.getDoubleExtra(DeviceIntentService.EXTRA_PROGRESS, 0)));
                return;
            }
            String request = mRequest;
            setBusy(null, 0);

            if (DeviceIntentService.ACTION_READ_INFORMATION.equals(action)) {
                mDeviceInformation = (DeviceInformation) intent.getSerializableExtra(DeviceInformation.class.getName());
                if (!mDevice.mInitialized) {
                    DeviceFactory.InitializeDevice(DeviceActivity.this, mDevice, mDeviceInformation);
                    reloadDevice();
                }
                ((ListView) findViewById(R.id.lvInformation)).setAdapter(
                        new InformationBaseAdapter(DeviceActivity.this, mDeviceInformation, mDevice));
            } else if (DeviceIntentService.ACTION_READ_STATISTIC_PARAMETERS.equals(action)) {
                mStatisticParameters = (StatisticParameters) intent.getSerializableExtra(StatisticParameters.class.getName());
                ((ListView) findViewById(R.id.lvStatisticParameters)).setAdapter(
                        new StatisticBaseAdapter(DeviceActivity.this, mStatisticParameters));
            } else if (DeviceIntentService.ACTION_DOWNLOAD_STATISTIC.equals(action)) {
                showToast(R.string.statistic_parse_success);
                new AlertDialog.Builder(DeviceActivity.this)
                        .setTitle(R.string.confirmation)
                        .setMessage(R.string.confirmation_statistic_reset)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                request(DeviceIntentService.ACTION_RESET_STATISTIC, R.string.connecting_to_device, null);
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
            } else if (DeviceIntentService.ACTION_RESET_STATISTIC.equals(action)) {
                showToast(R.string.statistic_reset_success);
            } else if (DeviceIntentService.ERROR_CONNECTION_DEVICE.equals(action)) {
                showToast(DeviceIntentService.ACTION_RESET_STATISTIC.equals(request) ?
                        R.string.statistic_reset_error : R.string.device_connection_error);
            } else if (DeviceIntentService.ERROR_PARSING_STATISTIC.equals(action)) {
                showToast(R.string.error_parsing_statistic);
            } else if ("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DISABLED".equals(action)) {
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH);
            } else if ("DEVICE_INTENT_SERVICE_ERROR_BLUETOOTH_DENIED".equals(action)) {
                ApiModelHelper.requestPermissions(DeviceActivity.this, BluetoothProvider.BluetoothPermissionsStringArray(),
                        REQUEST_BLUETOOTH_PERMISSIONS);
            } else if ("DEVICE_INTENT_SERVICE_ERROR_NOT_PAIRED".equals(action)) {
                showToast(R.string.not_paired_hint);
            } else if ("DEVICE_INTENT_SERVICE_USB_DENIED".equals(action)) {
                showToast(R.string.request_usb_permissions);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);
        mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mDevice = (Device) getIntent().getSerializableExtra(Device.class.getName());
        setTitle(mDevice.mName);

        TabHost tabHost = findViewById(android.R.id.tabhost);
        tabHost.setup();
        tabHost.addTab(tabHost.newTabSpec("main").setIndicator(getString(R.string.tab_main)).setContent(R.id.tabMain));
        tabHost.addTab(tabHost.newTabSpec("statistic").setIndicator(getString(R.string.tab_statistic)).setContent(R.id.tabStatistic));
        tabHost.addTab(tabHost.newTabSpec("structure").setIndicator(getString(R.string.tab_structure)).setContent(R.id.tabStructure));

        ((ListView) findViewById(R.id.lvInformation)).setEmptyView(findViewById(R.id.tvInformationEmpty));
        ((ListView) findViewById(R.id.lvStatisticParameters)).setEmptyView(findViewById(R.id.tvStatisticParametersEmpty));
        final ExpandableListView elvStructure = findViewById(R.id.elvStructure);
        elvStructure.setEmptyView(findViewById(R.id.tvStructureEmpty));
        elvStructure.setAdapter(new DeviceBaseExpandableListAdapter(this, mDevice));
        elvStructure.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                long packed = elvStructure.getExpandableListPosition(position);
                if (ExpandableListView.getPackedPositionType(packed) != ExpandableListView.PACKED_POSITION_TYPE_GROUP)
                    return false;
                showPopupMenu(view, R.menu.popupmenu_channel_long,
                        mDevice.mChannels.get(ExpandableListView.getPackedPositionGroup(packed)));
                return true;
            }
        });
        elvStructure.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int group, int child, long id) {
                showPopupMenu(view, R.menu.popupmenu_parameter_short, mDevice.mChannels.get(group).mParameters.get(child));
                return true;
            }
        });

        findViewById(R.id.btReadInformation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                request(DeviceIntentService.ACTION_READ_INFORMATION, R.string.reading_device_information, null);
            }
        });
        findViewById(R.id.btReadStatisticParameters).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                request(DeviceIntentService.ACTION_READ_STATISTIC_PARAMETERS, R.string.reading_statistic_settings, null);
            }
        });
        findViewById(R.id.btWriteStatisticParameters).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DeviceActivity.this, StatisticActivity.class);
                intent.putExtra(Device.class.getName(), mDevice);
                intent.putExtra(StatisticParameters.class.getName(), mStatisticParameters);
                startActivity(intent);
            }
        });
        findViewById(R.id.btDownloadStatistic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDeviceInformation == null)
                    showToast(R.string.read_information_hint);
                else
                    request(DeviceIntentService.ACTION_DOWNLOAD_STATISTIC, R.string.downloading_statistic, mDeviceInformation);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        for (String action : ANSWERS)
            filter.addAction(action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            ApiModelHelper.registerReceiver(this, mBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(mBroadcastReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mBroadcastReceiver);
    }

    private void showToast(int text) {
        mToast.setText(text);
        mToast.show();
    }

    /** Locks the buttons and shows the message while a request runs; a null request unlocks. */
    private void setBusy(String request, int message) {
        mRequest = request;
        for (int id : new int[]{R.id.btReadInformation, R.id.btReadStatisticParameters,
                R.id.btWriteStatisticParameters, R.id.btDownloadStatistic})
            findViewById(id).setEnabled(request == null);
        if (request == null) {
            mProgressDialog.dismiss();
        } else {
            mProgressDialog.setMessage(getString(message));
            mProgressDialog.show();
        }
    }

    private void request(String action, int message, Serializable data) {
        setBusy(action, message);
        Intent intent = new Intent(this, DeviceIntentService.class);
        intent.setAction(action);
        intent.putExtra(Device.class.getName(), mDevice);
        if (data != null)
            intent.putExtra(data.getClass().getName(), data);
        startService(intent);
    }

    private void reloadDevice() {
        mDevice = DeviceFactory.LoadDevice(this, mDevice.mGUID);
        ((ExpandableListView) findViewById(R.id.elvStructure)).setAdapter(new DeviceBaseExpandableListAdapter(this, mDevice));
    }

    private void showPopupMenu(View anchor, int menu, final Statisticable statisticable) {
        PopupMenu popupMenu = new PopupMenu(this, anchor);
        popupMenu.getMenuInflater().inflate(menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.thresholds) {
                    chooseThreshold((Parameter) statisticable);
                    return true;
                }
                Intent intent = new Intent(DeviceActivity.this,
                        item.getItemId() == R.id.graphic ? GraphicActivity.class : TableActivity.class);
                intent.putExtra(Statisticable.class.getName(), statisticable);
                startActivity(intent);
                return true;
            }
        });
        popupMenu.show();
    }

    private void chooseThreshold(final Parameter parameter) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.set_thresholds)
                .setItems(parameter.getThresholdsStringArray(this), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(DeviceActivity.this, ThresholdSettingsActivity.class);
                        intent.putExtra(Threshold.class.getName(), parameter.mThresholds.get(which));
                        startActivityForResult(intent, REQUEST_THRESHOLD);
                    }
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_THRESHOLD && resultCode == RESULT_OK)
            reloadDevice();
    }
}
