/*
 * Shows the store's web pages in a Swing HTML pane and reacts to marker tags that those pages
 * embed. dmSetPath loads the login page, with saved credentials when ReadLogin finds them in
 * html/data.txt, then starts a 500 ms timer that reads the pane's HTML on each tick. A logged tag
 * makes SaveLogin store the credentials, and a logout tag deletes them. A fileupload tag on a page
 * from the store host sends four multipart uploads: the project file, a sibling file, an image and
 * an attachment. The user, password, login and currentState fields carry state between these
 * steps.
 */
import java.awt.Color;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

public class DMStore extends JFrame {

	private JPanel contentPane;
	JEditorPane htmlPane;
	Timer timerReadHtml;
	/**
	 * Last marker the timer acted on, "login" or "logout"; it keeps a marker from being handled
	 * again on every tick while the same page stays loaded.
	 */
	String currentState = "";
	String currentStateLogin = "";
	
	String user = "";
	String password = "";
	String htmlText = "";
	/**
	 * Set to 1 only when ReadLogin decodes both saved lines; dmSetPath then logs in with them
	 * instead of showing the plain login page.
	 */
	int login = 0;
	int waitUpload = 0;
	private ArrayList<String> dmCode;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// The frame is built and shown on the event dispatch thread, as Swing requires.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					DMStore window = new DMStore();
					window.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the frame.
	 */
	public DMStore() {
		setIconImage(Toolkit.getDefaultToolkit().getImage("Image\\DM_Favicon.jpg"));
		// Closing is intercepted so the window listener can stop the polling timer first.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
		      public void windowClosing(WindowEvent winEvt) {
		    	  if (timerReadHtml != null)
		    		  timerReadHtml.stop();
		    	  // JFrame applies the close operation after its listeners run, so switching to
		    	  // DISPOSE_ON_CLOSE here disposes the frame on this same close.
		    	  setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		      }
		});
		initialize();
	}

	private void initialize() {
		setTitle("Sample Design - Upload to the Store");
		setBounds(100, 100, 900, 600);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.setLayout(null);
		
		htmlPane = new JEditorPane();
		HTMLEditorKit kit = new HTMLEditorKit(); 
		htmlPane.setEditorKit(kit);
		
		
		
		
		// Activated links either open a PDF outside the pane or load the target page into it,
		// which the polling timer then inspects.
		htmlPane.addHyperlinkListener(new HyperlinkListener() {
	          public void hyperlinkUpdate(HyperlinkEvent event) {
	            if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
	              try {
		              // Takes the text after the last dot and before any query; for
		              // ".../Manual.PDF?v=2" this gives "PDF?v=2", then "PDF", then "pdf", which
		              // matches.
		              if (event.getURL().toString().split("\\.")[event.getURL().toString().split("\\.").length-1].split("\\?")[0].toLowerCase().matches("pdf")) {
		            	  try {
		            		  URI linkFile = new URI(event.getURL().toString());
		            		  // The PDF goes to the system browser when the Desktop API exists;
		            		  // otherwise only a console message is printed.
		            		  if (Desktop.isDesktopSupported()) 
								Desktop.getDesktop().browse(linkFile);
		            		  else
		            			  System.out.println("Awt Desktop is not supported!");
		            	  } catch(Exception err) {
		            		  htmlPane.setText("Error: " + err);
		            	  }
		              } else {
		            	  htmlPane.setPage(event.getURL());
		              }
		          } catch(IOException e) {
		              htmlPane.setText("Error: " + e);
		            }
	            }
	          }
	        });
		
		
		
		
		htmlPane.setEditable(false);
		JScrollPane editorScrollPane = new JScrollPane(htmlPane);
		editorScrollPane.setBorder(null);
		htmlPane.setBackground(new Color(240, 240, 240));
		GridBagLayout gbl_contentPane = new GridBagLayout();
		gbl_contentPane.columnWidths = new int[]{0};
		gbl_contentPane.rowHeights = new int[]{0};
		gbl_contentPane.columnWeights = new double[]{1.0};
		gbl_contentPane.rowWeights = new double[]{1.0};
		// The null layout set earlier is replaced by a one-cell grid whose weights of 1.0 let the
		// scroll pane fill the whole frame.
		contentPane.setLayout(gbl_contentPane);
		
		GridBagConstraints gbc_editorScrollPane = new GridBagConstraints();
		gbc_editorScrollPane.fill = GridBagConstraints.BOTH;
		gbc_editorScrollPane.gridwidth = 1;
		gbc_editorScrollPane.gridx = 0;
		gbc_editorScrollPane.gridy = 0;
		contentPane.add(editorScrollPane, gbc_editorScrollPane);
		
	}
	
	// Reads the saved user and password of html/data.txt (login = 1 when there are some)
	void ReadLogin() {
		File nameFileLogin = new File("html/data.txt");
		
		try {
			BufferedReader input = new BufferedReader(new FileReader(nameFileLogin));
			
			// The file holds the user on its first line and the encoded password on its second.
			user = input.readLine();
			password = input.readLine();
			
			input.close();
			
			// The saved password is a comma-separated list of character codes
			try {
				String[] passwordTemp = password.split(",");
				password = "";
				for (int indexPass = 0; indexPass < passwordTemp.length; indexPass++) {
					// Each code becomes one character, so "97,98" decodes back to "ab".
					password += (char)Integer.parseInt(passwordTemp[indexPass]);
				}
				login = 1;
			} catch(Exception e) {
				// A missing second line makes split throw; the password is cleared and login keeps
				// its prior value.
				password = "";
			}
			input.close();
			
		} catch (IOException ioException) {
			System.out.print("File non trovato");
			// A missing file leaves login at 0, so dmSetPath shows the empty login form.
			login = 0;
		}
	}
	
	// Saves html/data.txt from the page's <logged parameters="USER,PASS,"> tag
	void SaveLogin() throws IOException {
		FileOutputStream nameFileLogin = new FileOutputStream("html/data.txt");
		PrintStream fw = new PrintStream(nameFileLogin);

		// Text after parameters=" is split on commas, so "USER,PASS," gives USER as the first
		// piece and PASS as the second.
		user = htmlPane.getText().split("<logged ")[1].split("parameters=\"")[1].split(",")[0];
		fw.println(user);
		password = htmlPane.getText().split("<logged ")[1].split("parameters=\"")[1].split(",")[1];

		char[] passwordChar = password.toCharArray();
		String passwordTemp = "";
		for (int indexChar = 0; indexChar < passwordChar.length; indexChar++) {
			passwordTemp += Integer.toString(passwordChar[indexChar]) + ",";
		}
		// The trailing comma is dropped, so "ab" is stored as "97,98", the form ReadLogin parses.
		passwordTemp = passwordTemp.substring(0, passwordTemp.length()-1);
		fw.println(passwordTemp);
		fw.close();
	}
	
	public void dmSetPath(File pathFile) {
		ReadLogin();
		
		if (login == 1) {
			try {
				htmlPane.setPage(new URL("http://www.store-host.example/login.php?user=" + URLEncoder.encode(user, StandardCharsets.UTF_8) + "&pass=" + URLEncoder.encode(password, StandardCharsets.UTF_8) + "&cookie=true"));
			} catch (Exception e1) {
				htmlPane.setText("Error: " + e1);
			}
		} else {
			try {
				htmlPane.setPage(new URL("http://www.store-host.example/login.php"));
			} catch (Exception e1) {
				htmlPane.setText("Error: " + e1);
			}
		}
		
		// Polls the loaded page for the upload, logout and login markers
		timerReadHtml = new Timer(500, new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		    	try {
		    		// only the store's own pages may ask for an upload
		    		if ((htmlPane.getText().indexOf("<fileupload ") != -1) && (waitUpload == 0) && (htmlPane.getPage() != null) && htmlPane.getPage().getHost().equals("www.store-host.example")) {
			    		// Stopping the timer keeps later ticks from starting the upload again
			    		// while it runs.
			    		timerReadHtml.stop();
			    		System.out.print("ciao");
							
						// The three comma-separated pieces after parameters= are the image path,
						// the attachment path and the name sent as FileName.
						String fileImage = htmlPane.getText().split("<fileupload ")[1].split("parameters=")[1].split(",")[0];
						String fileAttach = htmlPane.getText().split("<fileupload ")[1].split("parameters=")[1].split(",")[1];
						String fileName = htmlPane.getText().split("<fileupload ")[1].split("parameters=")[1].split(",")[2];
						
						System.out.print(fileImage + "\n" + fileAttach);
		    			// Backslashes become forward slashes and quotes are removed, so the
		    			// leading quote of the first piece does not end up in the path.
		    			fileImage = fileImage.replace("\\", "/").replace("\"", "");
						fileAttach = fileAttach.replace("\\", "/").replace("\"", "");
						
						String charset = "UTF-8";

						File uploadImage = new File(fileImage);
						File uploadAttach = new File(fileAttach);
						// Every upload goes to the same URL, which carries the name and the
						// credentials.
						String requestURL = "http://www.store-host.example/UploadFile.php?FileName=" + URLEncoder.encode(fileName, StandardCharsets.UTF_8) + "&user=" + URLEncoder.encode(user, StandardCharsets.UTF_8) + "&pass=" + URLEncoder.encode(password, StandardCharsets.UTF_8);
						
						try {
							// image and manual are uploaded only from the project's folder
							java.nio.file.Path projectFolder = pathFile.getCanonicalFile().getParentFile().toPath();
							// Canonical paths resolve ".." and links before the prefix test, so a
							// path such as "proj/../other/x.png" falls outside the folder and is
							// rejected.
							if (!uploadImage.getCanonicalFile().toPath().startsWith(projectFolder) || !uploadAttach.getCanonicalFile().toPath().startsWith(projectFolder))
								throw new IOException("Files outside the project folder: " + fileImage + ", " + fileAttach);
							
							// Each file is sent as a separate request, each built, filled and
							// finished in turn: the project file first, then its sibling, the
							// image and the attachment.
							MultipartUtility multipart = new MultipartUtility(requestURL, charset);

					        multipart.addFormField("description", "Cool pix");

					        multipart.addFilePart("fileToUpload", pathFile);

					        multipart.finish();
					        
					        multipart = new MultipartUtility(requestURL, charset);

					        multipart.addFormField("description", "Cool pix");
					        
					        // The sibling path swaps the last character for "i", so "plan.dmo"
					        // becomes "plan.dmi".
					        File pathDmiFile = new File(pathFile.getPath().substring(0, pathFile.getPath().length()-1) + "i");

					        multipart.addFilePart("fileToUpload", pathDmiFile);

					        multipart.finish();
					        
					        multipart = new MultipartUtility(requestURL, charset);

					        multipart.addFormField("description", "Cool pix");

					        multipart.addFilePart("fileToUpload", uploadImage);

					        multipart.finish();
					        
					        multipart = new MultipartUtility(requestURL, charset);

					        multipart.addFormField("description", "Cool pix");

					        multipart.addFilePart("fileToUpload", uploadAttach);

					        multipart.finish();
					        
							// Reloading the logged-in page and restarting the timer resumes
							// polling once all four uploads are done.
							htmlPane.setPage(new URL("http://www.store-host.example/login.php?user=" + URLEncoder.encode(user, StandardCharsets.UTF_8) + "&pass=" + URLEncoder.encode(password, StandardCharsets.UTF_8)));
					        
					        timerReadHtml.start();
					        
						} catch (IOException ex) {
							System.out.println("ERROR: " + ex.getMessage());
							ex.printStackTrace();
							htmlPane.setText("Error: " + ex);
							timerReadHtml.start();
						}
		    		} else if ((htmlPane.getText().indexOf("<logout>") != -1) && (currentState != "logout")) {
		    			// Returns to the plain login page and deletes the saved credentials, so
		    			// the next dmSetPath does not log in automatically.
		    			htmlPane.setPage(new URL("http://www.store-host.example/login.php"));
		    			currentState = "logout";
		    			
		    			try {
		    				File nameFileLogin = new File("html/data.txt");
		    				nameFileLogin.delete();
		    			} catch (Exception e2) {
		    	
		    			}
		    		} else if ((htmlPane.getText().indexOf("<logged ") != -1) && (currentState != "login")) {
		    			try {
		    				// Stores the credentials from the page, then reloads the login with
		    				// them and cookie=true.
		    				SaveLogin();
			    			
			    			htmlPane.setPage(new URL("http://www.store-host.example/login.php?user=" + URLEncoder.encode(user, StandardCharsets.UTF_8) + "&pass=" + URLEncoder.encode(password, StandardCharsets.UTF_8) + "&cookie=true"));
		    			} catch (IOException errorFile) {
		    				errorFile.printStackTrace();
		    			}
		    			    			
		    			currentState = "login";
		    		}
		    	} catch (Exception err) {
		    		System.out.println("ERROR: " + err.getMessage());
					err.printStackTrace();
					// Restarting here covers failures after the upload branch stopped the timer,
					// such as a fileupload tag with fewer than three pieces, so polling continues.
					timerReadHtml.start();
		    	}
		    }
		});
		
		timerReadHtml.start();
				
		contentPane.repaint();
		
		
	}
	
	
}
