import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * D.M. Programmer's serial jobs (Program and Verify, Dump, Verify, Reset) against the DM board
 * stand-in of stubs/dmboard, started here: a socat pseudo-terminal pair with a board answering
 * firmware v.4 (the one required), one with a board answering v.3 and one where nothing answers.
 * The settings file's port line names the port, as the programs read it. The test JVM runs with
 * LD_PRELOAD set to the library built from stubs/dmboard/ptymodem.c (pom.xml). The tests share
 * one programmed board, in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class BoardTest {

	/**
	 * The project.root system property must be set, or the class fails to initialise.
	 */
	private static final Path ROOT = Paths.get(System.getProperty("project.root"));
	private static final Path DIR = ROOT.resolve("target/dmboard");
	/**
	 * The same relative path DMFileExtract reads. Its content is kept here and written back after
	 * all tests.
	 */
	private static final Path SETTINGS = Paths.get("html/settings.txt");

	private static final List<Process> processes = new ArrayList<>();
	private static String settings;
	private static String port4;
	private static String port3;
	private static String silentPort;
	/** The byte code programmed by the first test */
	private static String written;

	private DMProgrammerGUI frame;
	private DMSerialCommLib serial;

	@BeforeAll
	static void startBoards() throws Exception {
		// Dialogs' class set-up readies MouseEvent before any window shows
		Dialogs.clear();
		settings = Files.readString(SETTINGS);
		port4 = startBoard(4);
		port3 = startBoard(3);
		silentPort = startSocat("test-silent");
	}

	@AfterAll
	static void stopBoards() throws Exception {
		Files.writeString(SETTINGS, settings);
		// Stopped newest first, so each board goes before its socat; a process still running after
		// 10 s is killed.
		for (int idx = processes.size() - 1; idx >= 0; idx--) {
			processes.get(idx).destroy();
			if (!processes.get(idx).waitFor(10, TimeUnit.SECONDS))
				processes.get(idx).destroyForcibly();
		}
	}

	@AfterEach
	void closeProgrammer() throws Exception {
		if (frame != null)
			SwingUtilities.invokeAndWait(frame::destroy);
	}

	@Test
	@Order(1)
	void programAndVerifyFindsTheWrittenCode() throws Exception {
		DMCompiler compiler = new DMCompiler();
		openProgrammer(port4, compiler, program(10));
		// Later tests compare against this, so they rely on this test running first.
		written = compiler.getByteCodeStream();

		click("Program and Verify the DM Board");
		String log = waitLog("Matches!", "Differs", "ERROR", "WARNING");
		assertTrue(log.contains("INFO: Erasing Flash... INFO: Programming Flash... INFO: Flashed!"), log);
		assertTrue(log.contains("INFO: Verifying Flash... it may take a while, please wait... INFO: Flash Content Matches!"), log);
		assertTrue(boardLog(4).contains("Flash erased"));
		for (String light : new String[] { "Erase Flash", "Write Flash", "Read Flash" })
			assertTrue(waitSelected(light), light);
		assertTrue(waitEnabled());

		// a second run in the same window programs and verifies again, and gives the buttons back
		// only after the verify
		click("Program and Verify the DM Board");
		waitShown(2, "Flashed!", "ERROR", "WARNING");
		// Waits for the buttons to come back, then checks that both verifies had ended by then.
		long end = System.currentTimeMillis() + 60000;
		while (!find(frame.getContentPane(), "Program the DM Board").isEnabled() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		// Counting by split with limit -1 keeps a match at the very end: "a Matches! b Matches!"
		// splits into three pieces, so two matches.
		assertEquals(2, log().split("INFO: Flash Content Matches!", -1).length - 1, log());
		log = waitLog(2, "Matches!", "Differs", "ERROR", "WARNING");
		assertEquals(2, log.split("INFO: Flash Content Matches!", -1).length - 1, log);
		assertFalse(log.contains("ERROR") || log.contains("Differs"), log);
		assertEquals(2, boardLog(4).split("Flash erased", -1).length - 1);
		assertTrue(waitEnabled());
	}

	@Test
	@Order(2)
	void dumpGivesBackTheWrittenCode() throws Exception {
		DMCompiler compiler = new DMCompiler();
		openProgrammer(port4, compiler, null);

		click("Dump the DM Board Software");
		String log = waitLog("Code compiled", "ERROR", "WARNING");
		assertTrue(log.contains("INFO: Flash Content Dumped! INFO: Code compiled"), log);
		assertEquals(written, compiler.getByteCodeStream());
	}

	@Test
	@Order(3)
	void verifyReportsTheDifferingByte() throws Exception {
		DMCompiler compiler = new DMCompiler();
		openProgrammer(port4, compiler, program(11));
		String changed = compiler.getByteCodeStream();
		// program(11) differs from program(10) in one byte; this finds that byte's index in the
		// stream.
		int differing = 0;
		while (changed.charAt(differing) == written.charAt(differing))
			differing++;

		click("Check the DM Board Software");
		String log = waitLog("Matches!", "Differs", "ERROR");
		assertTrue(log.contains("WARNING: Flash Content Differs at Byte " + differing), log);
	}

	@Test
	@Order(4)
	void resetReachesTheBoard() throws Exception {
		openProgrammer(port4, new DMCompiler(), null);

		click("Reset DM Board");
		String log = waitLog("DM BOARD ICS");
		assertTrue(log.contains("DM BOARD ICS RESETED"), log);
		long end = System.currentTimeMillis() + 5000;
		while (!boardLog(4).contains("Reset") && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue(boardLog(4).contains("Reset"));
	}

	@Test
	@Order(5)
	void boardWithAnotherFirmwareIsRefused() throws Exception {
		openProgrammer(port3, new DMCompiler(), null);

		click("Dump the DM Board Software");
		String log = waitLog("ERROR", "WARNING", "Dumping");
		assertTrue(log.contains("WARNING: DM Board found, but with a wrong firmware version! Found: v.3 Required: v.4"), log);
	}

	@Test
	@Order(6)
	void noBoardOnThePort() throws Exception {
		// No socat creates this path, so nothing answers on it.
		openProgrammer(DIR.resolve("test-none-port").toString(), new DMCompiler(), program(10));

		click("Dump the DM Board Software");
		String log = waitLog("ERROR", "WARNING", "Dumping");
		assertTrue(log.contains("ERROR: DM Board not found on any COM!"), log);

		// Program and Verify gives the window back after the same error
		click("Program and Verify the DM Board");
		log = waitLog(2, "ERROR", "WARNING", "Erasing");
		assertEquals(2, log.split("ERROR: DM Board not found on any COM!", -1).length - 1, log);
		assertTrue(waitEnabled());
	}

	@Test
	@Order(7)
	void autoFindsTheBoardNamedLikeASerialPort() throws Exception {
		// jssc lists /dev/ttyACM<n>, /dev/ttyUSB<n> and the like: a port that does not answer comes
		// before the board's
		Path silent = Paths.get("/dev/ttyACM197");
		Path named = Paths.get("/dev/ttyUSB197");
		assumeTrue(Files.isWritable(named.getParent()), "/dev is not writable");
		try {
			// toRealPath follows socat's link to the pty itself. The finally removes both links
			// even when the test fails.
			Files.createSymbolicLink(silent, Paths.get(silentPort).toRealPath());
			Files.createSymbolicLink(named, Paths.get(port4).toRealPath());
			openProgrammer("auto", new DMCompiler(), null);

			click("Dump the DM Board Software");
			String log = waitLog("Code compiled", "ERROR", "WARNING");
			assertTrue(log.contains("INFO: DM Board v.4 found at " + named), log);
		} finally {
			Files.deleteIfExists(silent);
			Files.deleteIfExists(named);
		}
	}

	@Test
	@Order(8)
	void programTooLongForTheFlashGivesTheWindowBack() throws Exception {
		ArrayList<String> code = program(10);
		// Index 4 is inside the global #variables section. This variable makes the code too long
		// for the flash, as the asserted error shows.
		code.add(4, "\t\tstring_mem_vector names,200");
		openProgrammer(port4, new DMCompiler(), code);

		click("Program the DM Board");
		String log = waitLog("Flashed!", "ERROR", "WARNING");
		assertTrue(log.contains("INFO: Programming Flash... ERROR: (Address Higher than Flash Upper Limit)"), log);
		assertTrue(waitEnabled());
	}

	@Test
	@Order(9)
	void readPastTheFlashEndEnds() throws Exception {
		serial = new DMSerialCommLib(port4);
		assertEquals(1, serial.serialAutoConnect());
		try {
			// Starts 2 addresses before FLASH_MAX_ADDR and asks for 10, so the read runs past the
			// end. It must still finish with data and the read flag cleared.
			serial.readStringFromFlash(DMSerialCommLib.FLASH_MAX_ADDR - 2, 10);
			long end = System.currentTimeMillis() + 5000;
			while (serial.getReadData() == null && System.currentTimeMillis() < end)
				Thread.sleep(20);
			assertTrue(serial.getReadData() != null && !serial.isReadStart());
		} finally {
			serial.serialDisconnect();
		}
	}

	/** A small state program; value ends up in one byte of the byte code (10 is '\n') */
	private static ArrayList<String> program(int value) {
		return new ArrayList<>(Arrays.asList("//global: global state", "-global", "{", "\t#variables", "\t\tnumber counter", "\t#setOutputs",
				"\t\tLOAD_CONST_REGISTER counter," + value, "\t#setJumps", "\t\tGOTO main", "}", "", "//main: first state", "-main", "{", "\t#variables",
				"\t#setOutputs", "\t#setJumps", "\t\tJUMP_IF_EQUAL counter,5,main", "}"));
	}

	/**
	 * Sets the settings' port line and opens D.M. Programmer with a serial library on the port read
	 * back from the settings, as the programs do; with code as D.M. Design's Compile opens it.
	 */
	private void openProgrammer(String port, DMCompiler compiler, ArrayList<String> code) throws Exception {
		String[] lines = settings.split("\n", -1);
		lines[1] = port;
		Files.writeString(SETTINGS, String.join("\n", lines));
		SwingUtilities.invokeAndWait(() -> {
			// A null compiler is enough, since only the settings are read.
			serial = new DMSerialCommLib(new DMFileExtract(null).GetCOMPort());
			frame = code == null ? new DMProgrammerGUI(serial, compiler) : new DMProgrammerGUI(serial, compiler, code);
			frame.setVisible(true);
		});
	}

	private void click(String toolTip) throws Exception {
		JComponent button = find(frame.getContentPane(), toolTip);
		// The listeners are called directly on the event thread with a single mouseClicked event
		// at 10,10; no press or release is sent.
		MouseEvent event = new MouseEvent(button, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 10, 10, 1, false);
		SwingUtilities.invokeAndWait(() -> {
			for (MouseListener listener : button.getMouseListeners())
				listener.mouseClicked(event);
		});
	}

	/**
	 * Waits (at most 60 s) until the log shows one of the texts and the port is closed again;
	 * returns the log as plain text on one line.
	 */
	private String waitLog(String... texts) throws Exception {
		return waitLog(1, texts);
	}

	/** As waitLog, until the log shows the texts that many times in all */
	private String waitLog(int times, String... texts) throws Exception {
		String log = waitShown(times, texts);
		long end = System.currentTimeMillis() + 60000;
		// Then waits for the port to close, so the next test can open it.
		while (serial.isConnected() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		return log;
	}

	/** As waitLog(times, texts), but it returns as soon as the log shows them */
	private String waitShown(int times, String... texts) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		String log = "";
		while (System.currentTimeMillis() < end) {
			log = log();
			final String shown = log;
			// Occurrences of all the texts are summed; Pattern.quote matches each text literally.
			if (Arrays.stream(texts).mapToInt(text -> shown.split(Pattern.quote(text), -1).length - 1).sum() >= times)
				break;
			Thread.sleep(20);
		}
		return log;
	}

	/** The log as plain text on one line */
	private String log() throws Exception {
		JEditorPane pane = (JEditorPane) Dialogs.find(frame.getContentPane(), JScrollPane.class).getViewport().getView();
		Document document = pane.getDocument();
		// Whitespace runs become single spaces, so entries on separate lines match the one-line
		// texts asserted.
		return document.getText(0, document.getLength()).replaceAll("\\s+", " ");
	}

	private boolean waitSelected(String light) throws Exception {
		AbstractButton button = (AbstractButton) find(frame.getContentPane(), light);
		long end = System.currentTimeMillis() + 5000;
		while (!button.isSelected() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		return button.isSelected();
	}

	/** Waits (at most 5 s) until Load, Program, Program and Verify and Dump can be clicked again */
	private boolean waitEnabled() throws Exception {
		String[] buttons = { "Load File", "Program the DM Board", "Program and Verify the DM Board", "Dump the DM Board Software" };
		BooleanSupplier enabled = () -> Arrays.stream(buttons).allMatch(button -> find(frame.getContentPane(), button).isEnabled());
		long end = System.currentTimeMillis() + 5000;
		while (!enabled.getAsBoolean() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		return enabled.getAsBoolean();
	}

	/** The label button with that tool tip, or the radio button with that text */
	private static JComponent find(Container container, String name) {
		for (Component component : container.getComponents()) {
			if (component instanceof JComponent && (name.equals(((JComponent) component).getToolTipText())
					|| component instanceof AbstractButton && name.equals(((AbstractButton) component).getText())))
				return (JComponent) component;
			// Searches depth first through nested containers; the first match wins.
			if (component instanceof Container) {
				JComponent found = find((Container) component, name);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Starts the board answering that firmware version on a pseudo-terminal pair; returns the port */
	private static String startBoard(int version) throws Exception {
		String name = "test-v" + version;
		String port = startSocat(name);
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		// The java launcher runs DMBoard.java from source. It gets the board end of the pair and
		// the version, and its output goes to NAME-board.log.
		processes.add(new ProcessBuilder(java, ROOT.resolve("stubs/dmboard/DMBoard.java").toString(), DIR.resolve(name + "-board").toString(), String.valueOf(version))
				.redirectErrorStream(true).redirectOutput(DIR.resolve(name + "-board.log").toFile()).start());
		long end = System.currentTimeMillis() + 30000;
		// Waits up to 30 s for the board's start line in its log.
		while (!boardLog(version).contains("DM board v.") && System.currentTimeMillis() < end)
			Thread.sleep(50);
		return port;
	}

	/** Starts socat with a pseudo-terminal pair, NAME-board and NAME-port; returns the port */
	private static String startSocat(String name) throws Exception {
		Files.createDirectories(DIR);
		Path board = DIR.resolve(name + "-board");
		Path port = DIR.resolve(name + "-port");
		// Old links are removed first, so the wait below sees only the new socat's links.
		Files.deleteIfExists(board);
		Files.deleteIfExists(port);
		// rawer puts both ptys in raw mode without echo.
		processes.add(new ProcessBuilder("socat", "pty,rawer,link=" + board, "pty,rawer,link=" + port).redirectErrorStream(true)
				.redirectOutput(DIR.resolve(name + "-socat.log").toFile()).start());
		long end = System.currentTimeMillis() + 5000;
		while (!(Files.exists(board) && Files.exists(port)) && System.currentTimeMillis() < end)
			Thread.sleep(20);
		return port.toString();
	}

	private static String boardLog(int version) throws Exception {
		Path log = DIR.resolve("test-v" + version + "-board.log");
		// Empty until the board has written its log.
		return Files.exists(log) ? Files.readString(log) : "";
	}
}
