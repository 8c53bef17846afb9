package ru.taltenor.eksisandroidlab;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Lists the paired Bluetooth devices and those that discovery finds; returns the chosen one to the
 * caller under BluetoothDevice's class name.
 */
public class BluetoothScanActivity extends AppCompatActivity {
    private static final int REQUEST_BLUETOOTH_PERMISSIONS = 1;

    private Toast mToast;
    private ArrayList<BluetoothDevice> mDevices = new ArrayList<>();
    private ArrayAdapter<BluetoothDevice> mAdapter;
    private ProgressBar pbScanInProcess;

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction()))
                addDevice(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction()))
                pbScanInProcess.setVisibility(View.INVISIBLE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices_scan);
        mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        pbScanInProcess = findViewById(R.id.pbScanInProcess);

        ListView lvFoundDevices = findViewById(R.id.lvFoundDevices);
        mAdapter = new ArrayAdapter<BluetoothDevice>(this, android.R.layout.simple_list_item_2, android.R.id.text1, mDevices) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view.findViewById(android.R.id.text1)).setText(mDevices.get(position).getName());
                ((TextView) view.findViewById(android.R.id.text2)).setText(mDevices.get(position).getAddress());
                return view;
            }
        };
        lvFoundDevices.setAdapter(mAdapter);
        lvFoundDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                Intent data = getIntent();
                data.putExtra(BluetoothDevice.class.getName(), mDevices.get(position));
                setResult(RESULT_OK, data);
                finish();
            }
        });

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(mBroadcastReceiver, filter, RECEIVER_EXPORTED);
        else
            registerReceiver(mBroadcastReceiver, filter);

        if (BluetoothProvider.CheckBluetoothPermissions(this))
            scan();
        else
            ApiModelHelper.requestPermissions(this, BluetoothProvider.BluetoothPermissionsStringArray(), REQUEST_BLUETOOTH_PERMISSIONS);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void addDevice(BluetoothDevice device) {
        if (device != null && !mDevices.contains(device)) {
            mDevices.add(device);
            mAdapter.notifyDataSetChanged();
        }
    }

    private void scan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!BluetoothProvider.CheckBluetoothEnabled()) {
            mToast.setText(R.string.bluetooth_is_disabled);
            mToast.show();
            return;
        }
        mDevices.clear();
        for (BluetoothDevice device : adapter.getBondedDevices())
            addDevice(device);
        mAdapter.notifyDataSetChanged();
        adapter.cancelDiscovery();
        if (adapter.startDiscovery())
            pbScanInProcess.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (BluetoothProvider.CheckBluetoothPermissions(this)) {
            scan();
        } else {
            mToast.setText(R.string.request_bt_permissions);
            mToast.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_devices_scan, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (item.getItemId() == R.id.action_rescan) {
            scan();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
