/*
 * Stand-in for the phone's media engine and microphone (JSR-135 Manager), which the emulator leaves
 * empty: its createPlayer gives null. It takes the place of the emulator's Manager, since the
 * project's classes come first on the class path. Only createPlayer(String) is served:
 * "capture://audio..." gives a microphone that hears silence, and any other locator a player of
 * that file that knows only its duration, read from the 3GP/MP4 container's mvhd box.
 */
package javax.microedition.media;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.media.control.RecordControl;

import org.microemu.midp.media.BasicPlayer;

public final class Manager {
	public static Player createPlayer(String locator) {
		if (locator.startsWith("capture://audio")) {
			return new Microphone();
		}
		return new FilePlayer(locator);
	}

	/** Writes an AMR file with one silent 12.2 kbit/s frame for each 20 ms recorded. */
	static class Microphone extends BasicPlayer implements RecordControl {
		private OutputStream stream;
		private long started;

		public void setRecordStream(OutputStream stream) {
			this.stream = stream;
		}

		public void startRecord() {
			started = System.currentTimeMillis();
		}

		public void commit() throws IOException {
			stream.write(new byte[] {35, 33, 65, 77, 82, 10}); // "#!AMR\n"
			byte[] frame = new byte[32];
			frame[0] = 60;
			for (long frames = (System.currentTimeMillis() - started) / 20; frames > 0; frames--) {
				stream.write(frame);
			}
		}

		public void close() {
			setState(CLOSED);
		}

		public String getContentType() {
			return "audio/amr";
		}

		public Control[] getControls() {
			return new Control[] {this};
		}

		public Control getControl(String type) {
			return type.endsWith("RecordControl") ? this : null;
		}
	}

	/** Plays nothing: realize() reads the duration from the file's moov/mvhd box. */
	static class FilePlayer extends BasicPlayer {
		private final String locator;
		private long duration = TIME_UNKNOWN;

		FilePlayer(String locator) {
			this.locator = locator;
		}

		public void realize() throws MediaException {
			try {
				Connection connection = Connector.open(locator, Connector.READ);
				DataInputStream in = ((InputConnection) connection).openDataInputStream();
				try {
					readDuration(in);
				} finally {
					in.close();
					connection.close();
				}
			} catch (IOException e) {
				throw new MediaException(e.toString());
			}
			setState(REALIZED);
		}

		// Walks the boxes: skips each but moov, whose children follow its header, until mvhd.
		private void readDuration(DataInputStream in) throws IOException {
			byte[] type = new byte[4];
			try {
				while (true) {
					long size = in.readInt() & 0xFFFFFFFFL, header = 8;
					in.readFully(type);
					if (size == 1) {
						size = in.readLong();
						header = 16;
					}
					String name = new String(type, "ISO-8859-1");
					if (name.equals("mvhd")) {
						int version = in.readUnsignedByte();
						in.skipBytes(3 + (version == 1 ? 16 : 8)); // flags, creation and modification times
						long timescale = in.readInt() & 0xFFFFFFFFL;
						long units = version == 1 ? in.readLong() : in.readInt() & 0xFFFFFFFFL;
						duration = units * 1000000 / timescale;
						return;
					}
					if (!name.equals("moov")) {
						long left = size - header;
						while (left > 0) {
							long skipped = in.skip(left);
							if (skipped <= 0) {
								in.readByte(); // throws EOFException at the end
								skipped = 1;
							}
							left -= skipped;
						}
					}
				}
			} catch (EOFException e) {
				// no mvhd: the duration stays unknown
			}
		}

		public long getDuration() {
			return duration;
		}

		public void close() {
			setState(CLOSED);
		}

		public String getContentType() {
			return "video/3gpp";
		}

		public Control[] getControls() {
			return new Control[0];
		}

		public Control getControl(String type) {
			return null;
		}
	}
}
