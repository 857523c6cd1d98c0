import java.awt.Font;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.util.ArrayList;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

/**
 * DM Compiler GUI class<br>
 * Advanced information of the compiler shared with D.M. Programmer: its log and the code of the last compile
 */
public class DMCompilerGUI extends JFrame {
	private DMCompiler compilerEngine = null;

	private JEditorPane panelLog = new JEditorPane("text/plain", "");
	private JEditorPane panelStateCode = new JEditorPane("text/plain", "");
	private JEditorPane panelNativeCode = new JEditorPane("text/plain", "");
	private JEditorPane panelByteCode = new JEditorPane("text/plain", "");

	/**
	 * Builder of the class, shows the log and the compiled code of the given compiler
	 *
	 * @param serial
	 *            serial port reference of D.M. Programmer (only the compiler is shown here)
	 * @param compiler
	 *            compiler engine reference, backward call through constructor
	 */
	public DMCompilerGUI(DMSerialCommLib serial, DMCompiler compiler) {
		compilerEngine = compiler;

		createGUI();
	}

	/**
	 * GUI creation protocol
	 */
	private void createGUI() {
		// Panes sit at fixed pixel bounds, so resizing is off: the log spans x 5 to 460 and the
		// codes x 470 to 925, all ending at y 570, inside the 940 by 610 window.
		setResizable(false);
		setBounds(120, 120, 940, 610);

		JEditorPane mainPanel = new JEditorPane();
		mainPanel.setBackground(SystemColor.inactiveCaptionBorder);
		mainPanel.setEditable(false);
		getContentPane().add(mainPanel);

		setIconImage(Toolkit.getDefaultToolkit().getImage("Image\\DM_Favicon.jpg"));
		setTitle("D.M. Programmer - Advanced information");

		// The log on the left, the three compiled codes stacked on the right
		addCodePanel(mainPanel, "Compiler Log", panelLog, 5, 5, 540);
		// Each code pane takes 25 pixels of title and 150 of text, so tops 5, 200 and 395 leave a
		// 20 pixel gap between panes.
		addCodePanel(mainPanel, "State Code", panelStateCode, 470, 5, 150);
		addCodePanel(mainPanel, "Native Code", panelNativeCode, 470, 200, 150);
		addCodePanel(mainPanel, "Byte Code", panelByteCode, 470, 395, 150);

		// The panes are filled once, here; a later compile does not update an open window.
		showCompilerInformation();
	}

	/**
	 * Adds a title and a scrolled read-only text pane to the window
	 */
	private void addCodePanel(JEditorPane mainPanel, String title, JEditorPane codePanel, int left, int top, int height) {
		JLabel labelPanel = new JLabel();
		labelPanel.setBounds(left, top, 300, 20);
		labelPanel.setText(title);
		labelPanel.setFont(new Font("Tahoma", Font.BOLD, 15));
		mainPanel.add(labelPanel);

		codePanel.setEditable(false);
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBounds(left, top + 25, 455, height);
		scrollPane.setViewportView(codePanel);
		mainPanel.add(scrollPane);
	}

	/**
	 * Fills the panes: one log entry a line (its fields joined by spaces), then each code one line a row
	 */
	private void showCompilerInformation() {
		StringBuilder log = new StringBuilder();
		for (String[] logEntry : compilerEngine.getLogBuffer())
			log.append(DMProgrammerGUI.join(logEntry, " ")).append("\n");
		panelLog.setText(log.toString());

		panelStateCode.setText(codeText(compilerEngine.getCode(DMCompiler.STATE_CODE)));
		panelNativeCode.setText(codeText(compilerEngine.getCode(DMCompiler.NATIVE_CODE)));

		// getByteCode() compiles when no byte code is done yet, so it is read only when present
		StringBuilder byteCode = new StringBuilder();
		if (compilerEngine.isCodePresent(DMCompiler.BYTE_CODE)) {
			try {
				for (String[] byteCodeLine : compilerEngine.getByteCode())
					byteCode.append(DMProgrammerGUI.join(byteCodeLine, " ")).append("\n");
			} catch (DMCompilerException ex) {
				// Lines appended before the failure stay, and the error text follows them in the
				// pane.
				byteCode.append("ERROR: (" + ex.getExceptionType() + ")");
			}
		}
		panelByteCode.setText(byteCode.toString());
	}

	/**
	 * Gives the code lines as text, one line a row; no code gives an empty text
	 */
	private String codeText(ArrayList<String> code) {
		StringBuilder text = new StringBuilder();
		if (code != null)
			for (String codeLine : code)
				text.append(codeLine).append("\n");
		return text.toString();
	}

	/**
	 * Closes the window
	 */
	public void destroy() {
		setVisible(false);
		dispose();
	}
}
