/*
 * Builds a Swing window that loads DM source files, compiles them with a DMCompiler and uses
 * DMSerialCommLib to erase, write, dump and verify a DM Board's flash. Click handlers for load,
 * save, compile and reset run on the event thread. Each serial action runs in a Runnable on its
 * own thread that connects, starts a step and polls the serial library until the step reports
 * done. A background loop polls compiler and serial state every 2 ms and shows it as status lights
 * and two progress bars. Button availability is held in the enableDisable* flags and applied
 * through enableDisableButtons, and every message goes through the synchronized writeLog.
 */
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.html.HTMLEditorKit;

import jssc.SerialPortException;

/**
 * DM Programmer GUI class<br>
 * This class handles GUI and interaction between file, interface and exception
 */
public class DMProgrammerGUI extends JFrame {
	/**
	 * Periodic poll used only by ControlVersion; it stops itself once the fetched page text holds
	 * a version tag.
	 */
	private Timer timerReadVersion;
	/**
	 * Holds the page fetched by ControlVersion. Its text is scanned later by the timer rather than
	 * read right after setPage, because the page may still be loading.
	 */
	JEditorPane htmlPane;

	/**
	 * Shown in the About dialog and compared with the version published online in ControlVersion.
	 */
	private String softwareVersion = "0.3";

	/**
	 * Target of the blue link label. It stays null when the value from GetUrlSite cannot be parsed
	 * as a URI, and a click then does nothing visible.
	 */
	private URI urlSito;

	private DMCompiler compilerEngine = null;
	/**
	 * Field initialisers run before the constructor body, so compilerEngine is still null when
	 * this instance is created. In this class it is read only for the site and store addresses.
	 */
	private DMFileExtract userFile = new DMFileExtract(compilerEngine);

	/**
	 * Public alias of the same DMFileExtract object; assigning a reference does not copy it.
	 */
	public DMFileExtract userFileGlobal = userFile;

	private JFileChooser selectLoadFile = null;
	private JFileChooser selectSaveFile = null;

	/**
	 * The same instance is handed to any DMCompilerGUI opened from this window.
	 */
	private DMSerialCommLib serialComm = null;

	/**
	 * Every log entry since the last clean write, in order; writeLog rebuilds the whole pane from
	 * it.
	 */
	private ArrayList<String> logBuffer = new ArrayList<String>();

	/**
	 * Compiler stage lights. The icons set in createGUI encode three looks: enabled shows
	 * onGoingIcon, disabled and unselected shows notDoneIcon, and disabled and selected shows
	 * completedIcon.
	 */
	private JRadioButton stateCode = null;
	private JRadioButton nativeCode = null;
	private JRadioButton byteCode = null;

	/**
	 * Programmer stage lights, driven from serialComm with the same icon scheme as the compiler
	 * lights.
	 */
	private JRadioButton writeFlash = null;
	private JRadioButton readFlash = null;
	private JRadioButton eraseFlash = null;

	/**
	 * Both bars take values from 0 to 100, filled from the 0..1 fractional status values that the
	 * compiler and serial library report.
	 */
	private JProgressBar programmerProgressBar = null;
	private JProgressBar compilerProgressBar = null;

	/**
	 * The toolbar buttons are plain JLabels. Clicks reach them only through the matching adapters
	 * below, which the enableDisable* methods attach and detach.
	 */
	private JLabel btnLoadFile = null;
	private JLabel btnSaveFile = null;
	private JLabel btnCompile = null;
	private JLabel btnProgram = null;
	private JLabel btnProgramVerify = null;
	private JLabel btnRead = null;
	private JLabel btnVerify = null;
	private JLabel btnReset = null;

	/**
	 * Kept as fields so the same adapter instance can be removed and added again. btnReset and the
	 * info label get anonymous listeners instead and are never disabled.
	 */
	private MouseAdapter btnLoadFileMouseAdapter = null;
	private MouseAdapter btnSaveFileMouseAdapter = null;
	private MouseAdapter btnCompileMouseAdapter = null;
	private MouseAdapter btnProgramMouseAdapter = null;
	private MouseAdapter btnProgramVerifyMouseAdapter = null;
	private MouseAdapter btnReadMouseAdapter = null;
	private MouseAdapter btnVerifyMouseAdapter = null;
	private MouseAdapter btnResetMouseAdapter = null;

	/**
	 * Log view; writeLog always rebuilds its content as HTML.
	 */
	private JEditorPane panelState = new JEditorPane("text/html", "");
	private JScrollPane scrollPane = new JScrollPane();

	/**
	 * programVerifyStart is true while ProgramAndVerifyByteStreamThread runs.
	 * ProgramByteStreamThread reads it to keep the buttons disabled between programming and
	 * verifying.
	 */
	private boolean programVerifyStart = false;
	private boolean programVerifyDone = false;

	/**
	 * ProgramAndVerifyByteStreamThread resets programDone and then reads it to decide whether
	 * verification starts.
	 */
	private boolean programStart = false;
	private boolean programDone = false;

	/**
	 * verifyFlashDone lets the program-and-verify wait loop end as soon as the verify worker
	 * finishes successfully.
	 */
	private boolean verifyFlashStart = false;
	private boolean verifyFlashDone = false;

	private boolean dumpFlashStart = false;
	private boolean dumpFlashDone = false;

	/**
	 * Loop condition of UpdateStateLightsThread; destroy clears it to end the loop.
	 */
	private boolean updateLights = false;

	/**
	 * Permission flags. A button group is usable only when its flag and the argument to
	 * enableDisableButtons are both true, so passing false blocks everything during serial actions
	 * without losing these settings.
	 */
	private boolean enableDisableSaveButton = false;
	private boolean enableDisableCompileButton = false;
	private boolean enableDisableProgramVerifyButtons = false;
	private boolean enableDisableLoadReadButtons = true;

	/**
	 * Kept so that destroy can interrupt its sleep.
	 */
	private Thread updateStateLightsThread = null;

	/**
	 * GUI launcher, calls the serial communication library, compiler and the GUI itself.
	 *
	 * @param args
	 *            user program arguments
	 */
	public static void main(String[] args) {
		// The system look and feel is optional; a failure only prints the trace, and the default
		// look is used.
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// The frame is built and shown on the event dispatch thread, as Swing requires.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					// A DMFileExtract with no compiler, created here only to read the configured
					// COM port name for the serial library.
					DMFileExtract userFileInt = new DMFileExtract(null);
					DMProgrammerGUI frame = new DMProgrammerGUI(new DMSerialCommLib(userFileInt.GetCOMPort()), new DMCompiler());
					frame.setVisible(true);

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	/**
	 * Builder of the class, initializes the GUI and calls some needed classes such as serial and compiler
	 *
	 * @param serial
	 *            serial port reference, backward call through constructor
	 * @param compiler
	 *            compiler engine reference, backward call through constructor
	 */
	public DMProgrammerGUI(DMSerialCommLib serial, DMCompiler compiler) {
		// Both references must be set before createGUI runs, because it loads opcodes through
		// compilerEngine and starts the lights thread that polls both objects.
		serialComm = serial;
		compilerEngine = compiler;

		createGUI();
	}

	/**
	 * Builder of the class, initializes the GUI and calls some needed classes such as serial and compiler
	 *
	 * @param serial
	 *            serial port reference, backward call through constructor
	 * @param compiler
	 *            compiler engine reference, backward call through constructor
	 * @param code
	 *            already loaded code inserted as a String ArrayList
	 */
	public DMProgrammerGUI(DMSerialCommLib serial, DMCompiler compiler, ArrayList<String> code) {
		serialComm = serial;
		compilerEngine = compiler;
		createGUI();

		// An empty list leaves the window in its initial state, with only Load and Read usable.
		if (!code.isEmpty()) {
			compilerEngine.loadInputCode(code);

			// Save and Compile are allowed at once. compileCode then allows the program and verify
			// buttons only if compilation succeeds.
			enableDisableSaveButton = true;
			enableDisableCompileButton = true;
			enableDisableButtons(true);

			compileCode();
		}
	}

	/**
	 * GUI creation protocol
	 */
	private void createGUI() {
		// The size is fixed because every child is placed at absolute coordinates with setBounds.
		setResizable(false);
		// Closing the window goes through destroy, so the lights loop stops together with the
		// frame.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent winEvt) {
				destroy();
			}
		});

		setBounds(100, 100, 472, 550);

		JEditorPane mainPanel = new JEditorPane();
		mainPanel.setBackground(SystemColor.inactiveCaptionBorder);
		mainPanel.setEditable(false);
		getContentPane().add(mainPanel);

		// Rows are 60 pixels apart: compiler lights at 60, compiler bar at 120, programmer lights
		// at 180, programmer bar at 240 and the log panel at 300. Each row's content sits 20 to 25
		// pixels below its label.
		int offsetType = 60;
		int offsetTypeBar = offsetType + 60;
		int offsetAction = offsetTypeBar + 60;
		int offsetActionBar = offsetAction + 60;
		int offsetPanel = offsetActionBar + 60;

		setIconImage(Toolkit.getDefaultToolkit().getImage("Image\\DM_Favicon.jpg"));
		setTitle("D.M. Programmer");

		// LOAD FILE MOUSE ADAPTER
		ImageIcon btnLoadFileImage = new ImageIcon("Image/OpenProject.png");

		// Image paths are relative to the working directory. A missing file yields an icon with no
		// image rather than an exception.
		btnLoadFile = new JLabel();
		btnLoadFile.setToolTipText("Load File");
		btnLoadFile.setIcon(btnLoadFileImage);
		// The adapter is built here but attached only later, by enableDisableLoadReadButtons.
		btnLoadFileMouseAdapter = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent arg0) {
				loadFile();
			}

			@Override
			public void mouseEntered(MouseEvent arg0) {
				btnLoadFile.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}
		};
		// Toolbar buttons are 40 by 40 pixels along the top row at y=5, with separator images
		// between the groups.
		btnLoadFile.setBounds(5, 5, 40, 40);
		mainPanel.add(btnLoadFile);

		// SAVE FILE MOUSE ADAPTER
		ImageIcon btnSaveFileImage = new ImageIcon("Image/SaveProject.png");

		btnSaveFile = new JLabel();
		btnSaveFile.setToolTipText("Save File");
		btnSaveFile.setIcon(btnSaveFileImage);
		// Attached only when enableDisableSaveButton allows it, which first happens once code has
		// been loaded.
		btnSaveFileMouseAdapter = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent arg0) {
				saveFile();
			}

			@Override
			public void mouseEntered(MouseEvent arg0) {
				btnSaveFile.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}
		};
		btnSaveFile.setBounds(50, 5, 40, 40);
		mainPanel.add(btnSaveFile);

		// SEPARATION LINE
		ImageIcon separationLineImage = new ImageIcon("Image/SeparationLine.png");

		JLabel separationLine = new JLabel();
		separationLine.setIcon(separationLineImage);
		separationLine.setBounds(100, 5, 4, 40);
		mainPanel.add(separationLine);

		// COMPILE MOUSE ADAPTER
		ImageIcon btnCompileImage = new ImageIcon("Image/Compile.png");

		btnCompile = new JLabel();
		btnCompile.setToolTipText("Compile Code");
		btnCompile.setIcon(btnCompileImage);
		// Compilation runs on the event thread, so the window waits while compileCode works.
		btnCompileMouseAdapter = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent arg0) {
				compileCode();
			}

			@Override
			public void mouseEntered(MouseEvent arg0) {
				btnCompile.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}
		};
		btnCompile.setBounds(110, 5, 40, 40);
		mainPanel.add(btnCompile);

		// SEPARATION LINE
		ImageIcon separationLine1Image = new ImageIcon("Image/SeparationLine.png");

		JLabel separationLine1 = new JLabel();
		separationLine1.setIcon(separationLine1Image);
		separationLine1.setBounds(160, 5, 4, 40);
		mainPanel.add(separationLine1);

		// PROGRAM MOUSE ADAPTER
		ImageIcon btnProgramImage = new ImageIcon("Image/Program.png");

		btnProgram = new JLabel();
		btnProgram.setToolTipText("Program the DM Board");
		btnProgram.setIcon(btnProgramImage);
		btnProgramMouseAdapter = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent arg0) {
				// The action status is reset before the worker starts. The serial work runs on a
				// new thread so the window keeps repainting while the worker polls the board.
				appendLog("INFO: Try to connect to DMBoard...");
				serialComm.resetActionsStatus();
				Thread programByteStreamThread = new Thread(new ProgramByteStreamThread());
				programByteStreamThread.start();
			}

			@Override
			public void mouseEntered(MouseEvent arg0) {
				btnProgram.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}
		};
		btnProgram.setBounds(170, 5, 40, 40);
		mainPanel.add(btnProgram);

		// PROGRAM/VERIFY MOUSE ADAPTER
		ImageIcon btnProgramVerifyImage = new ImageIcon("Image/ProgramCheck.png");

		btnProgramVerify = new JLabel();
		btnProgramVerify.setToolTipText("Program and Verify the DM Board");
		btnProgramVerify.setIcon(btnProgramVerifyImage);
		btnProgramVerifyMouseAdapter = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent arg0) {
				// Same start pattern as Program; this worker runs programming and then
				// verification in sequence.
				appendLog("INFO: Try to connect to DMBoard...");
				serialComm.resetActionsStatus();
				Thread programAndVerifyByteStremThread = new Thread(new ProgramAndVerifyByteStreamThread());
				programAndVerifyByteStremThread.start();
			}

			@Override
			public void mouseEntered(MouseEvent arg0) {
				btnProgramVerify.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}
		};
		btnProgramVerify.setBounds(220, 5, 40, 40);
		mainPanel.add(btnProgramVerify);

		// SEPARATION LINE
		ImageIcon separationLine2Image = new ImageIcon("Image/SeparationLine.png");

		JLabel separationLine2 = new JLabel();
		separationLine2.setIcon(separationLine2Image);
		separationLine2.setBounds(270, 5, 4, 40);
		mainPanel.add(separationLine2);

		// DUMP MOUSE ADAPTER
		ImageIcon btnReadImage = new ImageIcon("Image/Read.png");

		btnRead = new JLabel();
		btnRead.setToolTipText("Dump the DM Board Software");
		btnRead.setIcon(btnReadImage);
		btnReadMouseAdapter = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent arg0) {
				// Dumping needs no compiled code, which is why Read stays available while Program
				// and Verify are not.
				appendLog("INFO: Try to connect to DMBoard...");
				serialComm.resetActionsStatus();
				Thread dumpFlashThread = new Thread(new DumpFlashThread());
				dumpFlashThread.start();
			}

			@Override
			public void mouseEntered(MouseEvent arg0) {
				btnRead.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}
		};
		btnRead.setBounds(280, 5, 40, 40);
		mainPanel.add(btnRead);

		// VERIFY MOUSE ADAPTER
		ImageIcon btnVerifyImage = new ImageIcon("Image/Verify.png");

		btnVerify = new JLabel();
		btnVerify.setToolTipText("Check the DM Board Software");
		btnVerify.setIcon(btnVerifyImage);
		btnVerifyMouseAdapter = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent arg0) {
				// Verification compares the board with the current compiled byte code, so the
				// worker checks isCompiled before connecting.
				appendLog("INFO: Try to connect to DMBoard...");
				serialComm.resetActionsStatus();
				Thread verifyCodeThread = new Thread(new VerifyByteStreamThread());
				verifyCodeThread.start();
			}

			@Override
			public void mouseEntered(MouseEvent arg0) {
				btnVerify.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}
		};
		btnVerify.setBounds(330, 5, 40, 40);
		mainPanel.add(btnVerify);

		// RESET MOUSE ADAPTER
		ImageIcon btnResetImage = new ImageIcon("Image/Reset.png");

		btnReset = new JLabel();
		btnReset.setToolTipText("Reset DM Board");
		btnReset.setIcon(btnResetImage);
		// Reset gets its own anonymous listener and is never disabled. It talks to the board on
		// the event thread, so the window waits until serialReset returns.
		btnReset.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent arg0) {
				appendLog("INFO: Try to connect to DMBoard...");
				serialComm.resetActionsStatus();
				try {
					int resetDMBoard = serialComm.serialReset();
					// serialReset reports 1 for a reset board, 2 for a board with the wrong
					// version, and any other value when no board is found.
					if (resetDMBoard == 1)
						appendLog("DM BOARD ICS RESETED");
					else if (resetDMBoard == 2)
						appendLog("DM BOARD ICS wrong version");
					else
						appendLog("DM BOARD ICS not found");
				} catch (DMCompilerException ex) {
					appendLog("ERROR: " + ex.getExceptionType());
				}
			}

			@Override
			public void mouseEntered(MouseEvent arg0) {
				btnReset.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}
		});
		btnReset.setBounds(370, 5, 40, 40);
		mainPanel.add(btnReset);

		ImageIcon btnInfoImage = new ImageIcon("Image/Info.png");

		// Declared final so the anonymous listener can set its cursor.
		final JLabel btnInfo = new JLabel();
		btnInfo.setIcon(btnInfoImage);
		btnInfo.setToolTipText("About us");
		btnInfo.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent arg0) {
				// JOptionPane renders this About text as HTML, including softwareVersion.
				JOptionPane.showMessageDialog(null, "<html>" + "<font size='6'>D.M. Programmer</font><br>" + "<a href='http://www.board.example'>www.board.example</a><br>"
						+ "Version " + softwareVersion + "<br>" + "Copyrigth 2016 - <b><font size='5'>D</font></b>ana Sample, "
						+ "<b><font size='5'>M</font></b>ark Example " + "</html>", "About", JOptionPane.INFORMATION_MESSAGE);
			}

			@Override
			public void mouseEntered(MouseEvent arg0) {
				btnInfo.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}
		});
		btnInfo.setBounds(420, 5, 40, 40);
		mainPanel.add(btnInfo);

		JLabel labelLoadedCode = new JLabel();
		labelLoadedCode.setBounds(5, offsetType, 300, 20);
		labelLoadedCode.setText("Compiled Code Status:");
		labelLoadedCode.setFont(new Font("Tahoma", Font.BOLD, 15));
		mainPanel.add(labelLoadedCode);

		ImageIcon completedIcon = new ImageIcon("Image/green_dot.png");
		ImageIcon onGoingIcon = new ImageIcon("Image/yellow_dot.png");
		ImageIcon notDoneIcon = new ImageIcon("Image/red_dot.png");

		// Each light starts disabled and unselected, which shows notDoneIcon. The lights loop then
		// switches enabled and selected to show progress.
		stateCode = new JRadioButton();
		stateCode.setText("State Code");
		stateCode.setFont(new Font("Tahoma", Font.BOLD, 15));
		stateCode.setIcon(onGoingIcon);
		stateCode.setSelectedIcon(onGoingIcon);
		stateCode.setPressedIcon(onGoingIcon);
		stateCode.setDisabledIcon(notDoneIcon);
		// Disabled and selected is the finished look, so a completed stage is shown by selecting
		// the button while keeping it disabled.
		stateCode.setDisabledSelectedIcon(completedIcon);
		stateCode.setEnabled(false);
		stateCode.setSelected(false);
		stateCode.setBackground(SystemColor.inactiveCaptionBorder);
		stateCode.setBounds(5, offsetType + 20, 130, 30);
		mainPanel.add(stateCode);

		nativeCode = new JRadioButton();
		nativeCode.setText("Native Code");
		nativeCode.setFont(new Font("Tahoma", Font.BOLD, 15));
		nativeCode.setIcon(onGoingIcon);
		nativeCode.setSelectedIcon(onGoingIcon);
		nativeCode.setPressedIcon(onGoingIcon);
		nativeCode.setDisabledIcon(notDoneIcon);
		nativeCode.setDisabledSelectedIcon(completedIcon);
		nativeCode.setEnabled(false);
		nativeCode.setSelected(false);
		nativeCode.setBackground(SystemColor.inactiveCaptionBorder);
		nativeCode.setBounds(158, offsetType + 20, 130, 30);
		mainPanel.add(nativeCode);

		byteCode = new JRadioButton();
		byteCode.setText("Byte Code");
		byteCode.setFont(new Font("Tahoma", Font.BOLD, 15));
		byteCode.setIcon(onGoingIcon);
		byteCode.setSelectedIcon(onGoingIcon);
		byteCode.setPressedIcon(onGoingIcon);
		byteCode.setDisabledIcon(notDoneIcon);
		byteCode.setDisabledSelectedIcon(completedIcon);
		byteCode.setEnabled(false);
		byteCode.setSelected(false);
		byteCode.setBackground(SystemColor.inactiveCaptionBorder);
		byteCode.setBounds(310, offsetType + 20, 130, 30);
		mainPanel.add(byteCode);

		JLabel labelCompiler = new JLabel();
		labelCompiler.setBounds(5, offsetTypeBar, 300, 20);
		labelCompiler.setText("Compiling Progress:");
		labelCompiler.setFont(new Font("Tahoma", Font.BOLD, 15));
		mainPanel.add(labelCompiler);

		// Shared by all three compiler stages; within one pass of the lights loop, the last active
		// stage sets its value.
		compilerProgressBar = new JProgressBar();
		compilerProgressBar.setBounds(5, offsetTypeBar + 25, 455, 25);
		mainPanel.add(compilerProgressBar);

		JLabel labelActionType = new JLabel();
		labelActionType.setBounds(5, offsetAction, 300, 20);
		labelActionType.setText("Programming Steps Status:");
		labelActionType.setFont(new Font("Tahoma", Font.BOLD, 15));
		mainPanel.add(labelActionType);

		eraseFlash = new JRadioButton();
		eraseFlash.setText("Erase Flash");
		eraseFlash.setFont(new Font("Tahoma", Font.BOLD, 15));
		eraseFlash.setIcon(onGoingIcon);
		eraseFlash.setSelectedIcon(onGoingIcon);
		eraseFlash.setPressedIcon(onGoingIcon);
		eraseFlash.setDisabledIcon(notDoneIcon);
		eraseFlash.setDisabledSelectedIcon(completedIcon);
		eraseFlash.setEnabled(false);
		eraseFlash.setSelected(false);
		eraseFlash.setBackground(SystemColor.inactiveCaptionBorder);
		eraseFlash.setBounds(5, offsetAction + 20, 130, 30);
		mainPanel.add(eraseFlash);

		writeFlash = new JRadioButton();
		writeFlash.setText("Write Flash");
		writeFlash.setFont(new Font("Tahoma", Font.BOLD, 15));
		writeFlash.setIcon(onGoingIcon);
		writeFlash.setSelectedIcon(onGoingIcon);
		writeFlash.setPressedIcon(onGoingIcon);
		writeFlash.setDisabledIcon(notDoneIcon);
		writeFlash.setDisabledSelectedIcon(completedIcon);
		writeFlash.setEnabled(false);
		writeFlash.setSelected(false);
		writeFlash.setBackground(SystemColor.inactiveCaptionBorder);
		writeFlash.setBounds(158, offsetAction + 20, 130, 30);
		mainPanel.add(writeFlash);

		readFlash = new JRadioButton();
		readFlash.setText("Read Flash");
		readFlash.setFont(new Font("Tahoma", Font.BOLD, 15));
		readFlash.setIcon(onGoingIcon);
		readFlash.setSelectedIcon(onGoingIcon);
		readFlash.setPressedIcon(onGoingIcon);
		readFlash.setDisabledIcon(notDoneIcon);
		readFlash.setDisabledSelectedIcon(completedIcon);
		readFlash.setEnabled(false);
		readFlash.setSelected(false);
		readFlash.setBackground(SystemColor.inactiveCaptionBorder);
		readFlash.setBounds(310, offsetAction + 20, 130, 30);
		mainPanel.add(readFlash);

		JLabel labelProgrammer = new JLabel();
		labelProgrammer.setBounds(5, offsetActionBar, 300, 20);
		labelProgrammer.setText("Programming Progress:");
		labelProgrammer.setFont(new Font("Tahoma", Font.BOLD, 15));
		mainPanel.add(labelProgrammer);

		// Shared by erase, write and read; within one pass of the lights loop, the last active
		// step sets its value.
		programmerProgressBar = new JProgressBar();
		programmerProgressBar.setBounds(5, offsetActionBar + 25, 455, 25);
		mainPanel.add(programmerProgressBar);

		JLabel labelPanel = new JLabel();
		labelPanel.setBounds(5, offsetPanel, 200, 20);
		labelPanel.setText("Debug/Program status");
		labelPanel.setFont(new Font("Tahoma", Font.BOLD, 15));
		mainPanel.add(labelPanel);

		// The log sits in a 455 by 150 scroll area, so long logs scroll instead of growing the
		// window.
		scrollPane.setBounds(5, offsetPanel + 25, 455, 150);
		scrollPane.setViewportView(panelState);
		mainPanel.add(scrollPane);

		JButton moreInformation = new JButton("New button");
		moreInformation.setText("Advanced information");
		moreInformation.setBounds(120, offsetPanel + 180, 200, 30);
		moreInformation.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent arg0) {
				// Opens the compiler detail window on the same serial and compiler objects, so
				// loaded and compiled code is shared with it.
				DMCompilerGUI compilerGUI = new DMCompilerGUI(serialComm, compilerEngine);
				compilerGUI.setVisible(true);

				// Closing the detail window calls its destroy.
				compilerGUI.addWindowListener(new WindowAdapter() {
					public void windowClosing(WindowEvent winEvt) {
						compilerGUI.destroy();
					}
				});
			}

			@Override
			public void mouseEntered(MouseEvent arg0) {
				moreInformation.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}
		});
		mainPanel.add(moreInformation);

		// A bad or missing site address leaves urlSito null, and the link then does nothing when
		// clicked.
		try {
			urlSito = new URI(userFile.GetUrlSite());
		} catch (Exception e1) {
		}
		JLabel labelLink = new JLabel();
		labelLink.setForeground(new Color(0, 0, 255));
		labelLink.setFont(new Font("Arial", Font.BOLD, 15));
		labelLink.setText("www.board.example");
		labelLink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent arg0) {
				try {
					// Any browse failure is ignored, including a desktop that cannot open links.
					Desktop.getDesktop().browse(urlSito);
				} catch (Exception e) {
				}
			}

			@Override
			public void mouseEntered(MouseEvent arg0) {
				labelLink.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}
		});
		labelLink.setBounds(330, offsetPanel + 185, 200, 30);
		mainPanel.add(labelLink);

		selectLoadFile = new JFileChooser();
		// Lists directories so the user can navigate, plus files whose extension, lower-cased by
		// getExtension, is exactly dms, dma or dmx. For example, PROG.DMX passes and prog.dmx.bak
		// does not.
		FileFilter filter = new FileFilter() {
			@Override
			public String getDescription()// Descrizione del Filtro
			{
				return "DM Assembler Files (*.dms, *.dma, *.dmx)";
			}

			@Override
			public boolean accept(File f) {
				if (f.isDirectory())
					return true;

				String extension = DMProgrammerGUI.getExtension(f);
				if (extension != null) {
					if (extension.matches("^(dms|dma|dmx)$"))
						return true;
					else
						return false;
				}

				return false;
			}
		};
		selectLoadFile.setFileFilter(filter);

		// The save dialog has no filter, because saveFile appends the extension itself.
		selectSaveFile = new JFileChooser();

		// Opcodes come from ComandiEN.h in the working directory and are loaded only when the
		// engine has none yet. A failure is logged, and the window still opens.
		if (!compilerEngine.areOpCodesLoaded()) {
			try {
				compilerEngine.loadOpCodes(new File("ComandiEN.h"), false);
			} catch (DMCompilerException ex) {
				appendLog("<font color='#FF0000'>ERROR:</font> (" + ex.getExceptionType().toString() + ")");
			}
		}

		// Initial state: only Load and Read are usable, because the save and compile flags start
		// false and this line clears the program flag.
		enableDisableProgramVerifyButtons = false;
		enableDisableButtons(true);

		// The flag must be true before the thread starts, or its loop would exit at once.
		updateLights = true;
		updateStateLightsThread = new Thread(new UpdateStateLightsThread());
		updateStateLightsThread.start();
	}

	/**
	 * Sets the log area in html style and with the selected message. If the used flag is true, the old log will be erased
	 *
	 * @param string
	 *            String to print in log area
	 * @param clean
	 *            Set to true if the old log has to be erased
	 */
	private synchronized void writeLog(String string, boolean clean) {
		// The whole log is rebuilt as HTML and set on every call, joining entries with <br>; with
		// clean the buffer is emptied first so only the new message remains. Worker threads and
		// the event thread log at once, so one call runs at a time.
		if (clean)
			logBuffer.clear();

		logBuffer.add(string);

		// For entries A and B the pane receives A<br>B<br>. It renders as lines because panelState
		// was created with the text/html type.
		String log_buf = "";

		for (String log : logBuffer)
			log_buf += (log + "<br>");
		panelState.setText(log_buf);
	}

	/**
	 * Sets the log area in html style and with the selected message. Old log will be erased. For a <b>non</b> erased log area use: <br>
	 * <br>
	 * 
	 * writeLog(string, false);
	 *
	 * @param string
	 *            String to print in log area
	 * @see #writeLog(String, boolean)
	 * @see #appendLog(String)
	 */
	private void writeLog(String string) {
		writeLog(string, true);
	}

	/**
	 * Appends the selected message to the log area
	 *
	 * @param string
	 *            String to append to log area
	 * @see #writeLog(String, boolean)
	 * @see #writeLog(String)
	 */
	private void appendLog(String string) {
		writeLog(string, false);
	}

	/**
	 * It checks for the status of the programming actions and updates the lights status in the GUI. These lights are updated by a second thread, launched by the GUI with
	 * a sleep time of 2ms to prevent interface freezing
	 *
	 * @see #updateStateLightsThread
	 */
	private class UpdateStateLightsThread implements Runnable {
		/**
		 * With a 2 ms sleep per pass, 126 passes between toggles give each blink phase at least
		 * about 252 ms of sleep.
		 */
		private static final int BLINK_COUNTER_THRESHOLD = 125;

		@Override
		public void run() {
			// blink is the on/off phase shared by every light that is in progress, so they all
			// flash in step.
			int blinkCounter = 0;
			boolean blink = false;
			while (updateLights) {
				// CODE
				if (!compilerEngine.isCodePresent(DMCompiler.INPUT_CODE)) {
					stateCode.setEnabled(false);
					nativeCode.setEnabled(false);
					byteCode.setEnabled(false);

					stateCode.setSelected(false);
					nativeCode.setSelected(false);
					byteCode.setSelected(false);

					compilerProgressBar.setValue(0);
				} else if (!(compilerEngine.isCodePresent(DMCompiler.STATE_CODE) || compilerEngine.isCodePresent(DMCompiler.NATIVE_CODE) || compilerEngine.isCodePresent(DMCompiler.BYTE_CODE))) {
					stateCode.setEnabled(false);
					nativeCode.setEnabled(false);
					byteCode.setEnabled(false);

					compilerProgressBar.setValue(0);

					try {
						// A DMA byte-code input selects Byte Code, a state-code input selects
						// State Code, and any other input selects Native Code.
						if (!compilerEngine.isInputCodeDmaByteCode()) {
							if (compilerEngine.isInputCodeDmaStateCode()) {
								stateCode.setSelected(true);
								nativeCode.setSelected(false);
								byteCode.setSelected(false);
							} else {
								stateCode.setSelected(false);
								nativeCode.setSelected(true);
								byteCode.setSelected(false);
							}
						} else {
							stateCode.setSelected(false);
							nativeCode.setSelected(false);
							byteCode.setSelected(true);
						}

					} catch (DMCompilerException ex) {
						appendLog("<font color='#FF0000'>ERROR:</font> (" + ex.getExceptionType().toString() + ")");
					}
				} else {
					// STATE CODE
					if (compilerEngine.isCompileStateDone()) {
						stateCode.setEnabled(false);
						stateCode.setSelected(true);
						// The status is a fraction: for example, 0.457 becomes 45 after
						// multiplying by 100 and truncating to int.
						compilerProgressBar.setValue((int) (compilerEngine.getCompileStateStatus() * 100.0));
					} else if (compilerEngine.isCompileStateStart() && compilerEngine.getCompileStateStatus() < 1.0) {
						stateCode.setSelected(false);

						if (!compilerEngine.isCompileStateError()) {
							if (blink)
								stateCode.setEnabled(true);
							else
								stateCode.setEnabled(false);
						} else
							stateCode.setEnabled(true);

						compilerProgressBar.setValue((int) (compilerEngine.getCompileStateStatus() * 100.0));
					} else {
						stateCode.setEnabled(false);
						stateCode.setSelected(false);
					}

					// NATIVE CODE
					if (compilerEngine.isCompileNativeDone()) {
						nativeCode.setEnabled(false);
						nativeCode.setSelected(true);
						compilerProgressBar.setValue((int) (compilerEngine.getCompileNativeStatus() * 100.0));
					} else if (compilerEngine.isCompileNativeStart() && compilerEngine.getCompileNativeStatus() < 1.0) {
						nativeCode.setSelected(false);

						if (!compilerEngine.isCompileNativeError()) {
							if (blink)
								nativeCode.setEnabled(true);
							else
								nativeCode.setEnabled(false);
						} else
							nativeCode.setEnabled(true);

						compilerProgressBar.setValue((int) (compilerEngine.getCompileNativeStatus() * 100.0));
					} else {
						nativeCode.setEnabled(false);
						nativeCode.setSelected(false);
					}

					// BYTE CODE
					if (compilerEngine.isCompileByteCodeDone()) {
						byteCode.setEnabled(false);
						byteCode.setSelected(true);
						compilerProgressBar.setValue((int) (compilerEngine.getCompileByteCodeStatus() * 100.0));
					} else if (compilerEngine.isCompileByteCodeStart() && compilerEngine.getCompileByteCodeStatus() < 1.0) {
						byteCode.setSelected(false);

						if (!compilerEngine.isCompileByteCodeError()) {
							if (blink)
								byteCode.setEnabled(true);
							else
								byteCode.setEnabled(false);
						} else
							byteCode.setEnabled(true);

						compilerProgressBar.setValue((int) (compilerEngine.getCompileByteCodeStatus() * 100.0));
					} else {
						byteCode.setEnabled(false);
						byteCode.setSelected(false);
					}
				}

				// PROGRAMMER
				// ERASE FLASH
				if (serialComm.isEraseDone()) {
					eraseFlash.setEnabled(false);
					eraseFlash.setSelected(true);
					programmerProgressBar.setValue((int) (serialComm.getEraseStatus() * 100.0));
				} else if (serialComm.isEraseStart() && serialComm.getEraseStatus() < 1.0) {
					eraseFlash.setSelected(false);

					if (blink)
						eraseFlash.setEnabled(true);
					else
						eraseFlash.setEnabled(false);

					programmerProgressBar.setValue((int) (serialComm.getEraseStatus() * 100.0));
				} else {
					eraseFlash.setEnabled(false);
					eraseFlash.setSelected(false);
				}

				// WRITE FLASH
				if (serialComm.isWriteDone()) {
					writeFlash.setEnabled(false);
					writeFlash.setSelected(true);
					programmerProgressBar.setValue((int) (serialComm.getWriteStatus() * 100.0));
				} else if (serialComm.isWriteStart() && serialComm.getWriteStatus() < 1.0) {
					writeFlash.setSelected(false);

					if (blink)
						writeFlash.setEnabled(true);
					else
						writeFlash.setEnabled(false);

					programmerProgressBar.setValue((int) (serialComm.getWriteStatus() * 100.0));
				} else {
					writeFlash.setEnabled(false);
					writeFlash.setSelected(false);
				}

				// READ FLASH
				if (serialComm.isReadDone()) {
					readFlash.setEnabled(false);
					readFlash.setSelected(true);
					programmerProgressBar.setValue((int) (serialComm.getReadStatus() * 100.0));
				} else if (serialComm.isReadStart() && serialComm.getReadStatus() < 1.0) {
					readFlash.setSelected(false);

					if (blink)
						readFlash.setEnabled(true);
					else
						readFlash.setEnabled(false);

					programmerProgressBar.setValue((int) (serialComm.getReadStatus() * 100.0));
				} else {
					readFlash.setEnabled(false);
					readFlash.setSelected(false);
				}

				// The short sleep keeps the loop from spinning. An interrupt from destroy only
				// ends the sleep early, and the loop then sees updateLights false.
				try {
					Thread.sleep(2);
				} catch (InterruptedException e) {
				}

				// Toggle the blink state once every BLINK_COUNTER_THRESHOLD + 1 cycles
				if (blinkCounter == BLINK_COUNTER_THRESHOLD) {
					blink = !blink;
					blinkCounter = 0;
				} else
					blinkCounter++;
			}
		}
	}

	/**
	 * Enables or disables some buttons according to enableDisable flags and the given argument
	 *
	 * @param enable
	 *            Boolean flag
	 */
	private void enableDisableButtons(boolean enable) {
		// Order does not matter, because each group is decided only by its own flag and the
		// argument.
		enableDisableSaveButton(enable);
		enableDisableCompileButton(enable);
		enableDisableProgramVerifyButtons(enable);
		enableDisableLoadReadButtons(enable);
	}

	/**
	 * Enables or disables save button, according to enableDisableSaveButton flag and the given argument
	 *
	 * @param enable
	 *            Boolean flag
	 * @see #enableDisableSaveButton
	 */
	private void enableDisableSaveButton(boolean enable) {
		// Here & is the non-short-circuit boolean AND, so the button is live only when both values
		// are true.
		if (enable & enableDisableSaveButton) {
			// setToolTipText registers the label with ToolTipManager, which adds one mouse
			// listener. A count of one therefore means the adapter is not attached yet, and this
			// check stops a second add from making one click fire twice.
			if (btnSaveFile.getMouseListeners().length == 1)
				btnSaveFile.addMouseListener(btnSaveFileMouseAdapter);
		} else
			btnSaveFile.removeMouseListener(btnSaveFileMouseAdapter);

		// Disabling only changes the label's look; whether a click acts is decided by the listener
		// change above.
		btnSaveFile.setEnabled(enable & enableDisableSaveButton);
	}

	/**
	 * Enables or disables compile button, according to enableDisableCompileButton flag and the given argument
	 *
	 * @param enable
	 *            Boolean flag
	 * @see #enableDisableCompileButton
	 */
	private void enableDisableCompileButton(boolean enable) {
		if (enable & enableDisableCompileButton) {
			// Same tooltip-listener count check as for Save.
			if (btnCompile.getMouseListeners().length == 1)
				btnCompile.addMouseListener(btnCompileMouseAdapter);
		} else
			btnCompile.removeMouseListener(btnCompileMouseAdapter);

		btnCompile.setEnabled(enable & enableDisableCompileButton);
	}

	/**
	 * Enables or disables programming/verify buttons, according to enableDisableProgramVerifyButtons flag and the given argument
	 *
	 * @param enable
	 *            Boolean flag
	 * @see #enableDisableProgramVerifyButtons
	 */
	private void enableDisableProgramVerifyButtons(boolean enable) {
		// Program, Program and Verify, and Verify share one flag because all three need compiled
		// code.
		if (enable & enableDisableProgramVerifyButtons) {
			if (btnProgram.getMouseListeners().length == 1)
				btnProgram.addMouseListener(btnProgramMouseAdapter);

			if (btnProgramVerify.getMouseListeners().length == 1)
				btnProgramVerify.addMouseListener(btnProgramVerifyMouseAdapter);

			if (btnVerify.getMouseListeners().length == 1)
				btnVerify.addMouseListener(btnVerifyMouseAdapter);
		} else {
			// Removing an adapter that is not attached has no effect, so disabling twice leaves
			// the listeners as they are.
			btnProgram.removeMouseListener(btnProgramMouseAdapter);
			btnProgramVerify.removeMouseListener(btnProgramVerifyMouseAdapter);
			btnVerify.removeMouseListener(btnVerifyMouseAdapter);
		}

		btnProgram.setEnabled(enable & enableDisableProgramVerifyButtons);
		btnProgramVerify.setEnabled(enable & enableDisableProgramVerifyButtons);
		btnVerify.setEnabled(enable & enableDisableProgramVerifyButtons);
	}

	/**
	 * Enables or disables load and read buttons, according to enableDisableLoadReadButtons flag and the given argument
	 *
	 * @param enable
	 *            Boolean flag
	 * @see #enableDisableLoadReadButtons
	 */
	private void enableDisableLoadReadButtons(boolean enable) {
		if (enable & enableDisableLoadReadButtons) {
			// Load and Read start enabled because enableDisableLoadReadButtons is initialised to
			// true; nothing sets it to false.
			if (btnLoadFile.getMouseListeners().length == 1)
				btnLoadFile.addMouseListener(btnLoadFileMouseAdapter);

			if (btnRead.getMouseListeners().length == 1)
				btnRead.addMouseListener(btnReadMouseAdapter);
		} else {
			btnLoadFile.removeMouseListener(btnLoadFileMouseAdapter);
			btnRead.removeMouseListener(btnReadMouseAdapter);
		}

		btnLoadFile.setEnabled(enable & enableDisableLoadReadButtons);
		btnRead.setEnabled(enable & enableDisableLoadReadButtons);
	}

	/**
	 * Checks for the file chooser return state and load the selected file.
	 *
	 * @see javax.swing.JFileChooser#showOpenDialog(Component)
	 * @see DMCompiler#loadInputCodeFromFile(File)
	 */
	private void loadFile() {
		// Nothing changes when the dialog is cancelled.
		if (selectLoadFile.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			File openedFile = selectLoadFile.getSelectedFile();

			try {
				compilerEngine.loadInputCodeFromFile(openedFile);
				// On success the serial action status is reset, and the log restarts with the
				// loaded file's name.
				serialComm.resetActionsStatus();

				writeLog("INFO: Loaded file " + openedFile.getName());

				enableDisableSaveButton = true;
				enableDisableCompileButton = true;
				// Newly loaded code is not compiled yet, so programming stays blocked until
				// compileCode succeeds.
				enableDisableProgramVerifyButtons = false;
				enableDisableButtons(true);
			} catch (DMCompilerException ex) {
				appendLog("<font color='#FF0000'>ERROR:</font> (" + ex.getExceptionType().toString() + ")");

				// After a failed load, only Load and Read remain usable.
				enableDisableSaveButton = false;
				enableDisableCompileButton = false;
				enableDisableProgramVerifyButtons = false;
				enableDisableButtons(true);
			}
		}
	}

	/**
	 * Checks for the selected codes on the program and assign the correct extension to each file, then saves the file through a FileChooser.
	 *
	 * @see javax.swing.JFileChooser#showSaveDialog(Component)
	 * @see DMCompiler#saveCodeToFile(File, int)
	 */
	private void saveFile() {
		// Without input code the call does nothing, not even open the dialog.
		if (compilerEngine.isCodePresent(DMCompiler.INPUT_CODE))
			if (selectSaveFile.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
				File toBeSavedFile = null;
				String extension = "";

				try {
					// If nothing is compiled yet, the input is saved once with the extension of
					// its kind. Otherwise every compiled form that exists is saved. For example,
					// choosing /tmp/prog with state and byte code present writes /tmp/prog.dms and
					// /tmp/prog.dmx.
					if (!(compilerEngine.isCodePresent(DMCompiler.STATE_CODE) || compilerEngine.isCodePresent(DMCompiler.NATIVE_CODE) || compilerEngine.isCodePresent(DMCompiler.BYTE_CODE))) {
						if (!compilerEngine.isInputCodeDmaByteCode()) {
							if (compilerEngine.isInputCodeDmaStateCode()) {
								extension = ".dms";
							} else
								extension = ".dma";
						} else
							extension = ".dmx";

						// The extension is appended to the chosen path exactly as typed.
						toBeSavedFile = new File(selectSaveFile.getSelectedFile() + extension);
						compilerEngine.saveCodeToFile(toBeSavedFile, DMCompiler.INPUT_CODE);

						appendLog("INFO: Saved file " + toBeSavedFile.getName());
					} else {
						if (compilerEngine.isCodePresent(DMCompiler.STATE_CODE)) {
							toBeSavedFile = new File(selectSaveFile.getSelectedFile() + ".dms");
							compilerEngine.saveCodeToFile(toBeSavedFile, DMCompiler.STATE_CODE);

							appendLog("INFO: Saved DM State Code to file " + toBeSavedFile.getName());
						}

						if (compilerEngine.isCodePresent(DMCompiler.NATIVE_CODE)) {
							toBeSavedFile = new File(selectSaveFile.getSelectedFile() + ".dma");
							compilerEngine.saveCodeToFile(toBeSavedFile, DMCompiler.NATIVE_CODE);

							appendLog("INFO: Saved DM Native Code to file " + toBeSavedFile.getName());
						}

						if (compilerEngine.isCodePresent(DMCompiler.BYTE_CODE)) {
							toBeSavedFile = new File(selectSaveFile.getSelectedFile() + ".dmx");
							compilerEngine.saveCodeToFile(toBeSavedFile, DMCompiler.BYTE_CODE);

							appendLog("INFO: Saved DM Byte Code to file " + toBeSavedFile.getName());
						}
					}
				} catch (DMCompilerException ex) {
					appendLog("<font color='#FF0000'>ERROR:</font> (" + ex.getExceptionType().toString() + ")");
				}
			}
	}

	/**
	 * Checks for input file flag and launches the compiling process
	 */
	private void compileCode() {
		// Compiling without input code only logs a warning.
		if (compilerEngine.isCodePresent(DMCompiler.INPUT_CODE)) {
			try {
				// A false return logs nothing and leaves the buttons as they were.
				if(compilerEngine.compileCode()) {
					appendLog("INFO: Code compiled");
	
					enableDisableProgramVerifyButtons = true;
					enableDisableButtons(true);
				}
			} catch (DMCompilerException ex) {
				appendLog("<font color='#FF0000'>ERROR:</font> (" + ex.getExceptionType().toString() + ")");

				// The compiler's last log entry is an array of fields, joined with spaces to show
				// the failure detail. This relies on the compiler log holding at least one entry.
				ArrayList<String[]> log = compilerEngine.getLogBuffer();
				appendLog(join(log.get(log.size() - 1), " "));

				// A failed compile blocks programming and verifying.
				enableDisableProgramVerifyButtons = false;
				enableDisableButtons(true);
			}
		} else
			appendLog("WARNING: No code loaded yet!");
	}

	/**
	 * Dump action thread; it connects to serial port and dumps the content of the DM Board's Flash Memory.<br>
	 * The memory content is parsed and then loaded onto the compiler for future use.
	 *
	 * @see Thread#run()
	 * @see Thread#start()
	 */
	private class DumpFlashThread implements Runnable {
		@Override
		public void run() {
			try {
				// serialAutoConnect returns 0 for no board, 1 for a board with the required
				// firmware and 2 for a wrong version. Results 0 and 2 return without touching
				// flash; any other value continues to the dump.
				switch (serialComm.serialAutoConnect()) {
					case 0:
						appendLog("<font color='#FF0000'>ERROR:</font> DM Board not found on any COM!");
						return;

					case 1:
						appendLog("<font color='#000000'>INFO:</font> DM Board v." + serialComm.getDMBoardVersion() + " found at " + serialComm.getPortName());
						break;

					case 2:
						appendLog("<font color='#FF0000'>WARNING:</font> DM Board found, but with a wrong firmware version! Found: v." + serialComm.getDMBoardVersion() + " Required: v."
								+ serialComm.getDMBoardVersionRequired());
						return;
				}
			} catch (DMCompilerException ex) {
				appendLog("<font color='#FF0000'>ERROR:</font> (" + ex.getExceptionType().toString() + ")");
				// no board is connected, so nothing is dumped; a port the search left open is closed
				try {
					serialComm.serialDisconnect();
				} catch (SerialPortException e) {
					appendLog("<font color='#FF0000'>ERROR:</font> (" + e.getExceptionType().toString() + ")");
				}
				return;
			}

			try {
				// All buttons are blocked while the dump runs, so no second serial action starts
				// on the same port.
				dumpFlashStart = true;
				dumpFlashDone = false;
				enableDisableButtons(false);

				// The dump runs inside the serial library, and this thread polls isDumpDone every
				// 5 ms.
				serialComm.dumpWholeFlash();
				appendLog("INFO: Dumping Flash Content... it may take a while, please wait...");
				while (!serialComm.isDumpDone())
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
					}

				// The whole dump arrives as one string, is loaded as a one-line input and is then
				// compiled at once.
				ArrayList<String> readByteStream = new ArrayList<String>();
				readByteStream.add(serialComm.getFlashDumpData());

				appendLog("INFO: Flash Content Dumped!");

				compilerEngine.loadInputCode(readByteStream);
				compileCode();

				// These flags are set after compileCode returns, so they take precedence over what
				// it chose.
				enableDisableSaveButton = true;
				enableDisableCompileButton = true;
				enableDisableProgramVerifyButtons = true;

				enableDisableButtons(true);

				dumpFlashStart = false;
				dumpFlashDone = true;
			} catch (DMCompilerException ex) {
				appendLog("<font color='#FF0000'>ERROR:</font> (" + ex.getExceptionType().toString() + ")");

				// A failure while dumping leaves only Load and Read usable.
				enableDisableSaveButton = false;
				enableDisableCompileButton = false;
				enableDisableProgramVerifyButtons = false;

				enableDisableButtons(true);
			} finally {
				// The port is closed on every exit from the dump attempt, whether it succeeded or
				// failed.
				try {
					serialComm.serialDisconnect();
				} catch (SerialPortException ex) {
					appendLog("<font color='#FF0000'>ERROR:</font> (" + ex.getExceptionType().toString() + ")");
				}
			}
		}
	}

	/**
	 * Verify action thread; it connects to serial port and verifies the content of the DM Board's Flash Memory.<br>
	 *
	 * @see Thread#run()
	 * @see Thread#start()
	 */
	private class VerifyByteStreamThread implements Runnable {
		@Override
		public void run() {
			// Nothing connects unless compiled code exists; otherwise only a warning is logged.
			if (compilerEngine.isCompiled()) {
				try {
					switch (serialComm.serialAutoConnect()) {
						case 0: // COULD NOT FIND DM-BOARD
							appendLog("<font color='#FF0000'>ERROR:</font> DM Board not found on any COM!");
							return;

						case 1: // FOUND WITH CORRECT VERSION
							appendLog("<font color='#000000'>INFO:</font> DM Board v." + serialComm.getDMBoardVersion() + " found at " + serialComm.getPortName());
							break;

						case 2:
							appendLog("<font color='#FF0000'>WARNING:</font> DM Board found, but with a wrong firmware version! Found: v." + serialComm.getDMBoardVersion() + " Required: v."
									+ serialComm.getDMBoardVersionRequired());
							return;
					}
				} catch (DMCompilerException ex) {
					appendLog("<font color='#FF0000'>ERROR:</font> (" + ex.getExceptionType().toString() + ")");
					// no board is connected, so nothing is verified; a port the search left open is closed
					try {
						serialComm.serialDisconnect();
					} catch (SerialPortException e) {
						appendLog("<font color='#FF0000'>ERROR:</font> (" + e.getExceptionType().toString() + ")");
					}
					return;
				}

				try {
					verifyFlashStart = true;
					verifyFlashDone = false;
					enableDisableButtons(false);

					// The byte code is taken from the compiler before anything is sent, and
					// verifyFlashContent compares the board's flash with it.
					String byteCodeStream = compilerEngine.getByteCodeStream();

					appendLog("INFO: Verifying Flash... it may take a while, please wait...");
					serialComm.verifyFlashContent(byteCodeStream);

					// Polls every 5 ms until the serial library reports the comparison finished.
					while (!serialComm.isVerifyDone())
						try {
							Thread.sleep(5);
						} catch (InterruptedException e) {
						}

					// verifyErrorByte gives the mismatch position the serial library reports.
					if (serialComm.isVerifyOK())
						appendLog("INFO: Flash Content Matches!");
					else
						appendLog("WARNING: Flash Content Differs at Byte " + String.valueOf(serialComm.verifyErrorByte()));

					enableDisableButtons(true);

					verifyFlashStart = false;
					verifyFlashDone = true;
				} catch (DMCompilerException ex) {
					appendLog("<font color='#FF0000'>ERROR:</font> (" + ex.getExceptionType().toString() + ")");
					// On error the buttons are re-enabled but verifyFlashDone stays false, so a
					// program-and-verify run stops waiting only when this thread ends.
					enableDisableButtons(true);
				} finally {
					try {
						serialComm.serialDisconnect();
					} catch (SerialPortException ex) {
						appendLog("<font color='#FF0000'>ERROR:</font> (" + ex.getExceptionType().toString() + ")");
					}
				}
			} else
				appendLog("WARNING: Code not compiled yet!");
		}
	}

	/**
	 * Program action thread; it connects to serial port and erases and programs the Flash Memory.
	 *
	 * @see Thread#run()
	 * @see Thread#start()
	 */
	private class ProgramByteStreamThread implements Runnable {
		@Override
		public void run() {
			if (compilerEngine.isCompiled()) {
				try {
					switch (serialComm.serialAutoConnect()) {
						case 0: // COULD NOT FIND DM-BOARD
							appendLog("<font color='#FF0000'>ERROR:</font> DM Board not found on any COM!");
							return;

						case 1: // FOUND WITH CORRECT VERSION
							appendLog("<font color='#000000'>INFO:</font> DM Board v." + serialComm.getDMBoardVersion() + " found at " + serialComm.getPortName());
							break;

						case 2:
							appendLog("<font color='#FF0000'>WARNING:</font> DM Board found, but with a wrong firmware version! Found: v." + serialComm.getDMBoardVersion() + " Required: v."
									+ serialComm.getDMBoardVersionRequired());
							return;
					}
				} catch (DMCompilerException ex) {
					appendLog("<font color='#FF0000'>ERROR:</font> (" + ex.getExceptionType().toString() + ")");
					// no board is connected, so nothing is written; a port the search left open is closed
					try {
						serialComm.serialDisconnect();
					} catch (SerialPortException e) {
						appendLog("<font color='#FF0000'>ERROR:</font> (" + e.getExceptionType().toString() + ")");
					}
					return;
				}

				try {
					// programDone becomes true only after both the erase and the write report
					// done; an exception leaves it false.
					programStart = true;
					programDone = false;
					enableDisableButtons(false);

					String byteCodeStream = compilerEngine.getByteCodeStream();

					appendLog("INFO: Erasing Flash...");
					// The erase must finish before writing starts, so the write is issued only
					// after isEraseDone.
					serialComm.eraseEntireFlash();

					while(!serialComm.isEraseDone())
						try {
							Thread.sleep(5);
						} catch (InterruptedException e) {
						}

					appendLog("INFO: Programming Flash...");
					// The whole byte code stream is written starting at flash address 0.
					serialComm.writeStringToFlash(0, byteCodeStream);

					while(!serialComm.isWriteDone())
						try {
							Thread.sleep(5);
						} catch (InterruptedException e) {
						}

					appendLog("INFO: Flashed!");
					// within Program and Verify the buttons come back only after the verify
					enableDisableButtons(!programVerifyStart);

					programStart = false;
					programDone = true;
				} catch (DMCompilerException ex) {
					appendLog("<font color='#FF0000'>ERROR:</font> (" + ex.getExceptionType().toString() + ")");
					enableDisableButtons(true);
				} finally {
					try {
						serialComm.serialDisconnect();
					} catch (SerialPortException ex) {
						appendLog("<font color='#FF0000'>ERROR:</font> (" + ex.getExceptionType().toString() + ")");
					}
				}
			} else
				appendLog("WARNING: Code not compiled yet!");
		}
	}

	/**
	 * Program and Verify action thread; it calls the Programming Action Thread and then the Verify Action Thread
	 *
	 * @see Thread#run()
	 * @see Thread#start()
	 */
	private class ProgramAndVerifyByteStreamThread implements Runnable {
		@Override
		public void run() {
			// Resetting programDone and verifyFlashDone first keeps the results of an earlier run
			// from counting as this run's.
			programVerifyStart = true;
			programVerifyDone = false;
			enableDisableButtons(false);
			programDone = false;
			verifyFlashDone = false;

			Thread programByteStreamThread = new Thread(new ProgramByteStreamThread());
			programByteStreamThread.start();

			// Verification must not start until the programming thread has ended with programDone
			// set, since it reads back what was just written on the port that thread closes.
			while(programByteStreamThread.isAlive())
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
				}

			// Verification runs only after a successful program. A failed connection or an
			// exception leaves programDone false and skips it.
			if(programDone) {
				Thread verifyByteStreamThread = new Thread(new VerifyByteStreamThread());
				verifyByteStreamThread.start();

				// Ends when verification succeeds or its thread stops, for example after a verify
				// error.
				while(!verifyFlashDone && verifyByteStreamThread.isAlive())
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
					}
			}

			// Buttons are restored here in every case, including when programming failed.
			enableDisableButtons(true);
			programVerifyStart = false;
			programVerifyDone = true;
		}
	}

	/**
	 * Shuts GUI down stopping the lights update thread running in the background
	 *
	 * @see #updateStateLightsThread
	 * @see Thread#interrupt()
	 */
	public void destroy() {
		// Clearing the flag before the interrupt makes the lights loop exit once its sleep is cut
		// short.
		updateLights = false;
		updateStateLightsThread.interrupt();

		// Clears the action status of the serial object, which may also be held by other windows.
		serialComm.resetActionsStatus();

		setVisible(false);
		dispose();
	}

	/**
	 * Gets the extension of the file
	 *
	 * @param f
	 *            Input file
	 * @return Returns the extension
	 */
	public static String getExtension(File f) {
		// Returns the lower-cased text after the last dot. It returns null when there is no dot,
		// or when the dot comes first (.dms) or last (prog.). For example, Main.DMA gives dma, and
		// archive.tar.gz gives gz.
		String ext = null;
		String s = f.getName();
		int i = s.lastIndexOf('.');

		if (i > 0 && i < s.length() - 1)
			ext = s.substring(i + 1).toLowerCase();

		return ext;
	}

	/**
	 * Joins the elements of a string array into a single string
	 *
	 * @param strings
	 *            Input array of strings
	 * @param div
	 *            Separator string
	 * @return Returns the joined string
	 */
	static String join(String[] strings, String div) {
		// Needs at least one element, because strings[0] is read before the loop. For example, {a,
		// b, c} with a space gives a b c, and a single element comes back unchanged.
		String string = strings[0];

		for (int idx = 1; idx < strings.length; idx++)
			string += (div + strings[idx]);

		return string;
	}

	private void ControlVersion() {

		// Fetches Version.php from the store address into a hidden HTML pane. A timer then polls
		// the pane every 500 ms on the event thread until the page holds a version tag.
		htmlPane = new JEditorPane();

		HTMLEditorKit kit = new HTMLEditorKit();
		htmlPane.setEditorKit(kit);
		// A failed fetch is ignored, and the timer simply keeps polling.
		try {
			htmlPane.setPage(new URL(userFile.GetUrlStore() + "Version.php"));
		} catch (Exception e1) {
		}

		timerReadVersion = new Timer(500, new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				try {
					if (htmlPane.getText().indexOf("<version ") != -1) {
						// The timer stops before the dialog, so the prompt appears once.
						timerReadVersion.stop();
						// Takes the value after parameter= up to the next >, then strips quotes:
						// for version parameter="0.4" this yields 0.4.
						String DMDesignVersion = htmlPane.getText().split("parameter=")[1].split(">")[0].replaceAll("\"", "");
						// matches treats softwareVersion as a regular expression that must cover
						// the whole fetched value; a mismatch offers the download page.
						if (!DMDesignVersion.matches(softwareVersion)) {
							int reply = JOptionPane.showConfirmDialog(null, "<html>"
									+ "<font size='4'><b>A New DMDesign version is available! Do you want to download it?</b></font><br>" + "<font size='2'>Current version: "
									+ softwareVersion + "<br>New version: " + DMDesignVersion + "</font>" + "</html>", "D.M. Design", JOptionPane.YES_NO_OPTION);

							if (reply == JOptionPane.YES_OPTION) {
								try {
									URI linkWeb = URI.create(userFile.GetUrlStore() + "dmBoard/download/?lang=en");
									// Opens the download page only where the AWT desktop is
									// supported; browse errors are ignored.
									if (Desktop.isDesktopSupported()) {
										Desktop.getDesktop().browse(linkWeb);
									} else {
										System.out.println("Awt Desktop is not supported!");
									}
								} catch (Exception e1) {
								}
							}
						} else
							System.out.print("true");
					}

				} catch (Exception err) {
					System.out.println("ERROR: " + err.getMessage());
					err.printStackTrace();
				}
			}
		});
		timerReadVersion.start();

	}
}
