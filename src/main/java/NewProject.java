/*
 * A Swing window that collects the settings for a new project: a file name, a numeric version, an
 * app name and description, a GSM choice, and an optional PNG image and PDF manual. SetParameter
 * has to be called before Create is clicked, because the Create handler uses the workspace path,
 * file handler and main window that it stores. Key listeners trim disallowed characters from two
 * fields after each keystroke, and ControlFields stops creation while any of the four text fields
 * is empty. The files picked with the two choosers are kept in fields until Create passes them on,
 * after which the window disposes itself.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;

public class NewProject extends JFrame{

	private JPanel contentPane;
	private JLabel labelImage;
	private JTextField fileName;
	private JTextField version;
	private JTextField appName;
	private JTextPane appDescription;
	/**
	 * Like projectWindow and compilerEngine, this stays null until SetParameter supplies it.
	 */
	private DMFileExtract userFile;
	private DMDesignGUI projectWindow;
	private File openedFile;
	/**
	 * Null until an image is chosen; Create passes it to SaveNewProject as it is, so null reaches
	 * that call when nothing was picked.
	 */
	private File imageFile;
	private File attachFile;
	private DMCompiler compilerEngine = null;
	/**
	 * Joined directly to the file name with no separator added: a workspace of "W/" and a base
	 * name of "pump-Rev3" give "W/pump-Rev3.dms".
	 */
	private String workspace;
	private JRadioButton gsmButtonNo;
	private JRadioButton gsmButtonYes;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Builds and shows the frame on the event dispatch thread; any exception from the
		// constructor is printed, and then no window appears.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					NewProject frame = new NewProject();
					frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the frame.
	 */
	public NewProject() {
		setIconImage(Toolkit.getDefaultToolkit().getImage("Image\\DM_Favicon.jpg"));
		// With no close action at the start, the windowClosing listener below chooses dispose, so
		// closing this window releases only this frame and does not end the program.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {	
				// Puts the caret in the first field as soon as the window is shown.
				fileName.requestFocus();
			}
			
			public void windowClosing(WindowEvent winEvt) {
				// JFrame runs the listeners before it applies the close operation, so the
				// switch to dispose takes effect on the first click on the close button.
				setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			}
		});
		
		setTitle("D.M. Design - New Project");
		setBounds(100, 100, 515, 400);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPane.setLayout(new BorderLayout(0, 0));
		setContentPane(contentPane);

		// Three columns and three rows: 18 px margins at left and right, a 40 px title row and a
		// 15 px bottom row, with weight 1 on the middle cell so that it takes all the extra space.
		GridBagLayout gbl_contentPane = new GridBagLayout();
		gbl_contentPane.columnWidths = new int[]{18, 0, 18};
		gbl_contentPane.rowHeights = new int[]{40, 0, 15};
		gbl_contentPane.columnWeights = new double[]{0.0, 1.0, 0.0};
		gbl_contentPane.rowWeights = new double[]{0.0, 1.0, 0.0};
		contentPane.setLayout(gbl_contentPane);
		
		JLabel labelTitle = new JLabel();
		JLabel labelTitleShadow = new JLabel();
		
		labelTitle.setForeground(new Color(0, 200, 0));
		labelTitle.setFont(new Font("Arial", Font.BOLD, 20));
        labelTitle.setText("Create new project");
        // A near-opaque black copy of the title sits in the same cell to act as a drop shadow.
        labelTitleShadow.setForeground(new Color(0, 0, 0, 250));
        labelTitleShadow.setFont(new Font("Arial", Font.BOLD, 20));
        labelTitleShadow.setText(labelTitle.getText());
        GridBagConstraints gbc_LabelTitle = new GridBagConstraints();
        gbc_LabelTitle.anchor = GridBagConstraints.CENTER;
        gbc_LabelTitle.insets = new Insets(0, 0, 15, 0);
        gbc_LabelTitle.gridx = 1;
        gbc_LabelTitle.gridy = 0;
        contentPane.add(labelTitle, gbc_LabelTitle);
        // Swing paints the later-added child underneath, so the shadow goes behind the green
        // title; its top and left insets of 3 move its centred position slightly down and to the
        // right.
        GridBagConstraints gbc_labelTitleShadow = new GridBagConstraints();
        gbc_labelTitleShadow.anchor = GridBagConstraints.CENTER;
        gbc_labelTitleShadow.insets = new Insets(3, 3, 15, 0);
        gbc_labelTitleShadow.gridx = 1;
        gbc_labelTitleShadow.gridy = 0;
        contentPane.add(labelTitleShadow, gbc_labelTitleShadow);
        
        // Not editable and tinted to match the window, it serves only as a container; each child
        // below gets explicit pixel bounds with setBounds.
        JEditorPane fieldsPane = new JEditorPane();
        fieldsPane.setEditable(false);
        fieldsPane.setBackground(new Color(238, 238, 238));
        GridBagConstraints gbc_FieldsPane = new GridBagConstraints();
        gbc_FieldsPane.fill = GridBagConstraints.BOTH;
        gbc_FieldsPane.insets = new Insets(0, 0, 0, 0);
        gbc_FieldsPane.gridx = 1;
        gbc_FieldsPane.gridy = 1;
        contentPane.add(fieldsPane, gbc_FieldsPane);

        JLabel labelFileName = new JLabel();
        labelFileName.setFont(new Font("Arial", Font.BOLD, 12));
        labelFileName.setText("File name");
        labelFileName.setBounds(10, 0, 100, 20);
        fieldsPane.add(labelFileName);
        
        fileName = new JTextField();
        fileName.addKeyListener(new KeyAdapter() {
        	@Override
			public void keyReleased(KeyEvent event) {
				// Lowercase letters, underscore and digits only, so uppercase letters, spaces and
				// hyphens are rejected; the "-Rev" in the final name is added by the code, not
				// typed.
				String listCharacters = "abcdefghijlmnopqrstuvwzxyk_1234567890";
				// keyReleased runs after the character is already in the field, which is why
				// ControlCharacter removes text instead of blocking the key.
				ControlCharacter(fileName, event.getKeyChar(), listCharacters);
			}
		});
        fileName.setBounds(105, 0, 200, 20);
        fieldsPane.add(fileName);
        
        JLabel labelVersion = new JLabel();
        labelVersion.setFont(new Font("Arial", Font.BOLD, 12));
        labelVersion.setText("Version");
        labelVersion.setBounds(10, 25, 100, 20);
        fieldsPane.add(labelVersion);
        
        version = new JTextField();
        version.addKeyListener(new KeyAdapter() {
        	@Override
			public void keyReleased(KeyEvent event) {
				// Digits only, so the version forms a plain number after "-Rev", for example "12"
				// giving "name-Rev12".
				String listCharacters = "1234567890";
				ControlCharacter(version, event.getKeyChar(), listCharacters);
			}
		});
        version.setBounds(105, 25, 200, 20);
        fieldsPane.add(version);
        
        JLabel labelAppName = new JLabel();
        labelAppName.setFont(new Font("Arial", Font.BOLD, 12));
        labelAppName.setText("App name");
        labelAppName.setBounds(10, 50, 100, 20);
        fieldsPane.add(labelAppName);
        
        appName = new JTextField();
        appName.setBounds(105, 50, 200, 20);
        fieldsPane.add(appName);
        
        JLabel labelAppDescription = new JLabel();
        labelAppDescription.setFont(new Font("Arial", Font.BOLD, 12));
        labelAppDescription.setText("App description");
        labelAppDescription.setBounds(10, 75, 100, 20);
        fieldsPane.add(labelAppDescription);
        
        JScrollPane scrollPane = new JScrollPane();
        appDescription = new JTextPane();
        scrollPane.setBounds(105, 75, 200, 80);
        scrollPane.setViewportView(appDescription);
        fieldsPane.add(scrollPane);
        
        // "No GSM" starts selected, and the ButtonGroup below keeps the two options exclusive;
        // Create turns the choice into appType "0" or "1".
        gsmButtonNo = new JRadioButton("App without GSM", true);
        gsmButtonNo.setFont(new Font("Arial", Font.BOLD, 12));
		gsmButtonNo.setBounds(10, 160, 130, 20);
		fieldsPane.add(gsmButtonNo);
		
		gsmButtonYes = new JRadioButton("App with GSM", false);
		gsmButtonYes.setFont(new Font("Arial", Font.BOLD, 12));
		gsmButtonYes.setBounds(140, 160, 130, 20);
		fieldsPane.add(gsmButtonYes);
		
		ButtonGroup bgroup = new ButtonGroup();
		bgroup.add(gsmButtonNo);
		bgroup.add(gsmButtonYes);
        
        JLabel labelAppImage = new JLabel();
        labelAppImage.setFont(new Font("Arial", Font.BOLD, 12));
        labelAppImage.setText("App image");
        labelAppImage.setBounds(10, 185, 100, 20);
        fieldsPane.add(labelAppImage);
        
        JButton appBtnImage = new JButton();
        appBtnImage.setText("Add image...");
        appBtnImage.setBounds(105, 185, 200, 20);
        // Uses a MouseListener, so the chooser opens on a mouse click rather than through an
        // ActionListener.
        appBtnImage.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent event) {
				appBtnImage.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}
			@Override
			public void mouseClicked(MouseEvent event) {
				// A cancelled dialog hands back the previous value, so an earlier choice survives.
				imageFile = ChooseImage();
			}
		});    
        fieldsPane.add(appBtnImage);      
 
        JLabel labelAppManual = new JLabel();
        labelAppManual.setFont(new Font("Arial", Font.BOLD, 12));
        labelAppManual.setText("App manual");
        labelAppManual.setBounds(10, 210, 100, 20);
        fieldsPane.add(labelAppManual);

        JButton appBtnManual = new JButton();
        appBtnManual.setText("Add manual...");
        appBtnManual.setBounds(105, 210, 200, 20);
        appBtnManual.addMouseListener(new MouseAdapter() {
        	@Override
			public void mouseEntered(MouseEvent event) {
				appBtnManual.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}
			@Override
			public void mouseClicked(MouseEvent event) {
				attachFile = ChooseAttach();
			}
		});     
        fieldsPane.add(appBtnManual);         
        
        JLabel linkAppManual = new JLabel();
        linkAppManual.setFont(new Font("Arial", Font.BOLD, 12));
        linkAppManual.setForeground(new Color(0, 0, 255));
        linkAppManual.setText("Link to manual");
        linkAppManual.setBounds(310, 210, 100, 20);
        linkAppManual.addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent event) {
				linkAppManual.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}
			@Override
			public void mouseClicked(MouseEvent event) {
				try {
					// If no manual has been chosen, attachFile is null and the exception this
					// raises is swallowed below, so the click does nothing.
					URI linkFile = attachFile.toURI();
	                if (Desktop.isDesktopSupported()) {
	                    // Hands the file's URI to the desktop, which opens it with the system's
	                    // handler for that type.
	                    Desktop.getDesktop().browse(linkFile);
	                } else {
	                    System.out.println("Awt Desktop is not supported!");
	                }
	            } catch (Exception e) {
	            }             
			}
		});     
        fieldsPane.add(linkAppManual);         
        
        // The default preview image is loaded from a path relative to the working directory.
        ImageIcon image = new ImageIcon("Image/dmApp.png");      
        Image img = image.getImage();
        // The ARGB buffer has the source image's own size, so the area not painted stays
        // transparent; if the file fails to load, getWidth returns -1, the constructor throws, and
        // main prints the exception.
        BufferedImage bi = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        Graphics g = bi.createGraphics();
        // Scales the image to 125×125 and draws it 62 px down; with a 200×200 source the picture
        // covers rows 62–186 of the buffer.
        g.drawImage(img, 0, 62, 125, 125, null);
        ImageIcon newIcon = new ImageIcon(bi);
        labelImage = new JLabel();
        labelImage.setIcon(newIcon);
        labelImage.setBounds(310, 5, 185, 125);
        fieldsPane.add(labelImage);
        
        JButton createBtn = new JButton();
        createBtn.setText("Create");
        createBtn.setBounds(0, 240, 440, 25);
        createBtn.addMouseListener(new MouseAdapter() {
        	@Override
			public void mouseEntered(MouseEvent event) {
				createBtn.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}
			@Override
			public void mouseClicked(MouseEvent event) {
				
				// For file name "pump" and version "3" this gives "pump-Rev3", the base name for
				// all four project files.
				String totalFileName = fileName.getText() + "-Rev" + version.getText();
				if(ControlFields()) {
					// Starts as NO_OPTION, so the overwrite test below depends only on whether the
					// file exists, unless the user is asked.
					int reply = JOptionPane.NO_OPTION;
					File fileState = new File(workspace + totalFileName + ".dms");
					if(fileState.exists()) {
						// Only the .dms file is checked; the .dmi, .png and .pdf files with the
						// same base name are replaced without a prompt.
						reply = JOptionPane.showConfirmDialog( null, "File alredy exist! Do you want overwrite?", "D.M. Design", JOptionPane.YES_NO_OPTION);
					}
					if(!fileState.exists() || reply == JOptionPane.YES_OPTION) {
						try {
							// File.delete signals a missing file by returning false, which is
							// ignored, so a first-time create goes through these steps without
							// error.
							File pathState = new File(workspace + totalFileName + ".dms");
							pathState.delete();
						}catch (Exception e) {}
						
						try {
							File pathSetting = new File(workspace + totalFileName + ".dmi");
							pathSetting.delete();
						}catch (Exception e) {}
						
						try {
							File pathImage = new File(workspace + totalFileName + ".png");
							pathImage.delete();
						}catch (Exception e) {}
						
						try {
							File pathAttach = new File(workspace + totalFileName + ".pdf");
							pathAttach.delete();
						}catch (Exception e) {}
						
						// From here the calls run in sequence: reset the project in the file
						// handler, reload the main window's state and titles, then save with the
						// collected values.
						openedFile = null;
						userFile.CreateNewProject();
						userFile.ProcessFile();
						projectWindow.LoadState();
						projectWindow.SetProgramTitle(totalFileName);
						// The main window title shows the app name, whereas SetProgramTitle gets
						// the file base name.
						projectWindow.setTitle("D.M. Design - " + appName.getText());
						String appType = "0";
						if(gsmButtonYes.isSelected()) appType = "1";
						// imageFile and attachFile are passed as they are, null when nothing was
						// chosen.
						userFile.SaveNewProject(totalFileName, appName.getText(), appDescription.getText(), imageFile, attachFile, appType);				
						// Runs only after the save call returns, so the form stays open if
						// anything above throws.
						dispose();
					}					
				}				
			}
		}); 
        fieldsPane.add(createBtn);
	}
	
	/**
	 * Must be called before the Create button is used; the workspace is read once here, and Create
	 * builds its paths from that stored value.
	 */
	public void SetParameter(DMDesignGUI projectWindowInt, DMFileExtract userFileInt, File openedFileInt, DMCompiler compiler) {
		projectWindow = projectWindowInt;		
		userFile = userFileInt;
		openedFile = openedFileInt;
		compilerEngine = compiler;
		workspace = userFile.GetWorkspace();
	}
	
	/**
	 * Opens a PNG chooser; on approval it updates the preview label using the same scaling as the
	 * constructor.
	 */
	public File ChooseImage() {
		JFileChooser selectFile = null;		
        // A new chooser every time, so it does not remember the folder used last.
        selectFile = new JFileChooser();
        File openedFileImage = imageFile;
        
        FileFilter filter = new FileFilter() {
			@Override
			public String getDescription() { 
				return "Image Files (*.png)";
			} 
			@Override
			public boolean accept(File f) {
				// Directories are accepted so that the user can move through folders in the
				// dialog.
				if (f.isDirectory()) {
					return true;
				}			
				String extension = DMProgrammerGUI.getExtension(f);
				if (extension != null && extension.equals("png")) {
					return true;
				}
				return false;
			}
		};  
		selectFile.setFileFilter(filter);		
		// Modal: the call blocks until the dialog is approved or cancelled.
		if (selectFile.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) { 
			openedFileImage = selectFile.getSelectedFile();
            ImageIcon image = new ImageIcon(openedFileImage.getPath());      
            Image img = image.getImage();
            BufferedImage bi = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
            Graphics g = bi.createGraphics();
            g.drawImage(img, 0, 62, 125, 125, null);
            ImageIcon newIcon = new ImageIcon(bi);
            labelImage.setIcon(newIcon);
        }
		// The image picked earlier (or null) when the dialog is cancelled, as the label still shows it.
		return openedFileImage;        
	}
	
	/**
	 * Works like ChooseImage but filters for the "pdf" extension and has no preview to update.
	 */
	public File ChooseAttach() {
		JFileChooser selectFile = null;		
        selectFile = new JFileChooser();
        File openedFileAttach = attachFile;
        
        FileFilter filter = new FileFilter() {
			@Override
			public String getDescription() { 
				return "Image Files (*.pdf)";
			} 
			@Override
			public boolean accept(File f) {
				if (f.isDirectory()) {
					return true;
				}			
				String extension = DMProgrammerGUI.getExtension(f);
				if (extension != null && extension.equals("pdf")) {
					return true;
				}
				return false;
			}
		};  
		selectFile.setFileFilter(filter);		
		if (selectFile.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) { 
			openedFileAttach = selectFile.getSelectedFile();
        }
		// The manual chosen before (or null) when the dialog is cancelled.
		return openedFileAttach;        
	}
	
	/**
	 * This method allows only the characters contained in listCharacters;
	 * a character not in the list is removed from the end of the field.
	 */
	public void ControlCharacter(JTextField textControl, char character, String listCharacters){
		// The key constants are compared as chars: backspace, enter and delete, and keys that
		// produce no character such as Shift or the arrows, are skipped, so editing and navigation
		// never raise the error.
		if(character != KeyEvent.VK_BACK_SPACE && character != KeyEvent.VK_ENTER && character != KeyEvent.VK_DELETE && character != KeyEvent.CHAR_UNDEFINED) {
			boolean characterFinded = false;
			for(int indexCharacter = 0; indexCharacter < listCharacters.length(); indexCharacter++) {
				// Tests each one-character piece of the list against the typed character, which
				// amounts to a membership test; typing '-' into "pump" finds no match.
				if(listCharacters.substring(indexCharacter, indexCharacter + 1).contains(String.valueOf(character))) {
					characterFinded = true;
					break;
				}
			}
			if(!characterFinded) {
				// The dialog appears before the trim, and the trim then shortens "pump-" to
				// "pump"; an empty field is left as it is.
				JOptionPane.showMessageDialog(null, "Character not allowed!", "Error", JOptionPane.ERROR_MESSAGE);
				if(textControl.getText().length() > 0) {
					textControl.setText(textControl.getText().substring(0, textControl.getText().length() - 1));
				}
			}
	    }
	}
	
	/**
	 * This method checks that all the fields are filled in
	 */
	public Boolean ControlFields(){
		
		Boolean compiledFields = true;
		
		// matches("") is true only for text of length zero, so a field holding just spaces passes
		// the check.
		if (fileName.getText().matches( "" )) {
			JOptionPane.showMessageDialog(null, "File Name field is empty!\n Please fill it in."  , "Warning Message!", JOptionPane.WARNING_MESSAGE);
			fileName.requestFocus();
			compiledFields = false;
		}else if (version.getText().matches( "" )) {
			JOptionPane.showMessageDialog(null, "Version field is empty!\n Please fill it in."  , "Warning Message!", JOptionPane.WARNING_MESSAGE);
			version.requestFocus();
			compiledFields = false;
		}else if (appName.getText().matches( "" )) {
			JOptionPane.showMessageDialog(null, "App Name field is empty!\n Please fill it in."  , "Warning Message!", JOptionPane.WARNING_MESSAGE);
			appName.requestFocus();
			compiledFields = false;
		}else if (appDescription.getText().matches( "" )) {
			JOptionPane.showMessageDialog(null, "App Description field is empty!\n Please fill it in."  , "Warning Message!", JOptionPane.WARNING_MESSAGE);
			appDescription.requestFocus();
			compiledFields = false;
		}
		
		return compiledFields;
		
	}
	
}
