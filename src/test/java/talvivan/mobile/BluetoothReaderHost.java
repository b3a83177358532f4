package talvivan.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

import standin.CardReader;
import standin.SmartCard;

/**
 * The Bluetooth card reader under Robolectric: the adapter shows the stand-in reader (standin.CardReader)
 * as a bonded device, and each RFCOMM socket the app opens connects to it (the socket shadow is
 * registered in robolectric.properties).
 */
public final class BluetoothReaderHost {

    /** The reader's address: its prefix is one that TalvivanConstants lists. */
    public static final String ADDRESS = "8C:DE:52:00:00:01";

    private BluetoothReaderHost() {}

    /** Pairs the reader, with the card in it, and grants the app the Bluetooth permissions. */
    public static void pair(SmartCard card) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice reader = adapter.getRemoteDevice(ADDRESS);
        shadowOf(reader).setName("FeiTian bR301");
        shadowOf(reader).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(reader));
        CardReader.insert(card);
    }

    /** An RFCOMM socket whose other end is the stand-in reader: connecting resets the card. */
    @Implements(BluetoothSocket.class)
    public static class Socket extends ShadowBluetoothSocket {

        private CardReader.Connection connection;

        @Implementation
        @Override
        protected void connect() throws IOException {
            connection = CardReader.connect();
        }

        @Implementation
        @Override
        protected boolean isConnected() {
            return connection != null;
        }

        @Implementation
        @Override
        protected InputStream getInputStream() {
            return connection.getInputStream();
        }

        @Implementation
        @Override
        protected OutputStream getOutputStream() {
            return connection.getOutputStream();
        }

        @Implementation
        @Override
        protected void close() {
            if (connection != null) {
                connection.close();
            }
            connection = null;
        }
    }
}
