import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.swing.Timer;

/**
 * Sign-in to the store for D.M. Design's "My Store" and "Upload App to Store": the store's login
 * page in the window of DMStore, on the saved user and password when there are some. Once the
 * page says the user is logged, it saves html/data.txt and opens My Store or the upload window.
 */
public class Login extends DMStore {

	public void dmLogin(String mode, DMDesignGUI mainWindow, DMFileExtract userFile) {
		setTitle("D.M. - Login");
		ReadLogin();
		
		// With saved credentials the page is requested with them in the query, UTF-8 encoded so
		// signs like & and + arrive as typed.
		if (login == 1) {
			try {
				htmlPane.setPage(new URL(userFile.GetUrlStore() + "login.php?user=" + URLEncoder.encode(user, StandardCharsets.UTF_8) + "&pass=" + URLEncoder.encode(password, StandardCharsets.UTF_8) + "&cookie=true"));
			} catch (Exception e1) {
			}
		} else {
			try {
				htmlPane.setPage(new URL(userFile.GetUrlStore() + "login.php"));
			} catch (Exception e1) {
			}
		}
		
		// Polls the loaded page for the login marker
		timerReadHtml = new Timer(500, new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		    	if (htmlPane.getText().indexOf("<logged ") != -1) {
		    		timerReadHtml.stop();
		    		try {
		    			SaveLogin();
		    		} catch (IOException errorFile) {
		    			errorFile.printStackTrace();
		    		}
		    		
		    		if (mode.equals("myStore")) {
		    			MyStore myStore = new MyStore(userFile, user);
		    			myStore.SetParameter(mainWindow);
		    			myStore.setVisible(true);
		    		} else {
		    			UploadStore uploadStore = new UploadStore(userFile, user);
		    			uploadStore.SetParameter(mainWindow);
		    			uploadStore.setVisible(true);
		    		}
		    		dispose();
		    	}
		    }
		});
		
		timerReadHtml.start();
	}
}
