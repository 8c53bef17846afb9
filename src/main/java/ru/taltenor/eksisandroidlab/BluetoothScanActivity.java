package ru.taltenor.eksisandroidlab;

import androidx.appcompat.app.AppCompatActivity;

public class BluetoothScanActivity extends AppCompatActivity {
}
