package ru.taltenor.eksisandroidlab;

import android.app.IntentService;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

import java.io.Serializable;

/**
 * Runs the device requests of DeviceActivity and StatisticActivity. Each answer is a package-local
 * broadcast under the request's own action, its data keyed by class name; progress goes out as
 * ..._PROGRESS with the "progress" extra (0..1). A failed exchange answers
 * DEVICE_INTENT_SERVICE_ERROR_CONNECTION_DEVICE, a failed parse
 * DEVICE_INTENT_SERVICE_ERROR_PARSING_STATISTIC; the downloaders broadcast their own precondition
 * errors.
 */
public class DeviceIntentService extends IntentService {
    public static final String ACTION_READ_INFORMATION = "DEVICE_INTENT_SERVICE_ACTION_READ_INFORMATION";
    public static final String ACTION_READ_STATISTIC_PARAMETERS = "DEVICE_INTENT_SERVICE_ACTION_READ_STATISTIC_PARAMETERS";
    public static final String ACTION_WRITE_STATISTIC_PARAMETERS = "DEVICE_INTENT_SERVICE_ACTION_WRITE_STATISTIC_PARAMETERS";
    public static final String ACTION_DOWNLOAD_STATISTIC = "DEVICE_INTENT_SERVICE_ACTION_DOWNLOAD_STATISTIC";
    public static final String ACTION_DOWNLOAD_STATISTIC_PROGRESS = "DEVICE_INTENT_SERVICE_ACTION_DOWNLOAD_STATISTIC_PROGRESS";
    public static final String ACTION_PARSE_STATISTIC_PROGRESS = "DEVICE_INTENT_SERVICE_ACTION_PARSE_STATISTIC_PROGRESS";
    public static final String ACTION_RESET_STATISTIC = "DEVICE_INTENT_SERVICE_ACTION_RESET_STATISTIC";
    public static final String ERROR_CONNECTION_DEVICE = "DEVICE_INTENT_SERVICE_ERROR_CONNECTION_DEVICE";
    public static final String ERROR_PARSING_STATISTIC = "DEVICE_INTENT_SERVICE_ERROR_PARSING_STATISTIC";
    public static final String EXTRA_PROGRESS = "progress";

    public DeviceIntentService() {
        super("DeviceIntentService");
    }

    private void answer(String action, Serializable data) {
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        if (data != null)
            intent.putExtra(data.getClass().getName(), data);
        sendBroadcast(intent);
    }

    private void progress(String action, double progress) {
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_PROGRESS, progress);
        sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String action = intent.getAction();
        Device device = (Device) intent.getSerializableExtra(Device.class.getName());
        if (device.isUsb())
            intent.putExtra(UsbDevice.class.getName(), device.getUSBDevice(this));

        if (ACTION_READ_INFORMATION.equals(action)) {
            new DeviceInformationDownloader(this) {
                @Override
                public void onSuccess(DeviceInformation deviceInformation) {
                    answer(action, deviceInformation);
                }

                @Override
                public void onFail() {
                    answer(ERROR_CONNECTION_DEVICE, null);
                }
            }.getDeviceInformation(intent);
        }

        if (ACTION_READ_STATISTIC_PARAMETERS.equals(action) || ACTION_WRITE_STATISTIC_PARAMETERS.equals(action)) {
            StatisticParametersDownloader downloader = new StatisticParametersDownloader(this) {
                @Override
                public void onSuccess(StatisticParameters statisticParameters) {
                    answer(action, statisticParameters);
                }

                @Override
                public void onFail() {
                    answer(ERROR_CONNECTION_DEVICE, null);
                }
            };
            if (ACTION_READ_STATISTIC_PARAMETERS.equals(action))
                downloader.getStatisticParameters(intent);
            else
                downloader.setStatisticParameters(intent,
                        (StatisticParameters) intent.getSerializableExtra(StatisticParameters.class.getName()));
        }

        if (ACTION_DOWNLOAD_STATISTIC.equals(action) || ACTION_RESET_STATISTIC.equals(action)) {
            StatisticDownloader downloader = new StatisticDownloader(this) {
                @Override
                public void onSuccess(byte[] responseData) {
                    if (ACTION_RESET_STATISTIC.equals(action)) {
                        answer(action, null);
                        return;
                    }
                    new StatisticParser(DeviceIntentService.this) {
                        @Override
                        public void onProgress(double percent) {
                            progress(ACTION_PARSE_STATISTIC_PROGRESS, percent);
                        }

                        @Override
                        public void onSuccess() {
                            answer(action, null);
                        }

                        @Override
                        public void onFail() {
                            answer(ERROR_PARSING_STATISTIC, null);
                        }
                    }.parseStatistic(intent, responseData);
                }

                @Override
                public void onFail() {
                    answer(ERROR_CONNECTION_DEVICE, null);
                }

                @Override
                public void onProgress(double percent) {
                    progress(ACTION_DOWNLOAD_STATISTIC_PROGRESS, percent);
                }
            };
            if (ACTION_DOWNLOAD_STATISTIC.equals(action))
                downloader.getStatistic(intent);
            else
                downloader.resetStatistic(intent);
        }
    }
}
