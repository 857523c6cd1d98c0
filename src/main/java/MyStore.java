/*
 * Builds a Swing window that shows a remote store's PHP pages in an HTML pane and downloads store
 * apps into the local workspace. The constructor lays out the header icons and the pane, then
 * calls ShowApp. ShowApp reads the saved login from html/data.txt, loads the store page with those
 * credentials in the query string, and starts a half-second timer. On each tick the timer inspects
 * the pane's HTML for logout and download markers. A download marker makes DownloadFileFromURL
 * fetch each file of the app, after a check that the target path stays inside the workspace. The
 * fields user, password and currentState are shared by the click handlers, ShowApp and the timer.
 */
import java.awt.BorderLayout;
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
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class MyStore extends JFrame{
	/**
	 * ShowApp creates and starts this timer, and the constructor calls ShowApp, so the close and
	 * logout handlers that stop it find it set.
	 */
	private Timer timerReadHtml;
	/**
	 * Holds "logout" or "download" while that marker is being handled, so the next tick does not
	 * act on the same page text again. The download branch resets it to the empty string.
	 */
	private String currentState="";
	private JPanel contentPane;
	private JScrollPane scrollPane = new JScrollPane();
	private DMFileExtract userFile;
	private JEditorPane htmlStore = new JEditorPane("text/html","");
	/**
	 * Read once from userFile in the constructor. Downloaded files are written into this
	 * directory, and isInsideWorkspace checks paths against it.
	 */
	private String workspace = "";
	private DMDesignGUI mainWindow;
	private JLabel labelTitle;
	private JLabel labelTitleShadow;
	private JEditorPane htmlPane;
	/**
	 * Login name and decoded password loaded by ShowApp. Every store URL built here sends both,
	 * URL-encoded, as the User and Password query parameters.
	 */
	private String user="";
	private String password="";

	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					// Builds the frame on the event dispatch thread with an empty name, which only
					// sets the user label and the logout tooltip. The login itself comes from
					// html/data.txt.
					MyStore frame = new MyStore(new DMFileExtract(new DMCompiler()),"");
					frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	public MyStore(DMFileExtract userFileInt,String userInt) {
		setIconImage(Toolkit.getDefaultToolkit().getImage("Image\\DM_Favicon.jpg"));
		// Closing is held back so the listener below can stop the polling timer first.
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
			}
			@Override
			public void windowClosing(WindowEvent winEvt) {
				// JFrame notifies window listeners before it applies its close operation.
				// Switching to DISPOSE_ON_CLOSE here therefore disposes the frame on this same
				// close, after the timer is stopped.
				timerReadHtml.stop();
				setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			}
		});
		setTitle("D.M. - My Store");
		userFile = userFileInt;
		workspace = userFile.GetWorkspace();
		setBounds(100, 100, 601, 500);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPane.setLayout(new BorderLayout(0,0));
		setContentPane(contentPane);
		GridBagLayout gbl_contentPane = new GridBagLayout();
		// Side columns are fixed at 18 pixels, the header row at 40 and the bottom row at 15. Only
		// the middle column and row take extra space.
		gbl_contentPane.columnWidths = new int[] {18, 0, 18};
		gbl_contentPane.rowHeights = new int[] {40, 0, 15};
		gbl_contentPane.columnWeights = new double[]{0.0, 1.0, 0.0};
		gbl_contentPane.rowWeights = new double[]{0.0, 1.0, 0.0};
		contentPane.setLayout(gbl_contentPane);
		ImageIcon manageBtnImage = new ImageIcon("Image/ManageAccount.png");
		JLabel manageBtn = new JLabel();
		manageBtn.setIcon(manageBtnImage);
		manageBtn.setForeground(new Color(0, 0, 255));
		manageBtn.setFont(new Font("Arial", Font.BOLD, 10));
		manageBtn.setToolTipText("Manage Account");
		manageBtn.addMouseListener(new MouseAdapter() 
		{
			@Override
			public void mouseClicked(MouseEvent arg0) 
			{
				// The URL is GetUrlStore() plus a PHP page name. Any exception, such as a
				// malformed URL, is shown as text in the pane instead of being thrown.
				try{ htmlStore.setPage(new URL(userFile.GetUrlStore()+"ManageAccount.php?User="+URLEncoder.encode(user, StandardCharsets.UTF_8)+"&Password="+URLEncoder.encode(password, StandardCharsets.UTF_8)));
				}catch (Exception e) {htmlStore.setText("Error: " + e);}
			}
			public void mouseEntered(MouseEvent arg0) {
				manageBtn.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}
		});
		ImageIcon logoutBtnImage = new ImageIcon("Image/Logout.png");
		JLabel logoutBtn = new JLabel();
		logoutBtn.setIcon(logoutBtnImage);
		logoutBtn.setForeground(new Color(0, 0, 255));
		logoutBtn.setFont(new Font("Arial", Font.BOLD, 10));
		logoutBtn.setToolTipText("logout "+userInt);
		logoutBtn.addMouseListener(new MouseAdapter() 
		{
			@Override
			public void mouseClicked(MouseEvent arg0) 
			{
				// elimina data.txt
				File dataLogin = new File("html/data.txt");
				// With the saved login gone, a later ShowApp starts with an empty user and
				// password.
				dataLogin.delete();
				timerReadHtml.stop();
				dispose();
			}
			public void mouseEntered(MouseEvent arg0) {
				logoutBtn.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}
		});
		JLabel userName=new JLabel();
		userName.setForeground(new Color(0, 0, 255));
		userName.setFont(new Font("Arial", Font.BOLD, 10));
		userName.setText(userInt);
		ImageIcon myStoreImage = new ImageIcon("Image/MyStore.png");
		JLabel myStoreBtn = new JLabel();
		myStoreBtn.setIcon(myStoreImage);
		myStoreBtn.setToolTipText("My Store");
		myStoreBtn.addMouseListener(new MouseAdapter() 
		{
			@Override
			public void mouseClicked(MouseEvent arg0) 
			{
				try{ htmlStore.setPage(new URL(userFile.GetUrlStore()+"MyStore.php?User="+URLEncoder.encode(user, StandardCharsets.UTF_8)+"&Password="+URLEncoder.encode(password, StandardCharsets.UTF_8)));
				}catch (Exception e) {htmlStore.setText("Error: " + e);}
			}
			public void mouseEntered(MouseEvent arg0) {
				myStoreBtn.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}
		});
		ImageIcon downloadStoreImage = new ImageIcon("Image/DownloadStore.png");
		JLabel downloadStoreBtn = new JLabel();
		downloadStoreBtn.setIcon(downloadStoreImage);
		downloadStoreBtn.setToolTipText("Download App from the Store");
		downloadStoreBtn.addMouseListener(new MouseAdapter() 
		{
			@Override
			public void mouseClicked(MouseEvent arg0) 
			{
				// Loads the same page as the My Store icon, with download=1 added to the query.
				try{ htmlStore.setPage(new URL(userFile.GetUrlStore()+"MyStore.php?User="+URLEncoder.encode(user, StandardCharsets.UTF_8)+"&Password="+URLEncoder.encode(password, StandardCharsets.UTF_8)+"&download=1"));
				}catch (Exception e) {htmlStore.setText("Error: " + e);}
			}
			public void mouseEntered(MouseEvent arg0) {
				downloadStoreBtn.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}
		});
		labelTitle = new JLabel();
		labelTitleShadow = new JLabel();
		labelTitle.setForeground(new Color(0, 200, 0));
		labelTitle.setFont(new Font("Arial", Font.BOLD, 20));
		labelTitle.setText("My Store");
		labelTitleShadow.setForeground(new Color(0, 0, 0,250));
		labelTitleShadow.setFont(new Font("Arial", Font.BOLD, 20));
		labelTitleShadow.setText(labelTitle.getText());
		// Every header widget goes into the same cell (1,0), and only anchor and insets keep them
		// apart. For example, the download icon sits 50 pixels right of the My Store icon at the
		// top left, and the manage icon sits 60 pixels left of the logout icon at the top right.
		GridBagConstraints gbc_MyStoreBtn = new GridBagConstraints();
		gbc_MyStoreBtn.anchor = GridBagConstraints.NORTHWEST;
		gbc_MyStoreBtn.insets = new Insets(0, 0, 0, 0);
		gbc_MyStoreBtn.gridx = 1;
		gbc_MyStoreBtn.gridy = 0;
		contentPane.add(myStoreBtn, gbc_MyStoreBtn);
		GridBagConstraints gbc_DownloadStoreBtn = new GridBagConstraints();
		gbc_DownloadStoreBtn.anchor = GridBagConstraints.NORTHWEST;
		gbc_DownloadStoreBtn.insets = new Insets(0, 50, 0, 0);
		gbc_DownloadStoreBtn.gridx = 1;
		gbc_DownloadStoreBtn.gridy = 0;
		contentPane.add(downloadStoreBtn, gbc_DownloadStoreBtn);
		GridBagConstraints gbc_ManageBtn = new GridBagConstraints();
		gbc_ManageBtn.anchor = GridBagConstraints.NORTHEAST;
		gbc_ManageBtn.insets = new Insets(0, 0, 15, 60);
		gbc_ManageBtn.gridx = 1;
		gbc_ManageBtn.gridy = 0;
		contentPane.add(manageBtn, gbc_ManageBtn);
		GridBagConstraints gbc_LogoutLink = new GridBagConstraints();
		gbc_LogoutLink.anchor = GridBagConstraints.NORTHEAST;
		gbc_LogoutLink.insets = new Insets(0, 0, 15, 0);
		gbc_LogoutLink.gridx = 1;
		gbc_LogoutLink.gridy = 0;
		contentPane.add(logoutBtn, gbc_LogoutLink);
		GridBagConstraints gbc_UserName = new GridBagConstraints();
		gbc_UserName.anchor = GridBagConstraints.CENTER;
		gbc_UserName.insets = new Insets(20, 0, 0, 0);
		gbc_UserName.gridx = 1;
		gbc_UserName.gridy = 0;
		contentPane.add(userName, gbc_UserName);
		GridBagConstraints gbc_LabelTitle = new GridBagConstraints();
		gbc_LabelTitle.anchor = GridBagConstraints.CENTER;
		gbc_LabelTitle.insets = new Insets(0, 0, 15, 0);
		gbc_LabelTitle.gridx = 1;
		gbc_LabelTitle.gridy = 0;
		contentPane.add(labelTitle, gbc_LabelTitle);
		// This label is added after the title, so Swing paints it beneath the title. The 3-pixel
		// top and left insets shift it down and right to form a drop shadow.
		GridBagConstraints gbc_labelTitleShadow = new GridBagConstraints();
		gbc_labelTitleShadow.anchor = GridBagConstraints.CENTER;
		gbc_labelTitleShadow.insets = new Insets(3, 3, 15, 0);
		gbc_labelTitleShadow.gridx = 1;
		gbc_labelTitleShadow.gridy = 0;
		contentPane.add(labelTitleShadow, gbc_labelTitleShadow);
		GridBagConstraints gbc_scrollPane = new GridBagConstraints();
		gbc_scrollPane.fill = GridBagConstraints.BOTH;
		gbc_scrollPane.gridwidth = 3;
		gbc_scrollPane.gridx = 0;
		gbc_scrollPane.gridy = 1;
		contentPane.add(scrollPane, gbc_scrollPane);
		htmlPane = new JEditorPane("text/html","");
		JScrollPane scrollPaneHtml = new JScrollPane();
		GridBagConstraints gbc_htmlPane = new GridBagConstraints();
		gbc_htmlPane.fill = GridBagConstraints.BOTH;
		gbc_htmlPane.gridwidth = 3;
		gbc_htmlPane.gridx = 0;
		gbc_htmlPane.gridy = 2;
		contentPane.add(scrollPaneHtml, gbc_htmlPane);
		scrollPaneHtml.add(htmlPane);
		htmlStore.setBackground(SystemColor.menu);
		htmlStore.setEditable(false);
		// HTMLEditorKit fires hyperlink activation only for a non-editable pane, so the listener
		// below depends on the previous line.
		scrollPane.setViewportView(htmlStore);
		htmlStore.addHyperlinkListener(new HyperlinkListener()
		{
			public void hyperlinkUpdate(HyperlinkEvent event)
			{
				if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
				{
		        	try
		        	{
		        	   // PDF links open in the system browser, all others inside the store pane
		        	   if (event.getURL().toString().split("\\.")[(event.getURL().toString().split("\\.").length-1)].split("\\?")[0].toLowerCase().matches("pdf"))
		        	   {
		        		  try
		        		  {
		        		    URI linkFile = new URI(event.getURL().toString());
		        		    if (Desktop.isDesktopSupported()) {
		        		        Desktop.getDesktop().browse(linkFile);
		        		    } else {
		        		        System.out.println("Awt Desktop is not supported!");
		        		    }
		        		  }  catch (Exception e) {htmlStore.setText("Error: " + e);}
		        	   }
		        	   else htmlStore.setPage(event.getURL());
		        	 } catch (IOException e)
		        	 {
		        		 htmlStore.setText("Error: " + e);
		        	 }
				}
			}
		});
		ShowApp();
	}
	/**
	 * Sets user and password from the first two lines of html/data.txt and loads the store page.
	 * Without the file both stay empty and no page is loaded, but the timer is still created and
	 * started.
	 */
	public void ShowApp()
	{
		File nameFileLogin = new File("html/data.txt");
		user="";
		password="";
		try
		{
			BufferedReader input = new BufferedReader(new FileReader(nameFileLogin));
			user=input.readLine();
			password=input.readLine();
			input.close();
			try
			{
				// For example, a second line of "72,105" becomes "Hi". A missing second line
				// leaves password null, the split throws, and the catch falls back to an empty
				// password. An entry that is not a whole number also ends in an empty password.
				String passwordTemp[]=password.split(",");
				// stored password is a comma-separated list of character codes
				password="";
				for(int indexPass=0;indexPass<passwordTemp.length;indexPass++)
					password=password+(char)Integer.parseInt(passwordTemp[indexPass]);
			}catch(Exception e) {password="";}
			input.close();
			htmlStore.setPage(new URL(userFile.GetUrlStore()+"MyStore.php?User="+URLEncoder.encode(user, StandardCharsets.UTF_8)+"&Password="+URLEncoder.encode(password, StandardCharsets.UTF_8)));
			
		} catch (IOException ioException)
		{
			System.out.print("File not found");
		}
		// Ticks every 500 ms on the event dispatch thread, so the blocking downloads and dialogs
		// below freeze the window while they run.
		timerReadHtml = new Timer(500, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					// When the page text holds the logout marker, the pane moves to login.php and
					// the saved login file is deleted.
					if(htmlStore.getText().indexOf("<logout>")!=-1 && currentState!="logout")
					{
						htmlStore.setPage(new URL(userFile.GetUrlStore()+"login.php"));
						currentState="logout";
						// delete login data file
						try
						{
							File nameFileLogin = new File("html/data.txt");
							nameFileLogin.delete();
						} catch(Exception ex) {}
					}
					else if(htmlStore.getText().indexOf("<download ")!=-1 && currentState!="download")
					{
						currentState ="download";
						// Stopped so that later ticks, which would see the same marker, cannot
						// start a second download. It restarts after the page is reloaded.
						timerReadHtml.stop();
						int downloadApp=0;
						// tag value: "userDB,fileAppName,parameter"
						String fileAppName=htmlStore.getText().split("<download ")[1].split("\"")[1].split("\"")[0];
						String userDB=fileAppName.split(",")[0];
						String parameter=fileAppName.split(",")[2];
						fileAppName=fileAppName.split(",")[1];
						System.out.print(userDB+"\n");
						System.out.print(parameter+"\n");
						System.out.print(fileAppName+"\n");
						//Test file exist
						File testFileExist=new File(workspace+"/"+fileAppName+".dmi");
						// downloadApp is 0 to skip, 1 to download, and 2 once a required file
						// fails. A name such as "../x", whose .dmi path resolves outside the
						// workspace, keeps it at 0, so nothing is fetched.
						if(!isInsideWorkspace(testFileExist))
						{
							downloadApp=0;
						}
						else if(testFileExist.exists())
						{
							// Only a Yes answer sets downloadApp to 1; any other answer leaves it
							// at 0.
							int reply = JOptionPane.showConfirmDialog(null, "App alredy downloaded? Do you want to overwrite it?", "D.M. Store - Download", JOptionPane.YES_NO_OPTION);
							if (reply == JOptionPane.YES_OPTION)
							{
								downloadApp=1;
							}
						}
						else downloadApp=1;
						//Download Application
						if(downloadApp==1)
						{
							String tempTitle=labelTitle.getText();
							labelTitle.setText("WAIT WHILE DOWNLOADING...");
							labelTitleShadow.setText(labelTitle.getText());
							// DMS series
							try
							{
								// Files come from upload/<userDB>/ on the store and are saved in
								// the workspace under the same name. A failure on the .dms or the
								// .dmi file marks the whole download as failed.
								DownloadFileFromURL(userFile.GetUrlStore()+"upload/"+userDB+"/"+fileAppName+".dms",workspace+"/"+fileAppName+".dms", 10);
							}catch(Exception eDownload){downloadApp=2;}
							// DMI series
							try
							{
								DownloadFileFromURL(userFile.GetUrlStore()+"upload/"+userDB+"/"+fileAppName+".dmi",workspace+"/"+fileAppName+".dmi", 10);
							}catch(Exception eDownload){downloadApp=2;}
							// .png series
							try
							{
								DownloadFileFromURL(userFile.GetUrlStore()+"upload/"+userDB+"/"+fileAppName+".png",workspace+"/"+fileAppName+".png", 10);
							}catch(Exception eDownload){}
							// .pdf series
							try
							{
								DownloadFileFromURL(userFile.GetUrlStore()+"upload/"+userDB+"/"+fileAppName+".pdf",workspace+"/"+fileAppName+".pdf", 10);
							}catch(Exception eDownload){}
							// end download (image and manual are optional, code and info are not)
							if(downloadApp==2) JOptionPane.showMessageDialog(null, "App not downloaded!", "D.M. Store - Download", JOptionPane.ERROR_MESSAGE);
							else JOptionPane.showMessageDialog(null, "App downloaded.", "D.M. Store - Download", JOptionPane.INFORMATION_MESSAGE);
							labelTitle.setText(tempTitle);
							labelTitleShadow.setText(labelTitle.getText());
						}
						// Cleared so that a later download marker is acted on again. The third
						// marker field is then appended unencoded after the credentials.
						currentState ="";
						htmlStore.setPage(new URL(userFile.GetUrlStore()+"MyStore.php?User="+URLEncoder.encode(user, StandardCharsets.UTF_8)+"&Password="+URLEncoder.encode(password, StandardCharsets.UTF_8)+parameter));
						timerReadHtml.start();
					}
				} catch(Exception err)
					{
						System.out.println("ERROR: "+err.getMessage());
						err.printStackTrace();
					}
			}
		});
		timerReadHtml.start();
	}
	public void SetParameter(DMDesignGUI mainWindowInt)
	{
		mainWindow=mainWindowInt;
	}
	/**
	 * Resolves both paths canonically, which collapses ".." and links. It then compares whole path
	 * elements, so a workspace "/w" contains "/w/a.dmi" but not "/w2/a.dmi". If canonicalisation
	 * fails, it throws IOException.
	 */
	private boolean isInsideWorkspace(File file) throws IOException
	{
		File base = new File(workspace+"/").getCanonicalFile();
		return file.getCanonicalFile().toPath().startsWith(base.toPath());
	}
	public void DownloadFileFromURL(String url, String filePathName, int readTimeoutInSeconds) throws MalformedURLException, IOException 
	{
		URLConnection urlConn = (new URL(url)).openConnection();
		// Converts seconds to milliseconds. Zero or less leaves the connection's default read
		// timeout.
		if (readTimeoutInSeconds > 0) urlConn.setReadTimeout(readTimeoutInSeconds * 1000);
		// The resources open in order, so if getInputStream throws, the output file is never
		// opened and any existing file keeps its contents. They close in reverse order, so bout is
		// flushed before fos closes.
		try (BufferedInputStream in = new BufferedInputStream(urlConn.getInputStream());
			FileOutputStream fos = new FileOutputStream(filePathName);
			BufferedOutputStream bout = new BufferedOutputStream(fos, 1024))
		{
			byte[] data = new byte[1024];
			int x = 0;
			// read returns -1 only at end of stream, and each pass writes just the x bytes
			// actually read.
			while ((x = in.read(data, 0, 1024)) >= 0) 
			{
				bout.write(data, 0, x);
			}
		}
	}
}
