/*
 * Shows a time chart of the measurements that a Statisticable, passed in the launching intent,
 * returns for a start-to-end window, which defaults to the current day. Each date or time picker
 * edits one end of the window, refreshes the four text fields and rebuilds the chart. The chart is
 * drawn with AChartEngine: one line per parameter, plus a marker series for each active threshold
 * holding only its violating points. The same chart view is rendered to a bitmap at the size set
 * in PrintPreferences, to be saved, emailed, or printed on a Bluetooth or USB ESC/POS printer. The
 * last printer that worked is stored and tried first, and the interface dialog is the fallback.
 */
package ru.taltenor.eksisandroidlab;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.usb.UsbDevice;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Random;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.BasicStroke;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GraphicActivity extends AppCompatActivity
{
    /**
     * Request codes that tell onRequestPermissionsResult whether to retry saving or emailing once
     * storage permission is settled.
     */
    private static final int REQUEST_STORAGE_PERMISSIONS_SAVE = 1;
    private static final int REQUEST_STORAGE_PERMISSIONS_EMAIL = 2;

    /**
     * Request codes for the scan activities, also passed by the last-printer shortcuts when they
     * call onActivityResult directly. They share values with the permission codes, but these
     * arrive through a different callback.
     */
    public static final int BLUETOOTH_SCAN = 1;
    public static final int USB_SCAN = 2;

    /**
     * Palette for parameter lines when more than one parameter is charted. Picks use
     * Random.nextInt(COLORS.length), so all 56 entries can come up, BLACK included.
     */
    private static final int[] COLORS = new int[]{
            Color.RED,      Color.GREEN,    Color.BLUE,     Color.YELLOW,   Color.MAGENTA,  Color.CYAN,     Color.BLACK,    0xFF800000,
            0xFF008000,     0xFF000080,     0xFF808000,     0xFF800080,     0xFF008080,     0xFF808080,     0xFFC00000,     0xFF00C000,
            0xFF0000C0,     0xFFC0C000,     0xFFC000C0,     0xFF00C0C0,     0xFFC0C0C0,     0xFF400000,     0xFF004000,     0xFF000040,
            0xFF404000,     0xFF400040,     0xFF004040,     0xFF404040,     0xFF200000,     0xFF002000,     0xFF000020,     0xFF202000,
            0xFF200020,     0xFF002020,     0xFF202020,     0xFF600000,     0xFF006000,     0xFF000060,     0xFF606000,     0xFF600060,
            0xFF006060,     0xFF606060,     0xFFA00000,     0xFF00A000,     0xFF0000A0,     0xFFA0A000,     0xFFA000A0,     0xFF00A0A0,
            0xFFA0A0A0,     0xFFE00000,     0xFF00E000,     0xFF0000E0,     0xFFE0E000,     0xFFE000E0,     0xFF00E0E0,     0xFFE0E0E0, };

    private Toast mToast; // single instance toast
    /**
     * Chart view replaced by every buildChart call; repaint and bitmap export read it, so
     * buildChart must have run before saving, emailing or printing.
     */
    private GraphicalView mGraphicalView;
    /**
     * One renderer per parameter, in the same order as getParameters(). Entries are null until the
     * first build; after that their colors carry over into later rebuilds.
     */
    private XYSeriesRenderer[] mXYSeriesRenderers;

    /**
     * Supplies parameters, points, title and export filename; onCreate reads it from the intent
     * and dereferences it at once.
     */
    private Statisticable mStatisticable;
    /**
     * Points for the current window, refetched by every buildChart call and kept in the saved
     * instance state.
     */
    private ArrayList<StatisticPoint> mStatisticPoints;

    /**
     * Window bounds; buildChart passes their millisecond values to getPoints.
     */
    private Date mStartDateTime;
    private Date mEndDateTime;

    /**
     * Shows a fixed toast and returns true, so the long click is consumed.
     */
    private View.OnLongClickListener mPrintLongClickListener = new View.OnLongClickListener()
    {
        public boolean onLongClick(View v)
        {
            mToast.setText("print long click");
            mToast.show();
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_graphic);
        mToast = Toast.makeText(GraphicActivity.this, "", Toast.LENGTH_SHORT); // initialise single instance toast

        // The extra must be stored under the Statisticable class name, or the cast yields null and
        // setTitle fails.
        mStatisticable = (Statisticable)getIntent().getSerializableExtra(Statisticable.class.getName());
        setTitle(mStatisticable.getTitle());
        // Sized once per activity instance, so after recreation all entries are null again and
        // multi-parameter colors are picked anew.
        mXYSeriesRenderers = new XYSeriesRenderer[mStatisticable.getParameters().size()];

        // On recreation the chart is built by onRestoreInstanceState instead, once the window has
        // been restored.
        if (savedInstanceState == null) this.initializeGraphic();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Date and the ArrayList are Serializable; the StatisticPoint elements must be too for the
        // bundle to hold the list.
        outState.putSerializable("mStartDateTime", mStartDateTime);
        outState.putSerializable("mEndDateTime", mEndDateTime);
        outState.putSerializable("mStatisticPoints", mStatisticPoints);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
        mStartDateTime = (Date)inState.getSerializable("mStartDateTime");
        mEndDateTime = (Date)inState.getSerializable("mEndDateTime");
        // Unchecked cast. buildChart, called next, refetches the points for the restored window
        // and replaces this list.
        mStatisticPoints = (ArrayList<StatisticPoint>)inState.getSerializable("mStatisticPoints");
        this.buildChart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_graphic, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Exact class comparison: the item is hidden only when the source is a plain Parameter,
        // matching buildChart, which draws such a source in black.
        menu.findItem(R.id.action_randomize_colors).setVisible(mStatisticable.getClass() != Parameter.class);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == android.R.id.home)
        {
            finish();
            return true;
        }

        if (id == R.id.action_email)
        {
            emailGraphicClick();
            return true;
        }

        if (id == R.id.action_randomize_colors)
        {
            // Each line gets an independent random pick, so two lines can share a color. Repaint
            // redraws the existing chart without refetching points.
            for (XYSeriesRenderer renderer: mXYSeriesRenderers)
            {
                renderer.setColor(COLORS[new Random().nextInt(COLORS.length)]);
            }

            // This branch has no return, so control goes on to the remaining checks and ends at
            // the superclass call.
            mGraphicalView.repaint();
        }

        if (id == R.id.action_settings)
        {
            Intent intent = new Intent(GraphicActivity.this, GraphicSettingsActivity.class);
            startActivity(intent);
            return true;
        }

        if (id == R.id.action_print)
        {
            printGraphicClick();
            return true;
        }

        if (id == R.id.action_save)
        {
            saveGraphicClick();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void initializeGraphic()
    {
        //time frame is current day
        Calendar calendar = Calendar.getInstance();
        // Midnight of today's date in the default time zone; the end is 23:59:59 of the same day,
        // so the window covers one whole day.
        mStartDateTime = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),0,0,0).getTime();
        mEndDateTime   = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 23, 59, 59).getTime();
        // Both bounds must be set first, since updateDateTimes formats them.
        this.updateDateTimes();
        this.buildChart();
    }

    public void buildChart()
    {
        LinearLayout chart = (LinearLayout)findViewById(R.id.chart);
        // Clears the previous view so repeated builds never stack charts.
        chart.removeAllViews();

        // Reloads points for the current window; the last argument gives the sort order expected
        // by getPoints.
        mStatisticPoints = mStatisticable.getPoints(this, mStartDateTime.getTime(), mEndDateTime.getTime(), "DESC");

        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        XYMultipleSeriesRenderer xymRenderer = this.createXYMultipleSeriesRenderer();

        // Series and renderers are added in lockstep: a parameter's line, then its active
        // threshold series, so dataset index i always matches renderer index i.
        for (int i = 0; i < mStatisticable.getParameters().size(); i++)
        {
            Parameter parameter = mStatisticable.getParameters().get(i);
            dataset.addSeries(this.createParameterSeries(parameter));

            // Color order of precedence: a color kept from the previous build wins, then a random
            // palette color when several parameters are shown, then black for a single Parameter.
            int color = Color.BLACK;
            if (mStatisticable.getClass() != Parameter.class) color = COLORS[new Random().nextInt(COLORS.length)];
            if (null != mXYSeriesRenderers[i]) color = mXYSeriesRenderers[i].getColor();

            // A new renderer is made on every build, but it takes the color chosen above, so a
            // rebuild keeps existing colors.
            mXYSeriesRenderers[i] = this.createParameterRenderer(parameter);
            mXYSeriesRenderers[i].setColor(color);
            xymRenderer.addSeriesRenderer(mXYSeriesRenderers[i]);

            for (Threshold threshold: parameter.mThresholds)
            {
                // Inactive thresholds add neither a series nor a renderer, which keeps the two
                // lists aligned.
                if (!threshold.mActive) continue;
                dataset.addSeries(createThresholdSeries(parameter, threshold));
                xymRenderer.addSeriesRenderer(createThresholdRenderer(parameter, threshold));
            }
        }

        // A time chart uses x values as milliseconds and labels them with the given pattern, day
        // of month in parentheses.
        mGraphicalView = ChartFactory.getTimeChartView(this, dataset, xymRenderer, "(dd) HH:mm:ss");
        mGraphicalView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        chart.addView(mGraphicalView);
    }

    private XYMultipleSeriesRenderer createXYMultipleSeriesRenderer()
    {
        // Now we create the renderer
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();

        renderer.setXLabelsColor(Color.BLACK);
        // Zero margins plus left-aligned y labels with a small negative padding let the plot fill
        // the layout.
        renderer.setYLabelsPadding(-2);
        renderer.setYLabelsAlign(Paint.Align.LEFT);
        renderer.setYLabelsColor(0, Color.BLACK);

        renderer.setLegendTextSize(16);
        renderer.setLabelsTextSize(16f);
        renderer.setShowGrid(true);
        renderer.setApplyBackgroundColor(true);
        renderer.setBackgroundColor(Color.WHITE);
        renderer.setMarginsColor(Color.WHITE);
        renderer.setMargins(new int[] {0, 0, 0, 0});

        return renderer;
    }

    private TimeSeries createParameterSeries(Parameter parameter)
    {
        // Legend text uses the one-based channel, e.g. channel index 0, symbol "U", unit "V" gives
        // "[1] U, V".
        String symbol = String.format("[%d] %s, %s", parameter.getChannelIndex() + 1, parameter.mSymbol, parameter.mUnit);
        TimeSeries parameterSeries = new TimeSeries(symbol);
        for (StatisticPoint point: mStatisticPoints)
        {
            // Each point must hold a measure under this parameter's GUID, or get returns null and
            // floatValue throws a NullPointerException.
            parameterSeries.add(point.mTimestamp, point.mMeasures.get(parameter.mGUID).floatValue());
        }
        return parameterSeries;
    }

    private XYSeriesRenderer createParameterRenderer(Parameter parameter)
    {
        XYSeriesRenderer xySeriesRenderer = new XYSeriesRenderer();
        xySeriesRenderer.setLineWidth(1.5f);
        return xySeriesRenderer;
    }

    private XYSeries createThresholdSeries(Parameter parameter, Threshold threshold)
    {
        // Empty title, and its renderer hides the legend item, so only the X markers show.
        XYSeries thresholdSeries = new XYSeries("");
        for (StatisticPoint point: mStatisticPoints)
        {
            // Only values the threshold reports as violated are kept, so a threshold with no
            // violations in the window yields an empty series.
            if (threshold.isThresholdViolated(point.mMeasures.get(parameter.mGUID).floatValue()))
                thresholdSeries.add(point.mTimestamp, point.mMeasures.get(parameter.mGUID).floatValue());
        }
        return thresholdSeries;
    }

    private XYSeriesRenderer createThresholdRenderer(Parameter parameter, Threshold threshold)
    {
        XYSeriesRenderer thresholdRenderer = new XYSeriesRenderer();
        thresholdRenderer.setStroke(BasicStroke.DOTTED);
        thresholdRenderer.setPointStyle(PointStyle.X);
        // Dotted hairline plus X markers: the violating points appear as marks rather than as a
        // visible line.
        thresholdRenderer.setLineWidth(0.001f);
        thresholdRenderer.setColor(Color.RED);
        thresholdRenderer.setShowLegendItem(false);
        return thresholdRenderer;
    }

    private void printGraphicClick()
    {
        PrintPreferences.LastPrinter lastPrinter = PrintPreferences.LoadLastPrinter(this);
        // No stored printer means the user picks an interface.
        if (null != lastPrinter)
            this.useLastPrinter(lastPrinter);
        else this.newPrintSession();
    }

    private void useLastPrinter(PrintPreferences.LastPrinter lastPrinter)
    {
        // Any stored type other than Bluetooth is handled as USB.
        if (lastPrinter.mPrinterType.equals(PrintPreferences.PRINTER_TYPE_BLUETOOTH))
            this.useLastBluetoothPrinter(lastPrinter.mPrinterID);
        else this.useLastUSBPrinter(lastPrinter.mPrinterID);
    }

    private void useLastBluetoothPrinter(String lastPrinterID)
    {
        // Missing permission or a disabled adapter falls back to the selection dialog instead of
        // failing.
        if (!BluetoothProvider.CheckBluetoothPermissions(this) || !BluetoothProvider.CheckBluetoothEnabled())
        {
            this.newPrintSession();
            return;
        }

        BluetoothDevice bluetoothDevice = BluetoothProvider.SearchForBondedDevice(lastPrinterID);
        if (null == bluetoothDevice)
        {
            this.newPrintSession();
            return;
        }

        Intent intent = new Intent();
        intent.putExtra(BluetoothDevice.class.getName(), bluetoothDevice);
        // Hands a synthetic result to onActivityResult, so the stored device is printed through
        // the same path as a scanned one.
        onActivityResult(BLUETOOTH_SCAN, RESULT_OK, intent);
    }

    private void useLastUSBPrinter(String lastPrinterID)
    {
        if (!UsbProvider.CheckUsbPresent(this))
        {
            this.newPrintSession();
            return;
        }

        UsbDevice usbDevice = UsbProvider.GetDeviceByName(this, lastPrinterID);
        // An unplugged device or a missing USB permission both fall back to the dialog.
        if ((null == usbDevice) || !UsbProvider.CheckUsbPermission(this, usbDevice))
        {
            this.newPrintSession();
            return;
        }

        Intent intent = new Intent();
        intent.putExtra(UsbDevice.class.getName(), usbDevice);
        onActivityResult(USB_SCAN, RESULT_OK, intent);
    }

    private void newPrintSession()
    {
        final Context context = GraphicActivity.this;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.printer_interface));
        // Item order must match the switch below: 0 is Bluetooth, 1 is USB.
        String[] interfaces = new String[]{getString(R.string.bluetooth), getString(R.string.usb)};
        builder.setItems(interfaces, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case 0: // Bluetooth
                        Intent bluetoothScanIntent = new Intent(context, BluetoothScanActivity.class);
                        // Both scanners get false for this flag.
                        bluetoothScanIntent.putExtra("mTaltenorDevicesOnly", false);
                        startActivityForResult(bluetoothScanIntent, BLUETOOTH_SCAN);
                        break;
                    case 1: // Usb
                        Intent usbScanIntent = new Intent(context, UsbScanActivity.class);
                        usbScanIntent.putExtra("mTaltenorDevicesOnly", false);
                        startActivityForResult(usbScanIntent, USB_SCAN);
                        break;
                    default: // unsupported interface
                        mToast.setText(R.string.unsupported_interface);
                        mToast.show();
                        break;
                }
            }
        });

        builder.show();
    }

    private void emailGraphicClick()
    {
        // Below Android 13 export needs legacy storage permissions. Without them a request is made
        // and emailing resumes in onRequestPermissionsResult.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) && !StorageProvider.CheckStoragePermissions(this))
        {
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSIONS_EMAIL);
            return;
        }

        File file = exportGraphic();
        if (null != file)
        {
            EmailProvider.SendFile(this, mStatisticable.getTitle(), file);
            file.deleteOnExit(); // temporary export file, removed on exit
        }
        else
        {
            mToast.setText(getString(R.string.graphic_not_saved));
            mToast.show();
        }
    }

    private void saveGraphicClick()
    {
        // On Android 13 and above the image goes into Downloads through MediaStore, with no
        // storage permission check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) // for Android 13+ use MediaStore API
        {
            PrintPreferences preferences = new PrintPreferences();
            preferences.load(this);
            Bitmap bitmap = GraphicActivity.this.getGraphicBitmap(preferences.mGraphicWidth, preferences.mGraphicHeight);

            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, mStatisticable.getFilename());
            values.put(MediaStore.Downloads.MIME_TYPE, "image/png");
            // A null uri means the provider refused the insert, so nothing is written.
            Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (null == uri)
            {
                mToast.setText(getString(R.string.graphic_not_saved));
                mToast.show();
                return;
            }

            try (FileOutputStream stream = (FileOutputStream) getContentResolver().openOutputStream(uri))
            {
                // PNG is lossless, so the quality value of 100 has no effect; a null stream or a
                // failed encode is reported as not saved.
                if ((null == stream) || !bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream))
                {
                    mToast.setText(getString(R.string.graphic_not_saved));
                    mToast.show();
                    return;
                }

                // Shows the content uri path, not a file system path.
                mToast.setText(String.format(getString(R.string.graphic_saved), uri.getPath()));
                mToast.show();
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
                mToast.setText(getString(R.string.graphic_not_saved));
                mToast.show();
            }
            return;
        }

        // Android 12 and below write a file directly, which needs the storage permissions.
        if (StorageProvider.CheckStoragePermissions(this)) // for Android 12 and lower use FileStream
        {
            File file = exportGraphic();
            if (null != file)
            {
                // Registers the new file with the media scanner so it shows in media apps.
                MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()}, new String[]{"image/png"}, null);
                mToast.setText(String.format(getString(R.string.graphic_saved), file.getAbsoluteFile()));
                mToast.show();
            }
            else
            {
                mToast.setText(getString(R.string.graphic_not_saved));
                mToast.show();
            }
            return;
        }

        // Reached only without permission; a grant brings control back here through
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSIONS_SAVE);
    }

    private Bitmap getGraphicBitmap(int width, int height)
    {
        // Measuring with EXACTLY specs makes the chart take the export size rather than its
        // on-screen size before it is drawn onto the bitmap.
        mGraphicalView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        mGraphicalView.draw(canvas);

        return bitmap;
    }

    private ESCPOS.Image getGraphicESCPOSImage(int width, int height, boolean rotate)
    {
        Bitmap bitmap = getGraphicBitmap(width, height);
        // Rotated 90 degrees when the preference asks for it, before conversion to the printer
        // image format.
        if (rotate) bitmap = Utility.RotateBitmap(bitmap, 90);
        return Utility.DecodeBitmap(bitmap);
    }

    private File exportGraphic()
    {
        File file = StorageProvider.GetExternalStorage(this, mStatisticable.getFilename(), "png");
        // No storage location means no export, and callers treat null as failure.
        if (null == file) return null;

        try (FileOutputStream fileOutputStream = new FileOutputStream(file))
        {
            PrintPreferences preferences = new PrintPreferences();
            preferences.load(this);
            Bitmap bitmap = GraphicActivity.this.getGraphicBitmap(preferences.mGraphicWidth, preferences.mGraphicHeight);
            // A failed encode or write gives null, as in the MediaStore branch.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream))
                return null;

            // Flushed before the stream closes, so the returned file holds the whole PNG.
            fileOutputStream.flush();
            return file;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }

        return null;
    }

    public void updateDateTimes()
    {
        // Seconds are shown even though the time pickers set only hours and minutes.
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

        EditText etStartTime = (EditText)findViewById(R.id.etStartTime);
        EditText etStartDate = (EditText)findViewById(R.id.etStartDate);
        EditText etEndTime = (EditText)findViewById(R.id.etEndTime);
        EditText etEndDate = (EditText)findViewById(R.id.etEndDate);

        etStartTime.setText(timeFormat.format(mStartDateTime));
        etStartDate.setText(dateFormat.format(mStartDateTime));
        etEndTime.setText(timeFormat.format(mEndDateTime));
        etEndDate.setText(dateFormat.format(mEndDateTime));
    }

    //========== Time and Date picking ==========//

    public void onStartTimeClick(View v)
    {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(mStartDateTime);

        TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener()
        {
            public void onTimeSet(TimePicker view, int hour, int minute)
            {
                // The calendar starts from the current start, so the date and seconds are kept,
                // e.g. 00:00:00 with 8:30 picked becomes 08:30:00.
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);

                mStartDateTime = calendar.getTime();
                GraphicActivity.this.updateDateTimes();
                // No ordering check is made against the end, so the window passed to getPoints is
                // whatever the user picked.
                GraphicActivity.this.buildChart();
            }
        };

        new TimePickerDialog(this, timeListener, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
    }

    public void onStartDateClick(View v)
    {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(mStartDateTime);

        DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener()
        {
            public void onDateSet(DatePicker view, int year, int month, int day)
            {
                // DatePicker months are zero-based, like Calendar.MONTH, so they are stored
                // without conversion; the time of day is kept.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);

                mStartDateTime = calendar.getTime();
                GraphicActivity.this.updateDateTimes();
                GraphicActivity.this.buildChart();
            }
        };

        new DatePickerDialog(this, dateListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    public void onEndTimeClick(View v)
    {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(mEndDateTime);

        TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener()
        {
            public void onTimeSet(TimePicker view, int hour, int minute)
            {
                // Same as the start picker: the end's date and seconds survive, e.g. 23:59:59 with
                // 18:00 picked becomes 18:00:59.
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);

                mEndDateTime = calendar.getTime();
                GraphicActivity.this.updateDateTimes();
                GraphicActivity.this.buildChart();
            }
        };

        new TimePickerDialog(this, timeListener, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
    }

    public void onEndDateClick(View v)
    {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(mEndDateTime);

        DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener()
        {
            public void onDateSet(DatePicker view, int year, int month, int day)
            {
                // Changes only the end date, keeping its time of day.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);

                mEndDateTime = calendar.getTime();
                GraphicActivity.this.updateDateTimes();
                GraphicActivity.this.buildChart();
            }
        };

        new DatePickerDialog(this, dateListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Other request codes are ignored; the two storage codes are handled here.
        if ((requestCode != REQUEST_STORAGE_PERMISSIONS_SAVE) && (requestCode != REQUEST_STORAGE_PERMISSIONS_EMAIL)) return;

        // The current permission state is checked again instead of reading grantResults; a denial
        // only shows a hint.
        if (!StorageProvider.CheckStoragePermissions(this))
        {
            mToast.setText(this.getString(R.string.request_storage_permissions));
            mToast.show();
            return;
        }

        // A grant retries the action that asked for it, which now passes its own permission check.
        if (requestCode == REQUEST_STORAGE_PERMISSIONS_SAVE) saveGraphicClick();
        if (requestCode == REQUEST_STORAGE_PERMISSIONS_EMAIL) emailGraphicClick();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if ((requestCode == BLUETOOTH_SCAN) && (resultCode == RESULT_OK))
        {
            // A RESULT_OK result must carry data, since it is dereferenced without a null check.
            final BluetoothDevice bluetoothDevice = data.getParcelableExtra(BluetoothDevice.class.getName());
            if (null != bluetoothDevice)
            {
                BluetoothPrinterExchangeThread printerThread = new BluetoothPrinterExchangeThread(bluetoothDevice)
                {
                    @Override
                    public void onFail()
                    {
                        // A failed print clears the stored printer, so the next print opens the
                        // interface dialog.
                        PrintPreferences.SaveLastPrinter(GraphicActivity.this, null, null);
                        mToast.setText(R.string.printing_error);
                        mToast.show();
                    }

                    @Override
                    public void onSuccess(byte[] response)
                    {
                        // The device address is stored as the ID that useLastBluetoothPrinter
                        // later looks up among bonded devices.
                        PrintPreferences.SaveLastPrinter(GraphicActivity.this, PrintPreferences.PRINTER_TYPE_BLUETOOTH, bluetoothDevice.getAddress());
                    }
                };

                PrintPreferences preferences = new PrintPreferences();
                preferences.load(GraphicActivity.this);

                ESCPOS.Image image = GraphicActivity.this.getGraphicESCPOSImage(preferences.mGraphicWidth, preferences.mGraphicHeight, preferences.mGraphicRotate);
                // The title is queued before the image, so it prints above the chart; the codepage
                // index comes from preferences.
                printerThread.prepareText(mStatisticable.getTitle(), preferences.mWin1251CodepageIndex.byteValue());
                printerThread.prepareImage(image);
                // Sending happens on the thread, and onFail or onSuccess reports the outcome
                // later.
                printerThread.start();
            }
        }

        if ((requestCode == USB_SCAN) && (resultCode == RESULT_OK))
        {
            UsbDevice usbDevice = data.getParcelableExtra(UsbDevice.class.getName());
            if (null != usbDevice)
            {
                PrintPreferences preferences = new PrintPreferences();
                preferences.load(this);

                // Unlike the Bluetooth path, USB printing completes inside this call.
                ESCPOS.Image image = GraphicActivity.this.getGraphicESCPOSImage(preferences.mGraphicWidth, preferences.mGraphicHeight, preferences.mGraphicRotate);
                UsbPrinterExchange exchange = new UsbPrinterExchange(this, usbDevice);
                // The image is sent only if the title succeeded; the device name is stored only if
                // both succeed, for GetDeviceByName to find next time.
                if (exchange.printText(mStatisticable.getTitle(), preferences.mWin1251CodepageIndex.byteValue()) &&
                        exchange.printImage(image))
                    PrintPreferences.SaveLastPrinter(this, PrintPreferences.PRINTER_TYPE_USB, usbDevice.getDeviceName());
                else
                {
                    PrintPreferences.SaveLastPrinter(this, null, null);
                    mToast.setText(R.string.printing_error);
                    mToast.show();
                }
            }
        }
    }
}
