/*
 * Shows stored statistic points for one Statisticable, received as a serializable intent extra, in
 * a grid limited by a start and end date-time the user picks, and exports them as a tab-separated
 * UTF-16LE file. On first start the range is today from 00:00:00 to 23:59:59. Each picker change
 * rewrites the four date and time fields and rebuilds the grid from a fresh query. On recreation
 * the range and points are restored from the Bundle and the grid is rebuilt. Saving goes through
 * MediaStore Downloads on API 33 and later, otherwise through a file once storage permissions are
 * granted; emailing writes a file first.
 */
package ru.taltenor.eksisandroidlab;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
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
import android.widget.GridView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class TableActivity extends AppCompatActivity {
    /**
     * These codes tell onRequestPermissionsResult which action to rerun once storage permissions
     * are granted.
     */
    private final static int REQUEST_STORAGE_PERMISSIONS_SAVE = 1;
    private final static int REQUEST_STORAGE_PERMISSIONS_EMAIL = 2;

    /**
     * One reused Toast: each message replaces the text of this instance rather than creating
     * another.
     */
    private Toast mToast;
    private Statisticable mStatisticable;
    private Date mStartDateTime;
    private Date mEndDateTime;
    /**
     * Points shown in the grid and written on export; replaced on every buildTable.
     */
    private ArrayList<StatisticPoint> mStatisticPoints;

    /**
     * Public and static so TableBaseAdapter formats timestamps exactly like the export.
     * SimpleDateFormat is not thread-safe; here both are used only from UI callbacks.
     */
    public static SimpleDateFormat mTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    public static SimpleDateFormat mDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table);

        mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        // The extra must be present and be a Statisticable, or the cast or getTitle below throws.
        mStatisticable = (Statisticable) getIntent().getSerializableExtra(Statisticable.class.getName());

        this.setTitle(mStatisticable.getTitle());

        // On recreation the range and points come back in onRestoreInstanceState instead, which
        // also builds the grid, so the today range is set only on first start.
        if (savedInstanceState == null)
            initializeTable();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Date and ArrayList are Serializable and go into the Bundle as they are; the keys must
        // match those read in onRestoreInstanceState.
        outState.putSerializable("mStartDateTime", mStartDateTime);
        outState.putSerializable("mEndDateTime", mEndDateTime);

        outState.putSerializable("mStatisticPoints", mStatisticPoints);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        mStartDateTime = (Date)savedInstanceState.getSerializable("mStartDateTime");
        mEndDateTime = (Date)savedInstanceState.getSerializable("mEndDateTime");

        // Unchecked generic cast. buildTable below replaces this list anyway by querying again
        // with the restored range.
        mStatisticPoints = (ArrayList<StatisticPoint>)savedInstanceState.getSerializable("mStatisticPoints");

        buildTable();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_table, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home)
        {
            finish();
            return true;
        }
        else if (id == R.id.action_email)
        {
            emailTableClick();
            return true;
        }
        else if (id == R.id.action_save)
        {
            saveTableClick();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    // ************************************ ПОСТРОЕНИЕ ТАБЛИЦЫ ************************************
    private void initializeTable() {
        Calendar calendar = Calendar.getInstance();

        // повзоляет отобразить текущий день
        mStartDateTime = new GregorianCalendar(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH),
                0, 0, 0).getTime();
        // The end is 23:59:59 of the same day, so the range spans the whole calendar day in the
        // default time zone; this constructor leaves milliseconds at zero.
        mEndDateTime = new GregorianCalendar(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH),
                23, 59, 59).getTime();

        updateDateTimes();

        buildTable();
    }

    private void buildTable()
    {
        // Queries again on every call, passing both bounds as epoch milliseconds and "DESC" as the
        // order argument, and replaces the list the adapter and the export both use.
        mStatisticPoints = mStatisticable.getPoints(this, mStartDateTime.getTime(), mEndDateTime.getTime(), "DESC");

        TableBaseAdapter adapter = new TableBaseAdapter(this, mStatisticable, mStatisticPoints);

        GridView tableLayout = findViewById(R.id.table);
        // One column for the timestamp plus one per parameter, the same row width TableBaseAdapter
        // divides by to map positions to cells; with 3 parameters the grid has 4 columns.
        tableLayout.setNumColumns(mStatisticable.getParameters().size() + 1);
        tableLayout.setAdapter(adapter);
    }

    // ************************************ СОХРАНЕНИЕ / ОТПРАВКА ТАБЛИЦЫ ************************************
    private void emailTableClick() {
        // Below API 33 the file needs storage permissions. If they are missing, they are requested
        // and this method runs again from onRequestPermissionsResult once granted.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) && !StorageProvider.CheckStoragePermissions(this)) {
            ApiModelHelper.requestPermissions(this, new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_STORAGE_PERMISSIONS_EMAIL);
            return;
        }

        // exportTable returns null when no file location is given or writing fails.
        File file = exportTable();
        if (null == file) {
            mToast.setText(getString(R.string.table_not_saved));
            mToast.show();
            return;
        }
        EmailProvider.SendFile(this, mStatisticable.getTitle(), file);
        // The file is only marked for deletion at VM exit, so it still exists after SendFile
        // returns.
        file.deleteOnExit();
    }

    private void saveTableClick() {
        // From API 33 the table goes into the shared Downloads collection through the
        // ContentResolver; no storage permission is requested on this path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, mStatisticable.getFilename());
            values.put(MediaStore.Downloads.MIME_TYPE, "text/csv");

            // insert returns null when the entry cannot be created; nothing is written then.
            Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                mToast.setText(getString(R.string.table_not_saved));
                mToast.show();
                return;
            }

            // saveTable takes a FileOutputStream, so the resolver's stream is cast to one; a
            // ClassCastException or any write error ends in the catch below as "not saved".
            try (FileOutputStream outputStream = (FileOutputStream) getContentResolver().openOutputStream(uri)) {
                if (outputStream == null) {
                    mToast.setText(getString(R.string.table_not_saved));
                    mToast.show();
                    return;
                }

                // A failure partway through the write is caught below as "not saved".
                saveTable(outputStream);

                // uri.getPath() is the path part of the content URI, not a file system path.
                mToast.setText(String.format(getString(R.string.table_saved), uri.getPath()));
                mToast.show();
            }
            catch (Exception ex) {
                ex.printStackTrace();
                mToast.setText(getString(R.string.table_not_saved));
                mToast.show();
                return;
            }
        } else {
            // Below API 33 the file is written directly once permissions are granted; the request
            // code brings control back here after the user answers.
            if (!StorageProvider.CheckStoragePermissions(this)) {
                ApiModelHelper.requestPermissions(this, new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_STORAGE_PERMISSIONS_SAVE);
                return;
            }
            File file = exportTable();
            if (null != file) {
                // Registers the new file with the media scanner so other apps can find it; the
                // null means no completion callback.
                MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()}, new String[]{"text/csv"}, null);
                mToast.setText(String.format(getString(R.string.table_saved), file.getAbsoluteFile()));
                mToast.show();
            } else {
                mToast.setText(getString(R.string.table_not_saved));
                mToast.show();
            }
        }
    }


    /**
     * Writes a header line and one line per point, with tab-separated cells in UTF-16LE. The
     * caller owns the stream and must close it; a write error is passed on to the caller.
     */
    private void saveTable(@NonNull FileOutputStream outputStream) throws IOException {
        try {
            // UTF-16LE byte order mark
            outputStream.write(new byte[]{(byte)0xFF, (byte)0xFE});

            // One StringBuilder serves the header and every row, cleared with setLength(0) before
            // each row.
            StringBuilder columns = new StringBuilder();

            columns.append(getResources().getString(R.string.table_datetime));
            columns.append('\t');
            for (Parameter parameter : mStatisticable.getParameters()) {
                // Channel indexes are shown one-based, so channel 0 appears as [1];
                // TableBaseAdapter builds the same header text.
                columns.append(String.format("[%d] %s, %s",
                        parameter.getChannelIndex() + 1,
                        parameter.mSymbol,
                        parameter.mUnit));
                columns.append('\t');
            }

            // The last column marks rows where any parameter violates a threshold.
            columns.append(getResources().getString(R.string.thresholds_violated));
            columns.append("\n");
            // Each chunk is encoded on its own as UTF-16LE, which adds no byte order mark, so the
            // single mark written above stays the only one.
            outputStream.write(columns.toString().getBytes(StandardCharsets.UTF_16LE));

            for (StatisticPoint point : mStatisticPoints) {
                columns.setLength(0);
                columns.append(String.format("%s %s",
                        mDateFormat.format(point.mTimestamp),
                        mTimeFormat.format(point.mTimestamp)));
                columns.append('\t');

                boolean bThresholdViolated = false;

                for (Parameter parameter : mStatisticable.getParameters()) {
                    // A parameter with no measure in this point gets an empty cell, so later
                    // values in that row stay under their headers.
                    if (point.mMeasures.containsKey(parameter.mGUID)) {
                        float value = point.mMeasures.get(parameter.mGUID);

                        if (parameter.isThresholdViolated(value))
                            bThresholdViolated = true;

                        // The inner format builds the pattern from the parameter's decimals:
                        // mDecimal 2 gives "%.2f", so 3.14159 is written as 3.14, with the decimal
                        // separator of the default locale.
                        columns.append(String.format(String.format("%%.%df", parameter.mDecimal), value));
                    }
                    columns.append('\t');
                }

                // Every cell ends in a tab, so the marker falls in the column after the last
                // parameter, under the thresholds header; rows without a violation leave that
                // column empty.
                if (bThresholdViolated)
                    columns.append("*");

                columns.append("\n");

                outputStream.write(columns.toString().getBytes(StandardCharsets.UTF_16LE));
            }

            outputStream.flush();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Writes the table to the csv file StorageProvider gives and returns it, or returns null when
     * no file is given or writing throws.
     */
    private File exportTable()
    {
        File file = StorageProvider.GetExternalStorage(this, mStatisticable.getFilename(), "csv");

        if (null == file)
            return null;

        // try-with-resources closes the stream even when saveTable throws.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            saveTable(fos);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        return file;
    }


    // ************************************ ДАТА / ВРЕМЯ ************************************
    public void updateDateTimes()
    {
        EditText etStartTime = findViewById(R.id.etStartTime);
        EditText etStartDate = findViewById(R.id.etStartDate);
        EditText etEndTime = findViewById(R.id.etEndTime);
        EditText etEndDate = findViewById(R.id.etEndDate);

        etStartTime.setText(mTimeFormat.format(mStartDateTime));
        etStartDate.setText(mDateFormat.format(mStartDateTime));
        etEndTime.setText(mTimeFormat.format(mEndDateTime));
        etEndDate.setText(mDateFormat.format(mEndDateTime));
    }

    /**
     * The calendar starts from the current start bound, so picking a time keeps its date and its
     * seconds, since only hour and minute are set. The View argument is unused.
     */
    public void onStartTimeClick(View view) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(mStartDateTime);

        // The listener captures the calendar, so the dialog's choice is applied to that copy and
        // only then written back to mStartDateTime.
        final TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                mStartDateTime = calendar.getTime();
                updateDateTimes();
                buildTable();
            }
        };

        TimePickerDialog tpDialog =
                new TimePickerDialog(this,
                        timeSetListener,
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE),
                        true);
        tpDialog.show();
    }

    /**
     * Only year, month and day change, so the start's time of day is kept; monthOfYear is
     * zero-based like Calendar.MONTH and is set directly.
     */
    public void onStartDateClick(View view) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(mStartDateTime);

        final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                mStartDateTime = calendar.getTime();
                updateDateTimes();
                buildTable();
            }
        };

        DatePickerDialog dpDialog =
                new DatePickerDialog(this,
                        dateSetListener,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
        dpDialog.show();
    }

    /**
     * Seconds of the end bound survive a time pick: with the initial 23:59:59, choosing 18:00
     * gives 18:00:59.
     */
    public void onEndTimeClick(View view) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(mEndDateTime);

        final TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                mEndDateTime = calendar.getTime();
                updateDateTimes();
                buildTable();
            }
        };

        TimePickerDialog tpDialog =
                new TimePickerDialog(this,
                        timeSetListener,
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE),
                        true);
        tpDialog.show();
    }

    /**
     * Changes only the date of the end bound; its time of day, seconds included, is kept.
     */
    public void onEndDateClick(View view) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(mEndDateTime);

        final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                mEndDateTime = calendar.getTime();
                updateDateTimes();
                buildTable();
            }
        };

        DatePickerDialog dpDialog =
                new DatePickerDialog(this,
                        dateSetListener,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
        dpDialog.show();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // grantResults is not read: the permission state is checked again through StorageProvider
        // and the original action is rerun, which repeats its own check. If permissions are still
        // missing, a toast is shown instead of a new request, so a denial does not lead straight
        // to another prompt.
        if ((requestCode == REQUEST_STORAGE_PERMISSIONS_SAVE) ||
                (requestCode == REQUEST_STORAGE_PERMISSIONS_EMAIL)) {
            if (StorageProvider.CheckStoragePermissions(this)) {
                if (requestCode == REQUEST_STORAGE_PERMISSIONS_SAVE)
                    saveTableClick();
                if (requestCode == REQUEST_STORAGE_PERMISSIONS_EMAIL)
                    emailTableClick();
            } else {
                mToast.setText(getString(R.string.request_storage_permissions));
                mToast.show();
            }
        }
    }
}
