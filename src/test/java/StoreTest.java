/*
 * Starts StoreServer.java as a separate Java process on a free port with a temporary data folder,
 * points the fifth settings line at it, and opens one design window that all tests share. Tests
 * act as a user: they click labels through their mouse listeners, fill the login form, and read
 * dialog texts that the Dialogs watcher records and answers from queued replies. Checks poll on
 * the event thread through until() for up to 15 s, as pages and uploads finish asynchronously.
 * Before each test the queued answers, recorded messages and saved login are cleared; after each,
 * the store windows are closed. stopStore ends the process, restores the settings and deletes
 * everything made.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The store jobs of D.M. Design (sign-in, upload, download, version check) against the store
 * stand-in stubs/store/StoreServer.java, started here on a free port with a temporary data folder;
 * line 5 of the run folder's html/settings.txt points at it while the tests run.
 */
@Timeout(60)
public class StoreTest {

	/**
	 * Relative to the working folder; rewritten in startStore and restored in stopStore.
	 */
	static final Path SETTINGS = Path.of("html/settings.txt");
	/**
	 * The saved login: a user name, then a line of comma-separated numbers, as the tests write and
	 * check it.
	 */
	static final Path LOGIN_DATA = Path.of("html/data.txt");
	/**
	 * The four files of a project, uploaded and downloaded together.
	 */
	static final String[] PROJECT_FILES = { ".dms", ".dmi", ".png", ".pdf" };
	static Process server;
	static Path data;
	static String settings;
	static DMDesignGUI design;
	/**
	 * Workspace files made by tests, deleted in stopStore even when a test fails.
	 */
	static List<Path> made = new ArrayList<>();

	@BeforeAll
	static void startStore() throws Exception {
		int port;
		// Binding port 0 gets a free port; the socket closes before the server binds that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		data = Files.createTempDirectory("store");
		// Runs the server source file with this JVM's java; project.root must be set as a system
		// property, and the server's output goes to store.log in the working folder.
		server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				System.getProperty("project.root") + "/stubs/store/StoreServer.java", "" + port, data.toString())
				.redirectErrorStream(true).redirectOutput(new File("store.log")).start();
		// Connects every 200 ms for up to 60 s, failing early if the process has exited.
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception notYet) {
				if (System.currentTimeMillis() > end || !server.isAlive()) fail("store stand-in did not start");
				Thread.sleep(200);
			}
		}
		// The original text is kept so stopStore can write it back unchanged.
		settings = Files.readString(SETTINGS);
		List<String> lines = new ArrayList<>(Files.readAllLines(SETTINGS));
		// Index 4 is the fifth line; a settings file with fewer lines throws
		// IndexOutOfBoundsException.
		lines.set(4, "http://127.0.0.1:" + port + "/");
		Files.write(SETTINGS, lines);
		// No replies are queued; the call only starts the watcher so dialogs from now on are
		// recorded and closed.
		Dialogs.answer();
		// The shared window is built on the event thread before any test clicks it.
		SwingUtilities.invokeAndWait(() -> design = new DMDesignGUI(new DMSerialCommLib("auto"), new DMCompiler()));
		// Swing's HTML parser adds unknown tags to a DTD that all pages share, unguarded: a store
		// page loading beside the start's version page can come out with the other's tag
		until("version page", () -> design.htmlPane.getText().contains("<version "));
	}

	@AfterAll
	static void stopStore() throws Exception {
		// The process gets up to 10 s to exit before the files are restored.
		server.destroy();
		server.waitFor(10, TimeUnit.SECONDS);
		Files.writeString(SETTINGS, settings);
		Files.deleteIfExists(LOGIN_DATA);
		for (Path file : made) Files.deleteIfExists(file);
		try (Stream<Path> files = Files.walk(data)) {
			// Reverse order deletes each folder's files before the folder itself.
			files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
		}
	}

	@BeforeEach
	void clear() throws Exception {
		// Replies queued by an earlier test would otherwise answer this test's dialogs.
		Dialogs.clear();
		Files.deleteIfExists(LOGIN_DATA);
	}

	@AfterEach
	void closeStoreWindows() throws Exception {
		// WINDOW_CLOSING lets each window run its own close handling, as the close button would.
		closeWindows(Login.class);
		closeWindows(MyStore.class);
		closeWindows(UploadStore.class);
	}

	@Test
	void signInFromUploadSavesLoginAndUploadsEveryProjectFile() throws Exception {
		Path workspace = project("up-Rev1");
		// With no saved login, the upload opens the login window first.
		click(design, "Upload App to Store");
		signIn(until("login window", () -> showing(Login.class)), "anna", "pw1");
		UploadStore upload = until("upload window", () -> showing(UploadStore.class));
		// Signing in writes the login file, with the user name first and the password's number
		// line second.
		assertEquals(List.of("anna", "112,119,49"), Files.readAllLines(LOGIN_DATA));

		// Clicking the app's image starts the upload.
		clickApp(upload, "up-Rev1");
		until("upload done", () -> message("File UPLOADED SUCCESFULLY!"));
		// Each project file must arrive byte for byte in the user's folder under upload.
		for (String extension : PROJECT_FILES) {
			assertArrayEquals(Files.readAllBytes(workspace.resolve("up-Rev1" + extension)),
					Files.readAllBytes(data.resolve("upload/anna/up-Rev1" + extension)));
		}
	}

	@Test
	void uploadOfAStoredAppAsksToUpdateAndAnotherUsersAppIsRefused() throws Exception {
		Path workspace = project("same app-Rev1");
		// An account and an app of the same name are made first, and a saved login skips the login
		// window.
		Files.createDirectories(data.resolve("upload/carla"));
		Files.writeString(data.resolve("accounts/carla"), "c1");
		Files.writeString(data.resolve("upload/carla/same app-Rev1.dms"), "old");
		Files.writeString(LOGIN_DATA, "carla\n99,49\n");
		// YES answers the question about updating the stored app.
		Dialogs.answer(JOptionPane.YES_OPTION);
		click(design, "Upload App to Store");
		UploadStore upload = until("upload window", () -> showing(UploadStore.class));
		clickApp(upload, "same app-Rev1");
		until("upload done", () -> message("File UPLOADED SUCCESFULLY!"));
		// The update question is recorded as well as the success message.
		assertTrue(message("App alredy exists on the Store? Do you want to update it?"));
		assertArrayEquals(Files.readAllBytes(workspace.resolve("same app-Rev1.dms")), Files.readAllBytes(data.resolve("upload/carla/same app-Rev1.dms")));

		// The logout label's text includes the user name; logging out must delete the saved login.
		click(upload, "logout carla");
		assertFalse(Files.exists(LOGIN_DATA));
		click(design, "Upload App to Store");
		signIn(until("login window", () -> showing(Login.class)), "dario", "d1");
		clickApp(until("upload window", () -> showing(UploadStore.class)), "same app-Rev1");
		// A second user uploading the same name is refused, and no folder is made for that user.
		until("refusal", () -> message("App alredy exists and it is created by another user! Change name and retry."));
		assertFalse(Files.exists(data.resolve("upload/dario")));
	}

	@Test
	void downloadWritesTheAppIntoTheWorkspace() throws Exception {
		Path stored = Files.createDirectories(data.resolve("upload/eva"));
		// Each stored file gets distinct text; the .dmi is then rewritten with info lines whose
		// second line is the title the page shows.
		for (String extension : PROJECT_FILES) Files.writeString(stored.resolve("dl-Rev2" + extension), "eva's " + extension);
		Files.writeString(stored.resolve("dl-Rev2.dmi"), "0\nEva's lamp\n0\nSwitches a lamp\n");
		Files.writeString(LOGIN_DATA, "fede\n102,49\n");
		click(design, "My Store");
		MyStore store = until("my store", () -> showing(MyStore.class));
		// The read-only editor pane is the page; an editable pane is skipped.
		JEditorPane page = find(store, JEditorPane.class, pane -> !pane.isEditable());
		until("own apps", () -> page.getText().contains("Apps of fede"));

		click(store, "Download App from the Store");
		until("store apps", () -> page.getText().contains("Eva's lamp"));
		// The workspace comes from DMFileExtract, as the window's own download uses it.
		Path workspace = Path.of(new DMFileExtract(null).GetWorkspace());
		// Registered before the download, so stopStore removes the files even if the test fails.
		for (String extension : PROJECT_FILES) made.add(workspace.resolve("dl-Rev2" + extension));
		SwingUtilities.invokeAndWait(() -> {
			try {
				// Activates the download link directly, with its URL taken relative to the page
				// now shown.
				page.fireHyperlinkUpdate(new HyperlinkEvent(page, HyperlinkEvent.EventType.ACTIVATED, new URL(page.getPage(), "Download.php?owner=eva&app=dl-Rev2")));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		until("download done", () -> message("App downloaded."));
		for (String extension : PROJECT_FILES) {
			// Each downloaded file must equal the stored one byte for byte.
			assertArrayEquals(Files.readAllBytes(stored.resolve("dl-Rev2" + extension)), Files.readAllBytes(workspace.resolve("dl-Rev2" + extension)));
		}
	}

	@Test
	void aPasswordWithSpaceAndAmpersandUploadsAndListsTheApp() throws Exception {
		project("amp-Rev1");
		click(design, "Upload App to Store");
		signIn(until("login window", () -> showing(Login.class)), "hugo", "p&ss word");
		UploadStore upload = until("upload window", () -> showing(UploadStore.class));
		// the app's image is shown whole, 90x90
		BufferedImage icon = (BufferedImage) ((ImageIcon) until("app image", () -> appImage(upload, "amp-Rev1")).getIcon()).getImage();
		assertEquals(90, icon.getWidth());
		assertEquals(0xFF000000, icon.getRGB(45, 45));

		clickApp(upload, "amp-Rev1");
		until("upload done", () -> message("File UPLOADED SUCCESFULLY!"));
		// the saved login signs in again
		click(design, "My Store");
		MyStore store = until("my store", () -> showing(MyStore.class));
		JEditorPane page = find(store, JEditorPane.class, pane -> !pane.isEditable());
		// The page lists the app by the title on the second line of its .dmi.
		until("own apps", () -> page.getText().contains("Test app amp-Rev1"));
	}

	@Test
	void storeWindowClosesBeforeAnyPage() throws Exception {
		DMStore.main(new String[0]);
		// An exact class match skips subclasses of DMStore that may be showing.
		DMStore store = until("store window", () -> (DMStore) Stream.of(Window.getWindows()).filter(window -> window.getClass() == DMStore.class && window.isShowing()).findFirst().orElse(null));
		SwingUtilities.invokeAndWait(() -> store.dispatchEvent(new WindowEvent(store, WindowEvent.WINDOW_CLOSING)));
		// The window must dispose itself on close even before any page has loaded.
		assertFalse(store.isDisplayable());
	}

	@Test
	void wrongPasswordIsRefused() throws Exception {
		// The account file holds the password the server expects.
		Files.writeString(data.resolve("accounts/gina"), "right");
		click(design, "My Store");
		Login login = until("login window", () -> showing(Login.class));
		signIn(login, "gina", "wrong");
		// The login window stays open, no store window opens and no login is saved.
		until("refusal", () -> login.htmlPane.getText().contains("Wrong password for gina."));
		assertTrue(login.isShowing());
		assertEquals(null, showing(MyStore.class));
		assertFalse(Files.exists(LOGIN_DATA));
	}

	@Test
	void startAsksToDownloadOnlyANewerVersion() throws Exception {
		// Only 0.9 must bring the question; 0.8 below must not.
		Files.writeString(data.resolve("version.txt"), "0.9");
		// NO declines downloading the new version.
		Dialogs.answer(JOptionPane.NO_OPTION);
		SwingUtilities.invokeAndWait(() -> new DMDesignGUI(new DMSerialCommLib("auto"), new DMCompiler()));
		until("version question", () -> message("A New DMDesign version is available!"));

		// Clearing drops the first start's messages, so only dialogs from the second start count.
		Dialogs.clear();
		Files.writeString(data.resolve("version.txt"), "0.8");
		DMDesignGUI[] same = new DMDesignGUI[1];
		SwingUtilities.invokeAndWait(() -> same[0] = new DMDesignGUI(new DMSerialCommLib("auto"), new DMCompiler()));
		until("version page", () -> same[0].htmlPane.getText().contains("<version "));
		// Gives a late version question time to show; the watcher checks every 50 ms and records
		// what it answers.
		Thread.sleep(1500);
		assertEquals(List.of(), Dialogs.messages());
		// Removed so later starts read no stored version.
		Files.delete(data.resolve("version.txt"));
	}

	// A project NAME in the run folder's workspace: code, info, image and manual
	static Path project(String name) throws Exception {
		// The workspace is created if it does not yet exist.
		Path workspace = Files.createDirectories(Path.of(new DMFileExtract(null).GetWorkspace()));
		// A minimal program: one global state with empty sections.
		Files.writeString(workspace.resolve(name + ".dms"), "//global: global state\n-global\n{\n\t#variables\n\t#setOutputs\n\t#setJumps\n}\n");
		Files.writeString(workspace.resolve(name + ".dmi"), "0\nTest app " + name + "\n0\nAn app to upload\n");
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", workspace.resolve(name + ".png").toFile());
		Files.writeString(workspace.resolve(name + ".pdf"), "%PDF-1.4 manual of " + name);
		for (String extension : PROJECT_FILES) made.add(workspace.resolve(name + extension));
		return workspace;
	}

	// Types user and password into the login form and submits it
	static void signIn(Login login, String user, String pass) throws Exception {
		// Waits for the password field, as the form may appear after the window.
		JPasswordField passField = until("login form", () -> find(login, JPasswordField.class, field -> true));
		SwingUtilities.invokeAndWait(() -> {
			// JPasswordField extends JTextField, so it is excluded to reach the user name field.
			find(login, JTextField.class, field -> !(field instanceof JPasswordField)).setText(user);
			passField.setText(pass);
			// The first button in the form submits it.
			find(login, JButton.class, button -> true).doClick();
		});
	}

	// Clicks the upload image of the app NAME in the upload window
	static void clickApp(UploadStore upload, String name) throws Exception {
		SwingUtilities.invokeAndWait(() -> clickLabel(appImage(upload, name)));
	}

	// The upload image of the app NAME in the upload window
	static JLabel appImage(UploadStore upload, String name) {
		JLabel image = null;
		// Labels are read in container order; each Upload App label is remembered until the label
		// with text (name) appears, so the last upload label before it is returned. If the name is
		// never found, the last upload label overall is returned.
		for (JLabel label : all(upload, JLabel.class)) {
			if ("Upload App".equals(label.getToolTipText())) image = label;
			if (("(" + name + ")").equals(label.getText())) break;
		}
		return image;
	}

	// Clicks the label with that tooltip or text
	static void click(Container window, String label) throws Exception {
		// Matches the tool tip or the text; NullPointerException if no label matches.
		SwingUtilities.invokeAndWait(() -> clickLabel(find(window, JLabel.class, l -> label.equals(l.getToolTipText()) || label.equals(l.getText()))));
	}

	static void clickLabel(JLabel label) {
		for (MouseListener listener : label.getMouseListeners()) {
			// Only mouseClicked is called, at point 1,1 with a click count of 1.
			listener.mouseClicked(new MouseEvent(label, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false));
		}
	}

	static boolean message(String text) {
		// A substring match, so a message with extra text around it still counts.
		return Dialogs.messages().stream().anyMatch(message -> message.contains(text));
	}

	static <T extends Window> T showing(Class<T> type) {
		for (Window window : Window.getWindows()) {
			if (type.isInstance(window) && window.isShowing()) return type.cast(window);
		}
		return null;
	}

	static void closeWindows(Class<? extends Window> type) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Window window : Window.getWindows()) {
				// isDisplayable skips windows already disposed.
				if (type.isInstance(window) && window.isDisplayable()) window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
			}
		});
	}

	static <T extends Component> T find(Container container, Class<T> type, Predicate<T> test) {
		// The first component, in depth-first order, that passes the test, or null.
		return all(container, type).stream().filter(test).findFirst().orElse(null);
	}

	static <T extends Component> List<T> all(Container container, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) found.add(type.cast(component));
			// A match is still searched inside, so nested matches follow their parent.
			if (component instanceof Container) found.addAll(all((Container) component, type));
		}
		return found;
	}

	// Asks on the event thread, for at most 15 s, until the answer is neither null nor false
	@SuppressWarnings("unchecked")
	static <T> T until(String what, Supplier<T> check) throws Exception {
		// Checks every 100 ms for 15 s; running check on the event thread reads components on the
		// thread that changes them.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			Object[] answer = new Object[1];
			SwingUtilities.invokeAndWait(() -> {
				try {
					// Any RuntimeException counts as no answer yet, and the check is retried.
					answer[0] = check.get();
				} catch (RuntimeException loading) {
					// getText() can fail while the page is still loading
				}
			});
			// Any non-null value other than false ends the wait and is returned, so callers get
			// the found window or label directly.
			if (answer[0] != null && !Boolean.FALSE.equals(answer[0])) return (T) answer[0];
			Thread.sleep(100);
		}
		// fail always throws; its generic return type lets the method end with return.
		return fail("no " + what + " within 15 s");
	}
}
