import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Answers the JOptionPane dialogs the programs open while a test runs, as a user would.
 * Message dialogs are closed with OK; a confirm dialog takes the next queued Integer
 * (JOptionPane.YES_OPTION, NO_OPTION), an input dialog the next queued String; a file chooser
 * is approved with the queued File at the head of the queue. The text of every JOptionPane is kept in messages().
 */
public class Dialogs {

	/**
	 * Replies are taken from the head in the order queued; a File is only ever taken by a file
	 * chooser.
	 */
	private static final ConcurrentLinkedQueue<Object> answers = new ConcurrentLinkedQueue<>();
	private static final List<String> messages = Collections.synchronizedList(new ArrayList<>());
	private static Thread watcher;

	static {
		// MouseEvent's class initializer takes the toolkit lock; run it before any window shows, as
		// a first click from a test thread can otherwise deadlock with the toolkit thread.
		MouseEvent.getMouseModifiersText(0);
	}

	/** Queues answers for the coming confirm and input dialogs, in order; starts the watcher. */
	public static synchronized void answer(Object... replies) {
		Collections.addAll(answers, replies);
		// Only the first call starts the watcher; later calls only queue more replies.
		if (watcher == null) {
			watcher = new Thread(Dialogs::watch, "dialog answers");
			// A daemon thread, so the endless loop never keeps the JVM running after the tests.
			watcher.setDaemon(true);
			watcher.start();
		}
	}

	/** The texts of the dialogs shown since the last clear(). */
	public static List<String> messages() {
		// The copy is made under the list's lock, so it can't race the watcher adding a message.
		synchronized (messages) {
			return new ArrayList<>(messages);
		}
	}

	public static void clear() {
		answers.clear();
		messages.clear();
	}

	private static void watch() {
		while (true) {
			try {
				// The scan runs on the event thread. A modal dialog keeps that thread pumping
				// events, so this returns while the dialog is showing.
				SwingUtilities.invokeAndWait(Dialogs::answerShowing);
				Thread.sleep(50);
			} catch (Exception e) {
				// A failed pass is printed and the loop goes on, so later dialogs are still
				// answered.
				e.printStackTrace();
			}
		}
	}

	private static void answerShowing() {
		for (Window window : Window.getWindows()) {
			if (!(window instanceof JDialog) || !window.isShowing()) continue;
			JFileChooser chooser = find(window, JFileChooser.class);
			if (chooser != null) {
				// a chooser is answered only with a queued File, so a test may drive it itself
				if (answers.peek() instanceof File) {
					chooser.setSelectedFile((File) answers.poll());
					chooser.approveSelection();
				}
				continue;
			}
			JOptionPane pane = find(window, JOptionPane.class);
			// A pane whose value is already set has been answered; skipping it keeps a dialog that
			// is still showing from taking a second reply or being recorded twice.
			if (pane == null || pane.getValue() != JOptionPane.UNINITIALIZED_VALUE) continue;
			messages.add(String.valueOf(pane.getMessage()));
			if (pane.getWantsInput()) {
				Object reply = answers.poll();
				pane.setInputValue(reply);
				// With no queued reply, the input dialog is cancelled rather than left open.
				pane.setValue(reply == null ? JOptionPane.CANCEL_OPTION : JOptionPane.OK_OPTION);
			} else if (pane.getOptionType() != JOptionPane.DEFAULT_OPTION) {
				Object reply = answers.poll();
				// With no queued reply, the confirm dialog ends as if its window were closed.
				pane.setValue(reply == null ? JOptionPane.CLOSED_OPTION : reply);
			} else {
				pane.setValue(JOptionPane.OK_OPTION);
			}
		}
	}

	/** The first component of that class inside the container, or null. */
	public static <T> T find(Container container, Class<T> type) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) return type.cast(component);
			if (component instanceof Container) {
				T found = find((Container) component, type);
				if (found != null) return found;
			}
		}
		return null;
	}
}
