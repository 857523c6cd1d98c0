import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Stand-in for the real DM board, the device D.M. Programmer programs over a serial line.<br>
 * It opens the serial device named on the command line (here one end of the pseudo-terminal pair
 * that start.sh makes with socat), keeps an 11008-byte flash while it runs and answers the frames
 * DMSerialCommLib sends:
 * <ul>
 * <li>"id\n": "DM_ICS_" followed by the firmware version as one char (4 unless another is given)</li>
 * <li>"rd" + 2-byte address + "\n": the flash byte at that address</li>
 * <li>"wr" or "rw" + 2-byte address + 1 data byte + "\n": the byte is stored (it may be '\n' too)</li>
 * <li>"da\n": the whole flash is erased to 0xFF</li>
 * <li>"rs\n": the board resets (the flash is kept)</li>
 * <li>a bare "\n" is ignored</li>
 * </ul>
 * Each identification, erase and reset is printed on the standard output.<br>
 * Start: java stubs/dmboard/DMBoard.java DEVICE [VERSION]
 */
public class DMBoard {
	private static final int FLASH_SIZE = 11008;
	private static final String ID_REPLY = "DM_ICS_";

	private static byte[] flash = new byte[FLASH_SIZE];

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("Usage: java DMBoard.java DEVICE [VERSION]");
			System.exit(1);
		}
		int version = args.length > 1 ? Integer.parseInt(args[1]) : 4;
		Arrays.fill(flash, (byte) 0xFF);

		RandomAccessFile port = new RandomAccessFile(args[0], "rw");
		System.out.println("DM board v." + version + " on " + args[0]);

		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		int read;
		while ((read = readByte(port)) != -1) {
			// a newline with nothing before it ends no frame
			if (frame.size() == 0 && read == '\n')
				continue;
			frame.write(read);
			if (frame.size() < 2)
				continue;

			byte[] data = frame.toByteArray();
			String command = new String(data, 0, 2, "ISO-8859-1");
			int length = frameLength(command);
			// an unknown command is dropped up to its newline
			if (length == 0) {
				if (read == '\n') {
					System.out.println("Unknown frame dropped");
					frame.reset();
				}
				continue;
			}
			// the address and data bytes may be '\n' too, so a frame ends at its length
			if (data.length < length)
				continue;
			frame.reset();
			if (data[length - 1] != '\n') {
				System.out.println("Frame " + command + " without newline dropped");
				continue;
			}

			int address = data.length >= 4 ? ((data[2] & 0xFF) << 8) | (data[3] & 0xFF) : 0;
			switch (command) {
				case "id":
					port.write((ID_REPLY + (char) version).getBytes("ISO-8859-1"));
					System.out.println("Identified as " + ID_REPLY + "(char " + version + ")");
					break;
				case "rd":
					if (address < FLASH_SIZE)
						port.write(flash[address]);
					break;
				case "wr":
				case "rw":
					if (address < FLASH_SIZE)
						flash[address] = data[4];
					break;
				case "da":
					Arrays.fill(flash, (byte) 0xFF);
					System.out.println("Flash erased");
					break;
				case "rs":
					System.out.println("Reset");
					break;
			}
		}
		System.out.println("Serial line closed");
	}

	/**
	 * Next byte from the serial line; -1 once the line is gone (socat has stopped)
	 */
	private static int readByte(RandomAccessFile port) {
		try {
			return port.read();
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * Length of a frame, newline included, from its 2-letter command; 0 for an unknown command
	 */
	private static int frameLength(String command) {
		switch (command) {
			case "id":
			case "da":
			case "rs":
				return 3;
			case "rd":
				return 5;
			case "wr":
			case "rw":
				return 6;
			default:
				return 0;
		}
	}
}
