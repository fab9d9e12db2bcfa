/*
 * Drives the AMREditor midlet in a headless emulator through the same command handlers its keys
 * and menu reach. start() boots it once, with a temporary home and an in-memory record store, and
 * every test then shares that one editor, its display and its file system folder. Most tests write
 * synthetic AMR or 3GP bytes under the emulator's file root and pick a menu item with run(). They
 * then compare the bytes of the "<path>.amr" it produces. held() reads /proc/self/fd, so those
 * checks work only where that directory exists.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Stream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts AMREditor in the emulator and drives it through its own commands, as a user's keys do. */
public class AMREditorTest {
	/**
	 * Set once in start() and shared by every test, so each test writes files under its own names.
	 */
	static AMREditor editor;
	static Displayable shownAtStart;
	static File fileSystem;

	@BeforeClass
	public static void start() throws Exception {
		File home = Files.createTempDirectory(Paths.get("target"), "home").toFile().getAbsoluteFile();
		System.setProperty("java.awt.headless", "true");
		System.setProperty("user.home", home.getPath());
		fileSystem = new File(home, ".microemulator/filesystem");
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
				"--impl", "org.microemu.cldc.file.FileSystem", "AMREditor"});
		editor = (AMREditor) MIDletBridge.getCurrentMIDlet();
		// Waits at most 100 × 50 ms = 5 s; if no screen appears, shownAtStart stays null and
		// startShowsTheMenu fails.
		for (int i = 0; i < 100 && editor.display.getCurrent() == null; i++) {
			Thread.sleep(50);
		}
		shownAtStart = editor.display.getCurrent();
	}

	/** The display changes screens through the emulator's event thread, so this waits a little. */
	static void assertShown(Displayable expected) throws InterruptedException {
		// The same 5 s limit applies; after it, assertSame reports the screen actually shown.
		for (int i = 0; i < 100 && editor.display.getCurrent() != expected; i++) {
			Thread.sleep(50);
		}
		assertSame(expected, editor.display.getCurrent());
	}

	static File file(String url) {
		return new File(fileSystem, url.substring("file:///".length()));
	}

	static void write(String url, byte[] data) throws IOException {
		file(url).getParentFile().mkdirs();
		Files.write(file(url).toPath(), data);
	}

	static byte[] read(String url) throws IOException {
		return Files.readAllBytes(file(url).toPath());
	}

	/** Whether the process still holds the file open, going by the links in /proc/self/fd. */
	static boolean held(String url) throws IOException {
		// toRealPath resolves links so the path compares equal to descriptor targets; it throws if
		// the file does not exist.
		Path path = file(url).toPath().toRealPath();
		try (Stream<Path> links = Files.list(Paths.get("/proc/self/fd"))) {
			return links.anyMatch(link -> {
				try {
					// A descriptor closed between listing and reading throws, and it counts as no
					// match.
					return Files.readSymbolicLink(link).equals(path);
				} catch (IOException e) {
					return false;
				}
			});
		}
	}

	/** "#!AMR\n", then a 32-byte frame for each tag (byte 60, the tag, zeros, the tag), then zeros up to length. */
	static byte[] amr(int length, int... tags) {
		// copyOf pads with zeros, so length must be at least 38 + 32 × (tags − 1); for example,
		// amr(102, 0, 1, 2) fills exactly 6 + 3 × 32 bytes.
		byte[] data = Arrays.copyOf("#!AMR\n".getBytes(), length);
		for (int k = 0; k < tags.length; k++) {
			data[6 + 32 * k] = 60;
			data[7 + 32 * k] = (byte) tags[k];
			data[37 + 32 * k] = (byte) tags[k];
		}
		return data;
	}

	/**
	 * For example, tags(1, 9, 2) gives 1, 3, …, 17.
	 */
	static int[] tags(int first, int count, int step) {
		int[] tags = new int[count];
		for (int k = 0; k < count; k++) {
			tags[k] = first + k * step;
		}
		return tags;
	}

	/** Picks the menu item, as the list's select key does. */
	static void select(int item) {
		editor.menuList.setSelectedIndex(item, true);
		editor.commandAction(List.SELECT_COMMAND, editor.menuList);
	}

	/** Picks the menu item, fills the form's fields in order (the path first), presses Ok. */
	static byte[] run(int item, String... fields) throws IOException {
		select(item);
		for (int i = 0; i < fields.length; i++) {
			((TextField) editor.mainForm.get(i)).setString(fields[i]);
		}
		// The result is read from the first field with ".amr" appended, so the path field must
		// come first.
		editor.commandAction(editor.Ok, editor.mainForm);
		return read(fields[0] + ".amr");
	}

	@Test
	public void startShowsTheMenu() {
		assertSame(editor.menuList, shownAtStart);
		assertEquals(8, editor.menuList.size());
		assertEquals("Изменить скорость", editor.menuList.getString(0));
		assertEquals("О программе", editor.menuList.getString(7));
	}

	@Test
	public void speedKeepsOneBlockInEachSpeedOrRepeatsEachBlock() throws IOException {
		write("file:///C:/music/fast.amr", amr(646, tags(0, 20, 1)));
		// Twenty frames make 646 = 6 + 20 × 32 bytes; speed 2 keeps the odd tags 1 to 17, nine
		// frames, which gives 326 bytes.
		assertArrayEquals(amr(326, tags(1, 9, 2)), run(0, "file:///C:/music/fast.amr", "2"));
		write("file:///C:/music/slow.amr", amr(646, tags(0, 20, 1)));
		// Tags 0 to 17 each appear twice, in 36 frames or 1158 bytes, and amr pads the remaining
		// 128 bytes of the expected 1286 with zeros.
		int[] twice = new int[36];
		for (int k = 0; k < 36; k++) {
			twice[k] = k / 2;
		}
		assertArrayEquals(amr(1286, twice), run(0, "file:///C:/music/slow.amr", "-2"));
	}

	@Test
	public void backwardsReversesTheBlocks() throws IOException {
		write("file:///C:/music/back.amr", amr(102, 0, 1, 2));
		assertArrayEquals(amr(102, 2, 1, 0), run(1, "file:///C:/music/back.amr"));
	}

	@Test
	public void echoRepeatsEachPowerthPairOfBlocks() throws IOException {
		write("file:///C:/music/echo.amr", amr(646, tags(0, 20, 1)));
		// With power 2, blocks 0–1, 4–5, 8–9 and so on each appear twice, so the 20-frame count
		// and the 646-byte length stay unchanged.
		assertArrayEquals(amr(646, 0, 1, 0, 1, 4, 5, 4, 5, 8, 9, 8, 9, 12, 13, 12, 13, 16, 17, 16, 17),
				run(2, "file:///C:/music/echo.amr", "2"));
	}

	@Test
	public void mixAlternatesEverySecondBlockOfBothFiles() throws IOException {
		write("file:///C:/music/mix1.amr", amr(646, tags(0, 20, 1)));
		write("file:///C:/music/mix2.amr", amr(710, tags(100, 22, 1)));
		int[] alternating = new int[18];
		for (int k = 0; k < 18; k++) {
			// k = 0, 1, 2, 3 gives 1, 101, 3, 103, so the odd tags of each file alternate over 18
			// frames; zeros pad the result to the first file's 646 bytes.
			alternating[k] = (k % 2) * 100 + k / 2 * 2 + 1;
		}
		assertArrayEquals(amr(646, alternating),
				run(3, "file:///C:/music/mix1.amr", "file:///C:/music/mix2.amr"));
	}

	@Test
	public void cutKeepsTheBytesFromStartToEnd() throws IOException {
		write("file:///C:/music/cut.amr", amr(326, tags(0, 10, 1)));
		// Frame k starts at 6 + 32k, so tags 2 to 4 occupy bytes 70 to 165; the expected 102 bytes
		// are the header and those three frames.
		assertArrayEquals(amr(102, 2, 3, 4), run(4, "file:///C:/music/cut.amr", "64", "166"));
	}

	@Test
	public void joinCopiesTheFirstFileThenTheFramesOfTheSecond() throws IOException {
		write("file:///C:/music/join1.amr", amr(70, 0, 1));
		write("file:///C:/music/join2.amr", amr(102, 5, 6, 7));
		// 70 bytes of the first file plus three 32-byte frames give 166.
		assertArrayEquals(amr(166, 0, 1, 5, 6, 7),
				run(5, "file:///C:/music/join1.amr", "file:///C:/music/join2.amr"));
	}

	static byte[] concat(byte[]... parts) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part);
		}
		return out.toByteArray();
	}

	static byte[] box(String type, byte[]... parts) throws IOException {
		byte[] body = concat(parts);
		// The size is a big-endian 32-bit value that counts the 8-byte header, followed by the
		// 4-character type.
		return concat(ByteBuffer.allocate(8).putInt(8 + body.length).put(type.getBytes()).array(), body);
	}

	@Test
	public void extractCopiesTheFramesOfTheVideoForItsDuration() throws IOException {
		// Version and flags, then the creation and modification times, then timescale 1000 and
		// duration 180, which the stub Manager turns into 180 ms.
		byte[] mvhd = ByteBuffer.allocate(20).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(180).array();
		// The stray 3, 5 and 2 bytes around the frames inside mdat must not appear in the output.
		write("file:///C:/videos/clip.3gp", concat(box("ftyp", "3gp4".getBytes(), new byte[4]),
				box("mdat", new byte[] {1, 2, 3}, Arrays.copyOfRange(amr(134, 0, 1, 2, 3), 6, 134),
						new byte[] {7, 7, 7, 7, 7}, Arrays.copyOfRange(amr(166, 4, 5, 6, 7, 8), 6, 166), new byte[2]),
				box("moov", box("mvhd", mvhd))));
		// 180 ms is 180,000 µs, so 180000 * 16 / 10000 = 288 bytes of frames, plus 38.
		assertArrayEquals(amr(326, tags(0, 9, 1)), run(6, "file:///C:/videos/clip.3gp"));
		// Both the source and the written file must be closed once extraction ends.
		assertFalse(held("file:///C:/videos/clip.3gp.amr") || held("file:///C:/videos/clip.3gp"));
	}

	@Test
	public void recordSavesWholeFramesToThePath() throws Exception {
		select(0);
		editor.pathField.setString("file:///C:/music/rec.amr");
		// The stub Microphone writes one silent frame (60, then zeros) for each 20 ms between
		// startRecord and commit, so about 100 ms gives around five frames.
		editor.commandAction(editor.cap, editor.mainForm);
		assertShown(editor.recordForm);
		Thread.sleep(100);
		editor.commandAction(editor.stop, editor.recordForm);
		assertShown(editor.mainForm);
		assertEquals(Player.CLOSED, editor.player.getState());
		assertFalse(held("file:///C:/music/rec.amr"));
		byte[] recorded = read("file:///C:/music/rec.amr");
		// At least one whole frame, and nothing after the header except whole 32-byte frames.
		assertTrue(recorded.length >= 38 && (recorded.length - 6) % 32 == 0);
		assertArrayEquals(amr(recorded.length, new int[(recorded.length - 6) / 32]), recorded);
	}

	@Test
	public void aboutShowsTheTextAndBackReturnsToTheMenu() throws InterruptedException {
		select(7);
		// The about text is shown in the same mainForm that the edit commands use.
		assertTrue(((StringItem) editor.mainForm.get(0)).getText().startsWith("AMREditor - программа"));
		editor.commandAction(editor.cancel, editor.mainForm);
		assertShown(editor.menuList);
	}
}
