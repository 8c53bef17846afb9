package ru.taltenor.eksisandroidlab;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SQLProvider extends SQLiteOpenHelper {

    //Database Version
    private static final int DATABASE_VERSION_1_2 = 1;
    private static final int DATABASE_VERSION_1_7_1 = 2;
    private static final int DATABASE_VERSION_ACTUAL = 3;

    //Database Name
    private static final String DATABASE_NAME = "taltenor_android_lab";

    //Specific Fields
    private static final String FIELD_ROWID = "_rowid_";

    //Devices Table
    private static final String TABLE_DEVICES = "devices";
    private static final String FIELD_DEVICE_GUID = "guid";
    private static final String FIELD_DEVICE_TYPE = "type";
    private static final String FIELD_DEVICE_NAME = "name";
    private static final String FIELD_DEVICE_SERIAL = "serial";
    private static final String FIELD_DEVICE_MAC = "mac";
    private static final String FIELD_DEVICE_EXCHANGE = "exchange";
    private static final String FIELD_DEVICE_INITIALIZED = "initialized";

    //Device `s Channels Tables
    private static final String TABLE_CHANNELS = "channels_";
    private static final String FIELD_CHANNEL_GUID = "guid";
    private static final String FIELD_CHANNEL_NAME = "name";

    //Channel `s Parameters Tables
    private static final String TABLE_PARAMETERS = "parameters_";
    private static final String FIELD_PARAMETER_GUID = "guid";
    private static final String FIELD_PARAMETER_NAME = "name";
    private static final String FIELD_PARAMETER_SYMBOL = "symbol";
    private static final String FIELD_PARAMETER_UNIT = "unit";
    private static final String FIELD_PARAMETER_DECIMAL = "decimal";

    //Parameter `s Thresholds Tables
    private static final String TABLE_THRESHOLDS = "thresholds_";
    private static final String FIELD_THRESHOLD_GUID = "guid";
    private static final String FIELD_THRESHOLD_ACTIVE = "active";
    private static final String FIELD_THRESHOLD_TYPE = "type";
    private static final String FIELD_THRESHOLD_VALUE = "value";

    //Device `s Statistics Tables
    private static final String TABLE_STATISTICS = "statistics_";
    private static final String FIELD_STATISTIC_TIMESTAMP = "timestamp";
    private static final String INDEX_STATISTIC_TIMESTAMP = "index_timestamp";

    public SQLProvider(Context context) {
        // Raising DATABASE_VERSION_ACTUAL triggers onUpgrade on existing installs. Fresh installs
        // go through onCreate, which must already build the latest schema.
        super(context, DATABASE_NAME, null, DATABASE_VERSION_ACTUAL);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only the devices table is created here. Channel, parameter, threshold and statistics
        // tables are created per object when it is stored.
        createDevices(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades are cumulative: from version 1 both blocks run, from version 2 only the second,
        // so each step must stay valid on the schema the previous one leaves.
        if(oldVersion <= DATABASE_VERSION_1_2) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER", TABLE_DEVICES, FIELD_DEVICE_INITIALIZED));
            // Rows that existed before this column was added are marked initialized (1), because
            // they were already in use.
            db.execSQL(String.format("UPDATE %s SET %s = 1", TABLE_DEVICES, FIELD_DEVICE_INITIALIZED));
        }
        if(oldVersion <= DATABASE_VERSION_1_7_1) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT", TABLE_DEVICES, FIELD_DEVICE_EXCHANGE));
            // The exchange interface is inferred from the MAC: rows with a MAC are taken as
            // RFCOMM, rows without one as USB. The enum name() is stored, so selectDevices can
            // restore it with valueOf.
            db.execSQL(String.format("UPDATE %s SET %s = \"%s\" WHERE %s is not NULL", TABLE_DEVICES, FIELD_DEVICE_EXCHANGE, Device.ExchangeInterface.eiRFCOMM.name(), FIELD_DEVICE_MAC));
            db.execSQL(String.format("UPDATE %s SET %s = \"%s\" WHERE %s is NULL", TABLE_DEVICES, FIELD_DEVICE_EXCHANGE, Device.ExchangeInterface.eiUSB.name(), FIELD_DEVICE_MAC));
        }
    }

    //table devices region

    public void createDevices(SQLiteDatabase db) {
        // This schema must match the result of running every onUpgrade step, including the
        // exchange and initialized columns.
        String query = String.format("CREATE TABLE %s (" +
                        "%s TEXT UNIQUE, " +
                        "%s TEXT, " +
                        "%s INTEGER, " +
                        "%s TEXT, " +
                        "%s TEXT, " +
                        "%s TEXT, " +
                        "%s INTEGER" +
                        ")",
                TABLE_DEVICES,
                FIELD_DEVICE_GUID,
                FIELD_DEVICE_TYPE,
                FIELD_DEVICE_NAME,
                FIELD_DEVICE_SERIAL,
                FIELD_DEVICE_MAC,
                FIELD_DEVICE_EXCHANGE,
                FIELD_DEVICE_INITIALIZED);
        db.execSQL(query);
    }

    public long insertDevice(Device device) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(FIELD_DEVICE_GUID, device.mGUID);
        cv.put(FIELD_DEVICE_TYPE, device.mType);
        cv.put(FIELD_DEVICE_NAME, device.mName);
        cv.put(FIELD_DEVICE_SERIAL, device.mSerial);
        // The enum is stored by name; renaming a constant breaks reading existing rows in
        // selectDevices.
        cv.put(FIELD_DEVICE_EXCHANGE, device.mExchangeInterface.name());
        // A null MAC is written as SQL NULL on purpose, because the upgrade and the RFCOMM/USB
        // split rely on IS NULL.
        if(device.mMAC != null) {
            cv.put(FIELD_DEVICE_MAC, device.mMAC);
        } else {
            cv.putNull(FIELD_DEVICE_MAC);
        }
        cv.put(FIELD_DEVICE_INITIALIZED, device.mInitialized);
        // Upsert by GUID: the update returns the number of rows changed, not a row id. When a row
        // matched, the method therefore returns that count (1), and only a fresh insert returns a
        // rowid. If the insert is ignored because of a conflict, insertWithOnConflict gives -1.
        long id = db.updateWithOnConflict(TABLE_DEVICES,
                cv,
                String.format("%s=?", FIELD_DEVICE_GUID),
                new String[]{String.valueOf(device.mGUID)},
                SQLiteDatabase.CONFLICT_IGNORE);
        // Zero rows updated means no row has this GUID yet, so fall back to inserting one.
        if(id == 0) {
            id = db.insertWithOnConflict(TABLE_DEVICES,
                    null,
                    cv,
                    SQLiteDatabase.CONFLICT_IGNORE);
        }
        // The database is closed after every call, so the next call reopens it.
        db.close();
        return id;
    }

    /** вставка данных устройства в подключенную таблицу TABLE_DEVICES<br>
     * @param context рабочий контекст, для создания SQLProvider
     * @param device устройство, информация которого требуется отобразить
     * @return id строки в таблице TABLE_DEVICES, в которую была произведена вставка
     * @see #insertDevice
     */
    public static long InsertDevice(Context context, Device device) {
        // Each static helper builds a new helper, and the instance method closes the database when
        // it finishes.
        return (new SQLProvider(context)).insertDevice(device);
    }

    public void deleteDevice(Device device) {
        SQLiteDatabase db = this.getWritableDatabase();
        String query = String.format("DELETE FROM %s WHERE (%s=?)",
                TABLE_DEVICES,
                FIELD_DEVICE_GUID);
        // The GUID is bound as an argument rather than formatted into the text. Only the device
        // row is removed; its per-device tables need the separate drop methods.
        db.execSQL(query, new Object[]{device.mGUID});
        db.close();
    }

    public ArrayList<Device> selectDevices() {
        ArrayList<Device> devices = new ArrayList<Device>();
        SQLiteDatabase db = this.getWritableDatabase();
        String query = String.format("SELECT * FROM %s",
                TABLE_DEVICES);
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                String GUID = cursor.getString(cursor.getColumnIndex(FIELD_DEVICE_GUID));
                int type = cursor.getInt(cursor.getColumnIndex(FIELD_DEVICE_TYPE));
                String name = cursor.getString(cursor.getColumnIndex(FIELD_DEVICE_NAME));
                String serial = cursor.getString(cursor.getColumnIndex(FIELD_DEVICE_SERIAL));
                // valueOf throws if the stored text is null or not an enum name, so every row must
                // hold a name written by insertDevice or onUpgrade.
                Device.ExchangeInterface eiType = Device.ExchangeInterface.valueOf(cursor.getString(cursor.getColumnIndex(FIELD_DEVICE_EXCHANGE)));
                String MAC = cursor.getString(cursor.getColumnIndex(FIELD_DEVICE_MAC));
                // The flag is stored as an INTEGER; any nonzero value reads as true, and a NULL
                // reads as 0, so false.
                boolean initialized = cursor.getInt(cursor.getColumnIndex(FIELD_DEVICE_INITIALIZED)) != 0;
                devices.add(new Device(
                        GUID,
                        type,
                        name,
                        serial,
                        eiType,
                        MAC,
                        initialized));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return devices;
    }

    /** получение из таблицы устройств TABLE_DEVICES устройства с заданным GUID<br>
     * обходится таблица устройств и среди них выбирается нужное, иначе возвращается null
     * @param context рабочий контекст, для создания SQLProvider
     * @param guid GUID искомого устройства
     * @return найденное устройство или null
     * @see #selectDevices
     */
    public static Device SelectDevice(Context context, String guid) {
        ArrayList<Device> devices = (new SQLProvider(context)).selectDevices();
        for (Device device: devices) {
            // This is a linear scan over every device row, so each lookup reads the whole table.
            // The guid argument must not be null.
            if(guid.equals(device.mGUID))
                return device;
        }
        return null;
    }

    //table devices region end

    //table channels region

    public void createChannels(Device device) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Each device gets its own table, named by the prefix followed by its GUID. The name is
        // quoted so GUIDs containing characters such as '-' are valid identifiers.
        String query = String.format("CREATE TABLE \"%s%s\" (" +
                        "%s TEXT UNIQUE, " +
                        "%s TEXT" +
                        ")",
                TABLE_CHANNELS,
                device.mGUID,
                FIELD_CHANNEL_GUID,
                FIELD_CHANNEL_NAME);
        db.execSQL(query);
        db.close();
    }

    /** создание таблицы каналов устройства<br>
     * @param context рабочий контекст, для создания SQLProvider
     * @param device устройство, таблицу каналов которого нужно создать
     */
    public static void CreateChannels(Context context, Device device) {
        (new SQLProvider(context)).createChannels(device);
    }

    public void dropChannels(Device device) {
        SQLiteDatabase db = this.getWritableDatabase();
        String query = String.format("DROP TABLE \"%s%s\"",
                TABLE_CHANNELS,
                device.mGUID);
        // A missing table makes DROP fail; the exception is swallowed so dropping is idempotent.
        try {
            db.execSQL(query);
        } catch (SQLException e) {
            //do nothing
        }
        db.close();
    }

    public long insertChannel(Channel channel) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(FIELD_CHANNEL_GUID, channel.mGUID);
        cv.put(FIELD_CHANNEL_NAME, channel.mName);
        String tableName = String.format("\"%s%s\"",
                TABLE_CHANNELS,
                channel.mOwner.mGUID);
        long id = db.updateWithOnConflict(tableName,
                cv,
                String.format("%s=?", FIELD_CHANNEL_GUID),
                new String[]{String.valueOf(channel.mGUID)},
                SQLiteDatabase.CONFLICT_IGNORE);
        if(id == 0) {
            id = db.insertWithOnConflict(tableName,
                    null,
                    cv,
                    SQLiteDatabase.CONFLICT_IGNORE);
        }
        db.close();
        return id;
    }

    /** вставка канала в подключенную таблицу TABLE_CHANNELS<br>
     * @param context рабочий контекст, для создания SQLProvider
     * @param channel канал, информация о котором требуется отобразить
     * @return id строки в таблице TABLE_CHANNELS, в которую была произведена вставка
     * @see #insertChannel
     */
    public static long InsertChannel(Context context, Channel channel) {
        return (new SQLProvider(context)).insertChannel(channel);
    }

    public ArrayList<Channel> selectChannels(Device device) {
        ArrayList<Channel> channels = new ArrayList<Channel>();
        SQLiteDatabase db = this.getWritableDatabase();
        // Rows come back in rowid order, which is insertion order. An updated row keeps its rowid,
        // so its position does not change.
        String query = String.format("SELECT * FROM \"%s%s\" ORDER BY %s ASC",
                TABLE_CHANNELS,
                device.mGUID,
                FIELD_ROWID);
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                String GUID = cursor.getString(cursor.getColumnIndex(FIELD_CHANNEL_GUID));
                String name = cursor.getString(cursor.getColumnIndex(FIELD_CHANNEL_NAME));
                channels.add(new Channel(device, GUID, name));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return channels;
    }

    /** выборка из таблица channels_ устройства device<br>
     * все каналы идут в порядке добавления (возрастания rowid)
     * @param context рабочий контекст, для создания SQLProvider
     * @param device устройство, каналы которого нужно считать
     * @return список каналов
     */
    public static ArrayList<Channel> SelectChannels(Context context, Device device) {
        return (new SQLProvider(context)).selectChannels(device);
    }

    //table channels region end

    //table parameters region

    public void createParameters(Channel channel) {
        SQLiteDatabase db = this.getWritableDatabase();
        String query = String.format("CREATE TABLE \"%s%s\" (" +
                        "%s TEXT UNIQUE, " +
                        "%s TEXT, " +
                        "%s TEXT, " +
                        "%s TEXT, " +
                        "%s INTEGER" +
                        ")",
                TABLE_PARAMETERS,
                channel.mGUID,
                FIELD_PARAMETER_GUID,
                FIELD_PARAMETER_NAME,
                FIELD_PARAMETER_SYMBOL,
                FIELD_PARAMETER_UNIT,
                FIELD_PARAMETER_DECIMAL);
        db.execSQL(query);
        db.close();
    }

    /** создание таблицы параметров канала<br>
     * @param context рабочий контекст, для создания SQLProvider
     * @param channel канал, таблицу параметров которого нужно создать
     */
    public static void CreateParameters(Context context, Channel channel) {
        (new SQLProvider(context)).createParameters(channel);
    }

    public void dropParameters(Channel channel) {
        SQLiteDatabase db = this.getWritableDatabase();
        String query = String.format("DROP TABLE \"%s%s\"",
                TABLE_PARAMETERS,
                channel.mGUID);
        try {
            db.execSQL(query);
        } catch (SQLException e) {
            //do nothing
        }
        db.close();
    }

    public long insertParameter(Parameter parameter) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(FIELD_PARAMETER_GUID, parameter.mGUID);
        cv.put(FIELD_PARAMETER_NAME, parameter.mName);
        cv.put(FIELD_PARAMETER_SYMBOL, parameter.mSymbol);
        cv.put(FIELD_PARAMETER_UNIT, parameter.mUnit);
        cv.put(FIELD_PARAMETER_DECIMAL, parameter.mDecimal);
        String tableName = String.format("\"%s%s\"",
                TABLE_PARAMETERS,
                parameter.mOwner.mGUID);
        long id = db.updateWithOnConflict(tableName,
                cv,
                String.format("%s=?", FIELD_PARAMETER_GUID),
                new String[]{String.valueOf(parameter.mGUID)},
                SQLiteDatabase.CONFLICT_IGNORE);
        if(id == 0) {
            id = db.insertWithOnConflict(tableName,
                    null,
                    cv,
                    SQLiteDatabase.CONFLICT_IGNORE);
        }
        db.close();
        return id;
    }

    /** вставка параметра в подключенную таблицу TABLE_PARAMETERS<br>
     * @param context рабочий контекст, для создания SQLProvider
     * @param parameter параметр, информация о котором требуется отобразить
     * @return id строки в таблице TABLE_PARAMETERS, в которую была произведена вставка
     * @see #insertParameter
     */
    public static long InsertParameter(Context context, Parameter parameter) {
        return (new SQLProvider(context)).insertParameter(parameter);
    }

    public ArrayList<Parameter> selectParameters(Channel channel) {
        ArrayList<Parameter> parameters = new ArrayList<Parameter>();
        SQLiteDatabase db = this.getWritableDatabase();
        String query = String.format("SELECT * FROM \"%s%s\" ORDER BY %s ASC",
                TABLE_PARAMETERS,
                channel.mGUID,
                FIELD_ROWID);
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                String GUID = cursor.getString(cursor.getColumnIndex(FIELD_PARAMETER_GUID));
                String name = cursor.getString(cursor.getColumnIndex(FIELD_PARAMETER_NAME));
                String symbol = cursor.getString(cursor.getColumnIndex(FIELD_PARAMETER_SYMBOL));
                String unit = cursor.getString(cursor.getColumnIndex(FIELD_PARAMETER_UNIT));
                // The decimal count is stored as an INTEGER and is read back as a short.
                short decimal = cursor.getShort(cursor.getColumnIndex(FIELD_PARAMETER_DECIMAL));
                parameters.add(new Parameter(channel, GUID, name, symbol, unit, decimal));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return parameters;
    }

    /** выборка из таблица parameters_ канала channel<br>
     * все параметры идут в порядке добавления (возрастания rowid)
     * @param context рабочий контекст, для создания SQLProvider
     * @param channel канал, параметры которого нужно считать
     * @return список параметров
     */
    public static ArrayList<Parameter> SelectParameters(Context context, Channel channel) {
        return (new SQLProvider(context)).selectParameters(channel);
    }

    //table parameters region end

    //table thresholds region

    public void createThresholds(Parameter parameter) {
        SQLiteDatabase db = this.getWritableDatabase();
        String query = String.format("CREATE TABLE \"%s%s\" (" +
                        "%s TEXT UNIQUE, " +
                        "%s INTEGER, " +
                        "%s TEXT, " +
                        "%s FLOAT" +
                        ")",
                TABLE_THRESHOLDS,
                parameter.mGUID,
                FIELD_THRESHOLD_GUID,
                FIELD_THRESHOLD_ACTIVE,
                FIELD_THRESHOLD_TYPE,
                FIELD_THRESHOLD_VALUE);
        db.execSQL(query);
        db.close();
    }

    /** создание таблицы порогов для параметра parameter<br>
     * @param context рабочий контекст, для создания SQLProvider
     * @param parameter параметр, таблицу порогов для которого нужно создать
     */
    public static void CreateThresholds(Context context, Parameter parameter) {
        (new SQLProvider(context)).createThresholds(parameter);
    }

    public void dropThresholds(Parameter parameter) {
        SQLiteDatabase db = this.getWritableDatabase();
        String query = String.format("DROP TABLE \"%s%s\"",
                TABLE_THRESHOLDS,
                parameter.mGUID);
        try {
            db.execSQL(query);
        } catch (SQLException e) {
            //do nothing
        }
        db.close();
    }

    public long insertThreshold(Threshold threshold) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(FIELD_THRESHOLD_GUID, threshold.mGUID);
        // Boolean values in ContentValues are stored as 1 or 0 in the INTEGER column.
        cv.put(FIELD_THRESHOLD_ACTIVE, threshold.mActive);
        cv.put(FIELD_THRESHOLD_TYPE, threshold.mType.name());
        cv.put(FIELD_THRESHOLD_VALUE, threshold.mValue);
        String tableName = String.format("\"%s%s\"",
                TABLE_THRESHOLDS,
                threshold.mOwner.mGUID);
        long id = db.updateWithOnConflict(tableName,
                cv,
                String.format("%s=?", FIELD_THRESHOLD_GUID),
                new String[]{String.valueOf(threshold.mGUID)},
                SQLiteDatabase.CONFLICT_IGNORE);
        if(id == 0) {
            id = db.insertWithOnConflict(tableName,
                    null,
                    cv,
                    SQLiteDatabase.CONFLICT_IGNORE);
        }
        db.close();
        return id;
    }

    /** вставка порога в подключенную таблицу TABLE_THRESHOLDS<br>
     * @param context рабочий контекст, для создания SQLProvider
     * @param threshold порог, информация о котором требуется отобразить
     * @return id строки в таблице TABLE_THRESHOLDS, в которую была произведена вставка
     * @see #insertThreshold
     */
    public static long InsertThreshold(Context context, Threshold threshold) {
        return (new SQLProvider(context)).insertThreshold(threshold);
    }

    public void deleteThreshold(Parameter parameter, Threshold threshold) {
        SQLiteDatabase db = this.getWritableDatabase();
        String query = String.format("DELETE FROM \"%s%s\" WHERE (%s=?)",
                TABLE_THRESHOLDS,
                parameter.mGUID,
                FIELD_THRESHOLD_GUID);
        // The table is chosen by the parameter argument, not by threshold.mOwner, so the two must
        // belong together.
        db.execSQL(query, new Object[]{threshold.mGUID});
        db.close();
    }

    public ArrayList<Threshold> selectThresholds(Parameter parameter) {
        ArrayList<Threshold> thresholds = new ArrayList<Threshold>();
        SQLiteDatabase db = this.getWritableDatabase();
        String query = String.format("SELECT * FROM \"%s%s\" ORDER BY %s ASC",
                TABLE_THRESHOLDS,
                parameter.mGUID,
                FIELD_ROWID);
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                String GUID = cursor.getString(cursor.getColumnIndex(FIELD_THRESHOLD_GUID));
                boolean active = cursor.getInt(cursor.getColumnIndex(FIELD_THRESHOLD_ACTIVE)) != 0;
                // The type is stored as enum name() text by insertThreshold and must parse back
                // with valueOf.
                Threshold.Type type = Threshold.Type.valueOf(cursor.getString(cursor.getColumnIndex(FIELD_THRESHOLD_TYPE)));
                // Stored as FLOAT; the value is read back as a Java float.
                float value = cursor.getFloat(cursor.getColumnIndex(FIELD_THRESHOLD_VALUE));
                thresholds.add(new Threshold(parameter, GUID, active, type, value));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return thresholds;
    }

    /** выборка из таблица thresholds_ параметра parameter<br>
     * все пороги идут в порядке добавления (возрастания rowid)
     * @param context рабочий контекст, для создания SQLProvider
     * @param parameter параметр, пороги которого нужно считать
     * @return список порогов
     */
    public static ArrayList<Threshold> SelectThresholds(Context context, Parameter parameter) {
        return (new SQLProvider(context)).selectThresholds(parameter);
    }

    //table thresholds region end

    //table statistics region

    public void createStatistics(Device device) {
        StringBuilder params = new StringBuilder();
        for (Channel channel: device.mChannels) {
            for (Parameter parameter: channel.mParameters) {
                params.append(String.format("\"%s\" FLOAT, ", parameter.mGUID));
            }
        }
        // Drops the trailing ", " left by the loop. If the device has no parameters the builder is
        // empty and setLength(-2) throws, so the table is never created.
        params.setLength(params.length() - 2);
        SQLiteDatabase db = this.getWritableDatabase();
        // Timestamps are UNIQUE, so there is one row per moment. Every parameter of every channel
        // becomes its own FLOAT column named by its GUID.
        String query = String.format("CREATE TABLE \"%s%s\" (" +
                        "%s INTEGER UNIQUE, " +
                        "%s" +
                        ")",
                TABLE_STATISTICS,
                device.mGUID,
                FIELD_STATISTIC_TIMESTAMP,
                params.toString());
        db.execSQL(query);
        // Index names are schema-wide, not per table. Because of IF NOT EXISTS, only the first
        // device's statistics table gets this index; later devices skip it silently.
        query = String.format("CREATE INDEX IF NOT EXISTS %s ON \"%s%s\" (%s ASC)",
                INDEX_STATISTIC_TIMESTAMP,
                TABLE_STATISTICS,
                device.mGUID,
                FIELD_STATISTIC_TIMESTAMP);
        db.execSQL(query);
        db.close();
    }

    /** создание таблицы статистики для устройства device<br>
     * @param context рабочий контекст, для создания SQLProvider
     * @param device устройство, таблицу статистики для которого нужно создать
     */
    public static void CreateStatistics(Context context, Device device) {
        (new SQLProvider(context)).createStatistics(device);
    }

    public void dropStatistics(Device device) {
        SQLiteDatabase db = this.getWritableDatabase();
        String query = String.format("DROP TABLE \"%s%s\"",
                TABLE_STATISTICS,
                device.mGUID);
        try {
            db.execSQL(query);
        } catch (SQLException e) {
            //do nothing
        }
        db.close();
    }

    public void insertStatisticPoints(Device device, ArrayList<StatisticPoint> points, SQLCallback callback) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv;
        // All points go in one transaction, so the batch costs a single commit instead of one per
        // row.
        db.beginTransaction();
        try {
            for (StatisticPoint point: points) {
                cv = new ContentValues();
                cv.put(FIELD_STATISTIC_TIMESTAMP, point.mTimestamp);
                for (Map.Entry<String, Float> entry: point.mMeasures.entrySet()) {
                    // Keys are parameter GUIDs wrapped in double quotes so they match the quoted
                    // column names created in createStatistics.
                    cv.put(String.format("\"%s\"", entry.getKey()), entry.getValue());
                }
                // CONFLICT_REPLACE on the UNIQUE timestamp means a repeated timestamp overwrites
                // the earlier row instead of being skipped.
                db.insertWithOnConflict(String.format("\"%s%s\"",
                                TABLE_STATISTICS,
                                device.mGUID),
                        null,
                        cv,
                        SQLiteDatabase.CONFLICT_REPLACE);
                // Progress fires for indexes 0, 50, 100, ... and reports (index+1)/size, e.g. 200
                // points give 1/200, 51/200, 101/200, 151/200, so it never reaches 1.0 unless the
                // last index is a multiple of 50. indexOf is a linear search and returns the first
                // equal element, so duplicate points report the earlier position.
                if((callback != null) && ((points.indexOf(point) % 50) == 0)) {
                    callback.onProgress((points.indexOf(point) + 1) / (double) points.size());
                }
            }
        } finally {
            // points inserted so far are committed even if an error occurs
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
        }
    }

    /** вставка списка измерений в таблицу статистики устройства device<br>
     * @param context рабочий контекст, для создания SQLProvider
     * @param device устройство, в статистику которого нужно добавить измерения
     * @param points список точек статистики
     * @param callback обратный вызов, для отображения прогресса<br>
     *                 если передавать null callback.onProgress вызываться не будет<br>
     *                 callback.onProgress вызвается каждые 50 вставленных точек<br>
     *                 (для уменьшения оверхеда)
     */
    public static void InsertStatisticPoints(Context context, Device device, ArrayList<StatisticPoint> points, SQLCallback callback) {
        (new SQLProvider(context)).insertStatisticPoints(device, points, callback);
    }

    public ArrayList<StatisticPoint> selectStatisticPoints(Device device, long timeFrom, long timeTo, String order) {
        ArrayList<StatisticPoint> statistic = new ArrayList<StatisticPoint>();
        ArrayList<Channel> channels = device.mChannels;
        SQLiteDatabase db = this.getWritableDatabase();
        // The time bounds are inclusive. The order text is put into the query as it is, so it must
        // be a valid SQLite order keyword such as ASC or DESC.
        String query = String.format("SELECT * FROM \"%s%s\" " +
                        "WHERE (%s>=%d) AND (%s<=%d) " +
                        "ORDER BY %s %s",
                TABLE_STATISTICS,
                device.mGUID,
                FIELD_STATISTIC_TIMESTAMP, timeFrom,
                FIELD_STATISTIC_TIMESTAMP, timeTo,
                FIELD_STATISTIC_TIMESTAMP, order);
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, Float> map = new HashMap<String, Float>();
                long timestamp = cursor.getLong(cursor.getColumnIndex(FIELD_STATISTIC_TIMESTAMP));
                for (Channel channel: channels) {
                    for (Parameter parameter: channel.mParameters) {
                        // Columns are looked up by parameter GUID. A parameter added after the
                        // table was created has no column, so getColumnIndex returns -1 and the
                        // read fails. A NULL cell reads as 0.
                        map.put(parameter.mGUID, cursor.getFloat(cursor.getColumnIndex(parameter.mGUID)));
                    }
                }
                statistic.add(new StatisticPoint(timestamp, map));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return statistic;
    }

    /** считывание из таблицы статистики устройства списка измерений канала channel<br>
     * @param channel канал, статистику которого нужно считать
     * @param timeFrom время от которого начинать считывать измерения (включительно)
     * @param timeTo время до которого нужно считывать измерения (включительно)
     * @param order порядок сортировки возвращаемого списка по времени
     * @return список полученных точек статистики
     */
    public ArrayList<StatisticPoint> selectStatisticPoints(Channel channel, long timeFrom, long timeTo, String order) {
        ArrayList<StatisticPoint> statistic = new ArrayList<StatisticPoint>();
        StringBuilder params = new StringBuilder();
        for (Parameter parameter : channel.mParameters) {
            params.append(String.format("\"%s\", ", parameter.mGUID));
        }
        // Same trimming as in createStatistics; a channel without parameters makes setLength throw
        // before any query runs.
        params.setLength(params.length() - 2);
        SQLiteDatabase db = this.getWritableDatabase();
        // Only the timestamp and this channel's parameter columns are selected, which is fewer
        // columns than the whole row. The table is named after the channel's owning device.
        String query = String.format("SELECT %s, %s FROM \"%s%s\" " +
                        "WHERE (%s>=%d) AND (%s<=%d) " +
                        "ORDER BY %s %s",
                FIELD_STATISTIC_TIMESTAMP,
                params.toString(),
                TABLE_STATISTICS,
                (channel.mOwner).mGUID,
                FIELD_STATISTIC_TIMESTAMP, timeFrom,
                FIELD_STATISTIC_TIMESTAMP, timeTo,
                FIELD_STATISTIC_TIMESTAMP, order);
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, Float> map = new HashMap<String, Float>();
                long timestamp = cursor.getLong(cursor.getColumnIndex(FIELD_STATISTIC_TIMESTAMP));
                for (Parameter parameter: channel.mParameters) {
                    map.put(parameter.mGUID, cursor.getFloat(cursor.getColumnIndex(parameter.mGUID)));
                }
                statistic.add(new StatisticPoint(timestamp, map));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return statistic;
    }

    /** считывание из таблицы статистики устройства списка измерений параметра parameter<br>
     * @param parameter параметр, статистику которого нужно считать
     * @param timeFrom время от которого начинать считывать измерения (включительно)
     * @param timeTo время до которого нужно считывать измерения (включительно)
     * @param order порядок сортировки возвращаемого списка по времени
     * @return список полученных точек статистики
     */
    public ArrayList<StatisticPoint> selectStatisticPoints(Parameter parameter, long timeFrom, long timeTo, String order) {
        ArrayList<StatisticPoint> statistic = new ArrayList<StatisticPoint>();
        SQLiteDatabase db = this.getWritableDatabase();
        // The table belongs to the device two levels up (parameter to channel to device), and only
        // the single column for this parameter is read.
        String query = String.format("SELECT %s, \"%s\" FROM \"%s%s\" " +
                        "WHERE (%s>=%d) AND (%s<=%d) " +
                        "ORDER BY %s %s",
                FIELD_STATISTIC_TIMESTAMP,
                parameter.mGUID,
                TABLE_STATISTICS,
                (parameter.mOwner.mOwner).mGUID,
                FIELD_STATISTIC_TIMESTAMP, timeFrom,
                FIELD_STATISTIC_TIMESTAMP, timeTo,
                FIELD_STATISTIC_TIMESTAMP, order);
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, Float> map = new HashMap<String, Float>();
                long timestamp = cursor.getLong(cursor.getColumnIndex(FIELD_STATISTIC_TIMESTAMP));
                map.put(parameter.mGUID, cursor.getFloat(cursor.getColumnIndex(parameter.mGUID)));
                statistic.add(new StatisticPoint(timestamp, map));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return statistic;
    }

    //table statistics region end

}
