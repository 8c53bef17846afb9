package ru.taltenor.eksisandroidlab;

import android.app.IntentService;
import android.content.Intent;

public class DeviceIntentService extends IntentService {
    public DeviceIntentService() {
        super("DeviceIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
