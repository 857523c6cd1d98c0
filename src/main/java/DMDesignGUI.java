/*
 * Builds the main editor window for .dma projects: a toolbar row of clickable icon labels, a
 * scrollable diagram pane and a hint bar, laid out on a GridBagLayout. A project's contents are
 * read through the shared DMFileExtract object, and LoadState turns its state list, comments and
 * jump lists into absolutely placed boxes, arrow lines and drop shadows inside panelState. Edits
 * made from the diagram go back through DMFileExtract and are followed by updatePanel, which
 * rebuilds the diagram and restores the scroll position; the private RemoveState and
 * CreateNewState instead write openedFile directly and then start a SimpleThread. The fileChange
 * flag is set by most edits and cleared on save or open, and it decides whether creating, opening
 * or closing a project first asks the user. At startup a timer polls a page loaded in the
 * background to compare the published version with softwareVersion.
 */
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.text.html.HTMLEditorKit;

@SuppressWarnings("serial")
public class DMDesignGUI extends JFrame {
	
	/**
	 * Polls htmlPane every 500 ms until the version page has arrived; it is started in
	 * ControlVersion and stopped either when a version tag is found or when the window is closing.
	 */
	private Timer timerReadVersion;
	/**
	 * Receives the version page; it is never added to a container, so its text is only read by the
	 * timer.
	 */
	JEditorPane htmlPane;
	/**
	 * Shown in the About dialog and used, as a regular expression over the whole string, to
	 * compare against the version read from the page.
	 */
	private String softwareVersion = "0.8";
	/**
	 * Address opened by the link label at the bottom right; it keeps its previous value when
	 * GetUrlSite's text cannot be parsed as a URI.
	 */
	private URI urlSito;
	
	//Liste e file utilizzate
	//Contenuto del file
	private ArrayList<String> dmaDesignCodeList = null;
	/**
	 * Same lines as dmaDesignCodeList with leading whitespace removed, rebuilt on each LoadState
	 * and searched by ViewState for comment lines; RemoveState writes back the unmodified list
	 * instead.
	 */
	private ArrayList<String> dmaDesignCodeListClean = null;
	
	//Contenuto degli stati
	private ArrayList<String> dmaDesignStateList = null;
	/**
	 * Row order of the diagram: entry i is the index into dmaDesignStateList of the state drawn in
	 * row i, stored as Long and narrowed to int when read.
	 */
	private ArrayList<Long> dmaDesignStateListPosition = null;
	
	//Lista Commenti
	private ArrayList<String> dmaDesignCommentList = null;
	
	//Lista comandi Jump
	private HashMap<String,ArrayList<String>> dmaDesignStateJumpList = null;
	/**
	 * Keyed by state name like the jump list above, with one type string per jump at the same
	 * index; each must parse as an integer, 1 drawing the jump on its own row and higher values
	 * shifting it right onto the row of the jump before it.
	 */
	private HashMap<String,ArrayList<String>> dmaDesignStateJumpListType = null;
	
	//Stringa del file dma
	private File openedFile = null;
	
	/**
	 * Hold the name and comment that the private CreateNewState writes; CreateNewProject fills
	 * them with the global state's values and clears them after use.
	 */
	private JTextField textNewState = new JTextField();
	private JTextField textNewCommentState =new JTextField();
	
	/**
	 * Hosts panelState; its vertical offset is saved and restored around each rebuild in
	 * updatePanel.
	 */
	private JScrollPane scrollPane = new JScrollPane();
	
	/**
	 * Single file-handling object handed to the project, settings, store and code dialogs, created
	 * in the constructor with the compiler engine.
	 */
	private DMFileExtract userFile;
	
	/**
	 * Emptied and refilled by ViewState; the constructor installs it as the frame's content pane.
	 */
	public JPanel contentPane;
	/**
	 * Read-only HTML pane that draws the diagram: state and jump boxes are added to it as child
	 * components with explicit bounds, while its HTML text holds only the logo and vertical
	 * spacing.
	 */
	private JEditorPane panelState = new JEditorPane("text/html", "");
	/**
	 * Hint bar: the toolbar and diagram labels write into it on mouse entry, and it is cleared
	 * when the pointer enters the background, the scroll pane or the diagram pane.
	 */
	private JLabel labelNotes = new JLabel();
	/**
	 * Every place that sets labelTitle also sets labelTitleShadow, which is drawn 3 px lower and
	 * to the right to give the title a shadow.
	 */
	private JLabel labelTitle = new JLabel();
	private JLabel labelTitleShadow = new JLabel();
	/**
	 * Kept as fields so that repeated CreatePanel and LoadState calls work on the same labels; the
	 * project-dependent ones start disabled, while program, store upload and WiFi are usable at
	 * once.
	 */
	private JLabel btnSaveProject = new JLabel();
	private JLabel newState = new JLabel();
	private JLabel compileCode = new JLabel();
	private JLabel programBoard = new JLabel();
	private JLabel storeUpload = new JLabel();
	private JLabel WiFiBtn = new JLabel(); 
	private JLabel appSettings = new JLabel();
	/**
	 * Current listener for each field label, kept so that the previous one can be removed before a
	 * new one is attached in CreatePanel or LoadState.
	 */
	private MouseListener newStateClick;
	private MouseListener saveProjectClick;
	private MouseListener compileCodeClick;
	private MouseListener storeUploadClick;
	private MouseListener appSettingsClick;
	private MouseListener programBoardClick;
	private MouseListener WiFiBtnClick;
	/**
	 * 1 when the project has unsaved changes, 0 otherwise; it is checked before creating, opening
	 * or closing a project.
	 */
	private int fileChange = 0;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		
		// Failure to switch to the platform look and feel is only printed, and the default look
		// and feel stays in use.
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// Builds the window on the event dispatch thread, as Swing components require.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					// A DMFileExtract built without a compiler is used here only to read the
					// configured COM port for the serial library; the frame creates its own
					// instance afterwards.
					DMFileExtract userFileInt = new DMFileExtract(null);
					DMDesignGUI frame = new DMDesignGUI(new DMSerialCommLib(userFileInt.GetCOMPort()), new DMCompiler());
					frame.setVisible(true);
				} 
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}
	
	// Dichiarazione area di testo
	private JTextArea pannello = null;
	private DMCompiler compilerEngine = null;
	private DMSerialCommLib serialComm = null;
	
	/**
	 * Create the frame.
	 */
	public DMDesignGUI (DMSerialCommLib serial, DMCompiler compiler) {
		
		//Metto l'icona alla finestra
        this.setIconImage(Toolkit.getDefaultToolkit().getImage("Image\\DM_Favicon.jpg"));
		
		//Definisco parametri principali della finestra
		setTitle("D.M. Design");
		// Closing is left to the window listener below, so the user can still keep the window when
		// there are unsaved changes.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		setBounds(100, 100, 1000, 600);
		
		//Gestione evento chiusura finestra
		addWindowListener(new WindowAdapter() {
	            public void windowClosing(WindowEvent winEvt) {
	               // The version poll is stopped before the confirmation, so it stays stopped even
	               // when the user chooses to keep the window open.
	               timerReadVersion.stop();
	            	exitOnUserConfirm();
	            }
	        });
		
		//Creo il contenuto della finestra
		contentPane = new JPanel();
		contentPane.setBackground(SystemColor.inactiveCaptionBorder);
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		
		// The toolbar and diagram labels write a hint into labelNotes on mouse entry; these three
		// listeners clear it when the pointer moves back onto the background, the scroll pane or
		// the diagram.
		contentPane.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent event) {	
				labelNotes.setText("");	
			}
		});
		
		scrollPane.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent event) {	
				labelNotes.setText("");	
			}
		});
		
		panelState.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent event) {	
				labelNotes.setText("");	
			}
		});
		
		//Importo engine di gestione comandi
		this.serialComm = serial;
		this.compilerEngine = compiler;
		
		//Importo Op-codes
		if(!compilerEngine.areOpCodesLoaded())
		{
			// Op-codes are loaded only if this compiler has none yet; on failure just the
			// exception type is printed and start-up continues.
			try {
				compilerEngine.loadOpCodes(new File("ComandiEN.h"), false);
			} catch (DMCompilerException ex) {
				System.out.print("ERROR! (" +ex.getExceptionType().toString() + ")\n");
			}
		}
		
		//Apro gestore di File
		userFile = new DMFileExtract(compilerEngine);
		
		//Creo la pannello (menu')
		CreatePanel();
		
		//Controllo la versione del programma
		ControlVersion();
		
	}
	
	/**
	 * Called from the constructor and again from ViewState after contentPane.removeAll(); labels
	 * created here as locals are new on each call, while the field labels are reused and only get
	 * their listeners replaced.
	 */
	private void CreatePanel()
	{
		
		//Settaggio del layout
		GridBagLayout gbl_contentPane = new GridBagLayout();
		// Thirteen columns: the icons use fixed 50 px cells, and column 10 holds the title and,
		// having the only non-zero weight, takes all extra width.
		gbl_contentPane.columnWidths = new int[] { 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 0, 50, 50 };
		gbl_contentPane.rowHeights = new int[] { 40, 0, 15 };
		gbl_contentPane.columnWeights = new double[] { 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 1.0D, 0.0D,
				0.0D };
		// Only row 1, the diagram, grows vertically; the toolbar row has a 40 px minimum and the
		// hint bar 15 px.
		gbl_contentPane.rowWeights = new double[] { 0.0D, 1.0D, 0.0D };
		contentPane.setLayout(gbl_contentPane);
		
		//Separatrice
		//Immagini
		ImageIcon separationLineImage = new ImageIcon("Image/SeparationLine.png");
		JLabel separationLine = new JLabel();
		separationLine.setIcon(separationLineImage);
		JLabel separationLine1 = new JLabel();
		separationLine1.setIcon(separationLineImage);
		JLabel separationLine2 = new JLabel();
		separationLine2.setIcon(separationLineImage);
		JLabel separationLine3 = new JLabel();
		separationLine3.setIcon(separationLineImage);
		
		//Salva progetto
		// Immagini bottone
		ImageIcon btnSaveProjectImage = new ImageIcon("Image/SaveProject.png");
		btnSaveProject.setIcon(btnSaveProjectImage);
		btnSaveProject.setToolTipText("Save project");
		// CreatePanel runs again from ViewState on the same labels: the listener made last time is
		// taken off before a new one is made, so every click runs its action once.
		btnSaveProject.removeMouseListener(saveProjectClick);
		// The title and change flag are updated only when SaveProject returns a file; a null
		// result leaves both unchanged.
		saveProjectClick = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {	
				openedFile = userFile.SaveProject();
				if(openedFile != null){
					fileChange = 0;
					setTitle("D.M. Design - " + openedFile.getPath());
					labelTitle.setText(openedFile.getName());
					labelTitleShadow.setText(labelTitle.getText());
				}	
			}
			@Override
			public void mouseEntered(MouseEvent event) {	
				btnSaveProject.setCursor(new Cursor(Cursor.HAND_CURSOR));
				labelNotes.setText("Save project");
			}
		};
		
		// One NewProject dialog is created per CreatePanel call and reused by every click on the
		// new-project label.
		NewProject newProjectWindow = new NewProject();
		// Captured because inside the anonymous listeners this refers to the adapter, and the
		// dialogs need the frame.
		DMDesignGUI mainWindow = this;
		
		// New Project
		// Immagini
		ImageIcon btnNewProjectImage = new ImageIcon("Image/NewProject.png");
		JLabel btnNewProject = new JLabel();
		btnNewProject.setToolTipText("Create new project");
		btnNewProject.setIcon(btnNewProjectImage);
		btnNewProject.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {	
				
				//Chiedo prima di chiudere il file corrente se è stato modificato
				if (fileChange == 1) {
					// Answering No or closing the question skips saving but still continues to the
					// new-project dialog.
					int reply = JOptionPane.showConfirmDialog(null, "Do you want save current project before creating a new one?", "D.M. Design - New Project", JOptionPane.YES_NO_OPTION);
					//Richiedo se si vuole salvare il progetto
					if (reply == JOptionPane.YES_OPTION) {
						//Salvo il progetto
						openedFile = userFile.SaveProject();
					}
				}
				// The dialog receives the file open at this moment, which is the one just saved if
				// the user chose Yes.
				newProjectWindow.SetParameter(mainWindow, userFile, openedFile, compilerEngine);
				newProjectWindow.setVisible(true);
				// The project is marked changed as soon as the dialog is shown, whether or not the
				// user completes it.
				fileChange = 1;
			}
			@Override
			public void mouseEntered(MouseEvent event) {	
				btnNewProject.setCursor(new Cursor(Cursor.HAND_CURSOR));
				// Merely hovering this label also replaces the window title.
				setTitle("D.M. Design - New Project");
				labelNotes.setText("Create new project");
			}
		});
		
		// Apri progetto
		// Immagini
		ImageIcon openFileImage = new ImageIcon("Image/OpenProject.png");
		JLabel openFile = new JLabel();
		openFile.setIcon(openFileImage);
		openFile.setToolTipText("Open project");
		openFile.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				
				//Chiedo prima di chiudere il file corrente se è stato modificato
				if (fileChange == 1) {
					int reply = JOptionPane.showConfirmDialog(null, "Do you want save current project before opening a new one?", "D.M. Design - New Project", JOptionPane.YES_NO_OPTION);
					//Richiedo se si vuole salvare il progetto
					if (reply == JOptionPane.YES_OPTION) {
						//Salvo il progetto
						openedFile = userFile.SaveProject();
					}
				}
				
				// The file reference and change flag are reset before the open dialog appears, so
				// cancelling it leaves this window with no file and no pending changes.
				openedFile = null;
				fileChange = 0;
				
				// A new OpenProject dialog is built on each click, unlike the reused NewProject
				// dialog.
				OpenProject openWindow = new OpenProject(userFile);
				openWindow.SetParameter(mainWindow);
				openWindow.setVisible(true);
				
			}
			@Override
			public void mouseEntered(MouseEvent event) {
				openFile.setCursor(new Cursor(Cursor.HAND_CURSOR));
				labelNotes.setText("Open project");
	        }
		});
		
		//Nuovo stato
		// Immagini
		ImageIcon newStateImage = new ImageIcon("Image/NewState.png");
		newState.setIcon(newStateImage);
		newState.setToolTipText("Add state");
		newState.removeMouseListener(newStateClick);
		newStateClick = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				// Calls DMFileExtract's CreateNewState, not the private method of the same name in
				// this class, and then rebuilds the diagram.
				fileChange = 1;
				userFile.CreateNewState();
				updatePanel();
			}
			@Override
			public void mouseEntered(MouseEvent event) {
				newState.setCursor(new Cursor(Cursor.HAND_CURSOR));
				labelNotes.setText("Add state");
	        }
		};
		
		//Compila codice
		// Immagini
		ImageIcon compileCodeImage = new ImageIcon("Image/Compile.png");
		compileCode.setIcon(compileCodeImage);
		compileCode.setToolTipText("Compile the code and program the DM Board");
		compileCode.removeMouseListener(compileCodeClick);
		compileCodeClick = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				// The code is taken from userFile at click time, so the programmer window gets the
				// current project text.
				ArrayList<String> dmaCode = userFile.codeList();
				
				DMProgrammerGUI programmerGUI = new DMProgrammerGUI(serialComm,compilerEngine, dmaCode);
				programmerGUI.setVisible(true);
				// Closing the programmer window disposes it through its own destroy method; a new
				// window and listener are made on each click.
				programmerGUI.addWindowListener(new WindowAdapter() {
					public void windowClosing(WindowEvent winEvt) {
						programmerGUI.destroy();
					}					
				});
			}
			@Override
			public void mouseEntered(MouseEvent event) {
				compileCode.setCursor(new Cursor(Cursor.HAND_CURSOR));
				labelNotes.setText("Compile the code and program the DM Board");
	        }
		};
		
		//Program DM Board
		// Immagini
		ImageIcon programBoardImage = new ImageIcon("Image/Program.png");
		programBoard.setIcon(programBoardImage);
		programBoard.setToolTipText("Program the DM Board");
		programBoard.removeMouseListener(programBoardClick);
		programBoardClick = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				// Same as the compile action but without code, for programming the board alone.
				DMProgrammerGUI programmerGUI = new DMProgrammerGUI(serialComm,compilerEngine);
				programmerGUI.setVisible(true);
				programmerGUI.addWindowListener(new WindowAdapter() {
					public void windowClosing(WindowEvent winEvt) {
						programmerGUI.destroy();
					}					
				});
			}
			@Override
			public void mouseEntered(MouseEvent event) {
				programBoard.setCursor(new Cursor(Cursor.HAND_CURSOR));
				labelNotes.setText("Program the DM Board");
	        }
		};
		// Unlike the project-dependent labels, the program and WiFi labels get their listener
		// here, so they work before any project is opened.
		programBoard.addMouseListener(programBoardClick);
		
		// Cambia impostazioni
		// Immagini
		ImageIcon appSettingsImage = new ImageIcon("Image/AppSettings.png");
		appSettings.setIcon(appSettingsImage);
		appSettings.setToolTipText("Change App settings");
		appSettings.removeMouseListener(appSettingsClick);
		appSettingsClick = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {	
				// Opening the settings dialog counts as a change even if nothing is edited in it.
				fileChange = 1;
				ChangeAppSettings changeAppSettingsWindows = new ChangeAppSettings();
				changeAppSettingsWindows.SetParameter(mainWindow, userFile, openedFile, compilerEngine);
				changeAppSettingsWindows.setVisible(true);
			}
			@Override
			public void mouseEntered(MouseEvent event) {	
				appSettings.setCursor(new Cursor(Cursor.HAND_CURSOR));
				labelNotes.setText("Change App settings");
			}
		};
		
		// My App Store
		// Immagini
		ImageIcon myStoreImage = new ImageIcon("Image/MyStore.png");
		JLabel myStore = new JLabel();
		myStore.setIcon(myStoreImage);
		myStore.setToolTipText("My Store");
		myStore.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {		
				// Both store labels build a new Login dialog and differ only in the mode string
				// passed to dmLogin.
				Login loginGUI = new Login();
				loginGUI.dmLogin("myStore", mainWindow, userFile);
				loginGUI.setVisible(true);
			}
			@Override
			public void mouseEntered(MouseEvent event) {
				myStore.setCursor(new Cursor(Cursor.HAND_CURSOR));
				labelNotes.setText("My Store");
	        }
		});
		
		// Upload App in store
		ImageIcon storeUploadImage = new ImageIcon("Image/UploadStore.png");
		storeUpload.setIcon(storeUploadImage);
		storeUpload.setToolTipText("Upload App to Store");
		storeUpload.removeMouseListener(storeUploadClick);
		storeUploadClick = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {		
				Login loginGUI = new Login();
				loginGUI.dmLogin("upload", mainWindow, userFile);
				loginGUI.setVisible(true);
			}
			@Override
			public void mouseEntered(MouseEvent event) {
				storeUpload.setCursor(new Cursor(Cursor.HAND_CURSOR));
				labelNotes.setText("Upload App to Store");
	        }
		};
		
		// My WiFi
		// Immagini
		ImageIcon WiFiBtnImage = new ImageIcon("Image/WiFiWebPage.png");
		WiFiBtn.setIcon(WiFiBtnImage);
		WiFiBtn.setToolTipText("Open your WiFi page");
		WiFiBtn.removeMouseListener(WiFiBtnClick);
		WiFiBtnClick = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				
				// This address is fixed in the code, unlike the site link, which comes from
				// userFile.
				URI indirizzoWiFi = URI.create("http://dmstore.example/WiFi/login.php");
        		
		        try {
		            //invoco il web browser predefinito sul sistema, passando come argomento l'URI
		        	Desktop.getDesktop().browse(indirizzoWiFi);	        	
		        }
		        catch (IOException e) { e.printStackTrace();}
			}
			@Override
			public void mouseEntered(MouseEvent event) {
				WiFiBtn.setCursor(new Cursor(Cursor.HAND_CURSOR));
				labelNotes.setText("Open your WiFi page");
	        }
		};
		WiFiBtn.addMouseListener(WiFiBtnClick);
		
		//Button setting
		//Immagini
		ImageIcon btnSettingsImage = new ImageIcon("Image/Settings.png");
		JLabel btnSettings = new JLabel();
		btnSettings.setIcon(btnSettingsImage);
		btnSettings.setToolTipText("Change settings");
		btnSettings.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				Settings windowSetting = new Settings();
				windowSetting.SetParameter(userFile, mainWindow);
				windowSetting.setVisible(true);	
			}
			// The settings and info labels write no hint, so labelNotes keeps its previous text
			// while they are hovered.
			@Override
			public void mouseEntered(MouseEvent event) {
				btnSettings.setCursor(new Cursor(Cursor.HAND_CURSOR));
	        }
		});

		//Button info
		//Immagini
		ImageIcon btnInfoImage = new ImageIcon("Image/Info.png");
		JLabel btnInfo = new JLabel();
		btnInfo.setIcon(btnInfoImage);
		btnInfo.setToolTipText("About us");
		btnInfo.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				// HTML in the message lets the dialog show the larger heading and bold initials;
				// the version shown is softwareVersion.
				JOptionPane.showMessageDialog(null, "<html>" +
													"<font size='6'>D.M. Design</font><br>" +
													"<a href='http://www.dmboard.example'>www.dmboard.example</a><br>" +
													"Version " + softwareVersion +
													"<br>Copyrigth 2017 - <b><font size='5'>D</font></b>ana Sample, <b><font size='5'>M</font></b>ilo Example </html>",
													"About", JOptionPane.INFORMATION_MESSAGE);
			}
			@Override
			public void mouseEntered(MouseEvent event) {
				btnInfo.setCursor(new Cursor(Cursor.HAND_CURSOR));
	        }
		});
			
		//Lavoro sulle etichette del titolo e delle note
		labelTitle.setForeground(new Color(0, 200, 0));
		labelTitle.setFont(new Font("Arial", Font.BOLD, 20));
		labelTitle.setText("Open or create a new project");
		
		// Nearly opaque black copy of the title in the same grid cell; it is added after
		// labelTitle, so Swing paints it underneath the title.
		labelTitleShadow.setForeground(new Color(0, 0, 0,250));
		labelTitleShadow.setFont(new Font("Arial", Font.BOLD, 20));
		labelTitleShadow.setText(labelTitle.getText());
		
		labelNotes.setForeground(Color.black);
		labelNotes.setFont(new Font("Arial", Font.BOLD, 11));
		
		//Raggruppo i menu'
		GridBagConstraints gbc_OpenFile = new GridBagConstraints();
		// openFile is the only toolbar icon that fills its cell horizontally.
		gbc_OpenFile.anchor = GridBagConstraints.NORTH;
		gbc_OpenFile.fill = GridBagConstraints.HORIZONTAL;
		gbc_OpenFile.insets = new Insets(0, 0, 15, 5);
		gbc_OpenFile.gridx = 1;
		gbc_OpenFile.gridy = 0;
		contentPane.add(openFile, gbc_OpenFile);
		
		// Grid columns run new (0), open (1), save (2), add state (3), compile (4), program (5),
		// app settings (6), store (7), upload (8), WiFi (9), title (10), settings (11) and info
		// (12).
		GridBagConstraints gbc_btnNewProject = new GridBagConstraints();
		gbc_btnNewProject.anchor = GridBagConstraints.NORTHWEST;
		gbc_btnNewProject.insets = new Insets(0, 0, 15, 5);
		gbc_btnNewProject.gridx = 0;
		gbc_btnNewProject.gridy = 0;
		contentPane.add(btnNewProject, gbc_btnNewProject);
		
		GridBagConstraints gbc_btnSaveProject = new GridBagConstraints();
		gbc_btnSaveProject.anchor = GridBagConstraints.NORTHWEST;
		gbc_btnSaveProject.insets = new Insets(0, 0, 15, 5);
		gbc_btnSaveProject.gridx = 2;
		gbc_btnSaveProject.gridy = 0;
		contentPane.add(btnSaveProject, gbc_btnSaveProject);
		
		GridBagConstraints gbc_SeparationLine = new GridBagConstraints();
		gbc_SeparationLine.anchor = GridBagConstraints.NORTHWEST;
		// Same cell as the save icon; the 50 px left inset moves the separator past the icon.
		gbc_SeparationLine.insets = new Insets(0, 50, 15, 5);
		gbc_SeparationLine.gridx = 2;
		gbc_SeparationLine.gridy = 0;
		contentPane.add(separationLine, gbc_SeparationLine);
		
		GridBagConstraints gbc_newState = new GridBagConstraints();
		gbc_newState.anchor = GridBagConstraints.NORTHWEST;
		gbc_newState.insets = new Insets(0, 5, 15, 0);
		gbc_newState.gridx = 3;
		gbc_newState.gridy = 0;
		contentPane.add(newState, gbc_newState);
		
		GridBagConstraints gbc_SeparationLine1 = new GridBagConstraints();
		gbc_SeparationLine1.anchor = GridBagConstraints.NORTHWEST;
		gbc_SeparationLine1.insets = new Insets(0, 55, 15, 5);
		gbc_SeparationLine1.gridx = 3;
		gbc_SeparationLine1.gridy = 0;
		contentPane.add(separationLine1, gbc_SeparationLine1);
		
		GridBagConstraints gbc_compileCode = new GridBagConstraints();
		gbc_compileCode.anchor = GridBagConstraints.NORTHWEST;
		gbc_compileCode.insets = new Insets(0, 5, 15, 0);
		gbc_compileCode.gridx = 4;
		gbc_compileCode.gridy = 0;
		contentPane.add(compileCode, gbc_compileCode);
		
		GridBagConstraints gbc_programBoard = new GridBagConstraints();
		gbc_programBoard.anchor = GridBagConstraints.NORTHWEST;
		gbc_programBoard.insets = new Insets(0, 5, 15, 0);
		gbc_programBoard.gridx = 5;
		gbc_programBoard.gridy = 0;
		contentPane.add(programBoard, gbc_programBoard);
		
		GridBagConstraints gbc_SeparationLine2 = new GridBagConstraints();
		gbc_SeparationLine2.anchor = GridBagConstraints.NORTHWEST;
		gbc_SeparationLine2.insets = new Insets(0, 55, 15, 5);
		gbc_SeparationLine2.gridx = 5;
		gbc_SeparationLine2.gridy = 0;
		contentPane.add(separationLine2, gbc_SeparationLine2);
		
		GridBagConstraints gbc_appSettings = new GridBagConstraints();
		gbc_appSettings.anchor = GridBagConstraints.NORTHWEST;
		gbc_appSettings.insets = new Insets(0, 5, 15, 0);
		gbc_appSettings.gridx = 6;
		gbc_appSettings.gridy = 0;
		contentPane.add(appSettings, gbc_appSettings);
		
		GridBagConstraints gbc_SeparationLine3 = new GridBagConstraints();
		gbc_SeparationLine3.anchor = GridBagConstraints.NORTHWEST;
		gbc_SeparationLine3.insets = new Insets(0, 55, 15, 5);
		gbc_SeparationLine3.gridx = 6;
		gbc_SeparationLine3.gridy = 0;
		contentPane.add(separationLine3, gbc_SeparationLine3);
		
		GridBagConstraints gbc_myStore = new GridBagConstraints();
		gbc_myStore.anchor = GridBagConstraints.NORTHWEST;
		gbc_myStore.insets = new Insets(0, 5, 15, 0);
		gbc_myStore.gridx = 7;
		gbc_myStore.gridy = 0;
		contentPane.add(myStore, gbc_myStore);
		
		GridBagConstraints gbc_storeUpload = new GridBagConstraints();
		gbc_storeUpload.anchor = GridBagConstraints.NORTHWEST;
		gbc_storeUpload.insets = new Insets(0, 5, 15, 0);
		gbc_storeUpload.gridx = 8;
		gbc_storeUpload.gridy = 0;
		contentPane.add(storeUpload, gbc_storeUpload);
		
		GridBagConstraints gbc_WiFiBtn = new GridBagConstraints();
		gbc_WiFiBtn.anchor = GridBagConstraints.NORTHWEST;
		gbc_WiFiBtn.insets = new Insets(0, 5, 15, 0);
		gbc_WiFiBtn.gridx = 9;
		gbc_WiFiBtn.gridy = 0;
		contentPane.add(WiFiBtn, gbc_WiFiBtn);
		
		GridBagConstraints gbc_labelTitle = new GridBagConstraints();
		gbc_labelTitle.anchor = GridBagConstraints.CENTER;
		gbc_labelTitle.insets = new Insets(0, 0, 15, 0);
		gbc_labelTitle.gridx = 10;
		gbc_labelTitle.gridy = 0;
		contentPane.add(labelTitle, gbc_labelTitle);
		
		GridBagConstraints gbc_labelTitleShadow = new GridBagConstraints();
		gbc_labelTitleShadow.anchor = GridBagConstraints.CENTER;
		// The 3 px top and left insets give the shadow its offset from the title.
		gbc_labelTitleShadow.insets = new Insets(3, 3, 15, 0);
		gbc_labelTitleShadow.gridx = 10;
		gbc_labelTitleShadow.gridy = 0;
		contentPane.add(labelTitleShadow, gbc_labelTitleShadow);
		
		GridBagConstraints gbc_btnSettings = new GridBagConstraints();
		gbc_btnSettings.anchor = GridBagConstraints.NORTHEAST;
		gbc_btnSettings.insets = new Insets(0, 0, 15, 0);
		gbc_btnSettings.gridx = 11;
		gbc_btnSettings.gridy = 0;
		contentPane.add(btnSettings, gbc_btnSettings);
		
		GridBagConstraints gbc_btnInfo = new GridBagConstraints();
		gbc_btnInfo.anchor = GridBagConstraints.NORTHEAST;
		gbc_btnInfo.insets = new Insets(0, 0, 15, 0);
		gbc_btnInfo.gridx = 12;
		gbc_btnInfo.gridy = 0;
		contentPane.add(btnInfo, gbc_btnInfo);
		
		//ScrollPane
		GridBagConstraints gbc_scrollPane = new GridBagConstraints();
		gbc_scrollPane.fill = GridBagConstraints.BOTH;
		// Spans all 13 columns so the diagram uses the full window width.
		gbc_scrollPane.gridwidth = 13;
		gbc_scrollPane.gridx = 0;
		gbc_scrollPane.gridy = 1;
		contentPane.add(scrollPane, gbc_scrollPane);
		
		//Barra inferiore
		GridBagConstraints gbc_labelNotes = new GridBagConstraints();
		gbc_labelNotes.anchor = GridBagConstraints.NORTHWEST;
		gbc_labelNotes.gridwidth = 13;
		gbc_labelNotes.gridx = 0;
		gbc_labelNotes.gridy = 2;
		contentPane.add(labelNotes, gbc_labelNotes);
		
		//file option a video
		panelState.setBackground(SystemColor.menu);
        panelState.setEditable(false);
        scrollPane.setViewportView(panelState);
        
        //Lavoro sulla barra inferiore
        try{
			// A value that is not a valid URI is ignored and urlSito keeps its earlier value, null
			// on the first call; the click handler below also swallows any failure to browse.
			urlSito = new URI(userFile.GetUrlSite());
		}
		catch(Exception e1){}
        JLabel labelLink = new JLabel();
		labelLink.setForeground(new Color(0, 0, 255));
		labelLink.setFont(new Font("Arial", Font.BOLD, 15));
		labelLink.setText("www.dmboard.example");
		labelLink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {		
				try{
					Desktop.getDesktop().browse(urlSito);
				}
				catch(Exception e){}
			}
			@Override
			public void mouseEntered(MouseEvent event) {
				labelLink.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}
		});
		
		GridBagConstraints gbc_labelLink = new GridBagConstraints();
		gbc_labelLink.anchor = GridBagConstraints.NORTHEAST;
		// Shares row 2 with labelNotes; anchored NORTHEAST across 12 columns, it sits at the
		// right, clear of the left-aligned hints.
		gbc_labelLink.gridwidth = 12;
		gbc_labelLink.gridx = 0;
		gbc_labelLink.gridy = 2;
		contentPane.add(labelLink, gbc_labelLink);
		
		// Placeholder shown until LoadState draws a diagram: the logo centred in the pane.
		panelState.setText("<table width='100%' height='100%'><tr><td align=center valign=middle><br><br><br><br><br><img src='file:Image/Logo.png'></td></tr></table>");
		
		//Disabilito i menu' che prevederebbero l'apertura del file
		newState.setEnabled(false);
		// These four actions need an open project, so they are disabled and have no listener until
		// LoadState enables them; a disabled lightweight label still receives mouse events, so
		// leaving the listener off is what stops the clicks.
		btnSaveProject.setEnabled(false);
		compileCode.setEnabled(false);
		appSettings.setEnabled(false);
		storeUpload.setEnabled(true);
		// storeUpload's listener is attached here, after the one from the previous CreatePanel
		// call was removed above.
		storeUpload.addMouseListener(storeUploadClick);
		
	}
	
	//Gestione delle chiusura del software
	private void exitOnUserConfirm() 
	{
		//Chiedo prima di chiudere il file corrente se è stato modificato
	      if (fileChange == 1) {
	         // Here Yes means exit without saving; No keeps the window open with the project
	         // unsaved.
	         int reply = JOptionPane.showConfirmDialog(null, "Do you want to exit without saving the current project?", "D.M. Design", JOptionPane.YES_NO_OPTION);
	         //Richiedo se si vuole chiudere il software
	         if (reply == JOptionPane.YES_OPTION) {
	            destroy();
	         }
	      } 
	      else {
	    	  // With no unsaved changes the window is disposed without asking.
	    	  destroy();
	      }	   
	}
	
	//Apertura del file dma e analisi del contenuto
	public void LoadState()
	{
		//-----
		//Settaggio gestori di eventi e attivazione menu' disponibili
		//-----
		
		//Nuovo stato
		newState.setEnabled(true);
		// LoadState enables the project actions and rebuilds the diagram from userFile;
		// updatePanel runs it after every edit, so each listener is removed before being added to
		// keep one copy per label.
		newState.removeMouseListener(newStateClick);
		newState.addMouseListener(newStateClick);
		
		 //Salva progetto
		btnSaveProject.setEnabled(true);
		btnSaveProject.removeMouseListener(saveProjectClick);
		btnSaveProject.addMouseListener(saveProjectClick);
		
		//Compila
		compileCode.setEnabled(true);
		compileCode.removeMouseListener(compileCodeClick);
		compileCode.addMouseListener(compileCodeClick);
		
		appSettings.setEnabled(true);
		appSettings.removeMouseListener(appSettingsClick);
		appSettings.addMouseListener(appSettingsClick);
		
		//-----
		//Lavoro sui diagrammi di flusso
		//-----
		
		panelState.removeAll();
		
		//Prelevo il contenuto del file e le sue righe senza spazi iniziali (ViewState e RemoveState)
		dmaDesignCodeList = userFile.codeList();
		dmaDesignCodeListClean = new ArrayList<String>();
		// Leading whitespace is stripped so ViewState's anchored pattern also finds indented
		// comment lines.
		for (String line : dmaDesignCodeList) dmaDesignCodeListClean.add(line.replaceAll("^\\s*", ""));
		
		//Prelevo la lista degli stati dall'oggetto esterno
		dmaDesignStateList = userFile.stateList();
		dmaDesignStateListPosition = userFile.stateListPosition();
		
		//Prelevo la lista dei commenti
		dmaDesignCommentList = userFile.commentList();
		
		//Preparo la struttura per i diagrammi di flusso
		JTextPane [] stateBlock = new JTextPane[dmaDesignStateList.size()];
		// These arrays are indexed by diagram row, so each listener can find its own label through
		// the captured row index.
		ImageIcon upImage = new ImageIcon("Image/Up.png");
		JLabel [] upButton = new JLabel[dmaDesignStateList.size()];
		ImageIcon downImage = new ImageIcon("Image/Down.png");
		JLabel [] downButton = new JLabel[dmaDesignStateList.size()];
		JTextPane [] shadowsState1 = new JTextPane[dmaDesignStateList.size()];
		JTextPane [] shadowsState2 = new JTextPane[dmaDesignStateList.size()];
		
		ImageIcon deleteStateImage = new ImageIcon("Image/DeleteState.png");
		JLabel [] deleteState = new JLabel[dmaDesignStateList.size()];
		ImageIcon modifyStateImage = new ImageIcon("Image/ModifyState.png");
		JLabel [] modifyState = new JLabel[dmaDesignStateList.size()];
		ImageIcon copyStateImage = new ImageIcon("Image/CopyState.png");
		JLabel [] copyState = new JLabel[dmaDesignStateList.size()];
		
		//Variabili di appoggio
		int marginLeft = 10;
		// Layout constants in pixels; every x position below is a sum of them, e.g. the state box
		// starts at 10 + 3*10 + 40 + 40 + 40 + 25 = 185.
		int marginTop = 0;
		// A state box is at least 60 px tall even with few or no jumps.
		int minStateHeight = 60;
		int stateWidth = 300;
		int stateSpace = 10;
		int shadowsWidth = 5;
		int arrowWidth = 46;
		int marginArrow = 2;
		int upDownWidth = 25;
		int upDownHeight = 20;
		int copyWidth = 40;
		int modifyWidth = 40;
		int deleteWidth = 40;
		int marginButton = 10;
		int jumpHeight = 30;
		int jumpWidth = 250;
		int jumpSpace = 10;
		String spaceText = "";
		// marginTopTot is the running y coordinate of the diagram; marginTopPrec is the top of the
		// state currently being drawn.
		int marginTopTot = 0;
		int marginTopPrec = 0;
		
		//Ciclo Stati
		for (int indexState = 0; indexState < dmaDesignStateList.size(); indexState++)
		{
			//Posizione dello stato da visualizzare in questa riga
			int indexStatePosition = (int) dmaDesignStateListPosition.get(indexState).longValue();
			
			//Memorizzo l'indice temporaneo
			final int tempIndexState = indexState;
			
			//Definisco marginTop
			marginTopTot+=stateSpace;
			// Each state starts 10 px below the previous state's bottom edge.
			marginTopPrec = marginTopTot;
			
			//Richiamo liste
			//Lista Jump
			dmaDesignStateJumpList = userFile.stateJumpList();
			
			//Tipo di comando Jump
			dmaDesignStateJumpListType = userFile.stateJumpListType();
			
			//Preparo la struttura per i diagrammi di flusso dei Jump
			JTextPane [] stateJumpBlock = new JTextPane[dmaDesignStateJumpList.get(dmaDesignStateList.get(indexStatePosition)).size()];
			// Jump entries are looked up by state name, so every name in the state list must be a
			// key of both jump maps.
			JTextPane [] shadowsJump1 = new JTextPane[dmaDesignStateJumpList.get(dmaDesignStateList.get(indexStatePosition)).size()];
			JTextPane [] shadowsJump2 = new JTextPane[dmaDesignStateJumpList.get(dmaDesignStateList.get(indexStatePosition)).size()];
			
			//Ciclo Jump
			for (int indexJumpList = 0; indexJumpList < dmaDesignStateJumpList.get(dmaDesignStateList.get(indexStatePosition)).size(); indexJumpList++)
			{
				//Definisco gli shift in caso di goto o wait condition inline
				int shiftBlock = 0;
				int shiftMarginTopTot = 0;
				
				//Determino se si tratta di un goto wait cond o goto normale
				
				//Goto normale o wait cond
				shiftBlock = (Integer.parseInt(dmaDesignStateJumpListType.get(dmaDesignStateList.get(indexStatePosition)).get(indexJumpList)) - 1)*(jumpWidth+arrowWidth+(marginArrow * 2)+shadowsWidth);
				// shiftBlock is (type - 1) * (250 + 46 + 2*2 + 5) = (type - 1) * 305 px, so type 1
				// gives 0 and type 2 gives 305; a shifted jump is also raised by 40 px, one jump
				// row, so it lands beside the jump above it instead of on a new row.
				if(shiftBlock > 0) shiftMarginTopTot = jumpHeight+jumpSpace;
				
				//Block
				stateJumpBlock[indexJumpList] = new JTextPane();
				stateJumpBlock[indexJumpList].setContentType("text/html");
				stateJumpBlock[indexJumpList].setBackground(new Color(253,0,0,100));
				stateJumpBlock[indexJumpList].setText("<font face='Arial'><strong>"+dmaDesignStateJumpList.get(dmaDesignStateList.get(indexStatePosition)).get(indexJumpList)+"</strong></font>");
				stateJumpBlock[indexJumpList].setEditable(false);
				// Jump boxes start at x = 540 + shiftBlock: right of the state box (185 + 300),
				// its 5 px shadow and the 46 px arrow with 2 px margins on each side.
				stateJumpBlock[indexJumpList].setBounds(shiftBlock + marginLeft + (marginButton*3) + copyWidth + modifyWidth + deleteWidth + upDownWidth + stateWidth + shadowsWidth + arrowWidth + (marginArrow * 2), marginTop + marginTopTot - shiftMarginTopTot, jumpWidth, jumpHeight);
				
				//Freccia Jump
				JTextPane arrow = new JTextPane();
				arrow.setBackground(new Color(0,0,0));
				// A 1 px high black pane at the jump box's mid-height serves as the arrow line,
				// from x = 492 + shiftBlock.
				arrow.setBounds(shiftBlock + marginLeft + (marginButton*3) + copyWidth + modifyWidth + deleteWidth + upDownWidth + stateWidth + shadowsWidth + marginArrow, marginTop + marginTopTot + jumpHeight / 2 - shiftMarginTopTot, arrowWidth, 1);
				
				//shadowsJump1 e 2
				shadowsJump1[indexJumpList] = new JTextPane();
				shadowsJump1[indexJumpList].setBackground(new Color(0,0,0));
				// Right shadow, 5 px wide at x = 790 + shiftBlock and 5 px lower than the box;
				// with the bottom shadow below, offset 5 px right, it forms a drop shadow.
				shadowsJump1[indexJumpList].setBounds(shiftBlock + marginLeft + (marginButton*3) + copyWidth + modifyWidth + deleteWidth + upDownWidth + stateWidth + shadowsWidth + arrowWidth + (marginArrow * 2) + jumpWidth, marginTop + shadowsWidth + marginTopTot - shiftMarginTopTot, shadowsWidth, jumpHeight);
				
				shadowsJump2[indexJumpList] = new JTextPane();
				shadowsJump2[indexJumpList].setBackground(new Color(0,0,0));
				shadowsJump2[indexJumpList].setBounds(shiftBlock + marginLeft + (marginButton*3) + copyWidth + modifyWidth + deleteWidth + upDownWidth + stateWidth + shadowsWidth + arrowWidth + (marginArrow * 2) + shadowsWidth, marginTop + marginTopTot + jumpHeight - shiftMarginTopTot, jumpWidth, shadowsWidth);
				
				//Aggiungo gli elementi nel pannello
				panelState.add(arrow);
				panelState.add(stateJumpBlock[indexJumpList]);
				panelState.add(shadowsJump1[indexJumpList]);
				panelState.add(shadowsJump2[indexJumpList]);
				
				//Aggiungo la dimensione se si tratta di un goto normale
				if(shiftBlock == 0) marginTopTot += jumpHeight + jumpSpace;
			}
			
			//Topmargin
			marginTopTot -= jumpSpace;
			
			// After the trailing 10 px jump gap is removed, the minimum height is enforced: one
			// normal jump takes the bottom from P to P + 40, back to P + 30, then up to P + 60;
			// three jumps reach P + 110, which stays.
			if((marginTopTot-marginTopPrec)<minStateHeight)
			{
				marginTopTot = marginTopPrec+minStateHeight;
			}
			
			// List index of this state, used by the name-based actions, while up and down work
			// with the row index.
			int tempIndexStatePosition = indexStatePosition;
			
			//Creo lo stato + button up-down
			upButton[indexState] = new JLabel();
			// Up arrow at the top of the state box and down arrow flush with its bottom, both in
			// the 25 px column at x = 160.
			upButton[indexState].setBounds(marginLeft + (marginButton*3) + copyWidth + modifyWidth + deleteWidth, marginTop + marginTopPrec, upDownWidth, upDownHeight);
			upButton[indexState].setIcon(upImage);
			upButton[indexState].setToolTipText("Move the state upward");
			upButton[indexState].addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent event) {
					fileChange = 1;
					// moveUpState receives the diagram row, not the state's list index.
					userFile.moveUpState(tempIndexState);
					updatePanel();
				}
				@Override
				public void mouseEntered(MouseEvent event) {
					upButton[tempIndexState].setCursor(new Cursor(Cursor.HAND_CURSOR));
					labelNotes.setText("Move the state upward");
		    	}
			});
			
			downButton[indexState] = new JLabel();
			downButton[indexState].setBounds(marginLeft + (marginButton*3) + copyWidth + modifyWidth + deleteWidth, marginTop + marginTopTot-upDownHeight, upDownWidth, upDownHeight);
			downButton[indexState].setIcon(downImage);
			downButton[indexState].setToolTipText("Move the state downward");
			downButton[indexState].addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent event) {
					fileChange = 1;
					userFile.moveDownState(tempIndexState);
					updatePanel();
				}
				@Override
				public void mouseEntered(MouseEvent event) {
					downButton[tempIndexState].setCursor(new Cursor(Cursor.HAND_CURSOR));
					labelNotes.setText("Move the state downward");
				}
			});
			
			stateBlock[indexState] = new JTextPane();
			stateBlock[indexState].setContentType("text/html");
				
			//Preparo il nome del valore dello stato
			stateBlock[indexState].setBackground(new Color(0,131,239,150));
			// Name in bold with the comment on a second line; both lists are read at the state's
			// list index.
			stateBlock[indexState].setText("<font face='Arial' color='#000000'><strong>"+dmaDesignStateList.get(indexStatePosition)+"</strong>" + "<br>&nbsp;&nbsp;&nbsp;&nbsp;" + dmaDesignCommentList.get(indexStatePosition) + "</font>");
			stateBlock[indexState].setEditable(false);
			// The box spans the state's full height, from marginTopPrec to the bottom computed
			// from its jumps.
			stateBlock[indexState].setBounds(marginLeft + (marginButton*3) + copyWidth + modifyWidth + deleteWidth + upDownWidth, marginTop + marginTopPrec, stateWidth, marginTopTot - marginTopPrec);
			stateBlock[indexState].addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent event) {
					fileChange = 1;
					// Clicking a state opens its code window and marks the project changed.
					LoadInternalState(dmaDesignStateList.get(tempIndexStatePosition));
				}
				@Override
				public void mouseEntered(MouseEvent event) {
					
					stateBlock[tempIndexState].setCursor(new Cursor(Cursor.HAND_CURSOR));
					labelNotes.setText("Click to open the state");
		    	}
			});
			
			//Defisco ombreggiatura
			shadowsState1[indexState] = new JTextPane();
			shadowsState1[indexState].setBackground(new Color(0,0,0));
			// Drop shadow: a 5 px strip on the right starting 5 px down, and a 5 px strip along
			// the bottom starting 5 px right.
			shadowsState1[indexState].setBounds(marginLeft + (marginButton*3) + copyWidth + modifyWidth + deleteWidth + upDownWidth + stateWidth, marginTop + shadowsWidth + marginTopPrec, shadowsWidth, marginTopTot - marginTopPrec);
			shadowsState2[indexState] = new JTextPane();
			shadowsState2[indexState].setBackground(new Color(0,0,0));
			shadowsState2[indexState].setBounds(marginLeft + (marginButton*3) + copyWidth + modifyWidth + deleteWidth + upDownWidth + shadowsWidth, marginTop + marginTopTot, stateWidth, shadowsWidth);
			
			//copy button
			copyState[indexState] = new JLabel();
			copyState[indexState].setIcon(copyStateImage);
			// Copy, modify and delete buttons stand left of the up/down column at x = 10, 60 and
			// 110, each as tall as the state box.
			copyState[indexState].setBounds(marginLeft, marginTop + marginTopPrec, copyWidth, marginTopTot-marginTopPrec);
			copyState[indexState].setToolTipText("Copy the state");
			
			// String.matches tests the whole name, so only a state named exactly global gets these
			// buttons disabled, and with no listener they do nothing when clicked.
			if(dmaDesignStateList.get(indexStatePosition).matches("global")) copyState[indexState].setEnabled(false);
			else
			{
				copyState[indexState].addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent event) {
						fileChange = 1;
						// CopyState takes the state's position in the code, looked up by name in
						// stateCodePosition and narrowed from Long to int.
						userFile.CopyState((int) userFile.stateCodePosition().get(dmaDesignStateList.get(tempIndexStatePosition)).longValue());
						updatePanel();
					}
					@Override
					public void mouseEntered(MouseEvent event) {
						copyState[tempIndexState].setCursor(new Cursor(Cursor.HAND_CURSOR));
						labelNotes.setText("Copy the state");
			    	}
				});
			}
			
			//modify button
			modifyState[indexState] = new JLabel();
			modifyState[indexState].setIcon(modifyStateImage);
			modifyState[indexState].setBounds(marginLeft + marginButton + copyWidth, marginTop + marginTopPrec, modifyWidth, marginTopTot-marginTopPrec);
			modifyState[indexState].setToolTipText("Modify the name and the comment of the state");
			
			if(dmaDesignStateList.get(indexStatePosition).matches("global")) modifyState[indexState].setEnabled(false);
			else
			{
				modifyState[indexState].addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent event) {
						fileChange = 1;
						userFile.ModifyState(dmaDesignStateList.get(tempIndexStatePosition));
						updatePanel();
					}
					@Override
					public void mouseEntered(MouseEvent event) {
						modifyState[tempIndexState].setCursor(new Cursor(Cursor.HAND_CURSOR));
						labelNotes.setText("Modify the name and the comment of the state");
			    	}
				});
			}
			
			//delete button
			deleteState[indexState] = new JLabel();
			deleteState[indexState].setIcon(deleteStateImage);
			deleteState[indexState].setBounds(marginLeft + (2 * marginButton) + modifyWidth + copyWidth, marginTop + marginTopPrec, deleteWidth, marginTopTot-marginTopPrec);			
			deleteState[indexState].setToolTipText("Delete state");
			
			if(dmaDesignStateList.get(indexStatePosition).matches("global")) deleteState[indexState].setEnabled(false);
			else
			{
				deleteState[indexState].addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent event) {
						fileChange = 1;
						// Removal from the diagram goes through DMFileExtract, unlike the private
						// RemoveState used by ViewState's delete buttons.
						userFile.RemoveState(dmaDesignStateList.get(tempIndexStatePosition));
						updatePanel();
					}	
					@Override
					public void mouseEntered(MouseEvent event) {
						deleteState[tempIndexState].setCursor(new Cursor(Cursor.HAND_CURSOR));
						labelNotes.setText("Delete state");
			    	}
				});
			}
			
			//Aggiungo gli elementi nel pannello
			//Block e shadows
			panelState.add(stateBlock[indexState]);
			panelState.add(shadowsState1[indexState]);
			panelState.add(shadowsState2[indexState]);
			
			//Copy - modify - delete
			panelState.add(copyState[indexState]);
			panelState.add(modifyState[indexState]);
			panelState.add(deleteState[indexState]);
			
			//Up and down
			panelState.add(upButton[indexState]);
			panelState.add(downButton[indexState]);
		}
				
		//Aggiusto la init label
		spaceText = "<div width='500px' height='"+((marginTopTot-160)/2)+"px'></div>" +
					"<p align='center'>" +
					"<img src='file:Image/Logo.png'>" +
					"</p>"+
					"<div width='500px' height='"+((marginTopTot-160)/2)+"px'></div>";
		
		// The HTML spaces the logo with two empty divs of (marginTopTot - 160) / 2 px each, e.g.
		// 160 px for a 480 px diagram, so the document height grows with the diagram drawn by the
		// child panes.
		panelState.setText(spaceText);
		
	}

	//Genero un nuovo progetto
	public void CreateNewProject()
	{
		//Seleziono la directory dove andrà salvato il progetto
		JFileChooser fileChooser = new JFileChooser();
		// Only a directory is chosen here; the file name comes from the next prompt.
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (fileChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
		{
			//Interrogo l'utente per ottenere il nome del progetto
			String projectName = JOptionPane.showInputDialog(null, "Enter project name : ", "New project - D.M. Design", JOptionPane.INFORMATION_MESSAGE);
			
			// Cancelling the name prompt returns null and aborts; an empty name is accepted and
			// gives a file named .dma.
			if(projectName == null) return;
			
			//Definisco i file con il giusto path
			openedFile = new File(fileChooser.getSelectedFile(), projectName + ".dma");
			// createNewFile leaves an existing file of that name in place rather than failing.
			try{
				//Creo il nuovo file vuoto
				openedFile.createNewFile();
				
				//Carico il pannello dMA Design
				ViewState();
				
				//Scrivo il vero global state ed ultimo stato
				textNewState.setText("global");
				// ViewState has already run LoadState, which fills the state list that
				// CreateNewState checks for duplicates.
				textNewCommentState.setText("global state");
				
				//Aggiungo il global state
				CreateNewState();
				
				//Pulisco le textbox per l'uso futuro
				textNewState.setText("");
				textNewCommentState.setText("");
			}
			catch(Exception e){
				// Any failure, including one while loading the new panel, is shown in an error
				// dialog.
				JOptionPane.showMessageDialog(null, "Error: "+e.getMessage(), "D.M. Design", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	//Visualizzazione pannello dma design
	public void ViewState()
	{
		//Ripulisco il contentPane
		contentPane.removeAll();
		
		//Creo nuovamente la barra principale
		CreatePanel();
		
		//Carico la lista funzioni
		LoadState();
		
		//Preparo i putsanti di Apri Stato
		JTextPane [] OpenState = new JTextPane[dmaDesignStateList.size()];
		// ViewState rebuilds the whole window: CreatePanel and LoadState recreate the toolbar and
		// diagram, then per-state name panes, black backing panels and delete buttons are added
		// with fixed bounds, rows 45 px apart from y = 33.
		JPanel [] BackgroundOpenState = new JPanel[dmaDesignStateList.size()];
		JButton [] DeleteState = new JButton[dmaDesignStateList.size()];
		
		for (int dmaStateIdx = 0; dmaStateIdx < dmaDesignStateList.size(); dmaStateIdx++)
		{
			//Cerco il commento relativo alla funzione
			String Commento = "";
			
			// The last matching comment line wins, and the text after the marker, without leading
			// spaces, becomes the comment; the state name goes into the pattern unchanged, so
			// regex characters in it are interpreted.
			for (int dmaCodeListIdx = 0; dmaCodeListIdx < dmaDesignCodeListClean.size(); dmaCodeListIdx++)
			{
				if(dmaDesignCodeListClean.get(dmaCodeListIdx).matches("^//"+dmaDesignStateList.get(dmaStateIdx)+":.*$"))
				{
					Commento = dmaDesignCodeListClean.get(dmaCodeListIdx).split("//"+dmaDesignStateList.get(dmaStateIdx)+":")[1];
					//Elilmino gli spazi
					Commento = Commento.replaceAll("^\\s*", "");
				}
			}
			
			final String StateName = dmaDesignStateList.get(dmaStateIdx);
			final int InternalIndex = dmaStateIdx;
			
			//Creo il panel che farà da sfondo
			BackgroundOpenState[dmaStateIdx] = new JPanel();
			BackgroundOpenState[dmaStateIdx].setBackground(new Color(0,0,0));
			// The backing panel sits 4 px right of and below the name pane, e.g. (14, 37) against
			// (10, 33) for the first state.
			BackgroundOpenState[dmaStateIdx].setBounds(14, 37+45*dmaStateIdx, 300, 40);
			BackgroundOpenState[dmaStateIdx].addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent arg0) {
					// Opening a state also rebuilds the window afterwards.
					LoadInternalState(StateName);
					ViewState();
				}
				
				@Override
				public void mouseEntered(MouseEvent arg0) {
					BackgroundOpenState[InternalIndex].setCursor(new Cursor(Cursor.HAND_CURSOR));
				}
			});
			
			OpenState[dmaStateIdx] = new JTextPane();
			OpenState[dmaStateIdx].setContentType("text/html");
			OpenState[dmaStateIdx].setBackground(SystemColor.activeCaption);
			OpenState[dmaStateIdx].setText(dmaDesignStateList.get(dmaStateIdx) + "<br>&nbsp;&nbsp;&nbsp;&nbsp;<strong>" + Commento + "</strong>");
			OpenState[dmaStateIdx].setEditable(false);
			OpenState[dmaStateIdx].setBounds(10, 33+45*dmaStateIdx, 300, 40);
			OpenState[dmaStateIdx].addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent arg0) {
					LoadInternalState(StateName);
					ViewState();
				}
				
				@Override
				public void mouseEntered(MouseEvent arg0) {
					OpenState[InternalIndex].setCursor(new Cursor(Cursor.HAND_CURSOR));
				}
			});
			
			//Bottone rimuovi stato
			DeleteState[dmaStateIdx] = new JButton("Delete State");
			DeleteState[dmaStateIdx].setBounds(510, 33+45*dmaStateIdx, 150, 15);
			
			// Only a state named exactly global gets a disabled delete button.
			if(dmaDesignStateList.get(dmaStateIdx).matches("global")) DeleteState[dmaStateIdx].setEnabled(false);
			else
			{
				DeleteState[dmaStateIdx].addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// The private RemoveState rewrites the file itself from the cached code
						// lines.
						RemoveState(StateName);
					}
				});
			}
		}
		
		//Inserisco i bottoni e le textbox per la creazione di un nuovo stato
		textNewState.setBounds(300, 33+45*dmaDesignStateList.size(), 162, 23);
		contentPane.add(textNewState);
		textNewState.setColumns(10);
		
		// The name and comment fields for a new state sit below the last row, 25 px apart.
		textNewCommentState.setBounds(300, (33+45*dmaDesignStateList.size()+25), 162, 23);
		contentPane.add(textNewCommentState);
		textNewCommentState.setColumns(10);
		
		JButton NewState = new JButton("Create New State");
		NewState.setBounds(470, 33+45*dmaDesignStateList.size(), 200, 30);
		NewState.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// Runs the private CreateNewState, which reads the two fields above.
				CreateNewState();
			}
		});
		contentPane.add(NewState);
		
		//Aggiorno il contentPane
		contentPane.repaint();
		
		//Aggiungo i pannelli di sfondo e i bottoni di cancellazione
		for (int dmaStateIdx = 0; dmaStateIdx < dmaDesignStateList.size(); dmaStateIdx++)
		{
			contentPane.add(BackgroundOpenState[dmaStateIdx]);	
			contentPane.add(DeleteState[dmaStateIdx]);
		}
		
		//Aggiorno il contentPane
		contentPane.repaint();
		
		//Attesa
		try {
			// Pauses the calling thread 100 ms before the name panes are added; on the event
			// thread this also holds off painting for that time.
			Thread.sleep(100);}
		catch (InterruptedException e1) {
		}
		
		//Aggiungo i nomi degli stati
		for (int i = 0; i < dmaDesignStateList.size(); i++)
		{
			// Name panes are added last, after the backing panels and delete buttons.
			contentPane.add(OpenState[i]);
		}
		
		//Aggiorno il contentPane
		contentPane.repaint();	
	}
	
	//Rimuovo lo stato dal file dma
	private void RemoveState(String NomeStato)
	{
		// Stato is 1 while the lines of the state being removed are skipped.
		int Stato = 0;
		BufferedWriter fbw = null;
		
		try{
			// Truncates the open file and writes back each kept line of dmaDesignCodeList as
			// cached by the last LoadState.
			FileWriter fstream = new FileWriter(openedFile.getPath(),false); 
			fbw = new BufferedWriter(fstream);
			
			for (int dmaCodeListIdx = 0; dmaCodeListIdx < dmaDesignCodeList.size(); dmaCodeListIdx++)
			{
				//Cutto la riga nel caso di commenti a destra
				String line = dmaDesignCodeList.get(dmaCodeListIdx).split(";")[0];
				
				// Only the part before the first ';' is tested, with line breaks and surrounding
				// whitespace removed; the original untrimmed line is what gets written.
				line = line.replaceAll("(\\r\\n|\\r|\\n)", "");
				line = line.replaceAll("^\\s*", "").replaceAll("\\s*$", "");
				
				// A line is kept while not skipping unless it is the header (the whole trimmed
				// line equals '-' plus the name) or the '//name:' comment; the comment is dropped
				// without starting the skip.
				if ((!line.matches("^-"+NomeStato)) && (Stato == 0) && (!line.matches("^//"+NomeStato+":.*$")))
				{
					//Rientro nella scrittura
					fbw.write(dmaDesignCodeList.get(dmaCodeListIdx));
					fbw.newLine();
				}
				else
				{
					// Example for name B: '//B: x' is dropped, '-B' sets Stato to 1, '{' and the
					// body are dropped, and the first line that trims to '}' sets Stato back to 0
					// and is dropped too; '-B2' fails the whole-line test above and is kept.
					if (line.matches("^-"+NomeStato+".*$"))
					{
						//Trovato lo stato da cancellare! stacco e stoppo la scrittura
						Stato = 1;
					}
					else
					{
						//Controllo se deve ricominciare la scrittura
						if(line.matches("}"))
						{
							//Finito il cut
							Stato = 0;
						}
					}
				}
			}
			
			// The file is closed before SimpleThread is started with this window.
			fbw.close();
			
			SimpleThread t = new SimpleThread(this);
			t.start();
		}
		catch (Exception e){
			//Chiudo il file anche in caso di errore e mostro l'errore
			try { if (fbw != null) fbw.close(); } catch (IOException e1) {}
			// The writer is closed on failure too, so the handle is released, and an error while
			// closing it is ignored.
			JOptionPane.showMessageDialog(null, "Error: "+e.getMessage(), "D.M. Design", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	private void LoadInternalState(String argomento)
	{
		// Configures a new code window for one state: the file handler, state list, state name and
		// this frame as parent are set before LoadCommandButton and LoadCode run.
		DMCodeWindow CodeWindow = new DMCodeWindow(); 
		CodeWindow.FileCode(userFile);
		CodeWindow.StateList(dmaDesignStateList);
		CodeWindow.FileArgument(argomento);
		CodeWindow.NameFatherWindow(this);
		CodeWindow.LoadCommandButton();
		CodeWindow.LoadCode();
		
		//Apertura della nuova finestra
		CodeWindow.setVisible(true);
		
		//Aggiorno panel
		panelState.repaint();
	}
	
	//Controllo la versione del software
	private void ControlVersion(){
		
		// ControlVersion starts the online version check: the page is loaded into htmlPane and a
		// 500 ms timer polls its text until a version tag appears.
		htmlPane = new JEditorPane();
		HTMLEditorKit kit = new HTMLEditorKit();
		htmlPane.setEditorKit(kit);
		
		try{
			// With an HTML editor kit, setPage can load the page in the background, which is why
			// its text is polled rather than read here; a bad address or failed load is ignored,
			// and the timer then keeps polling until the window closes.
			htmlPane.setPage(new URL(userFile.GetUrlStore()+"Version.php"));
		}
		catch(Exception e1){}
		
		//Preparo timer
		timerReadVersion = new Timer(500, new ActionListener() { 
           public void actionPerformed(ActionEvent e) {
        	   try{     		   
	        		   String dmDesignVersion = "";
	        		   
	        		   // The timer stops on the first tick that finds '<version ' in the text;
	        		   // until then each tick does nothing.
	        		   if(htmlPane.getText().indexOf("<version ") != -1)
	        		   {
	        			   //Ferma il timer
	        			   timerReadVersion.stop();
	        			   // Takes the text between the first 'parameter=' and the next '>', with
	        			   // double quotes removed; for example parameter="0.9"> yields 0.9.
	        			   dmDesignVersion = (htmlPane.getText().split("parameter="))[1].split(">")[0].replaceAll("\"", "");
	        			   
	        			   //Controllo se la versione non è aggiornata
	        			   if(!dmDesignVersion.matches(softwareVersion))
	        			   {
	        				   // softwareVersion is used as a regular expression that must match
	        				   // the whole fetched string, and any mismatch offers the download
	        				   // page, whether the fetched version is newer or older.
	        				   int reply = JOptionPane.showConfirmDialog(null,
	        				   									"<html><font size='4'><b>A New DMDesign version is available! " +
	        				   									"Do you want to download it?</b></font><br>" +
	        				   									"<font size='2'>Current version: " + softwareVersion +
	        				   									"<br>New version: " + dmDesignVersion + "</font></html>",
	        						   							"D.M. Design", JOptionPane.YES_NO_OPTION);
	        				   if(reply == JOptionPane.YES_OPTION)
	        				   {
	        					   try{
	        						   // The download address is built from the same store base as
	        						   // the version page.
	        						   URI linkWeb = URI.create(userFile.GetUrlStore()+"dmBoard/download/?lang=en");
			        				   //Prova a lanciare il browser
			        				   if (Desktop.isDesktopSupported()) {
			        					   //Apre l'indirizzo link
			        					   Desktop.getDesktop().browse(linkWeb);
			        				   }
			        				   else
			        				   {
			        					   //se desktop non supportato
			        					   System.out.println("Awt Desktop is not supported!");
			        				   }
	        					   }
	        					   catch(Exception e1){}
	        				   }
	        			   }
	        			   else
	        			   {
	        				   System.out.print("true");
	        			   }
	        		   }
	        		   
        		   }
        		   catch(Exception err){
        			   // Errors in a tick are printed; the timer keeps running unless it was
        			   // already stopped in that tick.
        			   System.out.println("ERROR: "+err.getMessage());
        			   err.printStackTrace();
        		   }
           }
		});
   	   timerReadVersion.start();
		
	}
	
	//Refresh del pannello
	private void updatePanel() {
	    // The scroll offset is captured before the rebuild, because LoadState replaces the pane's
	    // content.
	    final int scrollValue = scrollPane.getVerticalScrollBar().getValue(); 
	    Runnable run2 =
	        new Runnable(){
	            public void run() {
	            	scrollPane.getVerticalScrollBar().setValue(scrollValue);
	            }
	    };
	    Runnable run1 =
	        new Runnable(){
	            public void run() {
	                LoadState();
	                // The restore is queued again instead of run directly, so it comes after the
	                // events posted while LoadState rebuilt the pane, which could otherwise reset
	                // the offset.
	                SwingUtilities.invokeLater(run2);
	            }
	    };
	    // Both steps go through the event queue, so a call from a click handler returns before the
	    // diagram is rebuilt.
	    SwingUtilities.invokeLater(run1);
	}
	
	private void CreateNewState()
	{
		//Creo nuovo stato
		int Esci = 0;
		
		//Cerco se ci sono clash di funzioni
		for (int dmaStateIdx = 0; dmaStateIdx < dmaDesignStateList.size(); dmaStateIdx++)
		{
			// The typed name is used as a regular expression over each existing name, so a plain
			// name clashes only when it equals one; the loop needs the state list from an earlier
			// LoadState.
			if(dmaDesignStateList.get(dmaStateIdx).matches(textNewState.getText()))
			{
				Esci = 1;
			}
		}
		
		if(Esci == 0)
		{
			// An empty name is refused with a warning; this check runs only after the clash test.
			if(!(textNewState.getText().length() == 0))
			{
				try{
					// Opens the project file in append mode, so the new state is added at the end.
					FileWriter fstream = new FileWriter(openedFile.getPath(),true); 
					BufferedWriter fbw = new BufferedWriter(fstream);
					
					fbw.newLine();
					// Layout written: a '//name: comment' line, the '-name' header, and braces
					// around three section markers; RemoveState and ViewState look for exactly
					// these comment and header forms.
					fbw.write("//"+textNewState.getText()+": "+textNewCommentState.getText());
					fbw.newLine();
					fbw.write("-"+textNewState.getText());
					fbw.newLine();
					fbw.write("{");
					fbw.newLine();
					fbw.write("\t//#Variables");
					fbw.newLine();
					fbw.write("\t//#Output");
					fbw.newLine();
					fbw.write("\t//#Input");
					fbw.newLine();
					fbw.write("}");				
					fbw.newLine();
					fbw.close();
				}
				catch (Exception e){
					JOptionPane.showMessageDialog(null, "Error: "+e.getMessage(), "D.M. Design", JOptionPane.ERROR_MESSAGE);
				}
				
				//Faccio solo un refresh dell'editor grafico
				SimpleThread t = new SimpleThread(this);     
				// The thread is started after the write attempt even when it failed and an error
				// was shown.
				t.start();
			}
			else
			{
				JOptionPane.showMessageDialog(null,"Insert State Name!", "Warning Message!", JOptionPane.WARNING_MESSAGE);
			}
		}
		else
		{
			JOptionPane.showMessageDialog(null,"The State Name alredy exist, please change it!", "Warning Message!", JOptionPane.WARNING_MESSAGE);
		}
	}
	
	public void SetProgramTitle(String title)
	{
		// Other windows use this to show a project name; both labels change together so the shadow
		// matches.
		labelTitle.setText(title);
		labelTitleShadow.setText(title);
	}
	
	public void destroy() {
		// Hides and releases this frame; the close handler reaches it through exitOnUserConfirm.
		setVisible(false);
		dispose();
	}
	
	public void setSerialComm(DMSerialCommLib serialCommInt)
	{
		// Compile and program clicks read this field when they happen, so programmer windows
		// opened afterwards use the new serial link.
		serialComm = serialCommInt;
	}
}
