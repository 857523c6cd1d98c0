/*
 * Builds a settings window for choosing the workspace folder, the string length and the serial COM
 * port, and writes each choice through the shared DMFileExtract object. SetParameter must run
 * before the buttons are used, because it supplies userFile and DMMainPanel and fills the fields
 * from the saved values. A COM port change is saved and also passed to the main panel as a new
 * DMSerialCommLib. SetWorkspace always stores the workspace and the port together, so each handler
 * passes the currently saved value for the part it does not change.
 */
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class Settings extends JFrame {

	private JPanel contentPane;
	/**
	 * Null until SetParameter assigns it; every button handler reads or writes settings through
	 * it.
	 */
	private DMFileExtract userFile ;
	private JLabel currentWorkspace;
	private JButton btnSelectWorkspace;
	private JTextField textStringLength;
	private JTextField textCOMPort;
	/**
	 * Main window that receives a new serial link whenever the port is saved or set to auto;
	 * assigned only in SetParameter.
	 */
	private DMDesignGUI DMMainPanel;
	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Builds and shows the frame on the Swing event thread, as Swing requires.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					Settings frame = new Settings();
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
	public Settings() {
		setIconImage(Toolkit.getDefaultToolkit().getImage("Image\\DM_Favicon.jpg"));
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		setTitle("D.M. Settings");
		addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				// Gives the workspace button the initial keyboard focus.
				btnSelectWorkspace.requestFocus();
			}

			public void windowClosing(WindowEvent winEvt) {
				// Listeners run before JFrame applies its close operation, so switching to
				// DISPOSE_ON_CLOSE here closes just this frame on the same request instead of
				// ignoring it.
				Settings.this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

			}
		});
		setBounds(100, 100, 450, 300);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		// The null layout means every component is placed by the absolute bounds set on it.
		contentPane.setLayout(null);

		JLabel labelTitle = new JLabel();
		JLabel labelTitleShadow = new JLabel();
		labelTitle.setForeground(new Color(0, 200, 0));
		labelTitle.setFont(new Font("Arial", Font.BOLD, 20));
		labelTitle.setText("D.M. Settings");
		labelTitle.setBounds(146, 12, 135, 23);
		// The title is added before its shadow, so it paints on top, and the black copy one pixel
		// lower and to the right shows as a drop shadow.
		contentPane.add(labelTitle);
		labelTitleShadow.setForeground(new Color(0, 0, 0, 250));
		labelTitleShadow.setFont(new Font("Arial", Font.BOLD, 20));
		labelTitleShadow.setText(labelTitle.getText());
		labelTitleShadow.setBounds(147, 13, 135, 23);
		contentPane.add(labelTitleShadow);
		btnSelectWorkspace = new JButton("Select a new workspace");
		btnSelectWorkspace.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				ChooseWorkspace();
			}
		});
		btnSelectWorkspace.setBounds(10, 89, 414, 23);
		contentPane.add(btnSelectWorkspace);

		JLabel lblNewLabel = new JLabel("Current path of the workspace");
		lblNewLabel.setFont(new Font("Tahoma", Font.BOLD, 14));
		lblNewLabel.setBounds(10, 45, 196, 14);
		contentPane.add(lblNewLabel);

		// Placeholder text, replaced by the saved workspace in SetParameter.
		currentWorkspace = new JLabel("c:\\");
		currentWorkspace.setBounds(10, 64, 414, 14);
		contentPane.add(currentWorkspace);

		JLabel lblNewLabel_1 = new JLabel("String length");
		lblNewLabel_1.setFont(new Font("Tahoma", Font.BOLD, 13));
		lblNewLabel_1.setBounds(18, 137, 92, 14);
		contentPane.add(lblNewLabel_1);

		textStringLength = new JTextField();
		textStringLength.setBounds(107, 135, 86, 20);
		contentPane.add(textStringLength);
		textStringLength.setColumns(10);

		JButton btnModifyStringLength = new JButton("Modify");
		btnModifyStringLength.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				// matches("") is true only for an empty string, so an empty field stores nothing
				// and shows no message.
				if (!textStringLength.getText().matches("")) {
					userFile.ModifyStringLength(textStringLength.getText());
					JOptionPane.showMessageDialog(null, "String length changed!", "D.M. Design",
							JOptionPane.INFORMATION_MESSAGE);
				}
			}
		});
		btnModifyStringLength.setBounds(203, 134, 89, 23);
		contentPane.add(btnModifyStringLength);

		JLabel lblNewLabel_2 = new JLabel("PORT COM:");
		lblNewLabel_2.setFont(new Font("Tahoma", Font.BOLD, 13));
		lblNewLabel_2.setBounds(18, 170, 92, 14);
		contentPane.add(lblNewLabel_2);

		textCOMPort = new JTextField();
		textCOMPort.setBounds(107, 170, 86, 20);
		contentPane.add(textCOMPort);
		textCOMPort.setColumns(10);

		JButton btnModifyCOMPort = new JButton("Save");
		btnModifyCOMPort.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				if (!textCOMPort.getText().matches("")) {
					// The field holds only the port number, so "COM" is put back before saving;
					// typing 3 stores COM3.
					userFile.SetWorkspace(userFile.GetWorkspace(), "COM" + textCOMPort.getText());
					DMMainPanel.setSerialComm(new DMSerialCommLib("COM" + textCOMPort.getText()));
					JOptionPane.showMessageDialog(null, "Comunication port changed!", "D.M. Design",
							JOptionPane.INFORMATION_MESSAGE);
				}
			}
		});
		btnModifyCOMPort.setBounds(203, 170, 89, 23);
		contentPane.add(btnModifyCOMPort);

		JButton btnModifyCOMPortAuto = new JButton("Auto");
		btnModifyCOMPortAuto.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				// The literal auto is stored and passed to DMSerialCommLib without the COM prefix.
				textCOMPort.setText("auto");
				userFile.SetWorkspace(userFile.GetWorkspace(), textCOMPort.getText());
				DMMainPanel.setSerialComm(new DMSerialCommLib(textCOMPort.getText()));
			}
		});
		btnModifyCOMPortAuto.setBounds(303, 170, 89, 23);
		contentPane.add(btnModifyCOMPortAuto);
	}

	/**
	 * Handles the Action-Performed for the Select directory button.
	 *
	 */
	public void ChooseWorkspace() {
		// Crea un oggetto JFileChooser
		final JFileChooser fileChooser = new JFileChooser();

		// Imposta il JFileChooser per selezionare soltanto cartelle
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

		// Mostra la finestra di selezione del file/cartella
		int result = fileChooser.showOpenDialog(null);
		// Se l'utente ha selezionato una cartella, stampa il percorso e lo salva come workspace
		if (result == JFileChooser.APPROVE_OPTION) {
			System.out.println("Cartella selezionata: " + fileChooser.getSelectedFile());
			// The platform's separator is appended so the stored workspace ends with one. For
			// example C:\work is stored as C:\work\ and /home/work as /home/work/.
			currentWorkspace.setText(fileChooser.getSelectedFile().toString() + File.separator);
			// The currently saved port is passed back unchanged so that only the workspace
			// changes.
			userFile.SetWorkspace(fileChooser.getSelectedFile().toString() + File.separator, userFile.GetCOMPort());
		} else {
			System.out.println("Operazione annullata");
		}
	}

	/**
	 * Stores the references and fills the fields with the saved workspace,
	 * string length and COM port.
	 *
	 */
	public void SetParameter(DMFileExtract userFileInt, DMDesignGUI DMMainPanelInt) {
		DMMainPanel = DMMainPanelInt;
		this.userFile = userFileInt;
		currentWorkspace.setText(userFile.GetWorkspace());
		// When no length is saved, 100 is shown; it is written only if Modify is then clicked.
		if (userFile.GetStringLength().matches("")) {
			textStringLength.setText("100");
		} else {
			textStringLength.setText(userFile.GetStringLength());
		}
		// Every "COM" is removed so the field shows only the number, for example COM3 becomes 3,
		// matching the prefix the Save handler adds back.
		textCOMPort.setText(userFile.GetCOMPort().replaceAll("COM", ""));

	}
}
