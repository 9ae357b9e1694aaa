package abs.la;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abs.la.dao.DevicePreferences;
import abs.la.db.DatabaseHelper;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;

import com.calvanor.tools.ModuleManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.EmbiReader;
import unnamed.BluetoothConnection2;
import unnamed.ByteUtils;
import unnamed.CommandResponse;
import unnamed.Config;
import unnamed.DeviceConnection;
import unnamed.FrameDecoder;
import unnamed.InitCommand;
import unnamed.ParsedPacket;
import unnamed.ReaderFactory;
import unnamed.RfidScanner;
import unnamed.SerialPort;
import unnamed.SerialPortControlImpl;
import unnamed.SerialPortControlTsl;

/**
 * Each reader's stand-in gives a read to the app's reader code, which hands it on as the scanning
 * screens take it (their setup steps are repeated here).
 */
public class ReaderLayerTest extends AppTestBase {
    private static final String EPC = "300833B2DDD9014000000001";

    @Test
    public void tslReaderTagsAndBarcodesReachTheScreenHandler() {
        BluetoothConnection2 reader = new BluetoothConnection2(RuntimeEnvironment.getApplication());
        reader.sendCommand(new InitCommand());
        reader.connect();
        List<Object> messages = new CopyOnWriteArrayList<>();
        RfidScanner scanner = new RfidScanner();
        scanner.setReader(reader);
        scanner.setHandler(new Handler(getMainLooper(), message -> messages.add(message.obj)));
        scanner.setEnabled(true);

        reader.tag(EPC);
        reader.barcode("CP-7");
        shadowOf(getMainLooper()).idle();

        assertEquals(List.of("EPC: " + EPC + "\nRSSI: -50  PC: 3000  CRC: 0000\nTID: ", "BC: CP-7"), messages);
    }

    @Test
    public void embiReaderAnswersTheInventoryWithItsTags() throws Exception {
        DevicePreferences preferences = new DevicePreferences();
        preferences.setUhfTagReaderType(3);
        DatabaseHelper.getInstance().getDevicePreferencesDbManager().create(preferences);
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        List<CommandResponse> responses = new CopyOnWriteArrayList<>();
        DeviceConnection.init(screen, screen);
        DeviceConnection.setResponseListener(responses::add);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        DeviceConnection.setDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        DeviceConnection.connect();

        EmbiReader.give(EPC);
        DeviceConnection.getConnector().getApi().startInventory2();

        CommandResponse read = await(() -> responses.stream()
                .filter(response -> response.getTagDtoArray() != null && response.getTagDtoArray().length > 0)
                .findFirst().orElse(null));
        assertEquals(EPC, read.getTagDtoArray()[0].getEpc());
        DeviceConnection.startConnector();
    }

    @Test
    public void orcaModuleTagsReachTheFrameDecoder() throws Exception {
        assertTrue(new SerialPortControlImpl().open("dev/ttyS4", 115200));
        assertTrue(ModuleManager.getInstance().setGpioPin0(true));
        List<ParsedPacket> packets = new CopyOnWriteArrayList<>();
        ReaderFactory.createReader().setReaderCallback(new FrameDecoder() {
            @Override
            protected void onParsedPacket(ParsedPacket packet) {
                packets.add(packet);
            }
        });

        SerialPort.at("dev/ttyS4").tag(EPC);

        ParsedPacket packet = await(() -> packets.isEmpty() ? null : packets.get(0));
        assertEquals(EPC, packet.value);
        assertEquals("92", packet.level);
    }

    @Test
    public void orcaBarcodeEngineCodesReachConfigObservers() throws Exception {
        assertTrue(new SerialPortControlTsl().open("dev/ttyS1", 115200));
        assertTrue(ModuleManager.getInstance().setGpioPin1(true));
        List<byte[]> codes = new CopyOnWriteArrayList<>();
        Config.getInstance().addObserver((observable, data) -> codes.add((byte[]) data));
        Config.getInstance().setEnabled(false);

        SerialPort.at("dev/ttyS1").barcode("CP-7");

        byte[] code = await(() -> codes.isEmpty() ? null : codes.get(0));
        assertEquals("CP-7", new String(code, ByteUtils.detectCharset(code)));
        Config.getInstance().deleteObservers();
    }

    /**
     * Readers answer on their own threads: polls for the result while running the main looper.
     */
    private static <T> T await(Supplier<T> result) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(getMainLooper()).idle();
            T value = result.get();
            if (value != null) {
                return value;
            }
        }
        throw new AssertionError("no result within 5 s");
    }
}
