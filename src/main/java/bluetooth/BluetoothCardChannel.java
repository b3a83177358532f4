package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.talvivan.lib.smartcard.CardChannel;
import com.talvivan.lib.smartcard.SmartcardUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

import apdu.ApduRecord;
import exceptions.CardException;

/**
 * Channel to a bonded Bluetooth card reader over an RFCOMM (serial port profile) socket. Each
 * message either way is one frame: two bytes of length, big-endian, then the bytes. On connection
 * the reader sends the card's ATR as its first frame; then each command frame gets one answer
 * frame.
 */
public class BluetoothCardChannel implements CardChannel {

	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final Context context;
	private BluetoothSocket socket;
	private DataInputStream in;
	private OutputStream out;

	/**
	 * The reader is looked up among the bonded devices when the channel connects.
	 */
	public BluetoothCardChannel(Context context) {
		this.context = context;
	}

	/**
	 * Reconnects to the reader, which resets the card, and returns the ATR it reports.
	 */
	@Override
	public byte[] getAtr() throws CardException {
		close();
		try {
			BluetoothDevice reader = findReader();
			if (reader == null) {
				throw new CardException("No bonded card reader");
			}
			socket = reader.createRfcommSocketToServiceRecord(SERIAL_PORT);
			socket.connect();
			in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
			return readFrame();
		} catch (IOException e) {
			close();
			throw new CardException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public ApduRecord transmit(byte[] apdu) throws CardException {
		if (socket == null) {
			getAtr();
		}
		try {
			out.write(new byte[] { (byte) (apdu.length >> 8), (byte) apdu.length });
			out.write(apdu);
			out.flush();
			return new ApduRecord(readFrame());
		} catch (IOException e) {
			close();
			throw new CardException(e.getLocalizedMessage(), e);
		}
	}

	private byte[] readFrame() throws IOException {
		byte[] frame = new byte[in.readUnsignedShort()];
		in.readFully(frame);
		return frame;
	}

	private BluetoothDevice findReader() {
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
		if (adapter == null) {
			return null;
		}
		for (BluetoothDevice device : adapter.getBondedDevices()) {
			if (SmartcardUtil.isReaderDevice(device)) {
				return device;
			}
		}
		return null;
	}

	private void close() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
		socket = null;
		in = null;
		out = null;
	}
}
