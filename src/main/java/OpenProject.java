/*
 * Shows one clickable entry for each .dms project file found directly in the workspace folder.
 * Each entry is a stack of absolutely positioned labels inside a read-only HTML editor pane. For
 * each project the constructor reads the matching .dmi file (second line title, third line type,
 * remaining lines description), a .png icon or a default picture, and an optional .pdf manual.
 * Clicking the icon hands the .dms file to the shared DMFileExtract and, if SetParameter supplied
 * a DMDesignGUI, reloads that window. The Copy and Delete links duplicate or remove the project's
 * four sibling files. Because every path is the workspace string with a name and extension
 * appended, the workspace value must end with a path separator.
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
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

@SuppressWarnings("serial")
public class OpenProject extends JFrame {

	private JPanel contentPane;
	private JScrollPane scrollPane = new JScrollPane();
	private DMFileExtract userFile;
	/**
	 * Receives every entry label from the constructor. Its HTML text is set only once, at the end,
	 * to an empty div whose height follows the number of stacked entries.
	 */
	private JEditorPane panelState = new JEditorPane("text/html", "");
	/**
	 * Read once in the constructor from DMFileExtract and used as a plain string prefix for every
	 * project file path.
	 */
	private String workspace = "";
	/**
	 * Stays null unless SetParameter is called; the open handler checks for null before using it.
	 */
	private DMDesignGUI mainWindow;

	/**
	 * Runs the window on its own, on the Swing event thread, with a fresh DMFileExtract.
	 * SetParameter is never called on this path, so opening a project updates no main window.
	 */
	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					OpenProject frame = new OpenProject(new DMFileExtract(new DMCompiler()));
					frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	// Lists the projects of the workspace, reading each one's .dmi info file
	public OpenProject(DMFileExtract userFileInt) {
		
		setIconImage(Toolkit.getDefaultToolkit().getImage("Image\\DM_Favicon.jpg"));
		// Closing starts as a no-op; the listener below switches it to dispose when the user
		// closes the window.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		setTitle("D.M. Design - Open Project");
		
		addWindowListener(new WindowAdapter() 
		{
		    public void windowOpened(WindowEvent e) { }

		    public void windowClosing(WindowEvent winEvt)
		    {
		    	OpenProject.this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		    }
		});
		
		userFile = userFileInt;
		workspace = userFile.GetWorkspace();
		
		setBounds(100, 100, 601, 390);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPane.setLayout(new BorderLayout(0, 0));
		setContentPane(contentPane);

		GridBagLayout gbl_contentPane = new GridBagLayout();
		// Three columns and three rows. Only the middle column and row take spare space, so the
		// title row stays 40 px and the list fills the rest.
		gbl_contentPane.columnWidths = new int[] { 18, 0, 18 };
		gbl_contentPane.rowHeights = new int[] { 40, 0, 15 };
		gbl_contentPane.columnWeights = new double[] { 0.0, 1.0, 0.0 };
		gbl_contentPane.rowWeights = new double[] { 0.0, 1.0, 0.0 };
		contentPane.setLayout(gbl_contentPane);

		JLabel labelTitle = new JLabel();
		JLabel labelTitleShadow = new JLabel();

		labelTitle.setForeground(new Color(0, 200, 0));
		labelTitle.setFont(new Font("Arial", Font.BOLD, 20));
		labelTitle.setText("Open project");

		// The shadow is added after the title in the same cell, so Swing paints it underneath. Its
		// 3 px top and left insets shift it down and right, making a drop shadow.
		labelTitleShadow.setForeground(new Color(0, 0, 0, 250));
		labelTitleShadow.setFont(new Font("Arial", Font.BOLD, 20));
		labelTitleShadow.setText(labelTitle.getText());

		GridBagConstraints gbc_LabelTitle = new GridBagConstraints();
		gbc_LabelTitle.anchor = GridBagConstraints.CENTER;
		gbc_LabelTitle.insets = new Insets(0, 0, 15, 0);
		gbc_LabelTitle.gridx = 1;
		gbc_LabelTitle.gridy = 0;
		contentPane.add(labelTitle, gbc_LabelTitle);

		GridBagConstraints gbc_labelTitleShadow = new GridBagConstraints();
		gbc_labelTitleShadow.anchor = GridBagConstraints.CENTER;
		gbc_labelTitleShadow.insets = new Insets(3, 3, 15, 0);
		gbc_labelTitleShadow.gridx = 1;
		gbc_labelTitleShadow.gridy = 0;
		contentPane.add(labelTitleShadow, gbc_labelTitleShadow);

		GridBagConstraints gbc_scrollPane = new GridBagConstraints();
		gbc_scrollPane.fill = GridBagConstraints.BOTH;
		// A gridwidth of 9 is more than the three columns, so the scroll pane spans the full width
		// of row 1.
		gbc_scrollPane.gridwidth = 9;
		gbc_scrollPane.gridx = 0;
		gbc_scrollPane.gridy = 1;
		contentPane.add(scrollPane, gbc_scrollPane);

		panelState.setBackground(SystemColor.menu);
		panelState.setEditable(false);

		scrollPane.setViewportView(panelState);

		File file = new File(workspace);
		int marginLeft = 10;
		int marginTop = 5;
		int imageWidth = 100;
		int imageHeight = 100;
		// Grows by 110 for each listed project and moves every label of later entries down by that
		// much.
		int offsetValue = 0;
		int textWidth = 400;
		int textHeight = 20;

		if (file.isDirectory()) {
			File[] filesInDir = file.listFiles();
			// Sorting by pathname makes the entries appear in name order.
			Arrays.sort(filesInDir);
			for (File entry : filesInDir) {
				if (entry.isFile()) {
					String nameFile = entry.toString();

					// Any exception while building an entry is swallowed, and the rest of that
					// entry is not added. One example is an index out of range during the name
					// splitting.
					try {
						// Example: C:\ws\alpha.dms gives extension dms, filePath C:\ws\alpha and
						// fileName alpha. On /home/ws/alpha.dms, filePath splits on / into four
						// parts, so the second split picks index 3, alpha.
						String fileExtension = nameFile.split("\\.")[nameFile.split("\\.").length - 1];
						String filePath = nameFile.split("\\." + fileExtension)[0];
						String fileName = filePath.split("\\\\")[filePath.split("\\\\").length - 1];
						fileName = fileName.split("/")[filePath.split("/").length - 1];

						// matches needs the whole extension to equal dms, so .DMS or .dmsx files
						// are not listed.
						if (fileExtension.matches("dms")) {

							File dmiFile = new File(workspace + fileName + ".dmi");
							String textApp = "";
							String typeApp = "0";
							String descriptionApp = "";
							// If the .dmi is missing or unreadable, the exception is ignored and
							// the entry keeps an empty title, type 0 and an empty description.
							try (FileInputStream fstream = new FileInputStream(dmiFile.getPath())) {
								DataInputStream in = new DataInputStream(fstream);
								BufferedReader br = new BufferedReader(new InputStreamReader(in));

								textApp = br.readLine();
								// The first line of the .dmi is read and then overwritten here, so
								// only lines two and three supply the title and type.
								textApp = br.readLine();
								typeApp = br.readLine();
								// A .dmi with fewer than three lines keeps the defaults for the
								// missing title and type, so the entry is listed whole.
								if (textApp == null) textApp = "";
								if (typeApp == null) typeApp = "0";

								String strLine = "";
								// Every line after the third is joined with single spaces into one
								// description, leaving a trailing space.
								while ((strLine = br.readLine()) != null) {
									descriptionApp += strLine + " ";
								}

								in.close();

							} catch (Exception e1) {
							}
							
							// fileName and textApp are reassigned above, so these unchanging
							// copies are what the anonymous listeners capture.
							String fileNameInt = fileName;
							String textAppInt = textApp;

							File imageFile = new File(workspace + fileName + ".png");
							ImageIcon imageApp;

							if (imageFile.exists()) {
								imageApp = new ImageIcon(imageFile.getPath());
							} else {
								// Projects without their own .png use a shared picture loaded from
								// a path relative to the working directory.
								imageApp = new ImageIcon("Image/dmApp.png");
							}

							Image img = imageApp.getImage();
							// The canvas is the size of the label, and the picture is drawn on it
							// scaled to 90x90, 5 px from the top, whatever the source size.
							BufferedImage bi = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
							Graphics g = bi.createGraphics();
							g.drawImage(img, 0, 5, 90, 90, null);

							ImageIcon newIcon = new ImageIcon(bi);

							final JLabel blockImageApp = new JLabel();
							// Entry n (counting from 0) starts at y = 5 + 110·n; for example, the
							// third entry's icon sits at (10, 225).
							blockImageApp.setBounds(marginLeft, marginTop + offsetValue, imageWidth, imageHeight);
							blockImageApp.setIcon(newIcon);
							blockImageApp.setToolTipText("Open App");

							blockImageApp.addMouseListener(new MouseAdapter() {
								@Override
								public void mouseClicked(MouseEvent event) {
									File openedFile = new File(workspace + fileNameInt + ".dms");

									// ProcessFile takes no file argument, so it relies on the file
									// passed to ChooseFile just before it.
									userFile.ChooseFile(openedFile);

									if (openedFile != null) {
										userFile.ProcessFile();

										// mainWindow is only set through SetParameter; without it
										// (the window started from main) the project is opened
										// and the window closes, with no design view to update.
										if (mainWindow != null) {
											// LoadState runs before the titles are set, so the
											// main window reloads first and is then renamed to the
											// project's .dmi title.
											mainWindow.LoadState();

											OpenProject.this.setTitle("D.M. Design - " + openedFile.getPath());
											mainWindow.setTitle("D.M. Design - " + textAppInt);
											mainWindow.SetProgramTitle(fileNameInt);
										}

										// Disposal happens whether or not a main window was
										// updated.
										dispose();
									}
								}

								@Override
								public void mouseEntered(MouseEvent event) {
									blockImageApp.setCursor(new Cursor(Cursor.HAND_CURSOR));
								}
							});

							panelState.add(blockImageApp);

							// Only a type of exactly 0 hides the suffix. A type of 1, or an empty
							// third line, shows " (with GSM)".
							String textAppType = " (with GSM)";
							if (typeApp.matches("0")) {
								textAppType = "";
							}

							JLabel blockNameApp = new JLabel();
							// The text column starts at x = 2·10 + 100 = 120. Lines sit 10, 25,
							// 40, 60 and 85 px below the entry's offset for name, file name,
							// description, manual and the copy/delete links.
							blockNameApp.setBounds(marginLeft * 2 + imageWidth, marginTop * 2 + offsetValue, textWidth,
									textHeight);
							blockNameApp.setFont(new Font("Arial", Font.BOLD, 18));
							blockNameApp.setText(textApp + textAppType);

							panelState.add(blockNameApp);

							JLabel blockSubNameApp = new JLabel();
							blockSubNameApp.setBounds(marginLeft * 2 + imageWidth, marginTop * 2 + offsetValue + 15,
									textWidth, textHeight);
							blockSubNameApp.setFont(new Font("Arial", Font.BOLD, 10));
							blockSubNameApp.setText("(" + fileNameInt + ")");

							panelState.add(blockSubNameApp);

							JLabel blockDescriptionApp = new JLabel();
							blockDescriptionApp.setBounds(marginLeft * 2 + imageWidth,
									marginTop * 3 + offsetValue + textHeight + 5, textWidth, textHeight);
							blockDescriptionApp.setText(descriptionApp);
							blockDescriptionApp.setFont(new Font("Arial", Font.BOLD, 12));

							panelState.add(blockDescriptionApp);

							File manualFile = new File(workspace + fileName + ".pdf");

							// The Manual link is created only when a .pdf with the project's name
							// exists, but its row stays reserved either way.
							if (manualFile.exists()) {

								final JLabel blockManualApp = new JLabel();
								blockManualApp.setBounds(marginLeft * 2 + imageWidth,
										marginTop * 4 + offsetValue + textHeight * 2, textWidth, textHeight);
								blockManualApp.setText("Manual");
								blockManualApp.setForeground(new Color(0, 0, 255));
								blockManualApp.setFont(new Font("Arial", Font.BOLD, 14));
								blockManualApp.setToolTipText("Open manual");

								blockManualApp.addMouseListener(new MouseAdapter() {
									@Override
									public void mouseClicked(MouseEvent event) {
										try {
											File linkFileString = new File(
													(workspace + fileNameInt + ".pdf").replace("\\", "/"));
											URI linkFile = linkFileString.toURI();
											if (Desktop.isDesktopSupported()) {
												Desktop.getDesktop().browse(linkFile);
											} else {
												System.out.println("Awt Desktop is not supported!");
											}
										} catch (Exception e) {
											System.out.println(e);
										}
									}

									@Override
									public void mouseEntered(MouseEvent event) {
										blockManualApp.setCursor(new Cursor(Cursor.HAND_CURSOR));
									}
								});

								panelState.add(blockManualApp);
							}

							final JLabel blockCopyApp = new JLabel();
							blockCopyApp.setBounds(marginLeft * 2 + imageWidth,
									marginTop * 5 + offsetValue + textHeight * 3, 70, textHeight);
							blockCopyApp.setText("Copy App");
							blockCopyApp.setForeground(new Color(0, 0, 255));
							blockCopyApp.setFont(new Font("Arial", Font.BOLD, 12));
							blockCopyApp.setToolTipText("Copy App");

							blockCopyApp.addMouseListener(new MouseAdapter() {
								@Override
								public void mouseClicked(MouseEvent event) {
									try {
										String inputValue = JOptionPane.showInputDialog("Input file name: ");
										// Example: My App becomes myapp-Rev1; every copy name gets
										// the -Rev1 suffix.
										inputValue = inputValue.toLowerCase().replace(" ", "") + "-Rev1";

										File newFileName = new File(workspace + inputValue + ".dmi");

										// Only the .dmi name is checked for a clash. Otherwise the
										// name is accepted only if the part before -Rev1 is
										// lowercase letters, so app2 (app2-Rev1) is refused.
										if (newFileName.exists()) {
											JOptionPane.showMessageDialog(null,
													"<html><font size='6'>D.M. Design</font><br>File alredy exist! Retry with another name.</html>",
													"DM - Design", JOptionPane.INFORMATION_MESSAGE);
										} else if (inputValue != null && !inputValue.isEmpty()
												&& inputValue.split("-Rev1")[0].matches("[a-z]*")) {

											// Each of the four files is copied in its own try
											// block. A missing .png or .pdf is skipped silently, a
											// failed .dms or .dmi copy is shown, and the other
											// copies still happen.
											try (FileInputStream in = new FileInputStream(workspace + fileNameInt + ".dms");
													FileOutputStream out = new FileOutputStream(workspace + inputValue + ".dms")) {

												// Copies 1024 bytes at a time until read reports end
												// of file with -1. The target is created or
												// overwritten by FileOutputStream.
												byte[] buffer = new byte[1024];
												int length;
												while ((length = in.read(buffer)) > 0) {
													out.write(buffer, 0, length);
												}
											} catch (Exception e) {
												JOptionPane.showMessageDialog(null, "Error: " + e.getMessage(), "DM - Design",
														JOptionPane.ERROR_MESSAGE);
											}

											try (FileInputStream in = new FileInputStream(workspace + fileNameInt + ".dmi");
													FileOutputStream out = new FileOutputStream(workspace + inputValue + ".dmi")) {

												byte[] buffer = new byte[1024];
												int length;
												while ((length = in.read(buffer)) > 0) {
													out.write(buffer, 0, length);
												}
											} catch (Exception e) {
												JOptionPane.showMessageDialog(null, "Error: " + e.getMessage(), "DM - Design",
														JOptionPane.ERROR_MESSAGE);
											}

											// The .png and .pdf are optional, so a missing one is
											// skipped with no message.
											try (FileInputStream in = new FileInputStream(workspace + fileNameInt + ".png");
													FileOutputStream out = new FileOutputStream(workspace + inputValue + ".png")) {

												byte[] buffer = new byte[1024];
												int length;
												while ((length = in.read(buffer)) > 0) {
													out.write(buffer, 0, length);
												}
											} catch (Exception e) {
											}

											try (FileInputStream in = new FileInputStream(workspace + fileNameInt + ".pdf");
													FileOutputStream out = new FileOutputStream(workspace + inputValue + ".pdf")) {

												byte[] buffer = new byte[1024];
												int length;
												while ((length = in.read(buffer)) > 0) {
													out.write(buffer, 0, length);
												}
											} catch (Exception e) {
											}

											// The list is not rebuilt here; the new copy appears
											// only when this window is built again.
											dispose();
										} else {
											JOptionPane.showMessageDialog(null,
													"<html><font size='6'>D.M. Design</font><br>Inserted Input file name is not correct! Retry.</html>",
													"DM - Design", JOptionPane.INFORMATION_MESSAGE);
										}
									} catch (Exception e) {
										System.out.println(e);
									}
								}

								@Override
								public void mouseEntered(MouseEvent event) {
									blockCopyApp.setCursor(new Cursor(Cursor.HAND_CURSOR));
								}
							});

							panelState.add(blockCopyApp);

							final JLabel blockDeleteApp = new JLabel();
							// x = 3·10 + 100 + 60 = 190, which is exactly where the 70 px Copy App
							// label starting at 120 ends.
							blockDeleteApp.setBounds(marginLeft * 3 + imageWidth + 60,
									marginTop * 5 + offsetValue + textHeight * 3, 70, textHeight);
							blockDeleteApp.setText("Delete App");
							blockDeleteApp.setForeground(new Color(0, 0, 255));
							blockDeleteApp.setFont(new Font("Arial", Font.BOLD, 12));
							blockDeleteApp.setToolTipText("Delete App");

							blockDeleteApp.addMouseListener(new MouseAdapter() {
								@Override
								public void mouseClicked(MouseEvent event) {
									int reply = JOptionPane.showConfirmDialog(null,
											"Are you sure to delete the selected App?", "D.M. Design",
											JOptionPane.YES_NO_OPTION);

									// The four files are removed only after a Yes answer. Each
									// removal is tried separately.
									if (reply == JOptionPane.YES_OPTION) {
										try {
											File pathState = new File(workspace + fileNameInt + ".dms");
											// File.delete returns false rather than throwing when
											// the file does not exist, so projects without a .png
											// or .pdf are handled the same way.
											pathState.delete();
										} catch (Exception e) {
										}

										try {
											File pathSetting = new File(workspace + fileNameInt + ".dmi");
											pathSetting.delete();
										} catch (Exception e) {
										}

										try {
											File pathImage = new File(workspace + fileNameInt + ".png");
											pathImage.delete();
										} catch (Exception e) {
										}

										try {
											File pathAttach = new File(workspace + fileNameInt + ".pdf");
											pathAttach.delete();
										} catch (Exception e) {
										}

										// Only a confirmed delete closes the window; answering No
										// leaves the list open and unchanged.
										dispose();
									}
								}

								@Override
								public void mouseEntered(MouseEvent event) {
									blockDeleteApp.setCursor(new Cursor(Cursor.HAND_CURSOR));
								}
							});

							panelState.add(blockDeleteApp);

							// 110 = the 100 px icon height plus a 10 px gap before the next entry.
							offsetValue += 110;

							panelState.repaint();
							contentPane.repaint();

						}

					} catch (Exception e1) {
					}
				}
			}

			// With three projects, offsetValue is 330, so the div is 335 px tall and covers all
			// three stacked entries.
			String spaceText = "<div width='420px' height='" + (marginTop + offsetValue) + "px'></div>";
			panelState.setText(spaceText);
		}
	}

	/**
	 * Must be called before the user clicks a project, or the opened project will not reload or
	 * rename the main window.
	 */
	public void SetParameter(DMDesignGUI mainWindowInt) {
		mainWindow = mainWindowInt;
	}
}
