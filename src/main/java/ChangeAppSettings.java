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
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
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

public class ChangeAppSettings extends JFrame
{
	// Definition variable
	private JPanel contentPane;
	// Image in window
	private JLabel labelImage;
	// Fields definition
	private JTextField fileName, version, appName;
	private JTextPane appDescription;
	// Compiler Gui class
	private DMFileExtract userFile;
	private DMDesignGUI projectWindow; 
	// Opened file
	private File openedFile, imageFile, attachFile; 
	// Compiler engine
	private DMCompiler compilerEngine = null;
	// App Settings
	private String workspace;
	// Settings' buttons field
	private JRadioButton gsmButtonNo, gsmButtonYes;
	/**
	 * Launch the application.
	 */
	public static void main(String[] args) 
	{
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				try
				{
					ChangeAppSettings frame = new ChangeAppSettings();
					frame.setVisible(true);
				} 
				catch (Exception e)
				{
					e.printStackTrace();
				}

			}

		});
	}
	// Label for title and its shadow 
	private JLabel labelTitle, labelTitleShadow;
	/**
	 * Create the frame.
	 */
	public ChangeAppSettings()
	{
		// Change favicon's image
		setIconImage(Toolkit.getDefaultToolkit().getImage("Image\\DM_Favicon.jpg"));
		// Do nothing on close; the window listener handles closing
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		// Control event for window
		addWindowListener(new WindowAdapter() 
		{
			// When window is opened
			public void windowOpened(WindowEvent e) 
			{
				// Request the focus for first textfield
				appName.requestFocus();
			}
			// Override closing event
			public void windowClosing(WindowEvent winEvt) 
			{
				// Close the window
				setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			}

		});
		//========================================================================//
		setTitle("D.M. Design - Change App settings");
		setBounds(100, 100, 515, 400);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPane.setLayout(new BorderLayout(0, 0));
		setContentPane(contentPane);
	}
	/**
	 * Set instance of some variables in the calling class
	 * @param projectWindowInt DMDesignGui instance
	 * @param userFileInt DMFileExtract instance
	 * @param openedFileInt Opened file
	 * @param compiler DMCompiler instance
	 */
	public void SetParameter(DMDesignGUI projectWindowInt,DMFileExtract userFileInt, File openedFileInt,DMCompiler compiler)
	{
		// Put in local variable the arguments passed as paramters
		projectWindow = projectWindowInt;
		userFile = userFileInt;
		openedFile = openedFileInt;
		compilerEngine = compiler;
		// Call other methods
		workspace = userFile.GetWorkspace();
		// Call function to create the window
		CreateWindow();

	}
	/**
	 * Create the window
	 */
	public void CreateWindow()
	{
		// Change layout from border to grid bag
		GridBagLayout gbl_contentPane = new GridBagLayout();
		// Three columns and rows: fixed margins around a centre cell that takes all the spare
		// space, where the fields pane sits.
		gbl_contentPane.columnWidths = new int[]{18, 0, 18};
		gbl_contentPane.rowHeights = new int[]{40, 0, 15};
		gbl_contentPane.columnWeights = new double[]{0.0, 1.0, 0.0};
		gbl_contentPane.rowWeights = new double[]{0.0, 1.0, 0.0};
		// Set the new layout to the content pane
		contentPane.setLayout(gbl_contentPane);
		// Initialize title label and its shadow
		labelTitle = new JLabel();
		labelTitleShadow = new JLabel();
		// Set the property for both labels
		labelTitle.setForeground(new Color(0, 200, 0));
		labelTitle.setFont(new Font("Arial", Font.BOLD, 20));
		labelTitle.setText("App settings");
		labelTitleShadow.setForeground(new Color(0, 0, 0,250));
		labelTitleShadow.setFont(new Font("Arial", Font.BOLD, 20));
		labelTitleShadow.setText(labelTitle.getText());
		// Put label in the window
		// Initialize layout constraint
		GridBagConstraints gbc_LabelTitle = new GridBagConstraints();
		// Set some layout property
		gbc_LabelTitle.anchor = GridBagConstraints.CENTER;
		gbc_LabelTitle.insets = new Insets(0, 0, 15, 0);
		gbc_LabelTitle.gridx = 1;
		gbc_LabelTitle.gridy = 0;
		// Put label in window
		contentPane.add(labelTitle,gbc_LabelTitle);
		// Initialize layout constraint
		GridBagConstraints gbc_labelTitleShadow = new GridBagConstraints();
		// Set some layout property
		gbc_labelTitleShadow.anchor = GridBagConstraints.CENTER;
		// The shadow shares the title's cell but is offset 3 pixels down and right to give a
		// drop-shadow effect.
		gbc_labelTitleShadow.insets = new Insets(3, 3, 15, 0);
		gbc_labelTitleShadow.gridx = 1;
		gbc_labelTitleShadow.gridy = 0;
		// Put label in window
		contentPane.add(labelTitleShadow, gbc_labelTitleShadow);
		//========================================================================//
		// Initialize editor pane component
		JEditorPane fieldsPane = new JEditorPane();
		// Pane isn't editable
		fieldsPane.setEditable(false);
		// Set the background color
		fieldsPane.setBackground(new Color(238, 238, 238));
		// Initialize layout constraint
		GridBagConstraints gbc_FieldsPane = new GridBagConstraints();
		// Set some layout property
		gbc_FieldsPane.fill = GridBagConstraints.BOTH;
		gbc_FieldsPane.insets = new Insets(0, 0, 0, 0);
		gbc_FieldsPane.gridx = 1;
		gbc_FieldsPane.gridy = 1;
		// Put full-screen pane in the window
		contentPane.add(fieldsPane,gbc_FieldsPane);
		//========================================================================//
		// Initialize label for File Name
		JLabel labelFileName = new JLabel();
		labelFileName.setFont(new Font("Arial",Font.BOLD,12));
		labelFileName.setText("File name");
		labelFileName.setBounds(10,0,100,20);
		fieldsPane.add(labelFileName);
		// Initialize text field for file name
		fileName = new JTextField();
		// Set file name without rev
		fileName.setText(userFile.GetFileName().split("-")[0]);
		// Can't change again these fields
		fileName.setEnabled(false);
		// Action listener for field
		fileName.addKeyListener(new KeyAdapter()
		{
			// When key is released
			public void keyReleased(KeyEvent e)
			{
				// List of characters allowed
				String listCharacters = "abcdefghilmnopqrstuvwzxyk_1234567890";
				// Control fields
				ControlCharacter(fileName,e.getKeyChar(),listCharacters);
			}
		});
		fileName.setBounds(105,0,200, 20);
		fieldsPane.add(fileName);
		//========================================================================//
		// Initialize label for version
		JLabel labelVersion = new JLabel();
		labelVersion.setFont(new Font("Arial",Font.BOLD,12));
		labelVersion.setText("Version");
		labelVersion.setBounds(10,25,100,20);
		fieldsPane.add(labelVersion);
		// Initialize the text field for version
		version = new JTextField();
		// Set version without name file
		version.setText(userFile.GetFileName().split("-")[1].split("\\.")[0].split("Rev")[1]);
		// Can't change again these fields
		version.setEnabled(false);
		// Action listener for field
		version.addKeyListener(new KeyAdapter()
		{
			// When key is released
			public void keyReleased(KeyEvent e)
			{
				// Find in string character allowed
				String listCharacters = "1234567890";
				// Control fields
				ControlCharacter(version,e.getKeyChar(),listCharacters);
			}
		});
		version.setBounds(105,25,200, 20);
		fieldsPane.add(version);
		//========================================================================//
		// Initialize label for app name
		JLabel labelAppName = new JLabel();
		labelAppName.setFont(new Font("Arial",Font.BOLD,12));
		labelAppName.setText("App name");
		labelAppName.setBounds(10,50,100, 20);
		fieldsPane.add(labelAppName);
		// Initialize text field for app name
		appName = new JTextField();
		appName.setBounds(105,50,200, 20);
		// Set the app name
		appName.setText(userFile.GetAppName());
		fieldsPane.add(appName);
		//========================================================================//
		// Initialize label for app description
		JLabel labelAppDescription = new JLabel();
		// Set some property for label
		labelAppDescription.setFont(new Font("Arial",Font.BOLD,12));
		labelAppDescription.setText("App description");
		labelAppDescription.setBounds(10,75,100, 20);
		fieldsPane.add(labelAppDescription);
		// Initialize scroll pane for text pane
		JScrollPane scrollPane = new JScrollPane();
		// Initialize text pane component
		appDescription = new JTextPane();
		// Put the text in pane
		appDescription.setText(userFile.GetAppDescription());
		// Set property for scroll pane
		scrollPane.setBounds(105, 75, 200, 80);
		scrollPane.setViewportView(appDescription);
		// Put scroll pane in window
		fieldsPane.add(scrollPane);
		//========================================================================//
		// Radio buttons for GSM compatibility
		// Definition boolean need for check if there was selected the radio button "yes" or "no"
		boolean appType = false;
		// I set at "yes" when was selected yes
		if(userFile.GetAppType().matches("1"))
			appType = true;
		// Radio "no" initialized
		gsmButtonNo = new JRadioButton("App without GSM",!appType);
		gsmButtonNo.setFont(new Font("Arial", Font.BOLD, 12));
		gsmButtonNo.setBounds(10, 160, 130, 20);
		fieldsPane.add(gsmButtonNo);
		// Radio "yes" initialized
		gsmButtonYes = new JRadioButton("App with GSM",appType);
		gsmButtonYes.setFont(new Font("Arial", Font.BOLD, 12));
		gsmButtonYes.setBounds(140, 160, 130, 20);
		fieldsPane.add(gsmButtonYes);
		// Definition the button group
		ButtonGroup bgroup = new ButtonGroup();
		// Add the radio buttons to buttons group
		bgroup.add(gsmButtonNo);
		bgroup.add(gsmButtonYes);
		//========================================================================//
		// Initialize label for app image
		JLabel labelAppImage = new JLabel();
		labelAppImage.setFont(new Font("Arial",Font.BOLD,12));
		labelAppImage.setText("App image");
		labelAppImage.setBounds(10,185,100, 20);
		fieldsPane.add(labelAppImage);
		// Initialize button to add image
		JButton appBtnImage = new JButton();
		appBtnImage.setText("Add image...");
		appBtnImage.setBounds(105,185, 110, 20);
		// Action listener for mouse over button
		appBtnImage.addMouseListener(new MouseAdapter()
		{
			// Overriding of mouse event
			public void mouseEntered(MouseEvent e)
			{
				// Change the cursor to hand cursor
				appBtnImage.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}
			// When mouse is clicked
			public void mouseClicked(MouseEvent e)
			{
				// Obtain the chosen image file
				imageFile = ChooseImage();
			}
		});
		// Put image choose button in the window
		fieldsPane.add(appBtnImage);
		//========================================================================//
		// Initialize label for add manual
		JLabel labelAppManual = new JLabel();
		// Set some property for label
		labelAppManual.setFont(new Font("Arial",Font.BOLD,12));
		labelAppManual.setText("App manual");
		labelAppManual.setBounds(10,210,100, 20);
		fieldsPane.add(labelAppManual);
		// Initialize button for choose manual
		JButton appBtnManual = new JButton();
		appBtnManual.setText("Add manual...");
		appBtnManual.setBounds(105,210, 110, 20);
		// Action listener for mouse over button
		appBtnManual.addMouseListener(new MouseAdapter()
		{
			// Overriding of mouse event
			public void mouseEntered(MouseEvent e)
			{
				// Change the cursor to hand cursor
				appBtnManual.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}
			// When mouse is clicked
			public void mouseClicked(MouseEvent e)
			{
				// Obtain the chosen attach file
				attachFile = ChooseAttach();
			}
		});
		// Put button for choose manual in the window
		fieldsPane.add(appBtnManual);
		//========================================================================//
		// Initialize label for add link manual
		JLabel linkAppManual = new JLabel();
		linkAppManual.setFont(new Font("Arial",Font.BOLD,12));
		linkAppManual.setForeground(new Color(0, 0, 255));
		linkAppManual.setText("Link to manual");
		linkAppManual.setBounds(220,210,100, 20);
		// Action listener for mouse over label
		linkAppManual.addMouseListener(new MouseAdapter()
		{
			// Overriding of mouse event
			public void mouseEntered(MouseEvent e)
			{
				// Set the hand cursor
				linkAppManual.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}
			// When mouse is clicked
			public void mouseClicked(MouseEvent e)
			{
				try
				{
					// Create a uri file
					URI linkFile = attachFile.toURI();
					// Check if desktop is supported
					if (Desktop.isDesktopSupported())
					{
						// Open the link file
						Desktop.getDesktop().browse(linkFile);
					} 
					else 
					{
						System.out.println("Awt Desktop is not supported!");
					}
				}
				catch (Exception e1)
				{
				}
			}
		});
		// Put in the window the link to the manual
		fieldsPane.add(linkAppManual);
		// Take manual file
		File pathAppManual = new File(userFile.GetPathFileName().substring(0,userFile.GetPathFileName().length()-3) + "pdf");
		// Check if file exist
		if(pathAppManual.exists())
		{
			// Enable the label
			linkAppManual.setEnabled(true);
			// Get the file name
			attachFile = pathAppManual;
		}
		else
			linkAppManual.setEnabled(false);
		//========================================================================//
		// Take the default image file path
		File pathImageFile = new File(userFile.GetPathFileName().substring(0,userFile.GetPathFileName().length()-3) + "png");
		ImageIcon image;
		// Check if image file exist in workspace
		if(pathImageFile.exists())
			// Show the choosed image
			image = new ImageIcon(pathImageFile.getPath());
		else
			// Show the default image
			image = new ImageIcon("Image/dmApp.png");
		// Create a generic image
		Image img = image.getImage();
		// Change dimension of image
		BufferedImage bi = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		Graphics g = bi.createGraphics();
		// Put image in Buffered image
		g.drawImage(img, 0, 62, 125, 125, null);
		// Create a new icon from buffered image
		ImageIcon newIcon = new ImageIcon(bi);
		labelImage = new JLabel();
		labelImage.setIcon(newIcon);
		labelImage.setBounds(310, 5, 440, 125);
		// Put image in the window
		fieldsPane.add(labelImage);
		//========================================================================//
		// Initialize button for creating app files
		JButton createBtn = new JButton();
		createBtn.setText("Change App settings");
		createBtn.setBounds(0,240, 350, 25);
		// Action listener for mouse over button
		createBtn.addMouseListener(new MouseAdapter()
		{
			// Overriding of mouse event
			public void mouseEntered(MouseEvent e)
			{
				// Change the cursor to hand cursor
				createBtn.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}
			// When mouse is clicked
			public void mouseClicked(MouseEvent e)
			{
				// Control if one or more field are empty
				if(ControlFields())
				{
					// Initialize some variable
					String position = "";
					String textAppType = "";
					// I set the name of dmi file without extension
					String nameAppDMIFile =  userFile.GetPathFileName().substring(0,userFile.GetPathFileName().length()-4);
					// Initialize exception manager
					try
					{
						// App is not compatible with Gsm module
						textAppType="0";
						// Check if radio button chooses yes
						if(gsmButtonYes.isSelected())
							// App is compatible with Gsm module
							textAppType="1";
						// Initialize the file to read and write; each file is closed when its block
						// ends, also on an error
						try(FileInputStream fstream = new FileInputStream(nameAppDMIFile + ".dmi"))
						{
							DataInputStream in = new DataInputStream(fstream);
							BufferedReader br = new BufferedReader(new InputStreamReader(in));
							// I take only the first line to get position
							position = br.readLine();
						}
						// Open the file in which write
						try(FileWriter fstreamWrite = new FileWriter(nameAppDMIFile + ".dmi", false);
							BufferedWriter fbw = new BufferedWriter(fstreamWrite))
						{
							// Write again the position
							fbw.write(position);
							// Add the new line in the write file
							fbw.write(System.getProperty("line.separator") + appName.getText());
							// Add the type of app (not gsm or gsm)
							fbw.write(System.getProperty("line.separator") + textAppType);
							// Carriage returns are dropped before splitting so each description line
							// is written once with the platform separator, whichever line ending the
							// text pane produced.
							String[] listAppDescription = appDescription.getText().replace("\r","").split("\n");
							for(int indexDescription =0;indexDescription<listAppDescription.length;indexDescription++)
								fbw.write(System.getProperty("line.separator") + listAppDescription[indexDescription]);
						}
						// Set the app name
						userFile.SetAppName(appName.getText());
						// Set the app properties
						userFile.SetAppType(textAppType);
						// Set the app description
						userFile.SetAppDescription(appDescription.getText());
						// A file that already is the project's own is not copied: opening it for
						// writing would empty it before it is read
						if(imageFile != null && !imageFile.equals(new File(nameAppDMIFile + ".png")))
						{
							// Set the file to copy
							File targetFile = new File(nameAppDMIFile + ".png");
							// Open the input image file and the output image file
							try(FileInputStream inImage = new FileInputStream(imageFile);
								FileOutputStream out = new FileOutputStream(targetFile))
							{
								// Copies in 1 KB chunks until read returns -1 at end of stream; a read
								// of zero would also stop the loop early.
								byte[] buffer = new byte[1024];
								int length;
								// Copy the bits from the input stream file to output stream file
								while ((length = inImage.read(buffer)) > 0) 
									out.write(buffer, 0, length);
							}
							userFile.SetImageFile(targetFile);
						}
						if(attachFile != null && !attachFile.equals(new File(nameAppDMIFile + ".pdf")))
						{
							// Set the file to copy
							File targetFile = new File(nameAppDMIFile + ".pdf");
							// Open the attach file and the output manual file
							try(FileInputStream inAttach = new FileInputStream(attachFile);
								FileOutputStream out = new FileOutputStream(targetFile))
							{
								byte[] buffer = new byte[1024];
								int length;
								// Copy the bits from the input stream file to output stream file
								while ((length = inAttach.read(buffer)) > 0) 
									out.write(buffer, 0, length);
							}
							userFile.SetAttachFile(targetFile);
						}
						else
							System.out.println("Nessun file");
						// Message dialog for confirmation
						JOptionPane.showMessageDialog(null,"App settings changed!","Change app settings - DM Design", JOptionPane.INFORMATION_MESSAGE);
						// Close the window
						dispose();
					}
					// Exception manager: the user is told, and the window stays open
					catch(Exception e1)
					{
						JOptionPane.showMessageDialog(null,"Error while changing app settings: " + e1.getMessage(),"Change app settings - DM Design", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});
		// Put button in window
		fieldsPane.add(createBtn);
	}
	/**
	 * Insert image of application
	 * @return Return file containing the image
	 */
	public File ChooseImage()
	{
		JFileChooser selectFile = null;
		selectFile = new JFileChooser();
		// Definition of var of opened files
		File openedFileImage = imageFile;
		// FileFilter for image 
		FileFilter filter = new FileFilter() 
		{
			// Overriding of accept method
			public boolean accept(File f) 
			{
				if (f.isDirectory()) 
				{
					return true;
				}
				// Take the extension of file
				String extension = DMProgrammerGUI.getExtension(f);
				// Check if file is valid
				if (extension != null && extension.equals("png"))
					return true;
				return false;
			}
			// Overriding of description method
			public String getDescription() 
			{
				return "Image Files (*.png)";
			}
		};
		selectFile.setFileFilter(filter);
		// Open file browser dialog
		if (selectFile.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) 
		{
			// Take opened file
			openedFileImage = selectFile.getSelectedFile();
			ImageIcon image;
			// Show the choosed image
			image = new ImageIcon(openedFileImage.getPath());
			// Create a generic image
			Image img = image.getImage();
			// Change dimension of image
			BufferedImage bi = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
			Graphics g = bi.createGraphics();
			// Put image in Buffered image
			g.drawImage(img, 0, 62, 125, 125, null);
			// Create a new icon from buffered image
			ImageIcon newIcon = new ImageIcon(bi);
			labelImage.setIcon(newIcon);
			// A new image is only applied after restarting, so the title turns red to warn the
			// user.
			labelTitle.setText("Close D.M. Design to apply changes!");
			labelTitle.setFont(new Font("Arial", Font.BOLD, 18));
			labelTitle.setForeground(new Color(200, 0, 0));
			labelTitleShadow.setText(labelTitle.getText());
			labelTitleShadow.setForeground(new Color(255, 255, 255));
			labelTitleShadow.setFont(new Font("Arial", Font.BOLD, 18));
		}
		return openedFileImage;
	}
	/**
	 * Choose the manual of application
	 * @return Return file containing the manual
	 */
	public File ChooseAttach()
	{
		JFileChooser selectFile = null;
		selectFile = new JFileChooser();
		// Definition of var of opened files
		File openedFileAttach = attachFile;
		// FileFilter for attach
		FileFilter filter = new FileFilter() 
		{
			// Overriding of accept method
			public boolean accept(File f)
			{
				if (f.isDirectory()) 
				{
					return true;
				}
				// Take the extension of file
				String extension = DMProgrammerGUI.getExtension(f);
				// Check if file is valid
				if (extension != null && extension.equals("pdf"))
					return true;
				return false;
			}
			// Overriding of description method
			public String getDescription() 
			{
				// Only PDF files pass this filter, although the description says image files.
				return "Image Files (*.pdf)";
			}
		};
		selectFile.setFileFilter(filter);
		// Open file browser dialog
		if (selectFile.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) 
		{
			// Take opened file
			openedFileAttach = selectFile.getSelectedFile();
		}
		return openedFileAttach;
	}
	/**
	 * Verify if a character is allowed
	 * @param textControl Textfield interested to character not allowed
	 * @param character Char to control
	 * @param listCharacters List of character allowed
	 */
	public void ControlCharacter(JTextField textControl, char character,String listCharacters)
	{
		// Backspace, Enter, Delete and KeyEvent.CHAR_UNDEFINED (for keys such as Shift) are never
		// treated as typed text, so they can't trigger the rejection below.
		if(character == KeyEvent.VK_BACK_SPACE || character == KeyEvent.VK_ENTER || character == KeyEvent.VK_DELETE || character == KeyEvent.CHAR_UNDEFINED)
			return;
		else 
		{
			// Control letter and character
			boolean characterFinded = false;
			// Cycle in list characters to control
			for(int indexCharacter=0;indexCharacter<listCharacters.length();indexCharacter++)
			{
				// Take character
				if(listCharacters.substring(indexCharacter,indexCharacter+1).contains(String.valueOf(character)))
				{
					// Character finded
					characterFinded = true;
					break;
				}
			}
			// If character isn't in list
			if(!characterFinded)
			{
				// Text doesn't contain letter
				JOptionPane.showMessageDialog(null, "Character not allowed!","Error",JOptionPane.ERROR_MESSAGE);
				// Delete character typed not allowed
				textControl.setText(textControl.getText().substring(0,textControl.getText().length()-1));
			}
			else
				return;
		}
	}
	/**
	 * Control if one or more textfield are empty
	 * @return True if fields are filled, false if one or more fields are empty
	 */
	public Boolean ControlFields()
	{
		// Fields are checked in order and only the first empty one is reported and focused.
		Boolean compiledFields = true;
		// First field is empty
		if(fileName.getText().matches(""))
		{
			JOptionPane.showMessageDialog(null,"File Name field is empty!\n Please fill it.","Warning Message!",JOptionPane.WARNING_MESSAGE);
			fileName.requestFocus();
			compiledFields = false;
		}
		// Second field is empty
		else if(version.getText().matches(""))
		{
			JOptionPane.showMessageDialog(null,"Version field is empty!\n Please fill it.","Warning Message!",JOptionPane.WARNING_MESSAGE);
			version.requestFocus();
			compiledFields = false;
		}
		// Third field is empty
		else if(appName.getText().matches(""))
		{
			JOptionPane.showMessageDialog(null,"App Name field is empty!\n Please fill it.","Warning Message!",JOptionPane.WARNING_MESSAGE);
			appName.requestFocus();
			compiledFields = false;
		}
		// Fourth field is empty
		else if(appDescription.getText().matches(""))
		{
			JOptionPane.showMessageDialog(null,"App Description field is empty!\n Please fill it.","Warning Message!",JOptionPane.WARNING_MESSAGE);
			appDescription.requestFocus();
			compiledFields = false;
		}
		return compiledFields;
	}
}
