/*
 * Drives the design program as a user would and checks the results in its project model and in the
 * files it writes under workspace/. Each test starts from start(), which saves the settings file's
 * bytes, points its fifth line at a closed local port, clears Dialogs and builds the main window
 * on the event thread; stop() disposes every window and writes the saved bytes back. The helpers
 * call listeners directly on the event thread, find components by tooltip or text, and read
 * private fields by reflection. Answers for the modal dialogs a step opens must be queued in
 * Dialogs before that step runs.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * D.M. Design's project jobs, driven through its windows as a user would: the settings, new,
 * open, save and change-settings windows, the state flow view and the code window of a state.
 */
@Timeout(60)
public class DesignTest {

	/**
	 * Resolved against the working directory, so the tests must run from the project root.
	 */
	private static final Path SETTINGS = Paths.get("html/settings.txt");
	/**
	 * The exact bytes from before the test, so stop() can restore the file however the test
	 * changed it.
	 */
	private byte[] settings;
	private DMDesignGUI design;
	/**
	 * The main window's project model, read once after construction; the tests assert on it
	 * directly instead of on what is drawn.
	 */
	private DMFileExtract userFile;

	@BeforeEach
	public void start() throws Exception {
		// Read before the rewrite below, so the restored copy is the one the user had.
		settings = Files.readAllBytes(SETTINGS);
		// The version check must not leave this machine: the store URL points at a closed port
		List<String> lines = new ArrayList<>(Files.readAllLines(SETTINGS));
		// Index 4 is the fifth line; a settings file shorter than five lines makes this throw
		// IndexOutOfBoundsException before any window opens.
		lines.set(4, "http://127.0.0.1:9/");
		Files.write(SETTINGS, lines);
		// Empties the answers and messages left by an earlier test, so messages() holds only this
		// test's prompts.
		Dialogs.clear();
		// The window is built on the event thread, and onEdt waits for it, so design is set when
		// the next line reads userFile.
		onEdt(() -> {
			design = new DMDesignGUI(new DMSerialCommLib("auto"), new DMCompiler());
			design.setVisible(true);
		});
		userFile = (DMFileExtract) field(design, "userFile");
	}

	@AfterEach
	public void stop() throws Exception {
		// Also closes dialogs and programmer windows a test left open, so window() in the next
		// test finds only that test's windows.
		for (Window window : Window.getWindows()) {
			window.dispose();
		}
		// JUnit runs this after a failing test too, so the settings file is restored either way.
		Files.write(SETTINGS, settings);
	}

	// ----- Helpers: a user's clicks and typing ----- //

	static Object field(Object object, String name) throws Exception {
		// getDeclaredField looks only at the runtime class itself; a field declared in a
		// superclass raises NoSuchFieldException.
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	/**
	 * Unlike Runnable, run() may throw checked exceptions, so steps can call the reflective and
	 * file helpers.
	 */
	interface Step {
		void run() throws Exception;
	}

	/**
	 * Runs a step on the event thread, as a user's click runs: a dialog it opens is then modal on
	 * that thread and is answered by Dialogs before the step returns.
	 */
	static void onEdt(Step step) throws Exception {
		// A one-element array lets the lambda pass the exception out to the test thread.
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				step.run();
			} catch (Exception e) {
				// Only Exception is caught here; an Error or an assertion failure inside the step
				// reaches invokeAndWait, which wraps it in InvocationTargetException.
				failure[0] = e;
			}
		});
		// Rethrown on the test thread, so the test fails with the step's own exception rather than
		// a wrapper.
		if (failure[0] != null) throw failure[0];
		settle();
	}

	/**
	 * Calls only mouseClicked on each registered MouseListener. Code that reacts to press, release
	 * or action events does not run, and a component with no mouse listeners does nothing. A null
	 * component throws NullPointerException inside the step, which onEdt rethrows.
	 */
	static void click(Component component) throws Exception {
		onEdt(() -> {
			for (MouseListener listener : component.getMouseListeners()) {
				// Arguments after the id: time 0, no modifiers, x 1, y 1, one click, no popup
				// trigger.
				listener.mouseClicked(new MouseEvent(component, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
			}
		});
	}

	/**
	 * Each empty invokeAndWait returns only after the events queued before it have run. Three
	 * rounds also flush events queued by those events, down to three levels. It must be called
	 * from the test thread, because invokeAndWait throws when called on the event thread.
	 */
	static void settle() throws Exception {
		for (int round = 0; round < 3; round++) {
			SwingUtilities.invokeAndWait(() -> { });
		}
	}

	/** The components under the container whose tooltip or text holds the words, in order. */
	static <T extends Component> List<T> all(Container container, Class<T> type, String words) {
		// A component's text is its tooltip followed by its button, label or text-component text.
		// The search is depth-first, so a container comes before its children.
		List<T> found = new ArrayList<>();
		for (Component component : container.getComponents()) {
			String text = "";
			// A JTextPane showing HTML returns its markup from getText, which is why callers can
			// search for tags such as ">up<".
			if (component instanceof JComponent && ((JComponent) component).getToolTipText() != null) text += ((JComponent) component).getToolTipText();
			if (component instanceof AbstractButton) text += ((AbstractButton) component).getText();
			if (component instanceof JLabel) text += ((JLabel) component).getText();
			if (component instanceof JTextComponent) text += ((JTextComponent) component).getText();
			// This is a substring match. "Create" also matches "Create new project", and empty
			// words match every component of the type.
			if (type.isInstance(component) && text.contains(words)) found.add(type.cast(component));
			// Matched containers are searched as well, so a panel and a child holding the same
			// words can both be listed.
			if (component instanceof Container) found.addAll(all((Container) component, type, words));
		}
		return found;
	}

	static <T extends Component> T find(Container container, Class<T> type, String words) {
		List<T> found = all(container, type, words);
		// Returns null when nothing matches. Handing that to click makes the step fail with
		// NullPointerException.
		return found.isEmpty() ? null : found.get(0);
	}

	static <T extends Window> T window(Class<T> type) {
		for (Window window : Window.getWindows()) {
			// Returns the first showing window of the type in getWindows order. With two showing,
			// which one comes back depends on that order, and null means none is showing.
			if (type.isInstance(window) && window.isShowing()) return type.cast(window);
		}
		return null;
	}

	static void choose(Choice choice, String item) {
		// Choice.select does not fire item events, so the listeners are called by hand with the
		// chosen item, as a user's pick would call them.
		choice.select(item);
		for (ItemListener listener : choice.getItemListeners()) {
			listener.itemStateChanged(new ItemEvent(choice, ItemEvent.ITEM_STATE_CHANGED, item, ItemEvent.SELECTED));
		}
	}

	/** A new project made through the New Project window. */
	private void newProject(String name, String gsm) throws Exception {
		// Deletes files a previous run left for this name, so the new project is made fresh.
		// delete returns false for a missing file, and that result is ignored.
		for (String extension : new String[] { ".dms", ".dmi", ".png", ".pdf" }) {
			new File("workspace/" + name + "-Rev1" + extension).delete();
		}
		// The "Create new project" control opens the NewProject window, which the next line then
		// finds while it is showing.
		click(find(design.contentPane, Component.class, "Create new project"));
		NewProject newProject = window(NewProject.class);
		((JTextField) field(newProject, "fileName")).setText(name);
		((JTextField) field(newProject, "version")).setText("1");
		((JTextField) field(newProject, "appName")).setText(name + " app");
		((JTextComponent) field(newProject, "appDescription")).setText("first line\nsecond line");
		((AbstractButton) field(newProject, gsm.equals("1") ? "gsmButtonYes" : "gsmButtonNo")).setSelected(true);
		// Clicked only after the fields are set, because Create reads them. find matches the first
		// button whose text holds "Create".
		click(find(newProject.getContentPane(), AbstractButton.class, "Create"));
	}

	/** A state added with the Add state button, answering its name and comment. */
	private void addState(String name, String comment) throws Exception {
		// The answers are queued before the click. The name and comment prompts are modal on the
		// event thread and are answered in order while the click runs.
		Dialogs.answer(name, comment);
		click(find(design.contentPane, Component.class, "Add state"));
	}

	/** The component holding the words in the same row of a list as the reference. */
	static Component inRow(Container container, String words, Component reference) {
		for (Component component : all(container, Component.class, words)) {
			// Rows are compared by y within their parents. With the reference at y 200, a control
			// at 250 gives 50 and matches, while one at 290 gives 90 and does not. The first match
			// in search order wins.
			int below = component.getY() - reference.getY();
			if (below > -30 && below < 80) return component;
		}
		return null;
	}

	/** The code window of a state, opened by clicking the state in the flow view. */
	private DMCodeWindow openState(String name) throws Exception {
		Container panelState = (Container) field(design, "panelState");
		// The tags around the name make the match exact. ">up<" finds the pane of state up but not
		// the pane of upcopy.
		for (JTextPane pane : all(panelState, JTextPane.class, ">" + name + "<")) {
			for (MouseListener listener : pane.getMouseListeners()) {
				// Only panes carrying a listener of DMDesignGUI or one of its nested classes get
				// clicked; other panes whose markup holds the name are left alone.
				if (listener.getClass().getName().startsWith("DMDesignGUI")) click(pane);
			}
		}
		return window(DMCodeWindow.class);
	}

	/** Chooses a command in the code window, fills its parameters in order and adds it. */
	private void addInstruction(DMCodeWindow codeWindow, String command, String... values) throws Exception {
		// The command panel is read before the step. LoadCommand with row 0 rebuilds its inputs
		// for the chosen command.
		Container panelCommand = (Container) field(codeWindow, "panelCommand");
		onEdt(() -> {
			codeWindow.LoadCommand(command, 0);
			List<Component> inputs = new ArrayList<>();
			collectInputs(panelCommand, inputs);
			// Values fill the inputs in depth-first order. Fewer values leave the remaining inputs
			// untouched, and more values than inputs throw IndexOutOfBoundsException.
			for (int index = 0; index < values.length; index++) {
				if (inputs.get(index) instanceof Choice) choose((Choice) inputs.get(index), values[index]);
				else ((JTextField) inputs.get(index)).setText(values[index]);
			}
		});
		// Clicked in a separate step after the fill, so the filled values are in place when Add
		// instruction reads them.
		click(find(panelCommand, JTextPane.class, "Add instruction"));
	}

	private static void collectInputs(Container container, List<Component> inputs) {
		for (Component component : container.getComponents()) {
			// A JTextField counts as an input and is not searched further. Other text components,
			// such as text areas, are skipped.
			if (component instanceof Choice || component instanceof JTextField) inputs.add(component);
			else if (component instanceof Container) collectInputs((Container) component, inputs);
		}
	}

	private static String read(String path) throws Exception {
		// Decodes with the platform's default charset.
		return new String(Files.readAllBytes(Paths.get(path)));
	}

	// ----- Jobs ----- //

	@Test
	public void settingsAreSavedAndReadBackAtTheNextStart() throws Exception {
		// A project must be open, because the string length is checked in that project's code.
		newProject("settings", "0");
		click(find(design.contentPane, Component.class, "Change settings"));
		Settings settingsWindow = window(Settings.class);

		File folder = Files.createTempDirectory("workspace").toFile();
		// The queued folder answers the folder chooser that the button opens.
		Dialogs.answer(folder);
		// This button is pressed with doClick, which fires its action listeners, instead of click,
		// which calls only mouse listeners.
		onEdt(find(settingsWindow.getContentPane(), AbstractButton.class, "Select a new workspace")::doClick);
		((JTextField) field(settingsWindow, "textStringLength")).setText("50");
		click(find(settingsWindow.getContentPane(), AbstractButton.class, "Modify"));
		((JTextField) field(settingsWindow, "textCOMPort")).setText("3");
		click(find(settingsWindow.getContentPane(), AbstractButton.class, "Save"));

		// The string length reaches the compiler as the open project's first line
		assertEquals("@string_maxlen 50", userFile.codeList().get(0));
		// A new instance reads the settings file again, as the next start would.
		DMFileExtract nextStart = new DMFileExtract(null);
		// The workspace is stored with a trailing separator, so file names can be appended to it
		// directly.
		assertEquals(folder.getPath() + File.separator, nextStart.GetWorkspace());
		assertEquals("50", nextStart.GetStringLength());
		// The port typed as "3" is saved as "COM3".
		assertEquals("COM3", nextStart.GetCOMPort());

		// Auto writes the port back as "auto" right away; no Save click is needed.
		click(find(settingsWindow.getContentPane(), AbstractButton.class, "Auto"));
		assertEquals("auto", new DMFileExtract(null).GetCOMPort());
	}

	@Test
	public void newProjectWritesItsFilesAndShowsTheGlobalState() throws Exception {
		click(find(design.contentPane, Component.class, "Create new project"));
		NewProject newProject = window(NewProject.class);
		// Image chosen before any name is typed, so the Create click below meets an empty file
		// name.
		Dialogs.answer(new File("Image/Logo.png"));
		click(find(newProject.getContentPane(), AbstractButton.class, "Add image..."));
		click(find(newProject.getContentPane(), AbstractButton.class, "Create"));
		// The empty-name message is the first message of the test, because start() cleared the
		// list.
		assertTrue(Dialogs.messages().get(0).startsWith("File Name field is empty!"));

		newProject("motor", "0");
		assertTrue(new File("workspace/motor-Rev1.dms").exists());
		assertTrue(new File("workspace/motor-Rev1.png").exists());
		// The info file holds the state display order ("0" for the global state alone), the app
		// name, the GSM flag, then the description lines. Carriage returns are stripped so the
		// check also holds for Windows line ends.
		assertEquals("0\nmotor app\n0\nfirst line\nsecond line", read("workspace/motor-Rev1.dmi").replace("\r", ""));
		assertEquals(Arrays.asList("global"), userFile.stateList());
		assertEquals("global state", userFile.commentList().get(0));
	}

	@Test
	public void openProjectListsTheWorkspaceAndOpensCopiesAndDeletesApps() throws Exception {
		// GSM "1" is what makes the list show "(with GSM)" below.
		newProject("gate", "1");
		addState("open", "gate open");
		// Saved first, so the copy made below holds the open state.
		click((Component) field(design, "btnSaveProject"));
		Files.copy(Paths.get("Image/NewProject.png"), Paths.get("workspace/gate-Rev1.png"));

		click(find(design.contentPane, Component.class, "Open project"));
		OpenProject open = window(OpenProject.class);
		Container list = (Container) field(open, "panelState");
		assertTrue(find(list, JLabel.class, "gate app (with GSM)") != null);
		// A 40 px project image is drawn across the middle of its 100 px icon
		BufferedImage icon = (BufferedImage) ((ImageIcon) ((JLabel) inRow(list, "Open App", find(list, JLabel.class, "(gate-Rev1)"))).getIcon()).getImage();
		// The top byte of the centre pixel is its alpha. A value above 0 means the project image
		// was drawn there rather than left transparent.
		assertTrue(icon.getRGB(icon.getWidth() / 2, icon.getHeight() / 2) >>> 24 > 0);
		// The copy's name is queued before the click, and a copy left by an earlier run is deleted
		// first.
		Dialogs.answer("gatecopy");
		new File("workspace/gatecopy-Rev1.dms").delete();
		click(inRow(list, "Copy App", find(list, JLabel.class, "(gate-Rev1)")));
		// The copy must match the original byte for byte.
		assertEquals(read("workspace/gate-Rev1.dms"), read("workspace/gatecopy-Rev1.dms"));

		// The window is opened again, so the list includes the new copy.
		click(find(design.contentPane, Component.class, "Open project"));
		open = window(OpenProject.class);
		list = (Container) field(open, "panelState");
		click(inRow(list, "Open App", find(list, JLabel.class, "(gatecopy-Rev1)")));
		// Opening the copy makes it the model's current project, with its states and its GSM type.
		assertEquals("gatecopy-Rev1.dms", userFile.GetFileName());
		assertEquals(Arrays.asList("global", "open"), userFile.stateList());
		assertEquals("1", userFile.GetAppType());

		click(find(design.contentPane, Component.class, "Open project"));
		open = window(OpenProject.class);
		list = (Container) field(open, "panelState");
		// Answers the delete confirmation with Yes.
		Dialogs.answer(JOptionPane.YES_OPTION);
		click(inRow(list, "Delete App", find(list, JLabel.class, "(gatecopy-Rev1)")));
		assertFalse(new File("workspace/gatecopy-Rev1.dms").exists());
		// Deleting the copy leaves the original file in place.
		assertTrue(new File("workspace/gate-Rev1.dms").exists());
	}

	@Test
	public void savingWritesTheProjectAndClosingUnsavedAsksFirst() throws Exception {
		newProject("pump", "0");
		addState("fill", "fill the tank");
		// Adding a state changes only the model, and the file stays as it was until Save.
		assertFalse(read("workspace/pump-Rev1.dms").contains("-fill"));
		click((Component) field(design, "btnSaveProject"));
		// A saved state is written as its comment line "//name: comment", then "-name", then an
		// opening brace, each on its own line.
		assertTrue(read("workspace/pump-Rev1.dms").contains("//fill: fill the tank\n-fill\n{"));

		// A state added after the save leaves unsaved changes.
		addState("drain", "");
		// No at the exit prompt keeps the window open, and the next check confirms it was not
		// disposed.
		Dialogs.answer(JOptionPane.NO_OPTION);
		onEdt(() -> design.dispatchEvent(new WindowEvent(design, WindowEvent.WINDOW_CLOSING)));
		assertTrue(Dialogs.messages().contains("Do you want to exit without saving the current project?"));
		assertTrue(design.isDisplayable());
	}

	@Test
	public void statesAreAddedCopiedRenamedDeletedAndMoved() throws Exception {
		newProject("lift", "0");
		addState("up", "going up");
		addState("down", "going down");
		DMCodeWindow codeWindow = openState("up");
		// JUMP_IF_INPUT takes the input choice, then the two target states in order.
		addInstruction(codeWindow, "JUMP_IF_INPUT", "1(Input1)", "down", "up");
		codeWindow.dispose();

		// The two targets of the jump are drawn beside the state
		onEdt(design::LoadState);
		Container panelState = (Container) field(design, "panelState");
		assertTrue(find(panelState, JTextPane.class, "<strong>down</strong>") != null);
		assertEquals(Arrays.asList("down", "up"), userFile.stateJumpList().get("up"));
		// Each target carries a type string that follows its place among the jump's targets, "1"
		// then "2".
		assertEquals(Arrays.asList("1", "2"), userFile.stateJumpListType().get("up"));

		Dialogs.answer("upcopy");
		// Row 1 is state up, because global is row 0.
		click(all(panelState, JLabel.class, "Copy the state").get(1));
		assertEquals(Arrays.asList("global", "up", "down", "upcopy"), userFile.stateList());
		// The copy goes to the end and keeps the jumps of the state it came from.
		assertEquals(Arrays.asList("down", "up"), userFile.stateJumpList().get("upcopy"));

		Dialogs.answer("rise", "rising");
		// The field is read again after the redraw, so the rows searched are the current ones.
		panelState = (Container) field(design, "panelState");
		click(all(panelState, JLabel.class, "Modify the name").get(1));
		assertEquals(Arrays.asList("global", "rise", "down", "upcopy"), userFile.stateList());
		assertEquals("rising", userFile.commentList().get(1));

		// Row 3 is upcopy.
		click(all(panelState, JLabel.class, "Delete state").get(3));
		assertEquals(Arrays.asList("global", "rise", "down"), userFile.stateList());

		// The first "Move the state downward" control belongs to the global row, so positions 0
		// and 1 swap to give 1, 0, 2.
		click(find(panelState, JLabel.class, "Move the state downward"));
		assertEquals(Arrays.asList(1L, 0L, 2L), userFile.stateListPosition());
		userFile.moveUpState(1);
		userFile.moveUpState(0);
		assertEquals(Arrays.asList(0L, 1L, 2L), userFile.stateListPosition());
	}

	@Test
	public void theStateListViewShowsAndDeletesStatesAndRunsEachToolbarClickOnce() throws Exception {
		newProject("valve", "0");
		addState("shut", "valve shut");
		click((Component) field(design, "btnSaveProject"));
		onEdt(design::ViewState);
		// One Delete State button for each state: global and shut.
		List<JButton> delete = all(design.contentPane, JButton.class, "Delete State");
		assertEquals(2, delete.size());

		// The toolbar built again by ViewState runs each click once
		Dialogs.clear();
		Dialogs.answer("open", "valve open");
		click((Component) field(design, "newState"));
		// A listener attached twice would show the name prompt twice.
		assertEquals(1, Collections.frequency(Dialogs.messages(), "Enter state name : "));
		click((Component) field(design, "programBoard"));
		List<DMProgrammerGUI> programmers = new ArrayList<>();
		for (Window window : Window.getWindows()) {
			if (window instanceof DMProgrammerGUI && window.isShowing()) programmers.add((DMProgrammerGUI) window);
		}
		// The programmer windows are destroyed before the count is checked, so a failing check
		// does not leave them running.
		programmers.forEach(DMProgrammerGUI::destroy);
		assertEquals(1, programmers.size());

		// Delete State writes the project without that state
		onEdt(delete.get(1)::doClick);
		// The file is read straight after the click, because the delete writes the project at
		// once.
		String code = read("workspace/valve-Rev1.dms");
		assertFalse(code.contains("-shut"));
		assertTrue(code.contains("-global") && code.contains("//open: valve open\n-open"));
	}

	@Test
	public void theCodeWindowAddsModifiesDeletesAndMovesInstructions() throws Exception {
		newProject("fan", "0");
		addState("run", "fan on");
		// The global state gets two variables and a jump to run; its code rows are checked below.
		DMCodeWindow global = openState("global");
		addInstruction(global, "number", "speed");
		addInstruction(global, "string_mem", "label", "hello");
		addInstruction(global, "GOTO", "run");
		global.dispose();

		DMCodeWindow run = openState("run");
		addInstruction(run, "number", "level");
		addInstruction(run, "LOAD_CONST_REGISTER", "level", "7");
		addInstruction(run, "SET_OUTPUT", "2", "1(On)");
		// Rows 4, 5 and 8 fix the generated layout of the global state: instructions are indented
		// with two tabs.
		assertEquals("\t\tnumber speed", userFile.codeList().get(4));
		assertEquals("\t\tstring_mem label,\"hello\"", userFile.codeList().get(5));
		assertEquals("\t\tGOTO run", userFile.codeList().get(8));
		List<String> code = userFile.codeList();
		int output = code.indexOf("\t\tLOAD_CONST_REGISTER level,7");
		// The output follows the load directly, in the order the two were added.
		assertEquals(output + 1, code.indexOf("\t\tSET_OUTPUT 2,1"));

		// Modify the value of the first output in place
		Container panelCommand = (Container) field(run, "panelCommand");
		onEdt(() -> {
			// Loading a trimmed code line with its row number puts the panel in modify mode for
			// that row. Input 1 is the constant.
			run.LoadCommand(code.get(output).trim(), output);
			List<Component> inputs = new ArrayList<>();
			collectInputs(panelCommand, inputs);
			((JTextField) inputs.get(1)).setText("9");
		});
		click(find(panelCommand, JTextPane.class, "Add instruction"));
		// The row is replaced at the same index. code was fetched before the edit, so codeList
		// returns the live list.
		assertEquals("\t\tLOAD_CONST_REGISTER level,9", code.get(output));

		userFile.moveInstruction(output, output + 1);
		assertEquals("\t\tSET_OUTPUT 2,1", code.get(output));
		// The output's recorded rowID follows the instruction to its new row.
		assertEquals(output, Integer.parseInt(userFile.stateOutput().get("run").get(0).get("rowID").get(0)));
		userFile.deleteInstruction(output);
		assertEquals(1, userFile.stateOutput().get("run").size());

		// The quick button adds a global number with its initial value
		onEdt(() -> run.LoadCommand("SET_OUTPUT", 0));
		// Two answers: the variable name, then its initial value.
		Dialogs.answer("total", "4");
		click(find((Container) field(run, "panelCommand"), AbstractButton.class, "Add new global numerical variable"));
		assertTrue(code.contains("\t\tnumber total"));
		assertTrue(code.contains("\t\tLOAD_CONST_REGISTER total,4"));
		// An existing name is refused together with its initial value
		Dialogs.answer("total", "8");
		click(find((Container) field(run, "panelCommand"), AbstractButton.class, "Add new global numerical variable"));
		// The refusal message is spelled as the program shows it.
		assertTrue(Dialogs.messages().contains("Variable name alredy exists!"));
		assertFalse(code.contains("\t\tLOAD_CONST_REGISTER total,8"));
		// A global string keeps a parenthesis in its initial text
		Dialogs.answer("note", "on (1)");
		click(find((Container) field(run, "panelCommand"), AbstractButton.class, "Add new global string variable"));
		assertTrue(code.contains("\t\tstring_mem note,\"on (1)\""));
		// and a cancelled initial text gives an empty one
		Dialogs.answer("blank");
		click(find((Container) field(run, "panelCommand"), AbstractButton.class, "Add new global string variable"));
		assertTrue(code.contains("\t\tstring_mem blank,\"\""), code.toString());

		// A numeric field takes digits only; keys that type nothing leave it as it is
		onEdt(() -> run.LoadCommand("SET_OUTPUT", 0));
		// Empty words match the first JTextField, which is the output number field of SET_OUTPUT.
		JTextField outputNumber = find((Container) field(run, "panelCommand"), JTextField.class, "");
		// A Shift press types no character, a typed 'a' is a letter and a typed '3' is a digit. A
		// consumed event is one the field rejected.
		KeyEvent shift = new KeyEvent(outputNumber, KeyEvent.KEY_PRESSED, 0, KeyEvent.SHIFT_DOWN_MASK, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED);
		KeyEvent letter = new KeyEvent(outputNumber, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'a');
		KeyEvent digit = new KeyEvent(outputNumber, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '3');
		onEdt(() -> {
			for (KeyListener listener : outputNumber.getKeyListeners()) {
				listener.keyPressed(shift);
				listener.keyTyped(letter);
				listener.keyTyped(digit);
			}
		});
		assertTrue(letter.isConsumed());
		assertFalse(digit.isConsumed());

		// Modifying a variable whose name holds the command word shows that name
		addInstruction(run, "number", "numbers");
		int numbers = code.indexOf("\t\tnumber numbers");
		// The numbers row is loaded for modification. Its name field must show "numbers" whole,
		// and saving must leave the row unchanged.
		onEdt(() -> run.LoadCommand(code.get(numbers).trim(), numbers));
		assertEquals("numbers", find((Container) field(run, "panelCommand"), JTextField.class, "").getText());
		click(find((Container) field(run, "panelCommand"), JTextPane.class, "Add instruction"));
		assertEquals("\t\tnumber numbers", code.get(numbers));

		// The GSM group is listed only for GSM apps
		onEdt(() -> run.LoadCommandList("OUTPUT", ""));
		assertTrue(find((Container) field(run, "panelCommand"), JTextPane.class, "Inputs and outputs") != null);
		assertTrue(find((Container) field(run, "panelCommand"), JTextPane.class, "GSM") == null);
	}

	@Test
	public void changeAppSettingsRewritesTheInfoFile() throws Exception {
		newProject("door", "0");
		click(find(design.contentPane, Component.class, "Change App settings"));
		ChangeAppSettings change = window(ChangeAppSettings.class);
		((JTextField) field(change, "appName")).setText("Door opener");
		((AbstractButton) field(change, "gsmButtonYes")).setSelected(true);
		((JTextComponent) field(change, "appDescription")).setText("opens the door");
		// A temporary file with known content stands in for the user's manual, so its copy can be
		// checked.
		File manual = Files.createTempFile("manual", ".pdf").toFile();
		Files.write(manual.toPath(), "door manual".getBytes());
		Dialogs.answer(manual);
		click(find(change.getContentPane(), AbstractButton.class, "Add manual..."));
		click(find(change.getContentPane(), AbstractButton.class, "Change App settings"));
		// The third line becomes "1" once GSM is selected, and the model's app type follows it.
		assertEquals("0\nDoor opener\n1\nopens the door", read("workspace/door-Rev1.dmi").replace("\r", ""));
		assertTrue(new File("workspace/door-Rev1.pdf").exists());
		assertEquals("1", userFile.GetAppType());

		// A second change keeps the project's manual, and writes the open project's info even
		// after the workspace setting moved to another folder
		userFile.SetWorkspace(Files.createTempDirectory("workspace").toString() + File.separator, userFile.GetCOMPort());
		click(find(design.contentPane, Component.class, "Change App settings"));
		change = window(ChangeAppSettings.class);
		((JTextField) field(change, "appName")).setText("Door closer");
		click(find(change.getContentPane(), AbstractButton.class, "Change App settings"));
		// The manual copied by the first change is still there with its content.
		assertEquals("door manual", read("workspace/door-Rev1.pdf"));
		assertTrue(read("workspace/door-Rev1.dmi").contains("Door closer"));

		// A failure is told, not dropped
		new File("workspace/door-Rev1.dmi").delete();
		click(find(design.contentPane, Component.class, "Change App settings"));
		change = window(ChangeAppSettings.class);
		click(find(change.getContentPane(), AbstractButton.class, "Change App settings"));
		assertTrue(Dialogs.messages().stream().anyMatch(message -> message.startsWith("Error while changing app settings")));
	}

	@Test
	public void compileHandsTheProjectToTheProgrammer() throws Exception {
		newProject("blink", "0");
		addState("main", "first state");
		DMCodeWindow global = openState("global");
		addInstruction(global, "GOTO", "main");
		global.dispose();
		click((Component) field(design, "compileCode"));
		DMProgrammerGUI programmer = window(DMProgrammerGUI.class);
		DMCompiler compiler = (DMCompiler) field(programmer, "compilerEngine");
		// Polls at most 100 times, 50 ms apart, about 5 seconds, then checks the stream whether
		// the compile finished or not.
		for (int wait = 0; wait < 100 && !compiler.isCompileByteCodeDone(); wait++) Thread.sleep(50);
		assertTrue(compiler.getByteCodeStream().endsWith("___DMBOARDENDCODE___"));
		programmer.destroy();
	}

	// ----- Rules ----- //

	@Test
	public void emptyAndExistingStateNamesAreRefused() throws Exception {
		newProject("names", "0");
		// An empty answer gives "Insert State Name!". The second try, "global", is a name the
		// project already has.
		Dialogs.answer("");
		click(find(design.contentPane, Component.class, "Add state"));
		Dialogs.answer("global");
		click(find(design.contentPane, Component.class, "Add state"));
		assertEquals(Arrays.asList("Enter state name : ", "Insert State Name!", "Enter state name : ", "The State Name alredy exist, please change it!"), Dialogs.messages());
		assertEquals(Arrays.asList("global"), userFile.stateList());
	}

	@Test
	public void aRenamedStateIsRenamedInEveryJump() throws Exception {
		newProject("rename", "0");
		addState("a", "");
		addState("b", "");
		DMCodeWindow global = openState("global");
		addInstruction(global, "GOTO", "a");
		global.dispose();
		DMCodeWindow b = openState("b");
		addInstruction(b, "number", "x");
		addInstruction(b, "JUMP_IF_EQUAL", "x", "1", "a");
		b.dispose();
		Dialogs.answer("start", "");
		// ModifyState is called directly on the event thread. The queued answers are the new name
		// and an empty comment.
		onEdt(() -> userFile.ModifyState("a"));
		assertEquals(Arrays.asList("start"), userFile.stateJumpList().get("global"));
		assertEquals(Arrays.asList("start"), userFile.stateJumpList().get("b"));
		// The rename also rewrites the target inside the instruction text.
		assertTrue(userFile.codeList().contains("\t\tJUMP_IF_EQUAL x,1,start"));
	}

	@Test
	public void aSavedProjectReadsBackEqualWithItsDisplayOrder() throws Exception {
		newProject("order", "0");
		addState("one", "first");
		addState("two", "second");
		// Moving state 1 down swaps the two added states, so the saved order written to the info
		// file is 0,2,1.
		userFile.moveDownState(1);
		click((Component) field(design, "btnSaveProject"));
		assertTrue(read("workspace/order-Rev1.dmi").startsWith("0,2,1"));

		// A second model reads the saved file with the same compiler engine. It must rebuild the
		// same code, order, comments and info.
		DMFileExtract reopened = new DMFileExtract(userFile.getCompilerEngine());
		reopened.ChooseFile(new File("workspace/order-Rev1.dms"));
		reopened.ProcessFile();
		assertEquals(userFile.codeList(), reopened.codeList());
		assertEquals(userFile.stateListPosition(), reopened.stateListPosition());
		assertEquals(userFile.commentList(), reopened.commentList());
		assertEquals("order app", reopened.GetAppName());
		assertEquals("first line\nsecond line", reopened.GetAppDescription());
	}

	@Test
	public void sectionPositionsFollowAnInsert() throws Exception {
		newProject("sections", "0");
		long variables = userFile.stateVariablePosition().get("global");
		long outputs = userFile.stateOutputPosition().get("global");
		// With variables at 3 and outputs at 5, inserting at row 4 moves the variable position to
		// 4, the output position to 6 and the jump position to 7.
		userFile.addInstruction((int) variables + 1, "\t\tnumber n");
		assertEquals(variables + 1, (long) userFile.stateVariablePosition().get("global"));
		assertEquals(outputs + 1, (long) userFile.stateOutputPosition().get("global"));
		assertEquals(outputs + 2, (long) userFile.stateJumpPosition().get("global"));
		// Parameter 2 of a variable entry holds its name.
		assertEquals("n", userFile.stateVariable().get("global").get(0).get("parameter").get(2));
	}
}
