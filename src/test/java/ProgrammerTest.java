/*
 * Drives the programmer window end to end through its Swing components. Each test loads a resource
 * file by clicking the Load label and approving the file chooser, then clicks Compile or Save. It
 * polls the status log and the code lights until the expected state appears, then checks the
 * compiler's results or the files written to a JUnit temporary folder. Clicks are posted to the
 * event thread because a click may block in a modal chooser, and the test thread finds and
 * approves that chooser itself. Each test gets a fresh compiler and window from start(), and
 * stop() disposes every window afterwards.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * D.M. Programmer's code jobs, driven through its window as a user would: load a file with the
 * Load button and its file chooser, compile, save, and the Advanced information window.
 */
public class ProgrammerTest {

	/**
	 * Resolved when the class loads; if the resource is missing, resource() throws
	 * IllegalStateException and class initialization fails.
	 */
	private static final File PROGRAM = resource("program.dms");

	static {
		// Dialogs' class set-up readies MouseEvent before any window shows
		Dialogs.clear();
	}

	/**
	 * JUnit makes a new folder for each test and deletes it afterwards, so edited programs and
	 * saved files never touch the resource files.
	 */
	@TempDir
	Path folder;

	/**
	 * The same compiler object is passed into the window, so tests can read the window's compiled
	 * code directly from it.
	 */
	private DMCompiler compiler;
	private DMProgrammerGUI programmer;

	@BeforeEach
	public void start() throws Exception {
		// As D.M. Programmer's main makes it, on the shipped ComandiEN.h of the working folder
		SwingUtilities.invokeAndWait(() -> {
			// Built with invokeAndWait so the window exists and is visible before the test body
			// runs.
			compiler = new DMCompiler();
			// No test here clicks the program button, so the serial library is only constructed,
			// with the port that DMFileExtract reads.
			programmer = new DMProgrammerGUI(new DMSerialCommLib(new DMFileExtract(null).GetCOMPort()), compiler);
			programmer.setVisible(true);
		});
	}

	@AfterEach
	public void stop() throws Exception {
		// Every window is disposed, not just the programmer, so an Advanced information window or
		// a chooser left open by a failed test is no longer showing for the next test's searches.
		SwingUtilities.invokeAndWait(() -> {
			programmer.destroy();
			for (Window window : Window.getWindows()) {
				window.dispose();
			}
		});
	}

	@Test
	public void loadsEachKindOfCodeAndShowsIt() throws Exception {
		// Each row pairs a resource file with the only light that should be lit after loading it;
		// for program.dma only Native Code must be selected.
		String[][] kinds = { { "program.dms", "State Code" }, { "program.dma", "Native Code" }, { "program.dmx", "Byte Code" } };
		for (String[] kind : kinds) {
			load(resource(kind[0]));
			assertTrue(log().contains("INFO: Loaded file " + kind[0]), log());
			// The light may change after the log line appears, so it is polled rather than read
			// once.
			waitFor(() -> light(kind[1]).isSelected(), kind[1] + " light");
			for (String other : new String[] { "State Code", "Native Code", "Byte Code" }) {
				// The other two lights must be off, so a light left over from the previous kind
				// fails here.
				assertEquals(other.equals(kind[1]), light(other).isSelected(), kind[0] + ": " + other);
			}
		}
	}

	@Test
	public void compilesStateCodeToNativeAndByteCode() throws Exception {
		load(PROGRAM);
		// Before any compile the program button is disabled; it must become enabled only once
		// compiling succeeds, as checked below.
		assertFalse(button("Program the DM Board").isEnabled());
		clickLater(button("Compile Code"));
		waitFor(() -> log().contains("INFO: Code compiled"), "compiled");
		// Compiling state code yields native and byte code too, so all three lights end up on.
		waitFor(() -> light("State Code").isSelected() && light("Native Code").isSelected() && light("Byte Code").isSelected(), "three lights");
		waitFor(() -> button("Program the DM Board").isEnabled(), "program enabled");

		// Native code is compared line by line with the stored .dma resource.
		assertEquals(Files.readAllLines(resource("program.dma").toPath()), compiler.getCode(DMCompiler.NATIVE_CODE));
		// the saved stream ends with a new line that the loader drops
		assertEquals(new String(Files.readAllBytes(resource("program.dmx").toPath()), "ISO-8859-1").replaceAll("\n$", ""), compiler.getByteCodeStream());
	}

	@Test
	public void savesEachCompiledCodeToItsFile() throws Exception {
		// the value 151 is the byte 0x97 in the byte code
		File program = folder.resolve("high.dms").toFile();
		// The edit only takes effect if program.dms has exactly this instruction; otherwise the
		// text is unchanged and the 0x97 check below fails.
		Files.write(program.toPath(), Files.readString(PROGRAM.toPath()).replace("LOAD_CONST_REGISTER counter,5", "LOAD_CONST_REGISTER counter,151").getBytes("UTF-8"));
		load(program);
		clickLater(button("Compile Code"));
		waitFor(() -> log().contains("INFO: Code compiled"), "compiled");
		// Kept to compare with the byte code read back from saved.dmx at the end.
		String stream = compiler.getByteCodeStream();
		assertTrue(stream.indexOf((char) 0x97) >= 0);

		clickLater(button("Save File"));
		// The chosen name has no extension; one file per code kind is written beside it, as the
		// three log lines show.
		choose(folder.resolve("saved").toFile());
		// The wait is on the byte code message; the state and native messages are checked once it
		// appears.
		waitFor(() -> log().contains("INFO: Saved DM Byte Code to file saved.dmx"), "saved");
		assertTrue(log().contains("INFO: Saved DM State Code to file saved.dms"), log());
		assertTrue(log().contains("INFO: Saved DM Native Code to file saved.dma"), log());

		// The saved state code must equal the edited input, so the 151 edit survives saving.
		assertEquals(Files.readAllLines(program.toPath()), Files.readAllLines(folder.resolve("saved.dms")));
		assertEquals(compiler.getCode(DMCompiler.NATIVE_CODE), Files.readAllLines(folder.resolve("saved.dma")));
		// the saved byte code loads back equal
		load(folder.resolve("saved.dmx").toFile());
		// Loading a .dmx puts the whole byte stream into INPUT_CODE as one element, which must
		// match the stream compiled before saving.
		assertEquals(List.of(stream), compiler.getCode(DMCompiler.INPUT_CODE));
	}

	@Test
	public void reportsACompileErrorWithItsLogLine() throws Exception {
		// Each row holds the text to find, its replacement, the error title and a detail line
		// expected in the log; the second row, for example, drops a parameter from SET_OUTPUT.
		String[][] errors = {
				{ "SET_OUTPUT 1,1", "BLINK 1,1", "(Instruction OpCode Not Recognized)", "[BLINK] opCode not recognized" },
				{ "SET_OUTPUT 1,1", "SET_OUTPUT 1", "(Wrong Number of Parameters)", "[SET_OUTPUT] opCode with wrong number of parameters" },
				{ "JUMP_IF_EQUAL counter,5,idle", "JUMP_IF_EQUAL counter,5,sleep", "(Jump Label used but not defined)", "Jump label sleep not found. Likely a missing state." },
				{ "SET_OUTPUT 1,1", "SET_OUTPUT 1,2", "(Integer Number is not in the Allowed Values)", "Immediate value not on the allowed list" } };
		String program = new String(Files.readAllBytes(PROGRAM.toPath()), "UTF-8");
		for (int index = 0; index < errors.length; index++) {
			String[] error = errors[index];
			File file = folder.resolve("error" + index + ".dms").toFile();
			// If the program lacks error[0], replace changes nothing, the file compiles, and the
			// wait below times out after 10 s.
			Files.write(file.toPath(), program.replace(error[0], error[1]).getBytes("UTF-8"));
			load(file);
			clickLater(button("Compile Code"));
			// The detail line is waited for first; the title and the compileDmaStateCode marker
			// are then read from the same log.
			waitFor(() -> log().contains(error[3]), error[3]);
			assertTrue(log().contains("ERROR: " + error[2]), log());
			assertTrue(log().contains("compileDmaStateCode ERROR"), log());
			// A failed compile must leave the program button disabled.
			assertFalse(button("Program the DM Board").isEnabled());
		}
	}

	@Test
	public void compilesAStateOwnGlobalsUsedInItsInstructions() throws Exception {
		File program = folder.resolve("local.dms").toFile();
		// Inserts two variables into the state whose #variables is directly followed by SET_OUTPUT
		// 1,1, then two instructions using them; this needs that exact tab and newline layout in
		// program.dms.
		Files.writeString(program.toPath(), Files.readString(PROGRAM.toPath()).replace("\t#variables\n\t#setOutputs\n\t\tSET_OUTPUT 1,1\n",
				"\t#variables\n\t\tnumber_mem level,3\n\t\tnumber_mem_vector history,4\n\t#setOutputs\n\t\tSET_OUTPUT 1,1\n"
						+ "\t\tSTORE_NUMBER counter,level\n\t\tSTORE_NUMBER_VECTOR counter,counter,history\n"));
		load(program);
		clickLater(button("Compile Code"));
		waitFor(() -> log().contains("INFO: Code compiled"), "compiled");
		List<String> code = compiler.getCode(DMCompiler.NATIVE_CODE);
		// Each local gets the state's name and _VAR_ as a prefix, here main, and its initial value
		// is written quoted, as "3".
		assertTrue(code.contains("number_mem main_VAR_level,\"3\"") && code.contains("STORE_NUMBER counter,main_VAR_level"), code.toString());
		assertTrue(code.contains("STORE_NUMBER_VECTOR counter,counter,main_VAR_history"), code.toString());
	}

	@Test
	public void keepsStringConstantsWholeOrEmptyAndRefusesOnesOverTheStringLength() throws Exception {
		// The escapes are written as backslash sequences in the file; an empty string is added as
		// well, both after the counter declaration.
		String program = Files.readString(PROGRAM.toPath()).replace("\t\tnumber counter\n", "\t\tnumber counter\n\t\tstring_mem greeting,\"Hello\\nWorld\\tagain\"\n\t\tstring_mem blank,\"\"\n");
		File escapes = folder.resolve("escapes.dms").toFile();
		Files.writeString(escapes.toPath(), program);
		load(escapes);
		clickLater(button("Compile Code"));
		waitFor(() -> log().contains("INFO: Code compiled"), "compiled");
		// In the byte code the escapes become real newline and tab characters and the string is
		// ended by a zero character.
		assertTrue(compiler.getByteCodeStream().contains("Hello\nWorld\tagain\0"));
		// The empty string stays in native code as an empty quoted pair.
		assertTrue(compiler.getCode(DMCompiler.NATIVE_CODE).contains("string_mem blank,\"\""), compiler.getCode(DMCompiler.NATIVE_CODE).toString());

		// the same string, 17 characters, with a string length of 5
		File tooLong = folder.resolve("toolong.dms").toFile();
		// The directive is put on the first line, ahead of the whole program.
		Files.writeString(tooLong.toPath(), "@string_maxlen 5\n" + program);
		load(tooLong);
		clickLater(button("Compile Code"));
		// The message names the variable and the limit.
		waitFor(() -> log().contains("[greeting] string longer than the max string length 5"), "string length error");
		assertTrue(log().contains("ERROR: (String Longer than the Max String Length)"), log());
		assertFalse(button("Program the DM Board").isEnabled());
	}

	@Test
	public void advancedInformationShowsTheLogAndTheCompiledCode() throws Exception {
		load(PROGRAM);
		clickLater(button("Compile Code"));
		waitFor(() -> log().contains("INFO: Code compiled"), "compiled");

		// Advanced information is found as a button's text, not a label's tool tip.
		clickLater(find(programmer, AbstractButton.class, "Advanced information"));
		waitFor(() -> advanced() != null, "Advanced information window");
		DMCompilerGUI advanced = advanced();
		assertTrue(text(advanced, "Compiler Log").contains("compileDmaNativeCode INFO  0 Finish Compiling DMA Native Code\n"));
		// The State Code pane must show the file's text exactly, with nothing added or dropped.
		assertEquals(new String(Files.readAllBytes(PROGRAM.toPath()), "UTF-8"), text(advanced, "State Code"));
		assertEquals(new String(Files.readAllBytes(resource("program.dma").toPath()), "UTF-8"), text(advanced, "Native Code"));
		// The Byte Code pane shows one entry per line as space-separated numbers.
		assertTrue(text(advanced, "Byte Code").startsWith("2 0 5\n1 9\n12 1 1\n"), text(advanced, "Byte Code"));
		// split drops trailing empty strings, so a final newline adds no line; the count must
		// equal the compiler's byte code list size.
		assertEquals(compiler.getByteCode().size(), text(advanced, "Byte Code").split("\n").length);

		// WINDOW_CLOSING is dispatched as the title bar's close button would send it;
		// isDisplayable is false afterwards only if the window disposes itself rather than just
		// hiding.
		SwingUtilities.invokeAndWait(() -> advanced.dispatchEvent(new WindowEvent(advanced, WindowEvent.WINDOW_CLOSING)));
		assertFalse(advanced.isDisplayable());
	}

	// ----- Helpers: a user's clicks and the file chooser ----- //

	private static File resource(String name) {
		try {
			// Looked up under programmer/ beside this class; new File(URI) accepts only file:
			// URIs, so resources inside a jar fail here.
			return new File(ProgrammerTest.class.getResource("programmer/" + name).toURI());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Clicks the Load button and picks the file in its chooser; waits until the log tells. */
	private void load(File file) throws Exception {
		// The Load File label is matched by its tool tip, which label() prefers over the text.
		clickLater(find(programmer, JLabel.class, "Load File"));
		choose(file);
		// Waits for the file's name in the log, so the next step sees the loaded code.
		waitFor(() -> log().contains("INFO: Loaded file " + file.getName()), "loaded " + file.getName());
	}

	/** A click as a user's reaches the component; later, as the button may open a modal dialog. */
	private static void clickLater(Component component) {
		// Posted rather than run with invokeAndWait: a listener that opens a modal chooser blocks
		// until it closes, and the test thread must stay free to approve it.
		SwingUtilities.invokeLater(() -> {
			for (MouseListener listener : component.getMouseListeners()) {
				// Only mouseClicked is called, once per listener, at point 5,5 with a click count
				// of 1; a component that reacts only to press or release would not respond.
				listener.mouseClicked(new MouseEvent(component, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
			}
		});
	}

	/** Picks the file in the file chooser dialog that is showing. */
	private static void choose(File file) throws Exception {
		// A one-element array lets the lambda hand the found chooser back.
		JFileChooser[] chooser = new JFileChooser[1];
		waitFor(() -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing()) {
					// Every showing dialog is searched, so with several the chooser of the last
					// one listed is used.
					chooser[0] = find(window, JFileChooser.class, null);
				}
			}
			return chooser[0] != null;
		}, "file chooser");
		// approveSelection fires the chooser's approve action, which closes its modal dialog and
		// lets the clicked listener go on with the file.
		SwingUtilities.invokeAndWait(() -> {
			chooser[0].setSelectedFile(file);
			chooser[0].approveSelection();
		});
	}

	private static void waitFor(BooleanSupplier condition, String what) throws Exception {
		// A wall-clock deadline of 10 s, with the condition checked every 20 ms on the test
		// thread.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** The component of that class whose text or tool tip is the given one (any, when null). */
	private static <T extends Component> T find(Container container, Class<T> type, String name) {
		for (Component component : container.getComponents()) {
			// A null name matches the first component of the type; the search is depth-first in
			// component order, so a match nested early wins over a later sibling.
			if (type.isInstance(component) && (name == null || name.equals(label(component)))) {
				return type.cast(component);
			}
			if (component instanceof Container) {
				T found = find((Container) component, type, name);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String label(Component component) {
		// A label with a tool tip is matched only by that tool tip, never by its text.
		if (component instanceof JLabel && ((JLabel) component).getToolTipText() != null) {
			return ((JLabel) component).getToolTipText();
		}
		if (component instanceof JLabel) {
			return ((JLabel) component).getText();
		}
		if (component instanceof AbstractButton) {
			return ((AbstractButton) component).getText();
		}
		return null;
	}

	private JLabel button(String toolTip) {
		// The window's buttons are labels with click listeners, named by their tool tips.
		return find(programmer, JLabel.class, toolTip);
	}

	private AbstractButton light(String text) {
		return find(programmer, AbstractButton.class, text);
	}

	/** The text of the pane shown under the given title, without its markup. */
	private static String text(Container window, String title) {
		// The title label and its text pane are siblings; the first JScrollPane from the label
		// onwards in the same parent is read.
		JLabel label = find(window, JLabel.class, title);
		Container parent = label.getParent();
		List<Component> components = List.of(parent.getComponents());
		// If no label has that title, getParent above throws NullPointerException.
		for (Component component : components.subList(components.indexOf(label), components.size())) {
			if (component instanceof JScrollPane) {
				try {
					// The scroll pane's view must be a text component, or the cast fails and is
					// rethrown as IllegalStateException.
					Document document = ((JTextComponent) ((JScrollPane) component).getViewport().getView()).getDocument();
					return document.getText(0, document.getLength());
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		}
		// Null when no scroll pane follows the title.
		return null;
	}

	private String log() {
		// Read fresh on each call, so waitFor sees lines added since the last read.
		return text(programmer, "Debug/Program status");
	}

	private static DMCompilerGUI advanced() {
		for (Window window : Window.getWindows()) {
			// Returns the first showing compiler window, or null until it opens.
			if (window instanceof DMCompilerGUI && window.isShowing()) {
				return (DMCompilerGUI) window;
			}
		}
		return null;
	}
}
