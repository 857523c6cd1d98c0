/**
 * Refreshes the state view of a DMDesignGUI when started.
 */
public class SimpleThread extends Thread {

	private DMDesignGUI designWindow;

	public SimpleThread(DMDesignGUI designWindowInt) {
		designWindow = designWindowInt;
	}

	public void run() {
		// LoadState runs on this thread, off the Swing event thread.
		designWindow.LoadState();
	}
}
