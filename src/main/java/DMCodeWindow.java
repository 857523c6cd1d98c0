/*
 * Shows and edits one state's program as blocks in a two-pane Swing window. The right pane lists
 * the state's variable, output and jump instructions; the left pane steps from a command menu to a
 * command list to a form of parameter selectors. A caller must pass the parsed file with FileCode,
 * the state name with FileArgument and the parent window with NameFatherWindow before LoadCode or
 * LoadCommandButton runs, since both read them. A form's Add instruction click goes through
 * saveNewInstruction, which writes an instruction line into the file object and reprocesses it,
 * then updateGraphicCode rebuilds the code pane. Every block is an absolutely placed text pane
 * with two black shadow strips made by createBlock, and each builder sums block heights into a
 * running position that finally sizes the pane's HTML for scrolling.
 */
import java.awt.Choice;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class DMCodeWindow extends JFrame {
	
	/**
	 * Fill colors of the block kinds. Each has an alpha below 255, so the pane background partly
	 * shows through. LoadCommand and LoadCommandList pick one by instruction type, and
	 * mainStateColor is used for any type that is not variable, output or jump; titleColor marks
	 * section and group titles.
	 */
	private Color variableColor = new Color(0, 0, 100, 100),
			outputColor = new Color(0, 200, 0, 100), 
			jumpColor =  new Color(0, 200, 200, 100), 
			mainStateColor = new Color(0, 131, 239, 150),
			titleColor = new Color(255, 255, 0, 150);

	
	/**
	 * Parent window whose LoadState runs at the end of each LoadCode, so NameFatherWindow must be
	 * called before the first LoadCode. Being static, it is shared by every instance of this
	 * window.
	 */
	private static DMDesignGUI FatherWindow;
	
	private ArrayList <String> dmaStateList;
	
	private ArrayList <String> dmaCodeList = null;
	
	private DMFileExtract userFile;
	
	private ArrayList <String> dmaCommandList = null;
	private ArrayList <String> dmaCommandTextList = null;
	private ArrayList <String> dmaCommandNameList = null;
	private ArrayList <String> dmaCommandTypeList = null;
	private ArrayList <String> dmaFileCodeList = null;
	
	/**
	 * Name of the state being edited. It keys the stateVariable, stateOutput and stateJump maps
	 * and the section positions of the file. The name global switches on the state-wide choices:
	 * no jump menu, a Set main State menu, and commands whose type ends in _global.
	 */
	private String Argument = "";
	
	private ArrayList <String> dmaVariablesList = null;
	private ArrayList <String> dmaGlobalVariablesList = null;
	private ArrayList <String> dmaOutputList = null;
	private ArrayList <String> dmaInputList = null;
	
	private ArrayList <Integer> dmaVariablesListIndex = null;
	private ArrayList <Integer> dmaOutputListIndex = null;
	private ArrayList <Integer> dmaInputListIndex = null;
	

	private JPanel contentPane;
	
	JLabel labelCommandTitle = new JLabel();
	JLabel labelCommandTitleShadow = new JLabel();
	
	JLabel labelCodeTitle = new JLabel();
	JLabel labelCodeTitleShadow = new JLabel();
	
	
	private String InternalFileName = "";
	
	private int codeType = 0;
	
	private int IndexNewCommand = 0;
	
	JEditorPane TextCode;
	
	private final JScrollPane scrollPaneCode = new JScrollPane();
	private JScrollPane scrollPaneCommand = new JScrollPane();
	
	   private JLabel labelTitle = new JLabel();
	   private JLabel labelTitleShadow = new JLabel();
	   /**
	    * Both panes hold HTML only to get a height; the blocks are child components placed with
	    * setBounds over it. That is why each builder ends with setText of an empty div as tall as
	    * the summed content, which gives the scroll pane its range.
	    */
	   private JEditorPane panelCode = new JEditorPane("text/html", "");
	   private JEditorPane panelCommand = new JEditorPane("text/html", "");
	   private JPanel buttonPanel = new JPanel();

	 public int stateRunnable = 0;
	 
	 /**
	  * Scroll value of the command pane, saved when a group title is clicked and restored after
	  * the list is rebuilt. A save or a back click also restores it, so the list keeps its place
	  * when it reloads.
	  */
	 int currentCommandScrollValue = 0;
	 
	/**
	 * Opens an empty window on the event thread; no file, state or parent is given here, so only
	 * the bare layout shows.
	 */
	public static void main(String[] args) {
		
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					DMCodeWindow frame = new DMCodeWindow();
					frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	public DMCodeWindow() {
		// Set window icon
		Toolkit kit = Toolkit.getDefaultToolkit();
	    Image img = kit.getImage("Image\\DM_Favicon.jpg");
	    this.setIconImage(img);
	    
	    addWindowListener(new WindowAdapter() {
	      @Override
	      public void windowOpened(WindowEvent e) {}
	      @Override
	      public void windowClosing(WindowEvent winEvt) {
	        // Setting dispose-on-close inside the listener still applies to the current close,
	        // because the frame reads its close operation after the window listeners have run.
	        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	      }
	    });
		setBounds(100, 100, 900, 463);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		// This null layout is only temporary: CreatePanel replaces it with a grid bag layout.
		contentPane.setLayout(null);
		
		// Build the window layout
		CreatePanel();

	}
	
	/**
	 * Lays out a grid of two columns and three rows. Row 0 holds the title spanning both columns;
	 * row 1 holds the command pane in a 350-pixel column and the code pane in a column that takes
	 * all extra width. Row 1 also takes all extra height, and the last row is a fixed 15-pixel
	 * margin.
	 */
	private void CreatePanel(){
		
		  GridBagLayout gbl_contentPane = new GridBagLayout();
		  gbl_contentPane.columnWidths = new int[] {350, 0};
		  gbl_contentPane.rowHeights = new int[] {40, 0, 15};
		  gbl_contentPane.columnWeights = new double[]{0.0, 1.0};
		  gbl_contentPane.rowWeights = new double[]{0.0, 1.0, 0.0};
		  contentPane.setLayout(gbl_contentPane);
		  
		  labelTitle.setForeground(new Color(0, 200, 0));
		  labelTitle.setFont(new Font("Arial", Font.BOLD, 20));
		  labelTitle.setText("Code");
		  
		  labelTitleShadow.setForeground(new Color(0, 0, 0,250));
		  labelTitleShadow.setFont(new Font("Arial", Font.BOLD, 20));
		  labelTitleShadow.setText(labelTitle.getText());
		  
		  GridBagConstraints gbc_labelTitle = new GridBagConstraints();
		  gbc_labelTitle.anchor = GridBagConstraints.CENTER;
		  gbc_labelTitle.insets = new Insets(0, 0, 15, 0);
		  gbc_labelTitle.gridwidth = 2;
		  gbc_labelTitle.gridx = 0;
		  gbc_labelTitle.gridy = 0;
		  // The title is added before its shadow, so it paints above it; the shadow's 3-pixel top
		  // and left insets shift it down and right in the same cell.
		  contentPane.add(labelTitle, gbc_labelTitle);
		  
		  GridBagConstraints gbc_labelTitleShadow = new GridBagConstraints();
		  gbc_labelTitleShadow.anchor = GridBagConstraints.CENTER;
		  gbc_labelTitleShadow.insets = new Insets(3, 3, 15, 0);
		  gbc_labelTitleShadow.gridwidth = 2;
		  gbc_labelTitleShadow.gridx = 0;
		  gbc_labelTitleShadow.gridy = 0;
		  contentPane.add(labelTitleShadow, gbc_labelTitleShadow);
	  
		  
		  GridBagConstraints gbc_scrollPaneCommand = new GridBagConstraints();
		  gbc_scrollPaneCommand.fill = GridBagConstraints.BOTH;
		  gbc_scrollPaneCommand.gridwidth = 1;
		  gbc_scrollPaneCommand.gridx = 0;
		  gbc_scrollPaneCommand.gridy = 1;
		  contentPane.add(scrollPaneCommand, gbc_scrollPaneCommand);
		  
		  GridBagConstraints gbc_scrollPaneCode = new GridBagConstraints();
		  gbc_scrollPaneCode.fill = GridBagConstraints.BOTH;
		  gbc_scrollPaneCode.gridwidth = 1;
		  gbc_scrollPaneCode.gridx = 1;
		  gbc_scrollPaneCode.gridy = 1;
		  contentPane.add(scrollPaneCode, gbc_scrollPaneCode);
		  // Both panes are read-only. Their content comes from LoadCommand, LoadCommandList and
		  // LoadCommandButton on the left and from LoadCode on the right.
		  panelCommand.setBackground(SystemColor.menu);
		  panelCommand.setEditable( false );
		  scrollPaneCommand.setViewportView(panelCommand);

		  panelCode.setBackground(SystemColor.menu);
		  panelCode.setEditable( false );
		  scrollPaneCode.setViewportView(panelCode);
				
	}
	
	/**
	 * Stores the parsed file that every builder and every save reads; it must be set before any
	 * Load call.
	 */
	public void FileCode(DMFileExtract userFileInt){

		userFile = userFileInt;
	
	}

	/**
	 * Builds a title block from plain text and an icon name. It wraps them in the same map shape
	 * that an instruction entry has: a Title type, the text twice because createBlock reads index
	 * 1, no parameters and an empty preview.
	 */
	private HashMap<String,JTextPane> createBlockCode(int leftOffset, int blockWidth, int blockHeight, int positionBlock, Color backgorundColor, String iconImage, String textBlock){
		
		HashMap<String,ArrayList<String>> stateCommand = new HashMap<String,ArrayList<String>>();
		ArrayList<String> typeString = new ArrayList<String>();
		typeString.add("Title");
		
		stateCommand.put("commandType", typeString);
		
		ArrayList<String> textString = new ArrayList<String>();
		textString.add(textBlock);
		textString.add(textBlock);
		
		stateCommand.put("command",textString);
		
		ArrayList<String> parameterString = new ArrayList<String>();
		stateCommand.put("parameter",parameterString);
		
		ArrayList<String> previewString = new ArrayList<String>();
		previewString.add("");
		stateCommand.put("commandPreview", previewString);
		
		//commandIcon
		ArrayList<String> iconString = new ArrayList<String>();
		iconString.add(iconImage);
		stateCommand.put("commandIcon", iconString);
		
		// Adds 15 pixels for each line beyond two. For example 'A<br>B<br>C' splits into 3 parts,
		// so the block grows by 15.
		if(textBlock.split("<br>").length>2){
			blockHeight = blockHeight + 15*(textBlock.split("<br>").length-2);
		}
		
		int blockLeftOffset = 0;
		int shadowsWidth = 5;
		
		return createBlock(blockWidth, blockHeight, blockLeftOffset, shadowsWidth,
				leftOffset, positionBlock, backgorundColor, stateCommand);
	}
	
	/**
	 * Builds a block straight from an instruction entry of the file maps. The entry must hold the
	 * keys commandType, command (read at index 1), parameter, commandPreview and commandIcon.
	 */
	private HashMap<String,JTextPane> createBlockCode(int leftOffset, int blockWidth, int blockHeight, int positionBlock, Color backgorundColor, HashMap<String,ArrayList<String>> stateCommand){
	
		int blockLeftOffset = 0;
		int shadowsWidth = 5;
		
		return createBlock(blockWidth, blockHeight, blockLeftOffset, shadowsWidth,
				leftOffset, positionBlock, backgorundColor, stateCommand);
	}

	
	/**
	 * Returns the main pane and its two shadow strips under the keys mainBlock, mainBlockShadows1
	 * and mainBlockShadows2. Callers add all three to a pane, then move their running position
	 * down by the heights of the first two.
	 */
	private HashMap<String,JTextPane> createBlock(int blockWidth, int blockHeight, int blockLeftOffset, int shadowsWidth,
			int leftOffset, int positionBlock, Color backgorundColor, HashMap<String,ArrayList<String>> stateCommand){
		
		String typeBlock = stateCommand.get("commandType").get(0).split("_")[0];
		
		ArrayList <String> parameter = stateCommand.get("parameter");
		
		String textBlock = stateCommand.get("command").get(1);
		String commandPreview = stateCommand.get("commandPreview").get(0);
		String icon = stateCommand.get("commandIcon").get(0);
		
		
		
		// The parameter list is read in triples, and the first item of each triple is replaced in
		// the preview by the third. For example, with parameters [A, x, 7] the preview 'set A'
		// becomes 'set 7'.
		for(int indexParameter = 0; indexParameter < parameter.size(); indexParameter = indexParameter +3 ){
			
			commandPreview = commandPreview.replace(parameter.get(indexParameter), parameter.get(indexParameter + 2));
			
		}
		
		String tempPreview = commandPreview;
		int brNumber = 0;
		
		// Counts the preview's br tags in any letter case, removing one per pass. The loop runs a
		// third of the length, which is more passes than four-character tags can need. For example
		// 'a<br>b<br>c' has 11 characters, runs 4 passes, counts 2 tags and adds 30 pixels.
		for(int indexParameter = 0; indexParameter < commandPreview.length(); indexParameter = indexParameter +3 ){
		    	
			if(tempPreview.toUpperCase().matches(".*<BR>.*")){
				brNumber++;
			}
			
			tempPreview = tempPreview.toUpperCase().replaceFirst("<BR>", "");
		 	
		}
		blockHeight = blockHeight + 15*brNumber;
		
		JLabel variableType = new JLabel();
		// The icon is loaded by name plus .png from the CommandImage folder under the working
		// directory. It sits at the pane's top left, and the ten non-breaking spaces before the
		// title keep the text clear of it.
		ImageIcon iconImageURL = new ImageIcon("CommandImage/" + icon + ".png");
		
		variableType.setIcon(iconImageURL);
		variableType.setBounds(5,0,32,32);
		
		HashMap<String,JTextPane> totalBlock = new HashMap<String,JTextPane>();
		
		JTextPane mainBlock = new JTextPane();
		mainBlock.setContentType("text/html");
		mainBlock.setBackground(backgorundColor);
		mainBlock.add(variableType);
		String space = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
		mainBlock.setText("<p style='margin-top: 3px; margin-bottom: 0px'><font face='Arial' size='4'><strong>"+space+textBlock+"<br>"+"<p style='margin-top: 5px; margin-bottom: 0px'><font face='Arial' size='2'>"+commandPreview+"</font></p></strong></font></p>");
		mainBlock.setEditable( false );
		mainBlock.setAlignmentX(JTextPane.LEFT_ALIGNMENT);
		// Worked placement with left 150, position 100, width 300, height 45 and shadow 5. The
		// main pane spans y 100 to 145, and the bottom strip sits at y 145, shifted 5 to the
		// right. The right strip at x 450 runs from y 105 for 45 pixels, which gives a drop shadow
		// down and to the right.
		mainBlock.setBounds(blockLeftOffset+leftOffset,positionBlock,blockWidth,blockHeight);
		// The position is advanced here only to place the strips; the caller's value is unchanged,
		// since ints are passed by value.
		positionBlock = positionBlock + blockHeight;
		totalBlock.put("mainBlock", mainBlock);
		
		
		JTextPane mainBlockShadows1 = new JTextPane();
		mainBlockShadows1.setContentType("text/html");
		mainBlockShadows1.setBackground(new Color(0, 0, 0));
		mainBlockShadows1.setEditable( false );
		mainBlockShadows1.setAlignmentX(JTextPane.LEFT_ALIGNMENT);
		mainBlockShadows1.setBounds(blockLeftOffset+leftOffset + shadowsWidth,positionBlock,blockWidth,shadowsWidth);
		positionBlock = positionBlock + shadowsWidth;
		totalBlock.put("mainBlockShadows1", mainBlockShadows1);
		
		JTextPane mainBlockShadows2 = new JTextPane();
		mainBlockShadows2.setContentType("text/html");
		mainBlockShadows2.setBackground(new Color(0, 0, 0));
		mainBlockShadows2.setEditable( false );
		mainBlockShadows2.setAlignmentX(JTextPane.LEFT_ALIGNMENT);
		mainBlockShadows2.setBounds(blockLeftOffset+leftOffset + blockWidth,positionBlock - blockHeight,shadowsWidth,blockHeight);
		positionBlock = positionBlock + shadowsWidth;
		totalBlock.put("mainBlockShadows2", mainBlockShadows2);
		
		return totalBlock;
	}

	/**
	 * Builds the parameter form for one command. For each parameter name the compiler declares, it
	 * adds a pane with the parameter's comment and an input chosen by the name's prefix, then an
	 * Add instruction button. The current choices live in finalValue, which the input listeners
	 * update and the button passes to saveNewInstruction. A positionInstruction of 0 means a new
	 * instruction; any other value is the row being edited.
	 */
	private JTextPane createBlockSelector(String command, int blockLeftOffset, int blockOffset, int blockWidth, int blockHeight, int shadowsWidth, int positionBlock, Color backgorundColor, int positionInstruction){

		
		int positionBlockOld = positionBlock;
		
		DMCompiler compilerEngine = userFile.getCompilerEngine();
		
		String commandTempInt = command;
		
		// Only the first word names the command; commandTempInt keeps the full line so the
		// parameters can be read from it.
		command = command.split(" ")[0];
		String[] parameterCommand;
		
		
		try{
			// Parameters are the text after the command name, split on commas, with one leading
			// and one trailing quote removed. When the command has no parameters, the empty
			// text makes substring(0,1) below throw and the catch fills blanks, one per declared
			// parameter name.
			parameterCommand = commandTempInt.substring(command.length()).split(",");
			
			for(int ind = 0; ind < parameterCommand.length; ind ++ ){
				
				// Each piece loses one quote at its start and one at its end when present. Leading
				// spaces are only trimmed later, at the top of the per-parameter loop, so a quote
				// after a space is kept at this step.
				if(parameterCommand[ind].substring(0,1).matches("\"")){
					parameterCommand[ind] = parameterCommand[ind].substring(1);
				}
				
				if(parameterCommand[ind].substring(parameterCommand[ind].length()-1,parameterCommand[ind].length()).matches("\"")){
					parameterCommand[ind] = parameterCommand[ind].substring(0,parameterCommand[ind].length()-1);
				}
			}
			
		}catch(Exception e){
			// Blank values, one per declared parameter name, so each selector falls back to its
			// first entry and each text field starts empty.
			parameterCommand = new String[compilerEngine.getInstrParamNames().get(command).size()];
			
			for(int indexParameter = 0; indexParameter < parameterCommand.length; indexParameter++){
				parameterCommand[indexParameter] = "";
			}
		}
		
		// The outer pane holds every parameter pane and the button. Its children are placed
		// relative to it, which is why positionBlock restarts at blockOffset below.
		JTextPane totalBlock = new JTextPane(); 
		
		totalBlock.setBackground(new Color(240, 240, 240, 240));
		totalBlock.setEditable( false );
		totalBlock.addMouseListener(new MouseAdapter() {
			  @Override
			  public void mouseEntered(MouseEvent me) {
				  totalBlock.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			  }
			});
		
		positionBlock = blockOffset;
		
		
		// These arrays are sized by the declared parameter count and indexed by parameter, and a
		// slot stays null for kinds that do not use it. finalValue holds the value sent for each
		// parameter: the listeners created below write into it, and the Add button reads it when
		// clicked.
		Choice[] RegisterSelector = new Choice[compilerEngine.getInstrParamNames().get(command).size()];
		JTextPane[] stringComment = new JTextPane[compilerEngine.getInstrParamNames().get(command).size()];
		JTextPane[] stringCommentShadow1 = new JTextPane[compilerEngine.getInstrParamNames().get(command).size()];
		JTextPane[] stringCommentShadow2 = new JTextPane[compilerEngine.getInstrParamNames().get(command).size()];
		
		
		Choice[] StringSelector = new Choice[compilerEngine.getInstrParamNames().get(command).size()];
		Choice[] MemSelector = new Choice[compilerEngine.getInstrParamNames().get(command).size()];
		Choice[] valueSelector = new Choice[compilerEngine.getInstrParamNames().get(command).size()];
		Choice[] jumpSelector = new Choice[compilerEngine.getInstrParamNames().get(command).size()];
		
		JTextField[] valueConstant = new JTextField[compilerEngine.getInstrParamNames().get(command).size()];
		
		String[] finalValue = new String[compilerEngine.getInstrParamNames().get(command).size()];
		
		
		for(int indexSplit = 0; indexSplit < compilerEngine.getInstrParamNames().get(command).size() ; indexSplit ++ ){
			
			String line = userFile.codeList().get(positionInstruction);
			
			// Line breaks and outer spaces are stripped, so a piece such as ' x' from the comma
			// split matches a variable named x.
			parameterCommand[indexSplit] = parameterCommand[indexSplit].replaceAll("(\\r\\n|\\r|\\n)", "");
			parameterCommand[indexSplit] = parameterCommand[indexSplit].replaceAll("^\\s*", "").replaceAll("\\s*$", "");
			
			HashMap<String, ArrayList<HashMap<String, ArrayList<String>>>> stateVariable = userFile.stateVariable();
	
			// Variables of the edited state; each branch fetches the global list separately.
			ArrayList<HashMap<String, ArrayList<String>>> variableList = stateVariable.get(Argument);
			
			finalValue[indexSplit] = "";
			
			// The part of the declared name before its first underscore, in upper case, picks the
			// input. For example a name rin_value gives RIN. A kind that matches none of the
			// branches adds no pane and sends an empty value.
			String parameterKind = compilerEngine.getInstrParamNames().get(command).get(indexSplit).toUpperCase().split("_")[0];
			
			
			// Number registers. The selector lists the global variables declared with the command
			// number, marked (GLOBAL), then the state's variables whose command starts with
			// number, unless the state is global. This branch alone adds the two black shadow
			// panes to the outer pane.
			if(parameterKind.toUpperCase().matches("RIN") || parameterKind.toUpperCase().matches("ROUT")){
				
				stringComment[indexSplit] = new JTextPane();
				
				stringComment[indexSplit].setEditable( false );
				stringComment[indexSplit].setContentType("text/html");
				stringComment[indexSplit].setBackground(new Color(255, 100, 0, 100));
				stringCommentShadow1[indexSplit] = new JTextPane();
				stringCommentShadow2[indexSplit] = new JTextPane();
				
				stringCommentShadow1[indexSplit].setBackground(new Color(0, 0, 0));
				stringCommentShadow1[indexSplit].setEditable( false );
				
				stringCommentShadow2[indexSplit].setBackground(new Color(0, 0, 0));
				stringCommentShadow2[indexSplit].setEditable( false );
				
				
				HashMap<String, ArrayList<HashMap<String, ArrayList<String>>>> stateVariableInt = userFile.stateVariable();
				
				ArrayList<HashMap<String, ArrayList<String>>> globalVariableList = stateVariableInt.get("global");
				
				String commentText = compilerEngine.getInstrParamComments().get(command).get(indexSplit);
				
				// Sizes the comment pane at one row per 30 characters, plus one row. For example a
				// 45-character comment gives 2 rows, so with a block height of 20 the pane is 70
				// high and its selector sits at y 45 inside it.
				int rowNumber = (commentText.length()/30)+1;
				
				stringComment[indexSplit].setBounds(blockLeftOffset,positionBlock,blockWidth,blockHeight*rowNumber+30);
				stringCommentShadow1[indexSplit].setBounds(blockLeftOffset + shadowsWidth,positionBlock + blockHeight*rowNumber+30, blockWidth,shadowsWidth);
				stringCommentShadow2[indexSplit].setBounds(blockLeftOffset + blockWidth,positionBlock + shadowsWidth,shadowsWidth,blockHeight*rowNumber+30);
				stringComment[indexSplit].setText("<font face='Arial' size='4'><strong>"+commentText+"</font>");
				
				RegisterSelector[indexSplit] = new Choice();
				
				// These bounds are inside the comment pane, to which the selector is added further
				// down.
				RegisterSelector[indexSplit].setBounds(5,blockHeight*rowNumber+5,blockWidth-10,20);
				
				// A final copy of the index for the listeners, since the loop variable keeps
				// changing.
				int indexSplitTemp = indexSplit;
				stringComment[indexSplit].addMouseListener(new MouseAdapter() {
					  @Override
					  public void mouseEntered(MouseEvent me) {
						  stringComment[indexSplitTemp].setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					  }
					});
				
				
				// Selection observer
				RegisterSelector[indexSplit].addItemListener(new ItemListener() {
					public void itemStateChanged(ItemEvent e) {
						finalValue[indexSplitTemp] = RegisterSelector[indexSplitTemp].getSelectedItem();
					 }});
				
				
				
				finalValue[indexSplit] = "";
				
				// Each entry's declared name is its third parameter. A name matching the incoming
				// value, which is used as a regex, is selected, and finalValue takes it with the
				// (GLOBAL) mark. With no match, finalValue holds the first name listed, without
				// the mark. Later matches, local ones included, override earlier ones.
				for(int indexVariable = 0; indexVariable < globalVariableList.size(); indexVariable ++){
				
					if((globalVariableList.get(indexVariable).get("command").get(0)).toLowerCase().matches("number")){
						
						
						
						String splitValue = globalVariableList.get(indexVariable).get("parameter").get(2);
						RegisterSelector[indexSplit].add(splitValue+"(GLOBAL)");
						
						if(splitValue.matches(parameterCommand[indexSplit])){
							finalValue[indexSplit] = splitValue+"(GLOBAL)";
							RegisterSelector[indexSplit].select(RegisterSelector[indexSplit].getItemCount()-1);
						}
						
						if(finalValue[indexSplit].matches("")){
							finalValue[indexSplit] = splitValue;
						}
						
					
					}
				}
				
				// Local variables use the pattern number.*, so the state's number_mem and
				// number_mem_vector declarations are offered too, while globals must be exactly
				// number.
				if(!Argument.toLowerCase().matches("global")){
					
					for(int indexVariable = 0; indexVariable < variableList.size(); indexVariable ++){
						
						if((variableList.get(indexVariable).get("command").get(0)).toLowerCase().matches("number.*")){
							
							
							String splitValue = variableList.get(indexVariable).get("parameter").get(2);
							RegisterSelector[indexSplit].add(splitValue);
						
						if(splitValue.matches(parameterCommand[indexSplit])){
								
							finalValue[indexSplit] = splitValue;
							RegisterSelector[indexSplit].select(RegisterSelector[indexSplit].getItemCount()-1);
						
						}
						
						if(finalValue[indexSplit].matches("")){
							finalValue[indexSplit] = splitValue;
						}
							
						}
					}
				}
				
				// The text null is sent when nothing could be offered, for example when neither
				// the state nor the global scope declares a numeric variable.
				if(finalValue[indexSplit].matches("")){
					finalValue[indexSplit] = "null";
				}
				
				stringComment[indexSplit].add(RegisterSelector[indexSplit]);
				
				
				totalBlock.add(stringComment[indexSplit]);
				totalBlock.add(stringCommentShadow1[indexSplit]);
				totalBlock.add(stringCommentShadow2[indexSplit]);
				
				// Moves past this pane by its rows, two gaps and 35 more. With 2 rows, a height of
				// 20 and a gap of 10 that is 40 + 10 + 35 + 10 = 95 pixels.
				positionBlock = positionBlock + blockHeight*rowNumber + blockOffset + 35 + blockOffset;
			
			}
			
			// String variables: global string declarations marked (GLOBAL), then the state's own.
			// Unlike the number branch, a matched global sets finalValue without the mark. Both
			// forms save the same text, because saveNewInstruction cuts each unquoted value at its
			// first parenthesis.
			if(parameterKind.toUpperCase().matches("SIN") || parameterKind.toUpperCase().matches("SOUT")){
	    	
		    	stringComment[indexSplit] = new JTextPane();
		    	stringComment[indexSplit].setContentType("text/html");
		    	stringComment[indexSplit].setBackground(new Color(255, 100, 0, 100));
		    	
		    	HashMap<String, ArrayList<HashMap<String, ArrayList<String>>>> stateVariableInt = userFile.stateVariable();
		    	
		    	ArrayList<HashMap<String, ArrayList<String>>> globalVariableList = stateVariableInt.get("global");
		    	
		    	String commentText = compilerEngine.getInstrParamComments().get(command).get(indexSplit);
				
				int rowNumber = (commentText.length()/30)+1;
				
				stringComment[indexSplit].setBounds(blockLeftOffset,positionBlock,blockWidth,blockHeight*rowNumber+30);
				stringComment[indexSplit].setText("<font face='Arial' size='4'><strong>"+commentText+"</font>");
				
				finalValue[indexSplit] = "";
				
				
				StringSelector[indexSplit] = new Choice();
				
				StringSelector[indexSplit].setBounds(5,blockHeight*rowNumber+5,blockWidth-10,20);
				
				int indexSplitTemp = indexSplit;
				stringComment[indexSplit].addMouseListener(new MouseAdapter() {
					  @Override
					  public void mouseEntered(MouseEvent me) {
						  stringComment[indexSplitTemp].setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					  }
					});
				
				StringSelector[indexSplit].addItemListener(new ItemListener() {
					public void itemStateChanged(ItemEvent e) {
						finalValue[indexSplitTemp] = StringSelector[indexSplitTemp].getSelectedItem();
					 }});
				
				
				for(int indexVariable = 0; indexVariable < globalVariableList.size(); indexVariable ++){
					
					if((globalVariableList.get(indexVariable).get("command").get(0)).toLowerCase().matches("string")){
						
						String splitValue = globalVariableList.get(indexVariable).get("parameter").get(2);
						StringSelector[indexSplit].add(splitValue+"(GLOBAL)");
						if(splitValue.matches(parameterCommand[indexSplit])){
							finalValue[indexSplit] = splitValue;
							StringSelector[indexSplit].select(StringSelector[indexSplit].getItemCount()-1);
						}
						
						
						if(finalValue[indexSplit].matches("")){
							finalValue[indexSplit] = splitValue;
						}
					
					}
				}
				
				
				if(!Argument.toLowerCase().matches("global")){
					
					for(int indexVariable = 0; indexVariable < variableList.size(); indexVariable ++){
						
						if((variableList.get(indexVariable).get("command").get(0)).toLowerCase().matches("string")){
							
							String splitValue = variableList.get(indexVariable).get("parameter").get(2);
							StringSelector[indexSplit].add(splitValue);
							if(splitValue.matches(parameterCommand[indexSplit])){
								finalValue[indexSplit] = splitValue;
								StringSelector[indexSplit].select(StringSelector[indexSplit].getItemCount()-1);
							}
							
							
							if(finalValue[indexSplit].matches("")){
								finalValue[indexSplit] = splitValue;
							}
							
						}
					}
				}
				
				if(finalValue[indexSplit].matches("")){
					finalValue[indexSplit] = "null";
				}
				
				stringComment[indexSplit].add(StringSelector[indexSplit]);
				
				
				totalBlock.add(stringComment[indexSplit]);
				positionBlock = positionBlock + blockHeight*rowNumber + blockOffset + 35 + blockOffset;
	    	}
			
			// Memory strings. The selector lists the global string_mem names, then two fixed
			// entries, RAMString0 and RAMString1, which are listed in every case. The listener
			// prints each selection to standard output.
			if(parameterKind.toUpperCase().matches("MEMIN") || parameterKind.toUpperCase().matches("MEMOUT") ){
				
		    	stringComment[indexSplit] = new JTextPane();
		    	stringComment[indexSplit].setContentType("text/html");
		    	stringComment[indexSplit].setBackground(new Color(255, 100, 0, 100));
		    	
		    	HashMap<String, ArrayList<HashMap<String, ArrayList<String>>>> stateVariableInt = userFile.stateVariable();
		    	
		    	ArrayList<HashMap<String, ArrayList<String>>> globalVariableList = stateVariableInt.get("global");
		    	
		    	String commentText = compilerEngine.getInstrParamComments().get(command).get(indexSplit);
				
				int rowNumber = (commentText.length()/30)+1;
				
				stringComment[indexSplit].setBounds(blockLeftOffset,positionBlock,blockWidth,blockHeight*rowNumber+30);
				stringComment[indexSplit].setText("<font face='Arial' size='4'><strong>"+commentText+"</font>");
				
				finalValue[indexSplit] = "";
				
				MemSelector[indexSplit] = new Choice();
				
				MemSelector[indexSplit].setBounds(5,blockHeight*rowNumber+5,blockWidth-10,20);
				
				int indexSplitTemp = indexSplit;
				MemSelector[indexSplit].addItemListener(new ItemListener() {
					public void itemStateChanged(ItemEvent e) {
						finalValue[indexSplitTemp] = MemSelector[indexSplitTemp].getSelectedItem();
						
						System.out.println(finalValue[indexSplitTemp]);
					 }});
				
				// For Global RAM state
				
				
				for(int indexVariable = 0; indexVariable < globalVariableList.size(); indexVariable ++){
					
					if((globalVariableList.get(indexVariable).get("command").get(0)).toLowerCase().matches("string_mem")){
						
						String splitValue = globalVariableList.get(indexVariable).get("parameter").get(2);
						
						MemSelector[indexSplit].add(splitValue+"(GLOBAL)");
						if(splitValue.matches(parameterCommand[indexSplit])){
								finalValue[indexSplit] = splitValue;
								MemSelector[indexSplit].select(MemSelector[indexSplit].getItemCount()-1);
						}
						
						if(finalValue[indexSplit].matches("")){
							finalValue[indexSplit] = splitValue;
						}
					}
				}
				
				String RAMString0 = "RAMString0";
				MemSelector[indexSplit].add(RAMString0+"(GLOBAL)");
				if(RAMString0.matches(parameterCommand[indexSplit])){
						finalValue[indexSplit] = RAMString0;
						MemSelector[indexSplit].select(MemSelector[indexSplit].getItemCount()-1);
				}
				
				// If the selector shows a fixed entry once it has been added, finalValue takes the
				// bare name. For example, when no string_mem globals exist, RAMString0 is the only
				// item at this point and becomes the value.
				if(MemSelector[indexSplitTemp].getSelectedItem().equals(RAMString0+"(GLOBAL)")){
						finalValue[indexSplit] = RAMString0;
				}
				
				String RAMString1 = "RAMString1";
				MemSelector[indexSplit].add(RAMString1+"(GLOBAL)");
				if(RAMString1.matches(parameterCommand[indexSplit])){
						finalValue[indexSplit] = RAMString1;
						MemSelector[indexSplit].select(MemSelector[indexSplit].getItemCount()-1);
				}
				
				if(MemSelector[indexSplitTemp].getSelectedItem().equals(RAMString1+"(GLOBAL)")){
						finalValue[indexSplit] = RAMString1;
				}
				
				if(finalValue[indexSplit].matches("")){
					finalValue[indexSplit] = "null";
				}
				
				stringComment[indexSplit].add(MemSelector[indexSplit]);
				totalBlock.add(stringComment[indexSplit]);
				positionBlock = positionBlock + blockHeight*rowNumber + blockOffset + 35 + blockOffset;
			
			
			}
			
			// Number memory registers: only global number_mem declarations are offered here, not
			// the state's variables.
			if(parameterKind.toUpperCase().matches("REGMEMIN") || parameterKind.toUpperCase().matches("REGMEMOUT") ){
				
		    	stringComment[indexSplit] = new JTextPane();
		    	stringComment[indexSplit].setContentType("text/html");
		    	stringComment[indexSplit].setBackground(new Color(255, 100, 0, 100));
		    	
		    	
		    	HashMap<String, ArrayList<HashMap<String, ArrayList<String>>>> stateVariableInt = userFile.stateVariable();
		    	
		    	ArrayList<HashMap<String, ArrayList<String>>> globalVariableList = stateVariableInt.get("global");
		    	
		    	String commentText = compilerEngine.getInstrParamComments().get(command).get(indexSplit);
				
				int rowNumber = (commentText.length()/30)+1;
				
				stringComment[indexSplit].setBounds(blockLeftOffset,positionBlock,blockWidth,blockHeight*rowNumber+30);
				stringComment[indexSplit].setText("<font face='Arial' size='4'><strong>"+commentText+"</font>");
				
				finalValue[indexSplit] = "";
				
				MemSelector[indexSplit] = new Choice();
				
				MemSelector[indexSplit].setBounds(5,blockHeight*rowNumber+5,blockWidth-10,20);
				
				int indexSplitTemp = indexSplit;
				stringComment[indexSplit].addMouseListener(new MouseAdapter() {
					  @Override
					  public void mouseEntered(MouseEvent me) {
						  stringComment[indexSplitTemp].setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					  }
					});
				
				MemSelector[indexSplit].addItemListener(new ItemListener() {
					public void itemStateChanged(ItemEvent e) {
						finalValue[indexSplitTemp] = MemSelector[indexSplitTemp].getSelectedItem();
					 }});
				
				
				for(int indexVariable = 0; indexVariable < globalVariableList.size(); indexVariable ++){
					
					if((globalVariableList.get(indexVariable).get("command").get(0)).toLowerCase().matches("number_mem")){
						
						String splitValue = globalVariableList.get(indexVariable).get("parameter").get(2);
						
						MemSelector[indexSplit].add(splitValue+"(GLOBAL)");
						if(splitValue.matches(parameterCommand[indexSplit])){
							finalValue[indexSplit] = splitValue;
							MemSelector[indexSplit].select(MemSelector[indexSplit].getItemCount()-1);
						}
						
						if(finalValue[indexSplit].matches("")){
							finalValue[indexSplit] = splitValue;
						}
					}
				}
				
				if(finalValue[indexSplit].matches("")){
					finalValue[indexSplit] = "null";
				}

				stringComment[indexSplit].add(MemSelector[indexSplit]);
				totalBlock.add(stringComment[indexSplit]);
				positionBlock = positionBlock + blockHeight*rowNumber + blockOffset + 35 + blockOffset;
			
			}
			
			// Number vectors: only global number_mem_vector declarations are offered.
			if(parameterKind.toUpperCase().matches("REGMEMVECTOUT") || parameterKind.toUpperCase().matches("REGMEMVECTIN") ){
	    	
		    	stringComment[indexSplit] = new JTextPane();
		    	stringComment[indexSplit].setContentType("text/html");
		    	stringComment[indexSplit].setBackground(new Color(255, 100, 0, 100));
		    	
		    	
		    	HashMap<String, ArrayList<HashMap<String, ArrayList<String>>>> stateVariableInt = userFile.stateVariable();
		    	
		    	ArrayList<HashMap<String, ArrayList<String>>> globalVariableList = stateVariableInt.get("global");
		    	
		    	String commentText = compilerEngine.getInstrParamComments().get(command).get(indexSplit);
				
				int rowNumber = (commentText.length()/30)+1;
				
				stringComment[indexSplit].setBounds(blockLeftOffset,positionBlock,blockWidth,blockHeight*rowNumber+30);
				stringComment[indexSplit].setText("<font face='Arial' size='4'><strong>"+commentText+"</font>");
				
				finalValue[indexSplit] = "";
				
				MemSelector[indexSplit] = new Choice();
				
				MemSelector[indexSplit].setBounds(5,blockHeight*rowNumber+5,blockWidth-10,20);
				
				int indexSplitTemp = indexSplit;
				stringComment[indexSplit].addMouseListener(new MouseAdapter() {
					  @Override
					  public void mouseEntered(MouseEvent me) {
						  stringComment[indexSplitTemp].setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					  }
					});
				MemSelector[indexSplit].addItemListener(new ItemListener() {
					public void itemStateChanged(ItemEvent e) {
						finalValue[indexSplitTemp] = MemSelector[indexSplitTemp].getSelectedItem();
					 }});
				
				
				for(int indexVariable = 0; indexVariable < globalVariableList.size(); indexVariable ++){
					
					if((globalVariableList.get(indexVariable).get("command").get(0)).toLowerCase().matches("number_mem_vector")){
						
						String splitValue = globalVariableList.get(indexVariable).get("parameter").get(2);
						
						MemSelector[indexSplit].add(splitValue+"(GLOBAL)");
						if(splitValue.matches(parameterCommand[indexSplit])){
							finalValue[indexSplit] = splitValue;
							
							MemSelector[indexSplit].select(MemSelector[indexSplit].getItemCount()-1);
						}
						
						if(finalValue[indexSplit].matches("")){
							finalValue[indexSplit] = splitValue;
						}
					}
				}
				
				if(finalValue[indexSplit].matches("")){
					finalValue[indexSplit] = "null";
				}
				stringComment[indexSplit].add(MemSelector[indexSplit]);
				totalBlock.add(stringComment[indexSplit]);
				positionBlock = positionBlock + blockHeight*rowNumber + blockOffset + 35 + blockOffset;
			}
			
			// String vectors: only global string_mem_vector declarations are offered.
			if(parameterKind.toUpperCase().matches("STRINGMEMVECTOUT") || parameterKind.toUpperCase().matches("STRINGMEMVECTIN")){
	    	
		    	stringComment[indexSplit] = new JTextPane();
		    	stringComment[indexSplit].setContentType("text/html");
		    	stringComment[indexSplit].setBackground(new Color(255, 100, 0, 100));
		    	
		    	
		    	HashMap<String, ArrayList<HashMap<String, ArrayList<String>>>> stateVariableInt = userFile.stateVariable();
		    	
		    	ArrayList<HashMap<String, ArrayList<String>>> globalVariableList = stateVariableInt.get("global");
		    	
		    	String commentText = compilerEngine.getInstrParamComments().get(command).get(indexSplit);
				
				int rowNumber = (commentText.length()/30)+1;
				
				stringComment[indexSplit].setBounds(blockLeftOffset,positionBlock,blockWidth,blockHeight*rowNumber+30);
				stringComment[indexSplit].setText("<font face='Arial' size='4'><strong>"+commentText+"</font>");
				
				finalValue[indexSplit] = "";
				
				MemSelector[indexSplit] = new Choice();
				
				MemSelector[indexSplit].setBounds(5,blockHeight*rowNumber+5,blockWidth-10,20);
				
				int indexSplitTemp = indexSplit;
				stringComment[indexSplit].addMouseListener(new MouseAdapter() {
					  @Override
					  public void mouseEntered(MouseEvent me) {
						  stringComment[indexSplitTemp].setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					  }
					});
				MemSelector[indexSplit].addItemListener(new ItemListener() {
					public void itemStateChanged(ItemEvent e) {
						finalValue[indexSplitTemp] = MemSelector[indexSplitTemp].getSelectedItem();
					 }});
				
				
				for(int indexVariable = 0; indexVariable < globalVariableList.size(); indexVariable ++){
					
					if((globalVariableList.get(indexVariable).get("command").get(0)).toLowerCase().matches("string_mem_vector")){
						
						String splitValue = globalVariableList.get(indexVariable).get("parameter").get(2);
						
						MemSelector[indexSplit].add(splitValue+"(GLOBAL)");
						if(splitValue.matches(parameterCommand[indexSplit])){
							finalValue[indexSplit] = splitValue;
							
							MemSelector[indexSplit].select(MemSelector[indexSplit].getItemCount()-1);
						}
						
						if(finalValue[indexSplit].matches("")){
							finalValue[indexSplit] = splitValue;
						}
					}
				}
				
				if(finalValue[indexSplit].matches("")){
					finalValue[indexSplit] = "null";
				}
				stringComment[indexSplit].add(MemSelector[indexSplit]);
				totalBlock.add(stringComment[indexSplit]);
				positionBlock = positionBlock + blockHeight*rowNumber + blockOffset + 35 + blockOffset;
			
			}
			
			// Jump targets: every state name from the file's state list, matched against the
			// incoming value in the same way as the variable names.
			if(parameterKind.toUpperCase().matches("J16") ){
				stringComment[indexSplit] = new JTextPane();
		    	stringComment[indexSplit].setContentType("text/html");
		    	stringComment[indexSplit].setBackground(new Color(255, 100, 0, 100));
		    	
		    	String commentText = compilerEngine.getInstrParamComments().get(command).get(indexSplit);
				
				int rowNumber = (commentText.length()/30)+1;
				
				stringComment[indexSplit].setBounds(blockLeftOffset,positionBlock,blockWidth,blockHeight*rowNumber+30);
				stringComment[indexSplit].setText("<font face='Arial' size='4'><strong>"+commentText+"</font>");
				
				finalValue[indexSplit] = "";
				
				jumpSelector[indexSplit] = new Choice();
				
				jumpSelector[indexSplit].setBounds(5,blockHeight*rowNumber+5, blockWidth-10,20);
				
				int indexSplitTemp = indexSplit;
				stringComment[indexSplit].addMouseListener(new MouseAdapter() {
					  @Override
					  public void mouseEntered(MouseEvent me) {
						  stringComment[indexSplitTemp].setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					  }
					});
				jumpSelector[indexSplit].addItemListener(new ItemListener() {
					public void itemStateChanged(ItemEvent e) {
						finalValue[indexSplitTemp] = jumpSelector[indexSplitTemp].getSelectedItem();
					 }});
				
				ArrayList<String> stateList = userFile.stateList();
				
				for(int indexState = 0; indexState < stateList.size(); indexState ++ ){
					
						String splitValue = stateList.get(indexState);
						jumpSelector[indexSplit].add(splitValue);
					
						if(splitValue.matches(parameterCommand[indexSplit])){
							finalValue[indexSplit] = splitValue;
							jumpSelector[indexSplit].select(jumpSelector[indexSplit].getItemCount()-1);
						}
						
						if(finalValue[indexSplit].matches("")){
							finalValue[indexSplit] = splitValue;
						}
				}
				
				
				if(finalValue[indexSplit].matches("")){
					finalValue[indexSplit] = "null";
				}
				
				
				stringComment[indexSplit].add(jumpSelector[indexSplit]);
				
				
				totalBlock.add(stringComment[indexSplit]);
				
				positionBlock = positionBlock + blockHeight*rowNumber + blockOffset + 35 + blockOffset;
				
				
				
			}
			
			
			// Numeric and quoted constants. When the compiler lists allowed values for this
			// parameter, a selector shows each one as value(comment); otherwise a text field takes
			// free input. For example, allowed values 0 and 1 with comments off and on show 0(off)
			// and 1(on), and selecting the second sends 1 once it is cut at the parenthesis.
			if(parameterKind.toUpperCase().matches("IN8") || parameterKind.toUpperCase().matches("IN16") || 
					parameterKind.toUpperCase().matches("INMEM16") || parameterKind.toUpperCase().matches("INREGMEM16")){
		    	
		    	stringComment[indexSplit] = new JTextPane();
		    	stringComment[indexSplit].setContentType("text/html");
		    	stringComment[indexSplit].setBackground(new Color(255, 100, 0, 100));
		    	
		    	String commentText = compilerEngine.getInstrParamComments().get(command).get(indexSplit);
				
				int rowNumber = (commentText.length()/30)+1;
				
				stringComment[indexSplit].setBounds(blockLeftOffset,positionBlock,blockWidth,blockHeight*rowNumber+30);
				stringComment[indexSplit].setText("<font face='Arial' size='4'><strong>"+commentText+"</font>");
				
				finalValue[indexSplit] = "";
				
				
				ArrayList<Long> constantParameter = compilerEngine.getInstrParamValues().get(command).get(indexSplit);
				
				ArrayList<String> commentConstantParameter = compilerEngine.getInstrParamValuesComments().get(command).get(indexSplit);
				
				
				if(constantParameter.size()!=0){
					
					valueSelector[indexSplit] = new Choice();
					
					
					for(int i = 0; i < constantParameter.size(); i++){
						String splitValue = constantParameter.get(i).toString();
						
						valueSelector[indexSplit].add(splitValue+"("+commentConstantParameter.get(i)+")");
						if(splitValue.matches(parameterCommand[indexSplit])){
							finalValue[indexSplit] = splitValue;
							valueSelector[indexSplit].select(valueSelector[indexSplit].getItemCount()-1);
						}
						
						if(finalValue[indexSplit].matches("")){
							finalValue[indexSplit] = splitValue;
						}
					
					}
					
					int indexSplitTemp = indexSplit;
					stringComment[indexSplit].addMouseListener(new MouseAdapter() {
						  @Override
						  public void mouseEntered(MouseEvent me) {
							  stringComment[indexSplitTemp].setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
						  }
						});
					
					valueSelector[indexSplit].addItemListener(new ItemListener() {
						public void itemStateChanged(ItemEvent e) {
							finalValue[indexSplitTemp] = valueSelector[indexSplitTemp].getSelectedItem();
						 }});
					
					
					if(finalValue[indexSplit].matches("")){
						finalValue[indexSplit] = "null";
					}
					
					valueSelector[indexSplit].setBounds(5,blockHeight*rowNumber+5,blockWidth-10,20);
					
					stringComment[indexSplit].add(valueSelector[indexSplit]);
				
				}else{
					
					// The text field starts from the incoming value, so editing an instruction
					// shows its current constant.
					valueConstant[indexSplit] = new JTextField();
					
					String parameterKindInt = parameterKind;
					
					finalValue[indexSplit] = parameterCommand[indexSplit];
					valueConstant[indexSplit].setText(finalValue[indexSplit]);
					
					valueConstant[indexSplit].setBounds(5,blockHeight*rowNumber+5,blockWidth-10,20);
					
					int indexSplitTemp = indexSplit;
					stringComment[indexSplit].addMouseListener(new MouseAdapter() {
					  @Override
					  public void mouseEntered(MouseEvent me) {
							  stringComment[indexSplitTemp].setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					  }
					});
					
					// Numeric fields only accept digits, minus, enter and backspace
					if(	(parameterKind.toUpperCase().matches("INREGMEM16"))&& command.toUpperCase().matches("NUMBER_MEM")||
						 (parameterKind.toUpperCase().matches("IN8")) || 
						(parameterKind.toUpperCase().matches("IN16")) && 
						!command.toUpperCase().matches("NUMBER_MEM_VECTOR") && 
						!command.toUpperCase().matches("NUMBER") && 
						!command.toUpperCase().matches("NUMBER_MEM") &&
						!command.toUpperCase().matches("STRING")&&
						!command.toUpperCase().matches("STRING_MEM_VECTOR")&&
						!command.toUpperCase().matches("STRING_MEM")){
						// By Java precedence the filter applies in three cases: INREGMEM16 with
						// the command NUMBER_MEM, any IN8, or IN16 when the command is none of the
						// six declarations listed. For example an IN16 parameter of NUMBER takes
						// any characters.
						valueConstant[indexSplit].addKeyListener(new KeyListener() {
							public void keyPressed(KeyEvent ke) {
							}
							public void keyTyped(KeyEvent ke) {
								// The typed character is checked before it reaches the field, and
								// a bad one is dropped; keys that type nothing (shift, arrows)
								// never come here, and delete types the DEL character.
								if(!(ke.getKeyChar()+"").matches("[0-9\n\b\u007f-]+$") ){
									JOptionPane.showMessageDialog(null, "Inserted value is Incorrect!");
									ke.consume();
								}
							}
							public void keyReleased(KeyEvent ke) {
							}
						});
					}
					
					// Memory kinds are stored in quotes. For example a field holding hi sends "hi"
					// with its quotes, and saveNewInstruction then keeps it whole instead of
					// cutting it at a parenthesis.
					if(parameterKindInt.matches("INMEM16") || parameterKindInt.matches("INREGMEM16")){
						finalValue[indexSplitTemp] =  "\""+ finalValue[indexSplitTemp] +"\"";
					}
					
					// An empty field sends two quote characters, so the instruction still has a
					// value in that position.
					if(valueConstant[indexSplit].getText().matches("")){
						finalValue[indexSplit] = "\"\"";
					}
					
					// Every edit rebuilds the value from the whole field text. Spaces become
					// underscores for plain numbers, while the memory kinds keep their spaces and
					// are wrapped in quotes. For example my var gives my_var, and under INMEM16 it
					// gives "my var".
					valueConstant[indexSplit].getDocument().addDocumentListener(new DocumentListener() {
						
				        @Override
				        public void removeUpdate(DocumentEvent event) {
				        	finalValue[indexSplitTemp] = valueConstant[indexSplitTemp].getText();
				        	if(!parameterKindInt.matches("INMEM16") && !parameterKindInt.matches("INREGMEM16") ){
				        		finalValue[indexSplitTemp] = finalValue[indexSplitTemp].replace(" ", "_");
				        	}
				        	if(parameterKindInt.matches("INMEM16") || parameterKindInt.matches("INREGMEM16")){
								   finalValue[indexSplitTemp] =  "\""+ finalValue[indexSplitTemp] +"\"";
							}
				        
				        }
				        
				        @Override
				        public void insertUpdate(DocumentEvent event) {
				        	finalValue[indexSplitTemp] = valueConstant[indexSplitTemp].getText();
				        	if(!parameterKindInt.matches("INMEM16") && !parameterKindInt.matches("INREGMEM16") ){
				        		finalValue[indexSplitTemp] = finalValue[indexSplitTemp].replace(" ", "_");
				        	}
				        	if(parameterKindInt.matches("INMEM16") || parameterKindInt.matches("INREGMEM16")){
								   finalValue[indexSplitTemp] =  "\""+ finalValue[indexSplitTemp] +"\"";
							}
				        }
				        
				        @Override
				        public void changedUpdate(DocumentEvent event) {
				        	finalValue[indexSplitTemp] = valueConstant[indexSplitTemp].getText();
				        	if(!parameterKindInt.matches("INMEM16") && !parameterKindInt.matches("INREGMEM16") ){
				        		finalValue[indexSplitTemp] = finalValue[indexSplitTemp].replace(" ", "_");
				        	}
				        	if(parameterKindInt.matches("INMEM16") || parameterKindInt.matches("INREGMEM16")){
								   finalValue[indexSplitTemp] =  "\""+ finalValue[indexSplitTemp] +"\"";
							}
				        	
				        }
				    });
					stringComment[indexSplit].add(valueConstant[indexSplit]);
					
				
				}
				
				
				totalBlock.add(stringComment[indexSplit]);
				
				positionBlock = positionBlock + blockHeight*rowNumber + blockOffset + 35 + blockOffset;
				
			}
		}
		
		// The Add instruction button sits below the last parameter pane, twice the block height
		// tall, with the same two black strips as other blocks.
		JTextPane addButton = new JTextPane(); 
		
		JTextPane addButtonShadow1 = new JTextPane();
		JTextPane addButtonShadow2 = new JTextPane();
		
		addButtonShadow1.setBackground(new Color(0, 0, 0));
		addButtonShadow1.setEditable( false );
		addButtonShadow2.setBackground(new Color(0, 0, 0));
		addButtonShadow2.setEditable( false );
		

		// With position p and height 20, the button spans p to p+40, the bottom strip lies at p+40
		// shifted right by the shadow width, and the right strip starts at p+5.
		addButtonShadow1.setBounds(blockLeftOffset+shadowsWidth, 
				positionBlock+blockHeight*2, 
				blockWidth, shadowsWidth);
		
		addButtonShadow2.setBounds(blockLeftOffset+blockWidth, 
				positionBlock+shadowsWidth, 
				shadowsWidth, blockHeight*2);
		
		addButton.setContentType("text/html");
		String space = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
		addButton.setText("<font face='Arial'><strong>"+space+"Add instruction</strong></font>");
		addButton.setEditable( false );
		
		addButton.setBounds(blockLeftOffset, 
				positionBlock, 
				blockWidth,blockHeight*2);
		addButton.setBackground(new Color(253, 0, 0, 100));
		
		
		// A click reads the code pane's scroll value first, then saves the current finalValue
		// entries for the command in the edited state. A typeReturn of 1 reloads the command list,
		// and the code pane is rebuilt at the saved scroll value.
		String commandTemp = command;
		addButton.addMouseListener(new MouseAdapter() {
			  @Override
			  public void mouseClicked(MouseEvent me) {
				  int scrollValue = scrollPaneCode.getVerticalScrollBar().getValue();
				  saveNewInstruction(commandTemp, Argument, finalValue,positionInstruction, 1);
				  updateGraphicCode(scrollValue);
			  	}
			  	@Override
			  public void mouseEntered(MouseEvent me) {
				  addButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
			  	}
			  });
		
		
		positionBlock = positionBlock + blockHeight*2 + blockOffset;
		
		totalBlock.add(addButton);
		totalBlock.add(addButtonShadow1);
		totalBlock.add(addButtonShadow2);
		// The outer pane starts at the caller's position and is as tall as its summed content.
		// positionBlock here is relative to that pane, so LoadCommand adds the returned height to
		// continue below it.
		totalBlock.setBounds(0,positionBlockOld ,blockWidth + blockLeftOffset+10, positionBlock);
		
		return totalBlock;
		
	}
	
	/**
	 * Writes one instruction, built from the command and its values, into the file and reprocesses
	 * the file; when typeReturn is 1 it also reloads the command list for the command's type and
	 * group. Returns true when written. Returns false after a warning when the name is taken or
	 * does not start with a letter, and only commands of VARIABLE type are checked.
	 */
	private boolean saveNewInstruction(String command, String stateOfCommand, String[] finalValue, int positionInstruction, int typeReturn){
		int insertInstruction = 1;
		
		DMCompiler compilerEngine = userFile.getCompilerEngine();
		
		String instructionType = compilerEngine.getInstrType().get(command);
		
		long commandPosition = 0;
		
		
		// The insertion anchor is the row of the edited state's section for the instruction type.
		// STATE instructions share the jump section's anchor, and new instructions go on the row
		// after it.
		if(instructionType.toUpperCase().split("_")[0].matches("VARIABLE")){
			commandPosition = userFile.stateVariablePosition().get(stateOfCommand);
		}else if(instructionType.toUpperCase().split("_")[0].matches("OUTPUT")){
			commandPosition = userFile.stateOutputPosition().get(stateOfCommand);
		}
		else if(instructionType.toUpperCase().split("_")[0].matches("JUMP")){
				commandPosition = userFile.stateJumpPosition().get(stateOfCommand);
		}else if(instructionType.toUpperCase().split("_")[0].matches("STATE")){
			commandPosition = userFile.stateJumpPosition().get(stateOfCommand);
		}
		
		
		// Only new variables (position 0) are checked for duplicates, against both global and
		// current-state names. Each stored name is taken as the text before its first comma with
		// spaces removed, and is matched against the new name, which is used as the regex.
		if(instructionType.toUpperCase().split("_")[0].matches("VARIABLE") && positionInstruction == 0){
			
			HashMap<String, ArrayList<HashMap<String, ArrayList<String>>>> stateVariable = userFile.stateVariable();
			
			ArrayList<HashMap<String, ArrayList<String>>> variableList = stateVariable.get("global");
			
			for(int indexVariableState = 0; indexVariableState < variableList.size(); indexVariableState ++ ){
				// For example, a stored third parameter 'count, 5' reduces to count, matches a new
				// name count and stops the insert.
				if(variableList.get(indexVariableState).get("parameter").get(2).split(",")[0].replace(" ", "").matches(finalValue[0])){
					insertInstruction = 0;
				}
			}
			
			
			variableList = stateVariable.get(stateOfCommand);
		  
			for(int indexVariableState = 0; indexVariableState < variableList.size(); indexVariableState ++ ){
				if(variableList.get(indexVariableState).get("parameter").get(2).split(",")[0].replace(" ", "").matches(finalValue[0])){
					insertInstruction = 0;
				}
			}
		}
		
		// This check runs after the duplicate check and wins over it, so a name such as 1a shows
		// the letter warning even when it is also taken. It holds for edits as well as new
		// instructions.
		if(instructionType.toUpperCase().split("_")[0].matches("VARIABLE")&& !finalValue[0].matches("[a-zA-Z].*")){
			insertInstruction = 2;
		}
		if(insertInstruction == 1){
		String instruction = "\t\t"+command+" ";
		
			for(int i = 0; i < finalValue.length; i++){
				
				String simbolSeparator = ",";
				
				if(i == finalValue.length-1){
					simbolSeparator = "";
				}
				// The instruction is written as two tabs, the command, a space, then
				// comma-separated values, each cut at its first "(" unless it is quoted text. For
				// example, "x(GLOBAL)" and "5" give "\t\tLOAD x,5".
				instruction = instruction + (finalValue[i].startsWith("\"") ? finalValue[i] : finalValue[i].split("\\(")[0]) + simbolSeparator;
			}
			
			// The code pane's children are dropped before the file changes; the callers in this
			// class rebuild the pane with updateGraphicCode afterwards.
			panelCode.removeAll();
			 
			// A nonzero row is replaced in place. Zero inserts on the row after the section
			// anchor.
			if(positionInstruction != 0){
				userFile.modifyInstruction(positionInstruction,instruction);
			}else{
				userFile.addInstruction((int) (commandPosition+1),instruction);
			}
			
			// The file is reprocessed after each change, before anything reloads from it.
			userFile.ProcessFile();
			
			if(typeReturn == 1){
				
				String commandInt = command;
				
				String groupType = compilerEngine.getInstrGroup().get(command).toUpperCase();
				
				panelCommand.removeAll();
				
				// The list is rebuilt in one queued event and the scroll value is restored in a
				// later one, so the restore applies to the new content.
				Runnable run2 = new  Runnable  () { 
			         public void run() {
			        	 scrollPaneCommand.getVerticalScrollBar().setValue(currentCommandScrollValue);
			        	 panelCommand.repaint();
			         }};
			         
				
				
				Runnable run1 = new  Runnable  () { 
			         public void run() {
			        	 LoadCommandList(compilerEngine.getInstrType().get(commandInt).split("_")[0],groupType); 
			        	 
		             SwingUtilities.invokeLater(run2);
			         }};
		         
		        SwingUtilities.invokeLater(run1); 
				
			}

			return true;
		}
		
		if(insertInstruction == 2){
			JOptionPane.showMessageDialog(null,"Variable name must begin with a letter!", "Warning Message!",JOptionPane.WARNING_MESSAGE);
		}else{
			JOptionPane.showMessageDialog(null,"Variable name alredy exists!", "Warning Message!",JOptionPane.WARNING_MESSAGE);
		}
		return false;
	}

	
	public void setStateRunnable(int stateRunnableInt){
		stateRunnable = stateRunnableInt;
	}
	
	/**
	 * Rebuilds the code pane for the current state. It draws a title, then the VARIABLES, OUTPUTS
	 * and JUMPS sections; each section is a title block followed by one block per instruction,
	 * with that instruction's tool buttons at the left. Each entry's rowID is the file row that
	 * its tool buttons act on.
	 */
	public void LoadCode(){
		 int blockLeftOffsetTitle = 10;
		 int blockLeftOffset = 150;
		 int blockLeftOffsetTool = 20;
		int blockTopOffset = 10;
		int blockTopPosition = blockTopOffset;
		
		panelCode.removeAll();
		
		ImageIcon upImage = new ImageIcon("Image/Up.png");// Location of the image file
		ImageIcon downImage = new ImageIcon("Image/Down.png");// Location of the image file
		ImageIcon deleteImage = new ImageIcon("Image/DeleteState.png");// Location of the image file
		ImageIcon modifyImage = new ImageIcon("Image/ModifyState.png");// Location of the image file
		
		int upDownWidth = 25;
	    int upDownHeight = 20;
	    
	    int modifyWidth = 40;
	    
	    int deleteWidth = 40;
	    
	    int marginButton = 10;
	    
		labelCodeTitle.setForeground(new Color(0, 200, 0));
		labelCodeTitle.setFont(new Font("Arial", Font.BOLD, 20));
		labelCodeTitle.setText("User code");
		labelCodeTitle.setBounds(blockLeftOffset,blockTopOffset, 300,20);
		
		labelCodeTitleShadow.setForeground(new Color(0, 0, 0, 250));
		labelCodeTitleShadow.setFont(new Font("Arial", Font.BOLD, 20));
		labelCodeTitleShadow.setText(labelCodeTitle.getText());
		labelCodeTitleShadow.setBounds(blockLeftOffset+1,blockTopOffset+1, 300,20);
		
		// Title row: a 10-pixel top margin, 20 for the text and another 10, so the sections start
		// at y 40.
		blockTopPosition = blockTopPosition * 2 + 20;
		
		panelCode.add(labelCodeTitle);
		panelCode.add(labelCodeTitleShadow);
		
		int positionBlock = blockTopPosition;
		
		HashMap<String,JTextPane> totalBlockText = createBlockCode(blockLeftOffsetTitle, 450, 35, positionBlock, titleColor,"NewVariable", "VARIABLES");
		
		panelCode.add(totalBlockText.get("mainBlock"));
		panelCode.add(totalBlockText.get("mainBlockShadows1"));
		panelCode.add(totalBlockText.get("mainBlockShadows2"));
		
		// A title block is 35 tall plus a 5-pixel shadow, so it moves the position 40 down. Each
		// entry then adds a 10-pixel gap plus its block and shadow, for example 10 + 45 + 5 = 60
		// for a preview without br tags.
		positionBlock += totalBlockText.get("mainBlock").getBounds().height + totalBlockText.get("mainBlockShadows1").getBounds().height;
		
		
		HashMap<String, ArrayList<HashMap<String, ArrayList<String>>>> stateVariable = userFile.stateVariable();
		
		// One tool strip per entry, sized by the state's number of variable entries.
		JLabel[] toolButtonVariable = new JLabel[stateVariable.get(Argument).size()]; 

		for(int indexCode = 0; indexCode < stateVariable.get(Argument).size(); indexCode ++ ){
			
			int positionInstruction = Integer.parseInt(stateVariable.get(Argument).get(indexCode).get("rowID").get(0));
			
			positionBlock += blockTopOffset;
			
			int topPositionBlock = positionBlock;
			
			
			HashMap<String,JTextPane> totalBlock = createBlockCode(blockLeftOffset, 300, 45, positionBlock, variableColor, stateVariable.get(Argument).get(indexCode));
			positionBlock += totalBlock.get("mainBlock").getBounds().height + totalBlock.get("mainBlockShadows1").getBounds().height;
			
			
			
			panelCode.add(totalBlock.get("mainBlock"));
		
			panelCode.add(totalBlock.get("mainBlockShadows1"));
			panelCode.add(totalBlock.get("mainBlockShadows2"));
			
			
			int typeButton = 0;//0 middle, 1 top, 2 bottom, 3 single instruction
			
			// A section of one entry gets type 3, so neither arrow moves it. The first entry gets
			// 1 and the last gets 2, which stops a move past the edge of the section.
			if(stateVariable.get(Argument).size() == 1){
				typeButton = 3;
			}else if(indexCode  == 0){
				typeButton = 1;
			}else if(indexCode  == stateVariable.get(Argument).size()-1){
				typeButton = 2;
			}
			
			// The tool strip spans from the entry's top to the position after its shadow, so its
			// height equals the block plus the shadow.
			toolButtonVariable[indexCode] = CreateToolButton(blockLeftOffsetTool, positionBlock, topPositionBlock, positionInstruction, typeButton);
			
			
			panelCode.add(toolButtonVariable[indexCode]);

			
			
		}
		 
		positionBlock += blockTopOffset;
		
		totalBlockText = createBlockCode(blockLeftOffsetTitle, 450, 35, positionBlock, titleColor, "NewOutput", "OUTPUTS");
		
		panelCode.add(totalBlockText.get("mainBlock"));
		panelCode.add(totalBlockText.get("mainBlockShadows1"));
		panelCode.add(totalBlockText.get("mainBlockShadows2"));
		
		positionBlock += totalBlockText.get("mainBlock").getBounds().height + totalBlockText.get("mainBlockShadows1").getBounds().height;
		
		
		// Outputs and jumps repeat the variable layout with their own colors, lists and rowIDs.
		HashMap<String, ArrayList<HashMap<String, ArrayList<String>>>> stateOutput = userFile.stateOutput();
		
		
		JLabel[] toolButtonOutput = new JLabel[stateOutput.get(Argument).size()];
		
		for(int indexCode = 0; indexCode < stateOutput.get(Argument).size(); indexCode ++ ){
			
			
			int positionInstruction = Integer.parseInt(stateOutput.get(Argument).get(indexCode).get("rowID").get(0));
			
			positionBlock += blockTopOffset;
			
			int topPositionBlock = positionBlock;
			
			HashMap<String,JTextPane> totalBlock = createBlockCode(blockLeftOffset, 300, 45, positionBlock, outputColor, stateOutput.get(Argument).get(indexCode));
			panelCode.add(totalBlock.get("mainBlock"));
			panelCode.add(totalBlock.get("mainBlockShadows1"));
			panelCode.add(totalBlock.get("mainBlockShadows2"));
			
			positionBlock += totalBlock.get("mainBlock").getBounds().height + totalBlock.get("mainBlockShadows1").getBounds().height;
			
			int typeButton = 0;//0 middle, 1 top, 2 bottom, 3 single instruction
			
			if(stateOutput.get(Argument).size() == 1){
				typeButton = 3;
			}else if(indexCode  == 0){
				typeButton = 1;
			}else if(indexCode  == stateOutput.get(Argument).size()-1){
				typeButton = 2;
			}
			
			toolButtonOutput[indexCode] = CreateToolButton(blockLeftOffsetTool, positionBlock, topPositionBlock, positionInstruction, typeButton);
			
			
			 panelCode.add(toolButtonOutput[indexCode]);
			
			
		}
		

		positionBlock += blockTopOffset;
		totalBlockText = createBlockCode(blockLeftOffsetTitle, 450, 35, positionBlock, titleColor, "NewJump", "JUMPS");
		panelCode.add(totalBlockText.get("mainBlock"));
		panelCode.add(totalBlockText.get("mainBlockShadows1"));
		panelCode.add(totalBlockText.get("mainBlockShadows2"));
		
		positionBlock += totalBlockText.get("mainBlock").getBounds().height + totalBlockText.get("mainBlockShadows1").getBounds().height;
		
		
		HashMap<String, ArrayList<HashMap<String, ArrayList<String>>>> stateJump = userFile.stateJump();
		
		JLabel[] toolButtonJump = new JLabel[stateJump.get(Argument).size()];
		
		for(int indexCode = 0; indexCode < stateJump.get(Argument).size(); indexCode ++ ){
			
			int positionInstruction = Integer.parseInt(stateJump.get(Argument).get(indexCode).get("rowID").get(0));
			
			positionBlock += blockTopOffset;
			
			int topPositionBlock = positionBlock;
			HashMap<String,JTextPane> totalBlock = createBlockCode(blockLeftOffset, 300, 45, positionBlock, jumpColor, stateJump.get(Argument).get(indexCode));
			panelCode.add(totalBlock.get("mainBlock"));
			panelCode.add(totalBlock.get("mainBlockShadows1"));
			panelCode.add(totalBlock.get("mainBlockShadows2"));
			
			positionBlock += totalBlock.get("mainBlock").getBounds().height + totalBlock.get("mainBlockShadows1").getBounds().height;
			
			int typeButton = 0;//0 middle, 1 top, 2 bottom, 3 single instruction
			
			
			if(stateJump.get(Argument).size() == 1){
				typeButton = 3;
			}else if(indexCode  == 0){
				typeButton = 1;
			}else if(indexCode  == stateJump.get(Argument).size()-1){
				typeButton = 2;
			}
			
			toolButtonJump[indexCode] = CreateToolButton(blockLeftOffsetTool, positionBlock, topPositionBlock, positionInstruction, typeButton);
			
			 panelCode.add(toolButtonJump[indexCode]);
			
		}
		

		// The div height is the summed content height, which gives the scroll pane its range; the
		// parent window then reloads its own state view.
		String spaceText = "<div width='500px' height='"+positionBlock+"px'></div>";
		panelCode.setText(spaceText);
		FatherWindow.LoadState();
		
	}
	

	
	/**
	 * Returns a strip of four icon labels for one instruction row: modify and delete centered
	 * vertically, move up at the top and move down at the bottom. positionBlock minus
	 * topPositionBlock is the entry height. For 50 pixels, modify and delete sit at y 5, the down
	 * arrow at y 30, and the strip is 40 + 10 + 40 + 10 + 25 = 125 wide.
	 */
	public JLabel CreateToolButton(int blockLeftOffset, int positionBlock, int topPositionBlock, int positionInstruction, int typeButton){
		
		int upDownWidth = 25;
	    int upDownHeight = 20;
	    
	    int modifyWidth = 40;
	    
	    int deleteWidth = 40;
	    
	    int marginButton = 10;

	    ImageIcon upImage = new ImageIcon("Image/Up.png");// Location of the image file
	    ImageIcon downImage = new ImageIcon("Image/Down.png");// Location of the image file
	    ImageIcon deleteImage = new ImageIcon("Image/DeleteState.png");// Location of the image file
	    ImageIcon modifyImage = new ImageIcon("Image/ModifyState.png");// Location of the image file

		
		
		JLabel totalBlock = new JLabel();
		JLabel modifyButton = new JLabel();

		
		JLabel deleteButton = new JLabel();
		
		JLabel upButton = new JLabel();
		
		JLabel downButton = new JLabel();
		
		
		modifyButton.setBounds(0, 
				(positionBlock-topPositionBlock)/2-modifyWidth/2, 
				modifyWidth,modifyWidth);
		modifyButton.setIcon(modifyImage);
		modifyButton.addMouseListener(new MouseAdapter() {
			  @Override
			  public void mouseClicked(MouseEvent me) {
				  // Modify loads the stored line, without line breaks and outer spaces, into the
				  // command form bound to this row, so its Add instruction replaces the row.
				  String line = userFile.codeList().get(positionInstruction);
				  line = line.replaceAll("(\\r\\n|\\r|\\n)", "");
				  line = line.replaceAll("^\\s*", "").replaceAll("\\s*$", "");
				  LoadCommand(line, positionInstruction);
			  	}
			  	@Override
			  public void mouseEntered(MouseEvent me) {
				  modifyButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
				  modifyButton.setToolTipText("Modify instruction");
			  	}
			  });
		
		
		deleteButton.setBounds(modifyWidth+marginButton, 
				(positionBlock-topPositionBlock)/2-deleteWidth/2, 
				deleteWidth,deleteWidth);
		deleteButton.setIcon(deleteImage);
		deleteButton.addMouseListener(new MouseAdapter() {
			  @Override
			  public void mouseClicked(MouseEvent me) {
				  int scrollValue = scrollPaneCode.getVerticalScrollBar().getValue();
				  String line = userFile.codeList().get(positionInstruction);
				  
				  line = line.replaceAll("(\\r\\n|\\r|\\n)", "");
				  line = line.replaceAll("^\\s*", "").replaceAll("\\s*$", "");
				  // Delete first opens the line's command as a form for a new instruction, then
				  // removes the row and rebuilds the code pane at the same scroll value.
				  LoadCommand(line, 0);
				  
				  userFile.deleteInstruction(positionInstruction);
				  updateGraphicCode(scrollValue);
			  	}
			  	@Override
			  public void mouseEntered(MouseEvent me) {
				  deleteButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
				  deleteButton.setToolTipText("Delete instruction");
			  	}
			  });
		
		upButton.setBounds(modifyWidth + marginButton + deleteWidth + marginButton, 
				0, 
				upDownWidth,upDownHeight);
		upButton.setIcon(upImage);
		upButton.addMouseListener(new MouseAdapter() {
			  @Override
			  public void mouseClicked(MouseEvent me) {
				  // Top and single entries ignore move up, and bottom and single entries ignore
				  // move down. A move sends the row to the adjacent row number and rebuilds the
				  // pane at the same scroll value.
				  if(!(typeButton==1 || typeButton == 3) ){
					  int scrollValue = scrollPaneCode.getVerticalScrollBar().getValue();
					  userFile.moveInstruction(positionInstruction,positionInstruction-1);
					  updateGraphicCode(scrollValue);
				  }
			  	}
			  	@Override
			  public void mouseEntered(MouseEvent me) {

				  upButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
				  upButton.setToolTipText("Move up");
			  	}
			  });
		
		downButton.setBounds(modifyWidth + marginButton + deleteWidth + marginButton, 
				positionBlock-topPositionBlock - upDownHeight, 
				upDownWidth,upDownHeight);
		downButton.setIcon(downImage);
		downButton.addMouseListener(new MouseAdapter() {
			  @Override
			  public void mouseClicked(MouseEvent me) {
				  
				  if(!(typeButton==2 || typeButton == 3) ){
					  int scrollValue = scrollPaneCode.getVerticalScrollBar().getValue();
					  userFile.moveInstruction(positionInstruction,positionInstruction+1);
					  updateGraphicCode(scrollValue);
				  }
			  	}
			  	@Override
			  public void mouseEntered(MouseEvent me) {
				  downButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
				  downButton.setToolTipText("Move down");
			  	}
			  });
		
		
		totalBlock.setBounds(blockLeftOffset, 
				topPositionBlock, 
				modifyWidth+marginButton+deleteWidth+marginButton+upDownWidth,positionBlock-topPositionBlock);
		
		totalBlock.add(modifyButton);
		totalBlock.add(deleteButton);
		totalBlock.add(upButton);
		totalBlock.add(downButton);
		
		return totalBlock;
	}
	
	
	/**
	 * Shows the parameter form for a command line. It draws a back button to the command list of
	 * the command's type and group, shortcut buttons for new variables when adding, a title block
	 * with the command's icon and comment, and the selectors from createBlockSelector. Only the
	 * first word of the line picks the definition; the rest supplies the current values.
	 */
	public void LoadCommand(String command, int positionInstruction){
		
		panelCommand.removeAll();
		
		String commandTemp = command;
		command = command.split(" ")[0];
		
		DMCompiler compilerEngine = userFile.getCompilerEngine();
		 
		String commandType = compilerEngine.getInstrType().get(command);
		
		Color buttonColor ;
		
		if(commandType.toUpperCase().matches("VARIABLE") || commandType.toUpperCase().matches("VARIABLE_GLOBAL")){
			buttonColor = variableColor;
		}else if(commandType.toUpperCase().matches("OUTPUT")){
			buttonColor = outputColor;
		}else if(commandType.toUpperCase().matches("JUMP")){
			buttonColor = jumpColor;
		}else{
			buttonColor = mainStateColor;
		}
		
		
		
		int blockLeftOffsetTitle = 10;
		int blockLeftOffset = 20;
		int blockTopOffset = 10;
		
		labelCommandTitle.setForeground(new Color(0, 200, 0));
		labelCommandTitle.setFont(new Font("Arial", Font.BOLD, 20));
		labelCommandTitle.setText("Choose command parameters");
		labelCommandTitle.setBounds(blockLeftOffset+32,blockTopOffset, 300,32);
		
		labelCommandTitleShadow.setForeground(new Color(0, 0, 0, 250));
		labelCommandTitleShadow.setFont(new Font("Arial", Font.BOLD, 20));
		labelCommandTitleShadow.setText(labelCommandTitle.getText());
		labelCommandTitleShadow.setBounds(blockLeftOffset+32+1,blockTopOffset+1, 300,32);
		
		panelCommand.add(labelCommandTitle);
		panelCommand.add(labelCommandTitleShadow);
		
		JLabel returnButton = new JLabel(); 
		
		ImageIcon iconImageURL = new ImageIcon("Image/Back.png");
		
		returnButton.setIcon(iconImageURL);
		returnButton.setBounds(5,blockTopOffset,32,32);
		
		String commandInt = command;
		String groupType = compilerEngine.getInstrGroup().get(command).toUpperCase();
		
		// Back clears the pane, rebuilds the list of the command's type and group in a queued
		// event, and then restores the saved list scroll in a later one.
		returnButton.addMouseListener(new MouseAdapter() {
			  @Override
			  public void mouseClicked(MouseEvent me) {
				  panelCommand.removeAll();
				  
				  Runnable run2 = new  Runnable  () { 
				         public void run() {
				        	 scrollPaneCommand.getVerticalScrollBar().setValue(currentCommandScrollValue);
				        	 panelCommand.repaint();
				         }};
					         
						
						
						Runnable run1 = new  Runnable  () { 
					         public void run() {
					        	 LoadCommandList(compilerEngine.getInstrType().get(commandInt).split("_")[0],groupType); 
					        	 
				             SwingUtilities.invokeLater(run2);
					         }};
				         
				        SwingUtilities.invokeLater(run1); 
			  	}
			  	@Override
			  public void mouseEntered(MouseEvent me) {
				  returnButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
			  	}
			  });
		
		
		panelCommand.add(returnButton);
		
		// Content starts under the title row: 10 * 2 + 32 = 52 pixels.
		int positionBlock = blockTopOffset*2 + 32;
		
		// The shortcuts for new variables appear when adding any instruction but a plain VARIABLE
		// one (number or string). Each one saves straight to the file, then reloads this panel
		// with the same command so the new name shows up in the selectors.
		if(!commandType.toUpperCase().matches("VARIABLE") && positionInstruction==0){
			Long positionGlobalVariable = userFile.stateVariablePosition().get("global");
			
			String commandTempInt = command;
			
			JButton numberGlobalVariableButton = new JButton();
			
			ImageIcon iconGlobalNumberURL = new ImageIcon("CommandImage/NumbersGlobalIcon.png");
			
			numberGlobalVariableButton.setToolTipText("Add new global numerical variable");
			
			
			numberGlobalVariableButton.setIcon(iconGlobalNumberURL);
			
			numberGlobalVariableButton.setBounds(5,positionBlock,40,40);
			
			numberGlobalVariableButton.addMouseListener(new MouseAdapter() {
				  @Override
				  public void mouseClicked(MouseEvent me) {
		
					  // Spaces in the name become underscores, and an empty initial value saves
					  // the declaration alone. For example the name my count with value 5 writes
					  // number my_count and then LOAD_CONST_REGISTER my_count,5 into the global
					  // section.
					  String str = JOptionPane.showInputDialog(null,"Enter global variable name : " , "New numeric variable - DM Design", JOptionPane.QUESTION_MESSAGE);
						if(str !=null){
							int scrollValue = scrollPaneCode.getVerticalScrollBar().getValue();
							String initialValue = JOptionPane.showInputDialog(null,"Enter initial value : " , "New numeric variable - DM Design", JOptionPane.QUESTION_MESSAGE);
					  
							String[] newVariable = new String[1];
							str = str.replace(" ", "_");
							newVariable[0] = str;
							// The declaration is saved before the initial-value load, because
							// LOAD_CONST_REGISTER is inserted at the section anchor and must refer
							// to a name that already exists; a refused declaration loads nothing.
							if(saveNewInstruction("number", "global", newVariable, 0, 0) && initialValue != null && !initialValue.matches("")){
					
								String[] newInitialValue = new String[2];
								newInitialValue[0] = str;
								newInitialValue[1] = initialValue;
								saveNewInstruction("LOAD_CONST_REGISTER", "global", newInitialValue, 0, 0);
					
							}
							
							
							LoadCommand(commandTempInt, positionInstruction);
							updateGraphicCode(scrollValue);
							
						}
		    	
		        	}
				  	
				  @Override
				  public void mouseEntered(MouseEvent me) {
					  numberGlobalVariableButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
				  	}
				  });
			
			panelCommand.add(numberGlobalVariableButton);
			
			
			JButton numberVectorGlobalVariableButton = new JButton();
			
			ImageIcon iconGlobalNumberVectorURL = new ImageIcon("CommandImage/NumbersVectorGlobalIcon.png");
			
			numberVectorGlobalVariableButton.setToolTipText("Add new global numerical vector");
			
			
			numberVectorGlobalVariableButton.setIcon(iconGlobalNumberVectorURL);
			
			numberVectorGlobalVariableButton.setBounds(55,positionBlock,40,40);
			
			numberVectorGlobalVariableButton.addMouseListener(new MouseAdapter() {
				  @Override
				  public void mouseClicked(MouseEvent me) {
		
					  String str = JOptionPane.showInputDialog(null,"Enter global vector name: " , "New numeric vector - DM Design", JOptionPane.QUESTION_MESSAGE);
						if(str !=null){
							int scrollValue = scrollPaneCode.getVerticalScrollBar().getValue();
							
							String initialValue = JOptionPane.showInputDialog(null,"Enter vector length : " , "New numeric vector - DM Design", JOptionPane.QUESTION_MESSAGE);
							
							// A vector needs both a name and a length; for example the name buf
							// with length 8 writes number_mem_vector buf,8. A cancelled or empty
							// length shows an error and saves nothing.
							if(initialValue != null && !initialValue.matches("")){
								String[] newVariable = new String[2];
								newVariable[0] = str;
								newVariable[1] = initialValue;
								newVariable[0] = newVariable[0].replace(" ", "_");
								saveNewInstruction("number_mem_vector", "global", newVariable, 0, 0);
	
						
								LoadCommand(commandTempInt, positionInstruction);
								updateGraphicCode(scrollValue);
								
							}else{
								JOptionPane.showMessageDialog(null,
										"Error! Incorrect value.", 
										"New numeric vector - DM Design", JOptionPane.ERROR_MESSAGE);
							}
							
						}
		    	
		        	}
				  	
				  @Override
				  public void mouseEntered(MouseEvent me) {
					  numberVectorGlobalVariableButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
				  	}
				  });
			
			panelCommand.add(numberVectorGlobalVariableButton);
			
			
			JButton stringGlobalVariableButton = new JButton();
			
			ImageIcon iconGlobalStringURL = new ImageIcon("CommandImage/StringGlobalIcon.png");
			
			stringGlobalVariableButton.setToolTipText("Add new global string variable");
			
			
			stringGlobalVariableButton.setIcon(iconGlobalStringURL);
			
			stringGlobalVariableButton.setBounds(110,positionBlock,40,40);
	
			stringGlobalVariableButton.addMouseListener(new MouseAdapter() {
				  @Override
				  public void mouseClicked(MouseEvent me) {
		
					String str = JOptionPane.showInputDialog(null,"Enter global variable name : " , "New global variable - DM Design", JOptionPane.QUESTION_MESSAGE);
					
					if(str!= null && !str.matches("")){
						String initialValue = JOptionPane.showInputDialog(null,"Enter initial value : " , "New global variable - DM Design", JOptionPane.QUESTION_MESSAGE);
						
						String[] newVariable = new String[1];
						// For example the name greeting text with value hi writes string_mem
						// greeting_text,"hi"; the quoted value is kept whole when the line is
						// built.
						str = str.replace(" ", "_");
						newVariable[0] = str;
						
						int scrollValue = scrollPaneCode.getVerticalScrollBar().getValue();
						String[] newInitialValue = new String[2];
						newInitialValue[0] = str;
						newInitialValue[1] = "\""+(initialValue == null ? "" : initialValue)+"\"";
						// The string variable is declared together with its quoted initial value
						// in one string_mem instruction; a cancelled value dialog gives an empty
						// text.
						saveNewInstruction("string_mem", "global", newInitialValue, 0, 0);
						// The code rebuild is queued, so it runs after the synchronous reload of
						// this form, whichever call comes first.
						updateGraphicCode(scrollValue);
						LoadCommand(commandTempInt, positionInstruction);
					}
		        	}
				  	
				  @Override
				  public void mouseEntered(MouseEvent me) {
					  stringGlobalVariableButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
				  	}
				  });
			
			
			
			panelCommand.add(stringGlobalVariableButton);
			
			JButton stringVectorGlobalVariableButton = new JButton();
			
			ImageIcon iconGlobalStringVectorURL = new ImageIcon("CommandImage/StringVectorGlobalIcon.png");
			
			stringVectorGlobalVariableButton.setToolTipText("Add new global string vector");
			
			
			stringVectorGlobalVariableButton.setIcon(iconGlobalStringVectorURL);
			
			stringVectorGlobalVariableButton.setBounds(165,positionBlock,40,40);
			
			stringVectorGlobalVariableButton.addMouseListener(new MouseAdapter() {
				  @Override
				  public void mouseClicked(MouseEvent me) {
		
					  String str = JOptionPane.showInputDialog(null,"Enter global string vector name: " , "New string vector - DM Design", JOptionPane.QUESTION_MESSAGE);
						if(str !=null){
							int scrollValue = scrollPaneCode.getVerticalScrollBar().getValue();
							
							String initialValue = JOptionPane.showInputDialog(null,"Enter vector length : " , "New string vector - DM Design", JOptionPane.QUESTION_MESSAGE);
							// As with numeric vectors, a cancelled or empty length shows an error
							// and saves nothing.
							if(initialValue != null && !initialValue.matches("")){
								String[] newVariable = new String[2];
								newVariable[0] = str;
								newVariable[1] = initialValue;
								newVariable[0] = newVariable[0].replace(" ", "_");
								saveNewInstruction("string_mem_vector", "global", newVariable, 0, 0);
						
								LoadCommand(commandTempInt, positionInstruction);
								updateGraphicCode(scrollValue);
								
							}else{
								JOptionPane.showMessageDialog(null,
										"Error! Incorrect value.", 
										"New string vector - DM Design", JOptionPane.ERROR_MESSAGE);
							}
						}
		    	
		        	}
				  	
				  @Override
				  public void mouseEntered(MouseEvent me) {
					  stringVectorGlobalVariableButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
				  	}
				  });
			
			
			
			panelCommand.add(stringVectorGlobalVariableButton);
			
			
			JButton numberVariableButton = new JButton();
			
			ImageIcon iconNumberURL = new ImageIcon("CommandImage/NumbersIcon.png");
			
			numberVariableButton.setToolTipText("Add new numerical variable");
			
			
			numberVariableButton.setIcon(iconNumberURL);
			
			numberVariableButton.setBounds(220,positionBlock,40,40);
			
			numberVariableButton.addMouseListener(new MouseAdapter() {
				  @Override
				  public void mouseClicked(MouseEvent me) {
		
					  String str = JOptionPane.showInputDialog(null,"Enter variable name : " , "New numeric variable - DM Design", JOptionPane.QUESTION_MESSAGE);
						if(str !=null){
							int scrollValue = scrollPaneCode.getVerticalScrollBar().getValue();
							String initialValue = JOptionPane.showInputDialog(null,"Enter initial value : " , "New numeric variable - DM Design", JOptionPane.QUESTION_MESSAGE);
					  
							String[] newVariable = new String[1];
							str = str.replace(" ", "_");
							newVariable[0] = str;
							// Same steps as the global number shortcut, but the declaration and
							// its load go into the edited state's section.
							if(saveNewInstruction("number", Argument, newVariable, 0, 0) && initialValue != null && !initialValue.matches("")){
					
								String[] newInitialValue = new String[2];
								newInitialValue[0] = str;
								newInitialValue[1] = initialValue;
								saveNewInstruction("LOAD_CONST_REGISTER", Argument, newInitialValue, 0, 0);
					
							}
							
							
							LoadCommand(commandTempInt, positionInstruction);
							updateGraphicCode(scrollValue);
							
						}
		    	
		        	}
				  	
				  @Override
				  public void mouseEntered(MouseEvent me) {
					  numberVariableButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
				  	}
				  });
			
			panelCommand.add(numberVariableButton);
			
			// The shortcut row is 40 tall plus two gaps, so the title block starts 60 pixels
			// lower.
			positionBlock = positionBlock + blockTopOffset*2 + 40;
		}
		
		String parameter = ""; 
		for(int indexSplit = 0; indexSplit < compilerEngine.getInstrParamNames().get(command).size(); indexSplit ++ ){
			
			parameter = parameter + compilerEngine.getInstrParamNames().get(command).get(indexSplit)+"-";
		}
		
		String commentCommand = compilerEngine.getInstrComment().get(command);
		
		// The title block shows the command's comment and icon; createBlockCode grows it 15 pixels
		// for each br line beyond two.
		HashMap<String,JTextPane> totalBlockText = createBlockCode(blockLeftOffsetTitle, 300, 40, positionBlock, buttonColor,compilerEngine.getInstrIcon().get(command), commentCommand);
		
		panelCommand.add(totalBlockText.get("mainBlock"));
		panelCommand.add(totalBlockText.get("mainBlockShadows1"));
		panelCommand.add(totalBlockText.get("mainBlockShadows2"));
		
		positionBlock += totalBlockText.get("mainBlock").getBounds().height + totalBlockText.get("mainBlockShadows1").getBounds().height;
		// The selector block begins below the title, and its returned height moves the position to
		// the end of the form.
		JTextPane totalBlock = createBlockSelector(commandTemp, 33, 10, 280, 20, 5, positionBlock, new Color(253, 0, 0, 100),positionInstruction);
		positionBlock = positionBlock + totalBlock.getBounds().height;
		
		String spaceText = "<div width='200px' height='"+positionBlock+"px'></div>";
		panelCommand.setText(spaceText);
		
		panelCommand.add(totalBlock);

		
		panelCommand.repaint();
			
	}
	
	/**
	 * Rebuilds the code pane in a queued event and restores the given scroll value in a later one,
	 * so the value applies to the new height. Callers read the value before they change the file.
	 */
	public void updateGraphicCode(int scrollValue){
		
		Runnable run2 = new  Runnable  () { 
	         public void run() {
	        	 scrollPaneCode.getVerticalScrollBar().setValue(scrollValue);
	        	 panelCode.repaint();
	         }};
	         
		
		
		Runnable run1 = new  Runnable  () { 
	         public void run() {
	        	 LoadCode();
	        	 SwingUtilities.invokeLater(run2);
	         }};
	         
	        SwingUtilities.invokeLater(run1);
	}
	
	/**
	 * Shows the first menu: Insert Variable, Insert Output, then Insert Jump for an ordinary state
	 * or Set main State for the global one. Each click opens LoadCommandList for that type with no
	 * group chosen, which expands the first group that has commands.
	 */
	public void LoadCommandButton(){
		
		panelCommand.removeAll();
		
		int blockLeftOffsetTitle = 10;
		int blockLeftOffset = 20;
		int blockTopOffset = 10;
		
		labelCommandTitle.setForeground(new Color(0, 200, 0));
		labelCommandTitle.setFont(new Font("Arial", Font.BOLD, 20));
		labelCommandTitle.setText("Select command to insert");
		labelCommandTitle.setBounds(blockLeftOffset,blockTopOffset, 300,20);
		
		labelCommandTitleShadow.setForeground(new Color(0, 0, 0, 250));
		labelCommandTitleShadow.setFont(new Font("Arial", Font.BOLD, 20));
		labelCommandTitleShadow.setText(labelCommandTitle.getText());
		labelCommandTitleShadow.setBounds(blockLeftOffset+1,blockTopOffset+1, 300,20);
		
		panelCommand.add(labelCommandTitle);
		panelCommand.add(labelCommandTitleShadow);
		
		// Blocks start under the 20-pixel title at y 40 and each one is followed by a 10-pixel
		// gap.
		int positionBlock = blockTopOffset*2 + 20;
		
		HashMap<String,JTextPane> blockVariable = createBlockCode(blockLeftOffsetTitle, 300, 40, positionBlock, variableColor, "NewVariable", "Insert Variable");
		
		blockVariable.get("mainBlock").addMouseListener(new MouseAdapter() {
			  @Override
			  public void mouseClicked(MouseEvent me) {
				  panelCommand.removeAll();
				  LoadCommandList("VARIABLE","");
				  panelCommand.repaint();
			  }
			  
			  @Override
			  public void mouseEntered(MouseEvent me) {
				  blockVariable.get("mainBlock").setCursor(new Cursor(Cursor.HAND_CURSOR));
			  	}
			  });
		
		
		panelCommand.add(blockVariable.get("mainBlock"));
		panelCommand.add(blockVariable.get("mainBlockShadows1"));
		panelCommand.add(blockVariable.get("mainBlockShadows2"));
		
		positionBlock += blockTopOffset + blockVariable.get("mainBlock").getBounds().height + blockVariable.get("mainBlockShadows1").getBounds().height;
		
		
		HashMap<String,JTextPane> blockOutput = createBlockCode(blockLeftOffsetTitle, 300, 40, positionBlock, outputColor, "NewOutput", "Insert Output");
		
		blockOutput.get("mainBlock").addMouseListener(new MouseAdapter() {
			  @Override
			  public void mouseClicked(MouseEvent me) {
				  panelCommand.removeAll();
				  LoadCommandList("OUTPUT","");
				  panelCommand.repaint();
			  }
			  
			  @Override
			  public void mouseEntered(MouseEvent me) {
				  blockOutput.get("mainBlock").setCursor(new Cursor(Cursor.HAND_CURSOR));
			  	}
			  });
		

		panelCommand.add(blockOutput.get("mainBlock"));
		panelCommand.add(blockOutput.get("mainBlockShadows1"));
		panelCommand.add(blockOutput.get("mainBlockShadows2"));
		
		positionBlock += blockTopOffset + blockOutput.get("mainBlock").getBounds().height + blockOutput.get("mainBlockShadows1").getBounds().height;
		
		if(!Argument.toLowerCase().matches("global")){
		
			HashMap<String,JTextPane> blockJump = createBlockCode(blockLeftOffsetTitle, 300, 40, positionBlock, jumpColor, "NewJump", "Insert Jump");
			
			blockJump.get("mainBlock").addMouseListener(new MouseAdapter() {
				  @Override
				  public void mouseClicked(MouseEvent me) {
					  panelCommand.removeAll();
					  LoadCommandList("JUMP","");
					  panelCommand.repaint();
				  }
				  
				  @Override
				  public void mouseEntered(MouseEvent me) {
					  blockJump.get("mainBlock").setCursor(new Cursor(Cursor.HAND_CURSOR));
				  	}
			  });
	
			
			panelCommand.add(blockJump.get("mainBlock"));
			panelCommand.add(blockJump.get("mainBlockShadows1"));
			panelCommand.add(blockJump.get("mainBlockShadows2"));
		
			positionBlock += blockTopOffset + blockJump.get("mainBlock").getBounds().height + blockJump.get("mainBlockShadows1").getBounds().height;
		
		}
		
		
		if(Argument.toLowerCase().matches("global")){
		
			HashMap<String,JTextPane> blockState = createBlockCode(blockLeftOffsetTitle, 300, 40, positionBlock, mainStateColor, "SetMainState", "Set main State");
			
			blockState.get("mainBlock").addMouseListener(new MouseAdapter() {
				  @Override
				  public void mouseClicked(MouseEvent me) {
					  panelCommand.removeAll();
					  LoadCommandList("STATE","");
					  panelCommand.repaint();
				  }
				  
				  @Override
				  public void mouseEntered(MouseEvent me) {
					  blockState.get("mainBlock").setCursor(new Cursor(Cursor.HAND_CURSOR));
				  	}
			  });
	
			
			panelCommand.add(blockState.get("mainBlock"));
			panelCommand.add(blockState.get("mainBlockShadows1"));
			panelCommand.add(blockState.get("mainBlockShadows2"));
		
			positionBlock += blockTopOffset + blockState.get("mainBlock").getBounds().height + blockState.get("mainBlockShadows1").getBounds().height;
		
		}
		

		panelCommand.repaint();
	}
	
	/**
	 * Lists the groups of one instruction type as title blocks and expands one group's commands
	 * below its title. commandType is matched as a regex against the upper-case part of each
	 * instruction type before its underscore, so callers pass upper-case names such as VARIABLE.
	 * Clicking a command opens its form for a new instruction; clicking a group title reloads the
	 * list with that group.
	 */
	public void LoadCommandList(String commandType, String groupSelected){
		
		Color buttonColor;
		
		if(commandType.toUpperCase().matches("VARIABLE") || commandType.toUpperCase().matches("VARIABLE_GLOBAL")){
			buttonColor = variableColor;
		}else if(commandType.toUpperCase().matches("OUTPUT")){
			buttonColor = outputColor;
		}else if(commandType.toUpperCase().matches("JUMP")){
			buttonColor = jumpColor;
		}else{
			buttonColor = mainStateColor;
		}
		
		panelCommand.removeAll();
		
		int blockLeftOffsetTitle = 10;
		int blockLeftOffset = 20;
		int blockTopOffset = 10;
		
		ArrayList<HashMap<String,JTextPane>> blockCommandList  = new ArrayList<HashMap<String,JTextPane>>();
		
		DMCompiler compilerEngine = userFile.getCompilerEngine();
		
		ArrayList<String> opCodeList;
		
		labelCommandTitle.setForeground(new Color(0, 200, 0));
		labelCommandTitle.setFont(new Font("Arial", Font.BOLD, 20));
		labelCommandTitle.setText("Select "+commandType.toLowerCase()+" to insert");
		labelCommandTitle.setBounds(blockLeftOffset+32,blockTopOffset, 300,32);
		
		labelCommandTitleShadow.setForeground(new Color(0, 0, 0, 250));
		labelCommandTitleShadow.setFont(new Font("Arial", Font.BOLD, 20));
		labelCommandTitleShadow.setText(labelCommandTitle.getText());
		labelCommandTitleShadow.setBounds(blockLeftOffset+32+1,blockTopOffset+1, 300,32);
		
		panelCommand.add(labelCommandTitle);
		panelCommand.add(labelCommandTitleShadow);
		
		
		JLabel returnButton = new JLabel(); 
		
		ImageIcon iconImageURL = new ImageIcon("Image/Back.png");
		
		returnButton.setIcon(iconImageURL);
		returnButton.setBounds(5,blockTopOffset,32,32);
		
		
		
		returnButton.addMouseListener(new MouseAdapter() {
			  @Override
			  public void mouseClicked(MouseEvent me) {
				  
				  LoadCommandButton();
			  	}
			  	@Override
			  public void mouseEntered(MouseEvent me) {
				  returnButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
			  	}
			  });
		
		
		panelCommand.add(returnButton);
		
		int positionBlock = blockTopOffset*2 + 32;
		
		int indexBlock = 0;
		
		int indexCommand = 0;
		
		// 1: show the first group found, 2: first group is being shown, 0: show only the selected group
		int groupSelectedFirst = 0;
		
		if(groupSelected.matches("")){
			groupSelectedFirst = 1;
		}
		
		// Groups follow the compiler's group list. A title is drawn once, at the first opcode of
		// the type in that group, and the break ends the search. With app type 0 the GSM group is
		// left out; with 1 every group is shown.
		for(int groupIndex = 0; groupIndex < compilerEngine.getGroupList().size(); groupIndex ++ ){	
			
			// Each group entry holds its name at index 0 and its comment at index 1.
			String groupType = compilerEngine.getGroupList().get(groupIndex)[0].toUpperCase();
			
			String groupComment = compilerEngine.getGroupList().get(groupIndex)[1];
			
			opCodeList = compilerEngine.getOpCodeList();
			
			
			for(int indexList = 0; indexList < opCodeList.size(); indexList ++ ){
				if(compilerEngine.getInstrType().get(opCodeList.get(indexList)).toUpperCase().split("_")[0].matches(commandType) && 
						compilerEngine.getInstrGroup().get(opCodeList.get(indexList)).toUpperCase().matches(groupType) && 
						((userFile.GetAppType().matches("0") && !groupType.matches("GSM")) || userFile.GetAppType().matches("1") )){
					
						HashMap<String,JTextPane> blockGroupTitle = createBlockCode(blockLeftOffsetTitle, 310, 40, positionBlock, titleColor, groupType, groupComment);
						
						blockGroupTitle.get("mainBlock").addMouseListener(new MouseAdapter() {
							  @Override
							  public void mouseClicked(MouseEvent me) {
								  
								  
								  // The scroll value is saved before the pane is cleared, so the
								  // reloaded list reopens at the same place.
								  currentCommandScrollValue = scrollPaneCommand.getVerticalScrollBar().getValue();
								  panelCommand.removeAll();
								  
								  
								  
								  Runnable run2 = new  Runnable  () { 
								         public void run() {
								        	 scrollPaneCommand.getVerticalScrollBar().setValue(currentCommandScrollValue);
								        	 panelCommand.repaint();
								         }};
								         
									
									
									Runnable run1 = new  Runnable  () { 
								         public void run() {
									  
									  LoadCommandList(commandType, groupType);
									  
								         SwingUtilities.invokeLater(run2);
								         }};
								    
								    SwingUtilities.invokeLater(run1);
								  
							  }
							  
							  @Override
							  public void mouseEntered(MouseEvent me) {
								  blockGroupTitle.get("mainBlock").setCursor(new Cursor(Cursor.HAND_CURSOR));
							  	}
							  });
							  
	
						
						panelCommand.add(blockGroupTitle.get("mainBlock"));
						panelCommand.add(blockGroupTitle.get("mainBlockShadows1"));
						panelCommand.add(blockGroupTitle.get("mainBlockShadows2"));
						
						positionBlock += blockTopOffset + blockGroupTitle.get("mainBlock").getBounds().height + blockGroupTitle.get("mainBlockShadows1").getBounds().height;
						break;
				}
				
			}
			
			// When a group was expanded in the previous pass, the flag turns to 0, so later groups
			// list nothing unless they are the selected group.
			if(groupSelectedFirst == 2){
				groupSelectedFirst = 0;
			}
			
			for(int indexList = 0; indexList < opCodeList.size(); indexList ++ ){
				
				
				
				if(compilerEngine.getInstrType().get(opCodeList.get(indexList)).toUpperCase().split("_")[0].matches(commandType) && 
						compilerEngine.getInstrGroup().get(opCodeList.get(indexList)).toUpperCase().matches(groupType)){
				
					
					// Commands of this group are listed when it is the selected group, or when no
					// group was given and none has been expanded yet.
					if(groupType.matches(groupSelected) ||  groupSelectedFirst > 0 ){
						
						groupSelectedFirst = 2;
						
						String typeState = "";
						try{
							// The type part after the underscore, for example global from
							// VARIABLE_GLOBAL; a type with no underscore throws here and leaves
							// the part empty. Global-only commands are listed only while the
							// global state is edited.
							typeState = compilerEngine.getInstrType().get(opCodeList.get(indexList)).split("_")[1].toLowerCase();
						}catch(Exception e){
							typeState = "";
						}
						
						if(Argument.toLowerCase().matches("global") || !typeState.matches("global")){
							
							
							// Each command block shows its comment with its preview below it in a
							// smaller font. The br between them does not enlarge the 50-pixel
							// block, since only parts beyond two add height.
							blockCommandList.add(createBlockCode(blockLeftOffsetTitle+10, 300, 50, positionBlock, buttonColor,compilerEngine.getInstrIcon().get(opCodeList.get(indexList)), compilerEngine.getInstrComment().get(opCodeList.get(indexList))+"<br><p style='margin-top: 5px; margin-bottom: 0px'><font size='3'>"+compilerEngine.getInstrPreview().get(opCodeList.get(indexList))+"</font></p>"));
							String commandToEdit = opCodeList.get(indexList);
							
							// indexCommand counts only the blocks that are added, so it indexes
							// blockCommandList.
							final JTextPane blockCommand = blockCommandList.get(indexCommand).get("mainBlock");
							
							blockCommand.addMouseListener(new MouseAdapter() {
								  @Override
								  public void mouseClicked(MouseEvent me) {
									  panelCommand.removeAll();
									  LoadCommand(commandToEdit,0);
									  panelCommand.repaint();
								  }
								  
								  @Override
								  public void mouseEntered(MouseEvent me) {
									  blockCommand.setCursor(new Cursor(Cursor.HAND_CURSOR));
								  }
								});
							
							panelCommand.add(blockCommandList.get(indexCommand).get("mainBlock"));
							panelCommand.add(blockCommandList.get(indexCommand).get("mainBlockShadows1"));
							panelCommand.add(blockCommandList.get(indexCommand).get("mainBlockShadows2"));
							
							positionBlock += blockTopOffset + blockCommandList.get(indexCommand).get("mainBlock").getBounds().height + blockCommandList.get(indexCommand).get("mainBlockShadows1").getBounds().height;
							indexCommand ++;
							
						}
						indexBlock ++;
					}
					
				}

			}
			
			
		}
		
		String spaceText = "<div width='200px' height='"+positionBlock+"px'></div>";
		panelCommand.setText(spaceText);
		
		panelCommand.repaint();
	}
	
	/**
	 * Sets the state whose code and commands are shown. It must be a key of the file's state maps;
	 * global is one such key.
	 */
	public void FileArgument(String ArgumentTemp){
		Argument = ArgumentTemp;
	}
	
	/**
	 * Reads command definitions from ComandiEN.h in the working directory into the command lists,
	 * one entry per '#define COMMAND_' line. A failure while opening or reading the file is caught
	 * and ignored, leaving the lines read up to that point.
	 */
	private void LoadValue(){
		
		dmaCodeList = new ArrayList <String>();
		
		dmaCommandList = new ArrayList <String>();
		dmaCommandTextList = new ArrayList <String>();
		dmaCommandNameList = new ArrayList <String>();
		dmaCommandTypeList = new ArrayList <String>();
		
			FileInputStream fstream;
			try {
				fstream = new FileInputStream("ComandiEN.h");
			
		  DataInputStream in = new DataInputStream(fstream);
		  BufferedReader br = new BufferedReader(new InputStreamReader(in));
		  String strLine;
		  
		  //Read File Line By Line
		  while ((strLine = br.readLine()) != null)   {
			  dmaCodeList.add(strLine);
		  }

		  //Close the input stream
		  in.close();
		  
			
				
			} catch (Exception e) {
			}
		
		for(int dmaCodeListIdx = 0; dmaCodeListIdx < dmaCodeList.size(); dmaCodeListIdx ++ ){
			
			String name = "";
			
			// Each line is cut at its first semicolon, trimmed and cut at //, and blank results
			// are skipped.
			String line = dmaCodeList.get(dmaCodeListIdx).split(";")[0];
			
			line = line.replaceAll("(\\r\\n|\\r|\\n)", "");
			line = line.replaceAll("^\\s*", "").replaceAll("\\s*$", "");
			
			line = line.split("//")[0];
			
			if(!line.matches("^\\s*$")){
				if(line.matches("#define COMMAND_.*$")){
					
					// Worked parse of the rest 'LOAD "Load"(x)-VARIABLE'. The name list gets Load
					// from the first quotes, and the type list gets VARIABLE from after ')-'. The
					// text before '(' is 'LOAD "Load"': its quoted part Load goes to the text
					// list, and the part before the quote, 'LOAD ', goes to the command list.
					line = line.split("#define COMMAND_")[1];
					
					
					
					try{
					dmaCommandNameList.add(line.split("\"")[1].split("\"")[0]);
					}catch( Exception e){
					}
					
					dmaCommandTypeList.add(line.split("\\)-")[1]);
					
					line = line.split("\\(")[0];
					
					line = line.replaceAll("(\\r\\n|\\r|\\n)", "");
					line = line.replaceAll("^\\s*", "").replaceAll("\\s*$", "");
					
					dmaCommandTextList.add(line.split("\"")[1]);
					line = line.split("\"")[0];
					dmaCommandList.add(line);
				}
			}
		}
		
	}
	
	/**
	 * Returns the input with its first word replaced by the bold text of the first command whose
	 * first word matches it as a regex. For example, with command 'LOAD ' and text Load, 'LOAD
	 * x,5' gives '<b>Load</b> x,5'. No match gives an empty string, and LoadValue must have filled
	 * the lists first.
	 */
	private String Translate(String textToTransalte){
		
		for(int internalIndex = 0; internalIndex < dmaCommandList.size(); internalIndex ++ ){
			if(textToTransalte.split(" ")[0].matches(dmaCommandList.get(internalIndex).split(" ")[0])){
				return "<b>"+dmaCommandTextList.get(internalIndex)+"</b>"+textToTransalte.substring(textToTransalte.split(" ")[0].length());
			}
		}
		
		
		return "";
	}
	
	public void NameFatherWindow(DMDesignGUI FatherWindowInt){
		
		// The field is static, so all windows share the last parent given.
		FatherWindow = FatherWindowInt;
		
	}
	
	
	public void FileName(String FileNameInt){
		
		this.InternalFileName = FileNameInt;
		
	}
	
	public void StateList(ArrayList <String> StateListInt){
		
		this.dmaStateList = StateListInt;
	}

}
