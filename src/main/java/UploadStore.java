/*
 * Builds a window that lists each project found in the workspace folder and uploads a chosen
 * project to a remote store. The constructor scans the workspace for .dms files and draws one
 * entry per file, using the sibling .dmi, .png and .pdf files with the same base name for the
 * text, icon and manual link. Clicking an entry's icon sends the saved login and the project name
 * to the store's FileExist.php page, loaded into a hidden HTML pane, and starts a timer. Every 500
 * ms the timer looks for a marker tag in the loaded page. Depending on the marker it logs out,
 * asks before replacing the project, reports a name clash, or calls UploadFile. UploadFile posts
 * the project's files one multipart request at a time.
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

public class UploadStore extends JFrame {
	/**
	 * Polls htmlPane for the store's reply. It is created only when the workspace is a directory,
	 * started by an icon click, and stopped by each reply branch, by logout and by closing the
	 * window.
	 */
	private Timer timerReadHtml;
	/**
	 * Set to "logout" once the logout marker has been handled.
	 */
	private String currentState="";
	private JPanel contentPane;
	private JScrollPane scrollPane=new JScrollPane();
	private DMFileExtract userFile;
	private JEditorPane panelState=new JEditorPane("text/html","");
	private String workspace="";
	private DMDesignGUI mainWindow;
	private JLabel labelTitle;
	private JLabel labelTitleShadow;
	/**
	 * Holds the title text from before an upload so run2 in UploadFile can put it back.
	 */
	private String tempTitle="";
	private JEditorPane htmlPane;
	/**
	 * Base name of the project last clicked. UploadFile reads it later, when the timer fires, so a
	 * second click before the reply arrives changes which project is sent.
	 */
	private String fileToUpload;
	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					// Built with an empty user name, so the link reads just "logout ".
					UploadStore frame = new UploadStore(new DMFileExtract(new DMCompiler()),"");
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
	public UploadStore(DMFileExtract userFileInt,String user){

		setIconImage(Toolkit.getDefaultToolkit().getImage("Image\\DM_Favicon.jpg"));
		// Closing is handled by the listener below instead of disposing right away.
		this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
            
            }
            @Override
            public void windowClosing(WindowEvent winEvt) {
            	// Stops the timer first, so it does not keep polling a closed window.
            	if (timerReadHtml != null) timerReadHtml.stop();
            	// JFrame applies its default close operation after the listeners for the same
            	// closing event have run, so switching to DISPOSE_ON_CLOSE here disposes the frame
            	// on this first close.
            	UploadStore.this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);           
            }
        });
		userFile=userFileInt;
		workspace=userFile.GetWorkspace();

		setBounds(100, 100, 601, 390);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPane.setLayout(new BorderLayout(0, 0));
		setContentPane(contentPane);
		GridBagLayout gbl_contentPane = new GridBagLayout();
		// Three-by-three grid: fixed 18 px side columns, a 40 px top row and a 15 px bottom row.
		// The middle column and row take all extra space.
		gbl_contentPane.columnWidths = new int[]{18, 0, 18};
		gbl_contentPane.rowHeights = new int[]{40, 0, 15};
		gbl_contentPane.columnWeights = new double[]{0.0, 1.0, 0.0};
		gbl_contentPane.rowWeights = new double[]{0.0, 1.0, 0.0};
		contentPane.setLayout(gbl_contentPane);
		
		// Clicking deletes html/data.txt, the file the upload code reads the user and password
		// from, then stops polling and closes the window.
		final JLabel logoutLink=new JLabel();
		logoutLink.setForeground(new Color(0, 0, 255));
		logoutLink.setFont(new Font("Arial", Font.BOLD, 10));
		logoutLink.setText("logout "+user);
		logoutLink.addMouseListener(new MouseAdapter(){
		    public void mouseClicked(MouseEvent arg0){
				File dataLogin = new File("html/data.txt");
				dataLogin.delete();
				if (timerReadHtml != null) timerReadHtml.stop();
		    	dispose();
		    }
		    public void mouseEntered(MouseEvent arg0){
		    	logoutLink.setCursor(new Cursor(Cursor.HAND_CURSOR));
		    }
		});
		labelTitle=new JLabel();
		labelTitleShadow=new JLabel();
		labelTitle.setForeground(new Color(0, 200, 0));
		labelTitle.setFont(new Font("Arial", Font.BOLD, 20));		
		labelTitle.setText("Upload project");
		labelTitleShadow.setForeground(new Color(0, 0, 0, 250));
		labelTitleShadow.setFont(new Font("Arial", Font.BOLD, 20));		
		labelTitleShadow.setText(labelTitle.getText());

		GridBagConstraints gbc_LogoutLink = new GridBagConstraints();
		gbc_LogoutLink.anchor = GridBagConstraints.NORTHEAST;
		gbc_LogoutLink.insets = new Insets(0, 0, 15, 0);
		gbc_LogoutLink.gridx = 1;
		gbc_LogoutLink.gridy = 0;
		contentPane.add(logoutLink, gbc_LogoutLink);

		// The logout link, the title and its shadow share cell (1,0). The link is anchored
		// top-right and both labels are centred.
		GridBagConstraints gbc_LabelTitle = new GridBagConstraints();
		gbc_LabelTitle.anchor = GridBagConstraints.CENTER;
		gbc_LabelTitle.insets = new Insets(0, 0, 15, 0);
		gbc_LabelTitle.gridx = 1;
		gbc_LabelTitle.gridy = 0;
		contentPane.add(labelTitle, gbc_LabelTitle);
		
		GridBagConstraints gbc_labelTitleShadow = new GridBagConstraints();
		gbc_labelTitleShadow.anchor = GridBagConstraints.CENTER;
		// The 3 px top and left insets push the black shadow down and right. The title was added
		// first, so it has the lower index and Swing paints it on top of the shadow.
		gbc_labelTitleShadow.insets = new Insets(3, 3, 15, 0);
		gbc_labelTitleShadow.gridx = 1;
		gbc_labelTitleShadow.gridy = 0;
		contentPane.add(labelTitleShadow, gbc_labelTitleShadow);

		// Project entries go in the middle row, spanning all three columns, so this row takes the
		// stretch.
		GridBagConstraints gbc_scrollPane = new GridBagConstraints();
		gbc_scrollPane.fill = GridBagConstraints.BOTH;
		gbc_scrollPane.gridwidth = 3;
		gbc_scrollPane.gridx = 0;
		gbc_scrollPane.gridy = 1;
		contentPane.add(scrollPane, gbc_scrollPane);
		
		// Never shown as content. It receives the store's HTML replies, and the timer scans its
		// text for marker tags.
		htmlPane = new JEditorPane("text/html","");
		JScrollPane scrollPaneHtml=new JScrollPane();
		
		GridBagConstraints gbc_htmlPane = new GridBagConstraints();
		gbc_htmlPane.fill = GridBagConstraints.BOTH;
		gbc_htmlPane.gridwidth = 3;
		gbc_htmlPane.gridx = 0;
		gbc_htmlPane.gridy = 2;
		contentPane.add(scrollPaneHtml, gbc_htmlPane);
		
		scrollPaneHtml.add(htmlPane);
		
		
				
		// Used as a canvas: each entry's labels are added with explicit bounds rather than as
		// HTML.
		panelState.setBackground(SystemColor.menu);
		panelState.setEditable(false);
		scrollPane.setViewportView(panelState);
		
		File file = new File(workspace);
		// Each entry is 100 px tall plus 10 px of spacing, so entries are stacked 110 px apart
		// through offsetValue.
		int marginLeft=10;
		int marginTop=10;
		int imageWidth=100;
		int imageHeight=100;
		int offsetValue=0;
		int textWidth=400;
		int textHeight=20;

		if (file.isDirectory()) {
			File[] filesInDir=file.listFiles();
			// Sorting puts the entries in path order.
			Arrays.sort(filesInDir);
			for (File f : filesInDir) {
				if(f.isFile()){
					String nameFile=f.toString();
					try{
						// Example: "C:\ws\proj.dms" gives extension "dms", filePath "C:\ws\proj"
						// and fileName "proj". The last two splits cut off directories for either
						// separator.
						String fileExtension=nameFile.split("\\.")[nameFile.split("\\.").length-1];
						String filePath=nameFile.split("\\."+fileExtension)[0];
						String fileName=filePath.split("\\\\")[filePath.split("\\\\").length-1];
						fileName=fileName.split("/")[filePath.split("/").length-1];
						
						// matches needs a whole-string match, so only files ending exactly in
						// ".dms" get an entry. Workspace and name are joined with no separator
						// added.
						if(fileExtension.matches("dms")){
							File dmiFile=new File(workspace+fileName+".dmi");
							String textApp="";
							String typeApp="0";
							String descriptionApp="";
							// Any failure, such as a missing .dmi, is swallowed and leaves the
							// defaults: an empty name, type "0" and an empty description.
							try{
								FileInputStream fstream = new FileInputStream(dmiFile.getPath());
								DataInputStream in = new DataInputStream(fstream);
								BufferedReader br = new BufferedReader(new InputStreamReader(in));
								// The first line is read and then overwritten, so the shown name
								// comes from line two. Line three is the type, and all later lines
								// are joined with spaces into the description.
								textApp=br.readLine();
								textApp=br.readLine();
								typeApp=br.readLine();
								String strLine="";
								while ((strLine = br.readLine()) != null){
									descriptionApp=descriptionApp+strLine+" ";
								}
								in.close();
							}
							catch(Exception e){

							}
							ImageIcon imageApp;
							File imageFile =new File(workspace+fileName+".png");
							// Falls back to a bundled icon when the project has no .png of its
							// own.
							if (imageFile.exists()){
								imageApp = new ImageIcon(imageFile.getPath());
							}
							else{
								imageApp = new ImageIcon("Image/dmApp.png");
							}
							
							Image img=imageApp.getImage();
					        // Scales any icon to 90x90 inside the 100x100 label.
					        BufferedImage bi = new BufferedImage(90, 90, BufferedImage.TYPE_INT_ARGB);
					        Graphics g = bi.createGraphics();
					        g.drawImage(img, 0, 0, 90, 90, null);  //draw image
					        
					        ImageIcon newIcon = new ImageIcon(bi);
							JLabel blockImageApp = new JLabel();
							blockImageApp.setBounds(marginLeft, marginTop+offsetValue, imageWidth, imageHeight);
							blockImageApp.setIcon(newIcon);
							blockImageApp.setToolTipText("Upload App");
							// The anonymous listeners below need a final copy of the loop
							// variable.
							final String fileNameInt=fileName;
							blockImageApp.addMouseListener(new MouseAdapter(){
							    public void mouseClicked(MouseEvent arg0){
							    	try{
							    		File nameFileLogin= new File("html/data.txt");
							    		String user="";
							    		String password="";
							    		
							    		
							    		// Line one of the login file is the user and line two is
							    		// the password.
							    		BufferedReader input =  new BufferedReader(new FileReader(nameFileLogin));
									    user=input.readLine();
									    password=input.readLine();
									    input.close();
									    try{
									        // The password is stored as comma-separated decimal
									        // character codes. For example, "104,105" decodes to
									        // "hi". A missing line (null) or a bad number leaves
									        // the password empty.
									        String [] passwordTemp=password.split(",");
									        password="";
									        for(int indexPass=0;indexPass<passwordTemp.length;indexPass++){
									        	password=password+(char)Integer.parseInt(passwordTemp[indexPass]);
									        }
									    }
									    catch(Exception e){
									    	password="";
									    }
										input.close();
										// For HTML, setPage may finish loading in the background,
										// so the reply is read by the timer rather than here. All
										// values are URL-encoded for the query string.
										htmlPane.setPage(userFile.GetUrlStore()+"FileExist.php?file="+URLEncoder.encode(fileNameInt, StandardCharsets.UTF_8)+"&user="+URLEncoder.encode(user, StandardCharsets.UTF_8)+"&password="+URLEncoder.encode(password, StandardCharsets.UTF_8));
										fileToUpload=fileNameInt;
										// Only reached if the login file was read and the page
										// request was issued. Otherwise the error dialog shows and
										// no polling starts.
										timerReadHtml.start();
							    	}
							    	catch(Exception e){
							    		JOptionPane.showMessageDialog(null, "Error: " + e, "D.M. Store - Upload", JOptionPane.ERROR_MESSAGE);
							    	}
							    }
							    public void mouseEntered(MouseEvent arg0){
							    	blockImageApp.setCursor(new Cursor(Cursor.HAND_CURSOR));
							    }
							});
				
							panelState.add(blockImageApp);
							
							String textAppType=" (with GSM)";
							// A missing type or exactly "0" shows no suffix. Any other value adds
							// " (with GSM)".
							if(typeApp==null || typeApp.matches("0")){
								textAppType="";
							}
							
							JLabel blockNameApp = new JLabel();
							// Text starts at x = 2*10+100 = 120. With offset 0, the name sits at y
							// 20, the file name at 35, the description at 55 and the manual link
							// at 80.
							blockNameApp.setBounds(marginLeft*2+imageWidth, marginTop*2+offsetValue, textWidth, textHeight);
							blockNameApp.setFont(new Font("Arial", Font.BOLD, 18));
							blockNameApp.setText(textApp+textAppType);
							panelState.add(blockNameApp);

							JLabel blockSubNameApp = new JLabel();
							blockSubNameApp.setBounds(marginLeft*2+imageWidth, marginTop*2+offsetValue+15, textWidth, textHeight);
							blockSubNameApp.setFont(new Font("Arial", Font.BOLD, 10));
							blockSubNameApp.setText("("+fileNameInt+")");
							panelState.add(blockSubNameApp);


							JLabel blockDescriptionApp = new JLabel();
							blockDescriptionApp.setBounds(marginLeft*2+imageWidth, marginTop*3+offsetValue+textHeight+5, textWidth, textHeight);
							blockDescriptionApp.setText(descriptionApp);
							blockDescriptionApp.setFont(new Font("Arial", Font.BOLD, 12));
							panelState.add(blockDescriptionApp);
								
							// The manual link appears only when a .pdf with the same base name
							// exists.
							File manualFile=new File(workspace+fileName+".pdf");
							if (manualFile.exists()){
								JLabel blockManualApp = new JLabel();
								blockManualApp.setBounds(marginLeft*2+imageWidth, marginTop*4+offsetValue+textHeight*2, textWidth, textHeight);
								blockManualApp.setText("Manual");
								blockManualApp.setForeground(new Color(0, 0, 255));
								blockManualApp.setFont(new Font("Arial", Font.BOLD, 14));
								blockManualApp.setToolTipText("Open Manual");
								blockManualApp.addMouseListener(new MouseAdapter(){
								    public void mouseClicked(MouseEvent arg0){
								    	try {  
								             String linkFileString=workspace+fileNameInt+".pdf";
								             // Backslashes become forward slashes before the path
								             // is turned into a file URI for the desktop's default
								             // handler.
								             linkFileString=linkFileString.replace("\\", "/");
								    		URI linkFile = new File(linkFileString).toURI();  
								             
								            if (Desktop.isDesktopSupported()) {  
								                Desktop.getDesktop().browse(linkFile);  
								            } else {  
								                System.out.println("Awt Desktop is not supported!");  
								            }  
								             
								        } catch (Exception e) {  
								            System.out.println(e);  
								        }  
								    } 
								    public void mouseEntered(MouseEvent arg0){
								    	blockManualApp.setCursor(new Cursor(Cursor.HAND_CURSOR));
								    }
								});
								panelState.add(blockManualApp);
							}								
							
							// Moves the next entry 110 px down: the 100 px image plus 10 px of
							// spacing.
							offsetValue=offsetValue+110;

							panelState.repaint();
							contentPane.repaint();
							
							
							
							
						}
						
					}
					catch(Exception e){
						
					}
				}
			}
			// Gives the pane HTML content as tall as the stacked entries. For example, three
			// entries give 10+330 = 340 px.
			String spaceText="<div width='420px' height='"+(marginTop+offsetValue)+"px'></div>";
			this.panelState.setText(spaceText);

			// Checks run in order: logout, exists for this user, exists for another user, not
			// found. When no marker is present yet, the timer just keeps polling.
			timerReadHtml = new Timer(500, new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
                                        try{
                                                // The store reports that the login is no longer
                                                // valid. The login page is loaded, polling stops and
                                                // the saved login file is deleted.
                                                if(htmlPane.getText().indexOf("<logout>")!=-1 && currentState!="logout"){
                                                        htmlPane.setPage(new URL(userFile.GetUrlStore()+"login.php"));
                                                        currentState="logout";
                                                        timerReadHtml.stop();
                                                        try {
                                                                File nameFileLogin= new File("html/data.txt");
                                                                nameFileLogin.delete();
                                                        }
                                                        catch(Exception e1){

                                                        }
                                                }
                                                else if(htmlPane.getText().indexOf("<true>")!=-1){
                                                        // Each branch loads FileExist.php with no query,
                                                        // replacing the reply so the same marker is not
                                                        // found again, and stops the timer before any
                                                        // dialog.
                                                        htmlPane.setPage(new URL(userFile.GetUrlStore()+"FileExist.php"));
                                                        timerReadHtml.stop();
                                                        int reply = JOptionPane.showConfirmDialog(null, "App alredy exists on the Store? Do you want to update it?", "D.M. Store - Upload", JOptionPane.YES_NO_OPTION);
                                                        if (reply == JOptionPane.YES_OPTION) {
                                                                UploadFile();
                                                        }
                                                }
                                                else if(htmlPane.getText().indexOf("<trueerror>")!=-1){
                                                        // The name belongs to another user, so nothing is
                                                        // uploaded.
                                                        htmlPane.setPage(new URL(userFile.GetUrlStore()+"FileExist.php"));
                                                        timerReadHtml.stop();
                                                        JOptionPane.showMessageDialog(null, "App alredy exists and it is created by another user! Change name and retry.", "D.M. Store - Upload", JOptionPane.ERROR_MESSAGE); 
                                                }
                                                else if(htmlPane.getText().indexOf("<false>")!=-1){
                                                        // The project is not on the store yet, so it is
                                                        // uploaded without asking.
                                                        htmlPane.setPage(new URL(userFile.GetUrlStore()+"FileExist.php"));
                                                        timerReadHtml.stop();
                                                        UploadFile();
                                                }
                                        }
                                        catch(Exception err){
                                                // Errors are only printed, and the timer keeps
                                                // running and retries on the next tick.
                                                System.out.println("ERROR: "+err.getMessage());
                                                err.printStackTrace();
                                        }        
                                }
			});
		}
	}
	public void SetParameter(DMDesignGUI mainWindowInt){
		this.mainWindow=mainWindowInt;
	}
	/**
	 * Runs in two queued steps on the event thread. run1 shows the waiting title and queues run2,
	 * so the new title can be painted before run2's blocking uploads hold the event thread.
	 */
	public void UploadFile(){
	    Runnable run2 = new Runnable() {
	        public void run()
	        {
	            // Here we are back in the EDT
	    		File nameFileLogin= new File("html/data.txt");
	    		String user="";
	    		String password="";
	    		try{
	    			BufferedReader input =  new BufferedReader(new FileReader(nameFileLogin));
	    			user=input.readLine();
	    			password=input.readLine();
	    			input.close();
				    try{
				        String [] passwordTemp=password.split(",");
				        password="";
				        for(int indexPass=0;indexPass<passwordTemp.length;indexPass++){
				        	password=password+(char)Integer.parseInt(passwordTemp[indexPass]);
				        }
				    }
				    catch(Exception e){
				    	password="";
				    }
				    input.close();
				}catch (IOException ioException){
					System.out.print("File non trovato");
				}
				
		        String charset = "UTF-8";  
		         
		        // The four sibling files of the project last clicked, built from the workspace and
		        // fileToUpload.
		        File pathFileImage = new File(workspace+fileToUpload+".png");
		        File pathFileAttach = new File(workspace+fileToUpload+".pdf");
		        File pathFileName = new File(workspace+fileToUpload+".dms");
		        File pathFileNameSetting = new File(workspace+fileToUpload+".dmi");
		        // The same URL, with the name and credentials encoded in the query, is used for
		        // every file request.
		        String requestURL = userFile.GetUrlStore()+"UploadFile.php"+"?FileName="+URLEncoder.encode(fileToUpload, StandardCharsets.UTF_8)+"&user="+URLEncoder.encode(user, StandardCharsets.UTF_8)+"&pass="+URLEncoder.encode(password, StandardCharsets.UTF_8);  
		         
		        try {  
		            // Each file is sent in its own multipart request under the field
		            // "fileToUpload". The .dms and .dmi are always sent, and the .png and .pdf
		            // only if they exist.
		            MultipartUtility multipart = new MultipartUtility(requestURL, charset);  
		             
		            multipart.addFormField("description", "Cool pix");   
		            multipart.addFilePart("fileToUpload", pathFileName);  
		            multipart.finish();

		            multipart  = new MultipartUtility(requestURL, charset);  
		             
		            multipart.addFormField("description", "Cool pix");   
		            multipart.addFilePart("fileToUpload", pathFileNameSetting);  
		            multipart.finish();
		            if (pathFileImage.exists()){
			            multipart  = new MultipartUtility(requestURL, charset);  
			             
			            multipart.addFormField("description", "Cool pix");   
			            multipart.addFilePart("fileToUpload", pathFileImage);  
			            multipart.finish();
		            }
		            if (pathFileAttach.exists()){
			            multipart  = new MultipartUtility(requestURL, charset);  
			             
			            multipart.addFormField("description", "Cool pix");   
			            multipart.addFilePart("fileToUpload", pathFileAttach);  
			            multipart.finish();
		            }
		            // Reached only if no request threw an IOException. An exception skips the
		            // remaining files and this dialog.
		            JOptionPane.showMessageDialog(null, "<html><font size='6'>D.M. Upload</font><br>File UPLOADED SUCCESFULLY!</html>", "About", JOptionPane.INFORMATION_MESSAGE);  
		        } catch (IOException ex) {  
		            System.out.println("ERROR: " + ex.getMessage());  
		            ex.printStackTrace();
		        }  
	            // Restores the saved title whether the upload succeeded or failed.
	            labelTitle.setText(tempTitle);
	            labelTitleShadow.setText(tempTitle);
	        }
	    };

		Runnable run1 = new Runnable() {
	        public void run()
	        {
	            // Here we are back in the EDT
	            tempTitle=labelTitle.getText();
	            labelTitle.setText("WAIT! UPLOADING FILE...");
	            labelTitleShadow.setText(labelTitle.getText());
	            SwingUtilities.invokeLater(run2);
	        }
	    };
	    
	    SwingUtilities.invokeLater(run1);
	}
}
