/*
 * Checks the ways a device's statistic leaves the app: the chart saved as PNG and the table as
 * UTF-16 text into a media provider, and either one sent by e-mail through a chooser with a
 * file-provider URI. The chart is also printed as an ESC/POS raster job to a Bluetooth or USB
 * printer, which is remembered after success and forgotten after failure. setUp stores one device
 * with two points and reloads it, and open starts a screen with that device as its extra. The
 * Bluetooth print finishes on another thread, so awaitLastPrinter polls the remembered printer;
 * the USB checks run right after each call.
 */
package ru.taltenor.eksisandroidlab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Instrument.Connection.class, Instrument.Remote.class, Instrument.Socket.class, Instrument.Manager.class})
public class OutputTest {
    // The Bluetooth printer is attached under this address and must come back as the remembered
    // printer's ID.
    private static final String PRINTER_MAC = "00:11:22:33:44:99";
    private Context mContext;
    private Device mDevice;

    @Before
    public void setUp() {
        // Called only for its setup; the returned instrument is not kept.
        TestDevices.instrument();
        mContext = RuntimeEnvironment.getApplication();
        Device created = DeviceFactory.CreateDevice(mContext, DeviceFactory.IVTM7_M7);
        // The second point's 22.5 and 50 are the row the saved table must contain.
        TestDevices.addPoints(mContext, created, new float[]{9, 20f, 40f}, new float[]{10, 22.5f, 50f});
        mDevice = DeviceFactory.LoadDevice(mContext, created.mGUID);
    }

    private <T extends Activity> T open(Class<T> type) {
        // The whole device goes under the Statisticable key, so both screens show all its
        // channels.
        Intent intent = new Intent(mContext, type).putExtra(Statisticable.class.getName(), mDevice);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static byte[] read(Context context, Uri uri) throws Exception {
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies until read returns 0 or -1, the end of the stream.
            for (int n; (n = stream.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
            return bytes.toByteArray();
        }
    }

    @Test
    public void chartAndTableAreSavedToDownloads() throws Exception {
        // Registers the provider under the media authority, so saves land in files that media.file
        // maps back from their content URI.
        MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        GraphicActivity graphic = open(GraphicActivity.class);
        graphic.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        // URIs are numbered in insert order, so the chart is 1 and the table, saved next, is 2.
        assertEquals(mContext.getString(R.string.graphic_saved, "/external/downloads/1"), ShadowToast.getTextOfLatestToast());
        Bitmap png = BitmapFactory.decodeFile(media.file(Uri.parse("content://media/external/downloads/1")).getPath());
        // With unchanged settings the image is 576 by 300, the size the Bluetooth print sends as
        // 72 bytes per row.
        assertEquals(576, png.getWidth());
        assertEquals(300, png.getHeight());

        TableActivity table = open(TableActivity.class);
        table.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        assertEquals(mContext.getString(R.string.table_saved, "/external/downloads/2"), ShadowToast.getTextOfLatestToast());
        byte[] csv = Files.readAllBytes(media.file(Uri.parse("content://media/external/downloads/2")).toPath());
        // The table starts with the UTF-16 little-endian byte order mark, so the text is decoded
        // from byte 2.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFE}, Arrays.copyOf(csv, 2));
        String text = new String(csv, 2, csv.length - 2, StandardCharsets.UTF_16LE);
        // Columns are tab separated: date and time first, then one column per parameter with its
        // channel number and unit.
        assertTrue(text, text.startsWith(mContext.getString(R.string.table_datetime) + "\t[1] T, °C\t[1] H, %\t"));
        // A value of 50 has no decimals and each row ends with a tab before the newline.
        assertTrue(text, text.contains("\t22.5\t50\t\n"));
    }

    /** A MediaStore whose files lie on a full disk. */
    public static class FullMediaStore extends MediaStoreStandIn {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every open hands out /dev/full, where writes fail for lack of space, so the table's
            // write fails.
            return ParcelFileDescriptor.open(new File("/dev/full"), ParcelFileDescriptor.MODE_WRITE_ONLY);
        }
    }

    @Test
    public void aTableThatFailsToBeWrittenIsNotSaved() {
        Robolectric.setupContentProvider(FullMediaStore.class, "media");
        open(TableActivity.class).onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        assertEquals(mContext.getString(R.string.table_not_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chartAndTableAreSentByEmail() throws Exception {
        Activity[] activities = {open(GraphicActivity.class), open(TableActivity.class)};
        // Prefixes matched against each screen's MIME type; the table is accepted with any text
        // subtype.
        String[] types = {"image/png", "text/"};
        for (int i = 0; i < activities.length; i++) {
            activities[i].onOptionsItemSelected(new RoboMenuItem(R.id.action_email));
            Intent chooser = shadowOf(activities[i]).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(mDevice.getTitle(), send.getStringExtra(Intent.EXTRA_SUBJECT));
            // The read grant lets the chosen mail app open the file-provider URI.
            assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals(mContext.getPackageName() + ".fileprovider", uri.getAuthority());
            assertTrue(send.getType(), send.getType().startsWith(types[i]));
            // Reading the shared URI back must give more than 100 bytes.
            assertTrue(read(mContext, uri).length > 100);
        }
    }

    /** Waits for the printer thread: until the remembered printer is what is expected. */
    private void awaitLastPrinter(boolean remembered) throws InterruptedException {
        // Up to 500 turns of 10 ms, about 5 seconds, idling the main looper each turn so the print
        // thread's posted callbacks run; on timeout it returns and the caller's assertions fail.
        for (int i = 0; i < 500 && (PrintPreferences.LoadLastPrinter(mContext) != null) != remembered; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle runs what was posted last, such as the result toast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks the ESC/POS job: code page, title, line feed, raster header, image bits, line feed. */
    private void assertPrintJob(byte[] job, int widthBytes, int height) {
        byte[] title = Utility.ToBytes1251(mDevice.getTitle());
        // The job opens with the code page command, then the title encoded in Windows-1251.
        assertArrayEquals(new byte[]{0x1B, 0x74, 73}, Arrays.copyOf(job, 3));
        assertArrayEquals(title, Arrays.copyOfRange(job, 3, 3 + title.length));
        // The header starts after the 3 command bytes, the title and its line feed.
        int header = 4 + title.length;
        assertEquals(0x0A, job[header - 1]);
        // The raster command takes width in bytes and height in rows, each low byte first; 72
        // bytes gives 72, 0.
        assertArrayEquals(new byte[]{0x1D, 0x76, 0x30, 0x00, (byte) widthBytes, (byte) (widthBytes >> 8), (byte) height, (byte) (height >> 8)},
                Arrays.copyOfRange(job, header, header + 8));
        // Header, 8 command bytes, width times height image bytes and a final line feed; 72 by 300
        // gives 21600 image bytes.
        assertEquals(header + 8 + widthBytes * height + 1, job.length);
        assertEquals(0x0A, job[job.length - 1]);
        byte[] bits = Arrays.copyOfRange(job, header + 8, job.length - 1);
        int black = 0;
        for (byte b : bits)
            black += Integer.bitCount(b & 0xFF);
        // More than 100 set bits but fewer than half of all bits, bits.length * 8 / 2, rules out
        // both a blank and a solid page.
        assertTrue("a chart, not a blank or black page", black > 100 && black < bits.length * 4);
    }

    @Test
    public void chartIsPrintedOverBluetoothAndThePrinterRemembered() throws Exception {
        Printer printer = new Printer();
        printer.attachBluetooth(PRINTER_MAC, true);
        GraphicActivity graphic = open(GraphicActivity.class);
        graphic.onOptionsItemSelected(new RoboMenuItem(R.id.action_print));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult scan = shadowOf(graphic).getNextStartedActivityForResult();
        // The default of true means the extra must be present and false, so the scan lists devices
        // of any kind.
        assertEquals(false, scan.intent.getBooleanExtra("mTaltenorDevicesOnly", true));
        BluetoothScanActivity scanActivity = Robolectric.buildActivity(BluetoothScanActivity.class, scan.intent).setup().get();
        ((ListView) scanActivity.findViewById(R.id.lvFoundDevices)).performItemClick(null, 0, 0);
        shadowOf(graphic).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(scanActivity).getResultIntent());
        awaitLastPrinter(true);

        // 72 bytes per row is 576 pixels wide, 300 rows high.
        assertPrintJob(printer.mReceived.toByteArray(), 72, 300);
        PrintPreferences.LastPrinter last = PrintPreferences.LoadLastPrinter(mContext);
        assertEquals("bluetooth", last.mPrinterType);
        assertEquals(PRINTER_MAC, last.mPrinterID);

        // the next print goes straight to the remembered printer
        int printed = printer.mReceived.size();
        graphic.onOptionsItemSelected(new RoboMenuItem(R.id.action_print));
        // A second identical job doubles the byte count; this loop only sleeps, as the print needs
        // no main-looper work.
        for (int i = 0; i < 500 && printer.mReceived.size() < 2 * printed; i++)
            Thread.sleep(10);
        assertEquals(2 * printed, printer.mReceived.size());
        // No scan is started this time.
        assertNull(shadowOf(graphic).getNextStartedActivityForResult());

        // a failed print forgets it
        printer.mSilent = true;
        graphic.onOptionsItemSelected(new RoboMenuItem(R.id.action_print));
        awaitLastPrinter(false);
        assertNull(PrintPreferences.LoadLastPrinter(mContext));
        assertEquals(mContext.getString(R.string.printing_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chartIsPrintedOverUsbWithTheSettingsSize() {
        // USB host is enabled in the package manager before the printer is attached.
        shadowOf(mContext.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        Printer printer = new Printer();
        UsbDevice usbPrinter = printer.attachUsbPrinter(mContext);
        GraphicActivity graphic = open(GraphicActivity.class);

        graphic.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        GraphicSettingsActivity settings = Robolectric.buildActivity(GraphicSettingsActivity.class,
                shadowOf(graphic).getNextStartedActivity()).setup().get();
        ((EditTextPreference) settings.findPreference(PrintPreferences.KEY_GRAPHIC_WIDTH)).setText("384");
        ((EditTextPreference) settings.findPreference(PrintPreferences.KEY_GRAPHIC_HEIGHT)).setText("200");
        ((CheckBoxPreference) settings.findPreference(PrintPreferences.KEY_GRAPHIC_ROTATE)).setChecked(true);

        graphic.onOptionsItemSelected(new RoboMenuItem(R.id.action_print));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult scan = shadowOf(graphic).getNextStartedActivityForResult();
        UsbScanActivity scanActivity = Robolectric.buildActivity(UsbScanActivity.class, scan.intent).setup().get();
        ((ListView) scanActivity.findViewById(R.id.lvFoundDevices)).performItemClick(null, 0, 0);
        shadowOf(graphic).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(scanActivity).getResultIntent());

        // Each raster row packs 8 pixels per byte, so the 200-pixel width is 25 bytes.
        assertPrintJob(printer.mReceived.toByteArray(), 25, 384); // rotated: 200 wide, 384 high
        PrintPreferences.LastPrinter last = PrintPreferences.LoadLastPrinter(mContext);
        assertEquals("usb", last.mPrinterType);
        assertEquals("/dev/bus/usb/001/005", last.mPrinterID);

        int printed = printer.mReceived.size();
        graphic.onOptionsItemSelected(new RoboMenuItem(R.id.action_print));
        // The USB print completes inside the call, so the doubled count is checked at once.
        assertEquals(2 * printed, printer.mReceived.size());

        // chosen, then unplugged before the print: it fails and is forgotten
        shadowOf(mContext.getSystemService(UsbManager.class)).removeUsbDevice(usbPrinter);
        // The old scan result names a printer that is no longer attached.
        shadowOf(graphic).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(scanActivity).getResultIntent());
        assertEquals(mContext.getString(R.string.printing_error), ShadowToast.getTextOfLatestToast());
        assertNull(PrintPreferences.LoadLastPrinter(mContext));
    }
}
