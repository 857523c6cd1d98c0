/*
 * Loads five settings lines when built and rewrites all five whenever a setter changes one. Keeps
 * the open project as codeList, one entry per code line, which every editing method changes in
 * place and then reparses with ProcessFile; that method rebuilds every state and instruction map
 * from scratch, so the maps match codeList only after the latest ProcessFile. The display order of
 * the states is kept in stateListPosition, which is read from and written to the first line of the
 * .dmi file beside the .dms. The .dmi's later lines hold the app name, type and description.
 * Instructions are recognised only through the compiler's tables of command types, comments,
 * parameter names, previews and icons.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.swing.JOptionPane;

/**
 * Reads and writes the settings file and the open project (.dms code and .dmi info), and keeps the
 * lists of states and instructions that D.M. Design and DMCodeWindow show.
 */
public class DMFileExtract {

	/**
	 * Relative path, so it resolves against the working directory; its lines are, in order,
	 * workspace, COM port, string length, site URL and store URL.
	 */
	private static final String SETTINGS_FILE = "html/settings.txt";

	/**
	 * May be null; ProcessInstruction then returns null for every line, so states are still found
	 * but their instruction lists stay empty.
	 */
	private DMCompiler compilerEngine;

	// Settings
	private String workspace = "";
	/**
	 * Stays "auto" only when the settings file cannot be read; once it is read, a missing second
	 * line gives "".
	 */
	private String comPort = "auto";
	private String stringLength = "";
	private String urlSite = "";
	private String urlStore = "";

	// Open project
	private File openedFile = null;
	private String appName = "";
	private String appType = "0";
	private String appDescription = "";
	private File imageFile = null;
	private File attachFile = null;
	/**
	 * Row indexes into this list are what the position maps and each instruction's "rowID" refer
	 * to.
	 */
	private ArrayList<String> codeList = new ArrayList<String>();

	// States and instructions, rebuilt by ProcessFile
	private ArrayList<String> stateList = new ArrayList<String>();
	/**
	 * Entry r is the stateList index of the state shown at row r; for example [2,0,1] shows the
	 * third state first.
	 */
	private ArrayList<Long> stateListPosition = new ArrayList<Long>();
	/**
	 * Parallel to stateList: for each state, the text after the colon of its "//NAME:" line, or ""
	 * when there is none.
	 */
	private ArrayList<String> commentList = new ArrayList<String>();
	/**
	 * Code row of each state's "-NAME" header; RemoveState starts its deletion from here.
	 */
	private HashMap<String, Long> stateCodePosition = new HashMap<String, Long>();
	/**
	 * For each state, its jump targets in code order; the list below gives the 1-based index of
	 * each target within its own instruction.
	 */
	private HashMap<String, ArrayList<String>> stateJumpList = new HashMap<String, ArrayList<String>>();
	private HashMap<String, ArrayList<String>> stateJumpListType = new HashMap<String, ArrayList<String>>();
	/**
	 * One list per state for each section, holding ProcessInstruction's maps in code order.
	 */
	private HashMap<String, ArrayList<HashMap<String, ArrayList<String>>>> stateVariable = new HashMap<String, ArrayList<HashMap<String, ArrayList<String>>>>();
	private HashMap<String, ArrayList<HashMap<String, ArrayList<String>>>> stateOutput = new HashMap<String, ArrayList<HashMap<String, ArrayList<String>>>>();
	private HashMap<String, ArrayList<HashMap<String, ArrayList<String>>>> stateJump = new HashMap<String, ArrayList<HashMap<String, ArrayList<String>>>>();
	/**
	 * Row of the section's last line: the "#" marker itself, or its last non-empty line after the
	 * marker.
	 */
	private HashMap<String, Long> stateVariablePosition = new HashMap<String, Long>();
	private HashMap<String, Long> stateOutputPosition = new HashMap<String, Long>();
	private HashMap<String, Long> stateJumpPosition = new HashMap<String, Long>();

	/**
	 * Exactly five lines are read; lines missing from a short file become "". If any exception
	 * occurs, such as a missing file, every setting keeps its default and only an error is
	 * printed.
	 */
	public DMFileExtract(DMCompiler compiler) {
		compilerEngine = compiler;
		try {
			BufferedReader br = new BufferedReader(new FileReader(SETTINGS_FILE));
			String[] settings = new String[5];
			for (int indexSetting = 0; indexSetting < settings.length; indexSetting++) {
				String line = br.readLine();
				settings[indexSetting] = line == null ? "" : line.trim();
			}
			br.close();
			workspace = settings[0];
			comPort = settings[1];
			stringLength = settings[2];
			urlSite = settings[3];
			urlStore = settings[4];
		} catch (Exception e) {
			System.out.println("ERROR: " + SETTINGS_FILE + " not readable (" + e.getMessage() + ")");
		}
	}

	public DMCompiler getCompilerEngine() {
		return compilerEngine;
	}

	// Writes the five settings lines back
	private void SaveSettings() {
		try {
			// The whole file is overwritten with all five values from memory, so saving one
			// setting also rewrites the other four.
			BufferedWriter fbw = new BufferedWriter(new FileWriter(SETTINGS_FILE, false));
			fbw.write(workspace + "\n" + comPort + "\n" + stringLength + "\n" + urlSite + "\n" + urlStore + "\n");
			fbw.close();
		} catch (Exception e) {
			System.out.println("ERROR: " + SETTINGS_FILE + " not writable (" + e.getMessage() + ")");
		}
	}

	public String GetWorkspace() {
		return workspace;
	}

	public void SetWorkspace(String workspaceInt, String comPortInt) {
		workspace = workspaceInt;
		comPort = comPortInt;
		// The workspace and the port are stored together in a single write.
		SaveSettings();
	}

	public String GetCOMPort() {
		return comPort;
	}

	public String GetStringLength() {
		return stringLength;
	}

	public String GetUrlSite() {
		return urlSite;
	}

	public String GetUrlStore() {
		return urlStore;
	}

	public void ModifyStringLength(String stringLengthInt) {
		stringLength = stringLengthInt;
		SaveSettings();
		// The compiler takes the string length only from the project's first line
		if (codeList.size() > 0) {
			// Replaces a directive already on the first line, or inserts one above the code, which
			// shifts every row down by one; the maps are therefore rebuilt at once. With no code,
			// only the setting is saved.
			if (codeList.get(0).trim().startsWith("@string_maxlen")) {
				codeList.set(0, "@string_maxlen " + stringLength);
			} else {
				codeList.add(0, "@string_maxlen " + stringLength);
			}
			ProcessFile();
		}
	}

	// ----- Project ----- //

	// A fresh in-memory project holding only the global state; it has no file until saved
	public void CreateNewProject() {
		openedFile = null;
		appName = "";
		appType = "0";
		appDescription = "";
		imageFile = null;
		attachFile = null;
		stateListPosition.clear();
		codeList.clear();
		// matches("") is true only for the empty string, so the directive is added only when a
		// length is set.
		if (!stringLength.matches("")) {
			codeList.add("@string_maxlen " + stringLength);
		}
		// AppendState runs ProcessFile, so the maps are ready when this returns.
		AppendState("global", "global state", new ArrayList<String>());
	}

	// Makes the .dms file the current project and reads its code and its .dmi info
	public void ChooseFile(File file) {
		// The maps are not rebuilt here; ProcessFile has to run after this call before the state
		// lists are used.
		openedFile = file;
		codeList.clear();
		stateListPosition.clear();
		appName = "";
		appType = "0";
		appDescription = "";
		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;
			while ((line = br.readLine()) != null) {
				codeList.add(line);
			}
			br.close();

			// If the .dmi is missing or empty, the exception skips everything below it. The code
			// read so far is kept, and the name, type and description keep the values reset above.
			br = new BufferedReader(new FileReader(DmiFile()));
			// Entries that are not plain digits are dropped; for example "2, 0,x,1" gives [2,0,1].
			for (String position : br.readLine().split(",")) {
				if (position.trim().matches("[0-9]+")) {
					stateListPosition.add(Long.valueOf(position.trim()));
				}
			}
			appName = br.readLine();
			appType = br.readLine();
			String description = "";
			// Every line after the type belongs to the description, joined with "\n".
			while ((line = br.readLine()) != null) {
				description += (description.length() > 0 ? "\n" : "") + line;
			}
			appDescription = description;
			br.close();
		} catch (Exception e) {
			System.out.println("ERROR: " + e.getMessage());
		}
		// readLine returns null when the .dmi ends early; these lines restore the defaults.
		if (appName == null) appName = "";
		if (appType == null) appType = "0";
	}

	// Parses the code into the states, their comments, sections and instructions
	public void ProcessFile() {
		stateList.clear();
		commentList.clear();
		stateCodePosition.clear();
		stateJumpList.clear();
		stateJumpListType.clear();
		stateVariable.clear();
		stateOutput.clear();
		stateJump.clear();
		stateVariablePosition.clear();
		stateOutputPosition.clear();
		stateJumpPosition.clear();

		// Comments are collected by name from anywhere in the code, so a comment line counts
		// whether it sits before or after its state; a later line with the same name wins.
		HashMap<String, String> comments = new HashMap<String, String>();
		String stateName = "";
		String section = "";
		boolean insideState = false;

		for (int indexLine = 0; indexLine < codeList.size(); indexLine++) {
			String line = codeList.get(indexLine).trim();

			// Tested before the "//" strip below, which would otherwise empty the line; it applies
			// inside or outside braces.
			if (line.matches("^//[^:]*:.*$")) {
				// "//NAME: COMMENT" line before a state
				comments.put(line.substring(2, line.indexOf(':')).trim(), line.substring(line.indexOf(':') + 1).trim());
				continue;
			}
			// Drops a trailing "//" remark; a line starting with "//" that has no colon becomes
			// "".
			line = line.split("//")[0].trim();

			// Headers and "{" count only outside braces, while "}" and section markers count only
			// inside, so a "-" line inside a block goes down the instruction path.
			if (!insideState && line.matches("^-.*$")) {
				// For example "-main" gives "main". A repeated name appears twice in stateList,
				// but its maps are replaced by the later block.
				stateName = line.substring(1).trim();
				stateList.add(stateName);
				stateCodePosition.put(stateName, (long) indexLine);
				stateJumpList.put(stateName, new ArrayList<String>());
				stateJumpListType.put(stateName, new ArrayList<String>());
				stateVariable.put(stateName, new ArrayList<HashMap<String, ArrayList<String>>>());
				stateOutput.put(stateName, new ArrayList<HashMap<String, ArrayList<String>>>());
				stateJump.put(stateName, new ArrayList<HashMap<String, ArrayList<String>>>());
				// Resetting the section means lines in the new state before any marker are
				// skipped.
				section = "";
			} else if (!insideState && line.matches("^\\{.*$")) {
				insideState = true;
			} else if (insideState && line.matches("^\\}.*$")) {
				insideState = false;
			} else if (insideState && line.matches("^#variable.*$")) {
				section = "variables";
				// The prefix test also matches "#variables", the marker that AppendState writes.
				stateVariablePosition.put(stateName, (long) indexLine);
			} else if (insideState && line.matches("^#setOutput.*$")) {
				section = "setOutputs";
				stateOutputPosition.put(stateName, (long) indexLine);
			} else if (insideState && line.matches("^#setJump.*$")) {
				section = "setJumps";
				stateJumpPosition.put(stateName, (long) indexLine);
			} else if (insideState && !line.matches("") && !section.matches("")) {
				HashMap<String, ArrayList<String>> instruction = ProcessInstruction(line, indexLine);
				if (section.matches("variables")) {
					stateVariablePosition.put(stateName, (long) indexLine);
					if (instruction != null) stateVariable.get(stateName).add(instruction);
				} else if (section.matches("setOutputs")) {
					stateOutputPosition.put(stateName, (long) indexLine);
					if (instruction != null) stateOutput.get(stateName).add(instruction);
				} else {
					stateJumpPosition.put(stateName, (long) indexLine);
					if (instruction != null) {
						stateJump.get(stateName).add(instruction);
						// Every jump parameter is a target drawn beside the state: "1" for the
						// instruction's first target, "2" for its second and so on
						ArrayList<String> parameter = instruction.get("parameter");
						int target = 0;
						// parameter holds triples of name, comment and value, so stepping by 3
						// reads each name. For example, if only an instruction's third parameter
						// name starts with J16, its value is listed with type "1".
						for (int indexParameter = 0; indexParameter < parameter.size(); indexParameter += 3) {
							if (parameter.get(indexParameter).toUpperCase().startsWith("J16")) {
								target++;
								stateJumpList.get(stateName).add(parameter.get(indexParameter + 2));
								stateJumpListType.get(stateName).add(Integer.toString(target));
							}
						}
					}
				}
			}
		}

		for (String name : stateList) {
			commentList.add(comments.containsKey(name) ? comments.get(name) : "");
		}

		// The display order keeps its valid rows; states without a row are shown last
		ArrayList<Long> position = new ArrayList<Long>();
		for (Long index : stateListPosition) {
			// Indexes past the last state, and repeats, are dropped. For example, a stored [3,0,0]
			// with three states keeps [0]; the loop below then appends 1 and 2, giving [0,1,2].
			if (index < stateList.size() && !position.contains(index)) position.add(index);
		}
		for (long index = 0; index < stateList.size(); index++) {
			if (!position.contains(index)) position.add(index);
		}
		stateListPosition.clear();
		stateListPosition.addAll(position);
	}

	// The lists DMCodeWindow draws for one instruction line; null when the command is unknown
	private HashMap<String, ArrayList<String>> ProcessInstruction(String line, int indexLine) {
		// Collapses runs of whitespace and splits once. For example, "JUMP_IF_EQUAL  counter,
		// 5,main" gives the command "JUMP_IF_EQUAL" and the values "counter", " 5" and "main",
		// which are trimmed below.
		String[] sline = line.replaceAll("\\s+", " ").split(" ", 2);
		String command = sline[0];
		if (compilerEngine == null || !compilerEngine.getInstrType().containsKey(command)) {
			return null;
		}
		String[] values = new String[0];
		if (sline.length > 1) {
			// Values beyond the command's parameter names are ignored, and missing ones become "".
			values = sline[1].split(",");
		}

		HashMap<String, ArrayList<String>> instruction = new HashMap<String, ArrayList<String>>();
		instruction.put("commandType", NewList(compilerEngine.getInstrType().get(command)));
		instruction.put("command", NewList(command, compilerEngine.getInstrComment().get(command)));
		ArrayList<String> parameter = new ArrayList<String>();
		ArrayList<String> paramNames = compilerEngine.getInstrParamNames().get(command);
		for (int indexParameter = 0; indexParameter < paramNames.size(); indexParameter++) {
			parameter.add(paramNames.get(indexParameter));
			// Reads the comment at the same index, so the compiler's comment list for a command
			// must be at least as long as its name list.
			parameter.add(compilerEngine.getInstrParamComments().get(command).get(indexParameter));
			parameter.add(indexParameter < values.length ? values[indexParameter].trim() : "");
		}
		instruction.put("parameter", parameter);
		instruction.put("commandPreview", NewList(compilerEngine.getInstrPreview().get(command)));
		instruction.put("commandIcon", NewList(compilerEngine.getInstrIcon().get(command)));
		// The code row lets ModifyState write the instruction back to the line it came from.
		instruction.put("rowID", NewList(Integer.toString(indexLine)));
		return instruction;
	}

	private ArrayList<String> NewList(String... values) {
		ArrayList<String> list = new ArrayList<String>();
		for (String value : values) {
			list.add(value);
		}
		return list;
	}

	// Writes the code to the current .dms and the app info to its .dmi
	public File SaveProject() {
		// A project from CreateNewProject has no file until SaveNewProject gives it one.
		if (openedFile == null) {
			return null;
		}
		try {
			BufferedWriter fbw = new BufferedWriter(new FileWriter(openedFile, false));
			for (String line : codeList) {
				fbw.write(line);
				fbw.newLine();
			}
			fbw.close();

			// The order is joined with commas, for example "2,0,1", matching what ChooseFile
			// parses.
			String position = "";
			for (Long index : stateListPosition) {
				position += (position.length() > 0 ? "," : "") + index;
			}
			fbw = new BufferedWriter(new FileWriter(DmiFile(), false));
			fbw.write(position);
			fbw.newLine();
			fbw.write(appName);
			fbw.newLine();
			fbw.write(appType);
			// "\r" is removed first, so "\r\n" line ends are saved as single lines, each written
			// after a line break.
			for (String description : appDescription.replace("\r", "").split("\n")) {
				fbw.newLine();
				fbw.write(description);
			}
			fbw.close();
		} catch (Exception e) {
			System.out.println("ERROR: " + e.getMessage());
			// Callers get null both for an unsaved project and for a failed write.
			return null;
		}
		return openedFile;
	}

	public void SaveNewProject(String fileName, String appNameInt, String appDescriptionInt, File imageFileInt, File attachFileInt, String appTypeInt) {
		// The workspace is joined directly to the name, so it must end with a separator for the
		// file to land inside it.
		openedFile = new File(workspace + fileName + ".dms");
		appName = appNameInt;
		appDescription = appDescriptionInt;
		appType = appTypeInt;
		// The copies below run even if this save failed.
		SaveProject();
		try {
			if (imageFileInt != null) {
				// The image is copied beside the project as NAME.png, replacing any file already
				// there, and the copy becomes the project's image.
				SetImageFile(Files.copy(imageFileInt.toPath(), new File(workspace + fileName + ".png").toPath(), StandardCopyOption.REPLACE_EXISTING).toFile());
			}
			if (attachFileInt != null) {
				SetAttachFile(Files.copy(attachFileInt.toPath(), new File(workspace + fileName + ".pdf").toPath(), StandardCopyOption.REPLACE_EXISTING).toFile());
			}
		} catch (Exception e) {
			System.out.println("ERROR: " + e.getMessage());
		}
	}

	private File DmiFile() {
		String path = openedFile.getPath();
		// Swaps the last character, so "work/app.dms" gives "work/app.dmi"; openedFile must be
		// set.
		return new File(path.substring(0, path.length() - 1) + "i");
	}

	public String GetFileName() {
		return openedFile == null ? "" : openedFile.getName();
	}

	public String GetPathFileName() {
		return openedFile == null ? "" : openedFile.getPath();
	}

	public String GetAppName() {
		return appName;
	}

	public String GetAppType() {
		return appType;
	}

	public String GetAppDescription() {
		return appDescription;
	}

	public void SetAppName(String appNameInt) {
		appName = appNameInt;
	}

	public void SetAppType(String appTypeInt) {
		appType = appTypeInt;
	}

	public void SetAppDescription(String appDescriptionInt) {
		appDescription = appDescriptionInt;
	}

	public void SetImageFile(File imageFileInt) {
		imageFile = imageFileInt;
	}

	public void SetAttachFile(File attachFileInt) {
		attachFile = attachFileInt;
	}

	public ArrayList<String> codeList() {
		return codeList;
	}

	// ----- States ----- //

	public ArrayList<String> stateList() {
		return stateList;
	}

	public ArrayList<Long> stateListPosition() {
		return stateListPosition;
	}

	public ArrayList<String> commentList() {
		return commentList;
	}

	public HashMap<String, Long> stateCodePosition() {
		return stateCodePosition;
	}

	public HashMap<String, ArrayList<String>> stateJumpList() {
		return stateJumpList;
	}

	public HashMap<String, ArrayList<String>> stateJumpListType() {
		return stateJumpListType;
	}

	// Asks a state name; null when cancelled or refused. currentName may keep its own name
	private String AskStateName(String currentName) {
		String name = (String) JOptionPane.showInputDialog(null, "Enter state name : ", "State - D.M. Design", JOptionPane.QUESTION_MESSAGE, null, null, currentName);
		if (name == null) {
			return null;
		}
		// Surrounding spaces are trimmed and inner spaces become underscores: " my state " gives
		// "my_state".
		name = name.trim().replace(" ", "_");
		if (name.length() == 0) {
			JOptionPane.showMessageDialog(null, "Insert State Name!", "Warning Message!", JOptionPane.WARNING_MESSAGE);
			return null;
		}
		// Passing currentName lets a rename keep the same name without being refused.
		if (stateList.contains(name) && !name.equals(currentName)) {
			JOptionPane.showMessageDialog(null, "The State Name alredy exist, please change it!", "Warning Message!", JOptionPane.WARNING_MESSAGE);
			return null;
		}
		return name;
	}

	private String AskStateComment(String currentComment) {
		String comment = (String) JOptionPane.showInputDialog(null, "Enter state comment : ", "State - D.M. Design", JOptionPane.QUESTION_MESSAGE, null, null, currentComment);
		// A cancelled dialog gives an empty comment, not null.
		return comment == null ? "" : comment;
	}

	// Appends a state block at the end of the code; it is shown last
	private void AppendState(String name, String comment, ArrayList<String> body) {
		// The blank separator line is added only when code already exists.
		if (codeList.size() > 0) codeList.add("");
		codeList.add("//" + name + ": " + comment);
		codeList.add("-" + name);
		codeList.add("{");
		// An empty body gets the three section markers; a copied body already carries its own.
		if (body.size() == 0) {
			codeList.add("\t#variables");
			codeList.add("\t#setOutputs");
			codeList.add("\t#setJumps");
		}
		codeList.addAll(body);
		codeList.add("}");
		ProcessFile();
	}

	// Index of the "}" closing the state whose "-NAME" line is at indexHeader
	private int StateEnd(int indexHeader) {
		int indexLine = indexHeader;
		// If no "}" is found, the search stops at the last line, which is then treated as the end.
		while (indexLine < codeList.size() - 1 && !codeList.get(indexLine).trim().startsWith("}")) {
			indexLine++;
		}
		return indexLine;
	}

	public void CreateNewState() {
		String name = AskStateName(null);
		if (name != null) {
			AppendState(name, AskStateComment(""), new ArrayList<String>());
		}
	}

	public void CopyState(int indexHeader) {
		// indexHeader must be the row of the "-NAME" line. The body copied below starts two rows
		// after it, which assumes "{" is on the next line.
		String oldName = codeList.get(indexHeader).trim().substring(1).trim();
		String name = AskStateName(null);
		if (name != null) {
			// The body between "{" and "}" is copied as it is
			ArrayList<String> body = new ArrayList<String>(codeList.subList(indexHeader + 2, StateEnd(indexHeader)));
			// The copy takes the original state's comment instead of asking for one.
			AppendState(name, commentList.get(stateList.indexOf(oldName)), body);
		}
	}

	public void ModifyState(String oldName) {
		String name = AskStateName(oldName);
		if (name == null) {
			return;
		}
		// Both dialogs run before any line changes; cancelling the name leaves the code untouched.
		String comment = AskStateComment(commentList.get(stateList.indexOf(oldName)));
		for (int indexLine = 0; indexLine < codeList.size(); indexLine++) {
			String line = codeList.get(indexLine).trim();
			if (line.matches("^//[^:]*:.*$") && line.substring(2, line.indexOf(':')).trim().equals(oldName)) {
				codeList.set(indexLine, "//" + name + ": " + comment);
			} else if (line.startsWith("-") && line.substring(1).trim().equals(oldName)) {
				codeList.set(indexLine, "-" + name);
			}
		}
		// Every jump parameter that names the state follows it
		for (String state : stateList) {
			// Uses the maps from the last ProcessFile. Their row IDs still hold because renaming
			// adds and removes no lines.
			for (HashMap<String, ArrayList<String>> instruction : stateJump.get(state)) {
				ArrayList<String> parameter = instruction.get("parameter");
				String values = "";
				for (int indexParameter = 0; indexParameter < parameter.size(); indexParameter += 3) {
					String value = parameter.get(indexParameter + 2);
					if (parameter.get(indexParameter).toUpperCase().startsWith("J16") && value.equals(oldName)) {
						value = name;
					}
					values += (indexParameter > 0 ? "," : "") + value;
				}
				// Every jump line is rebuilt from its parsed values, even when nothing changed:
				// two tabs, the command, then the values joined by commas with no spaces. Any
				// trailing remark on the line is not kept.
				codeList.set(Integer.parseInt(instruction.get("rowID").get(0)), "\t\t" + instruction.get("command").get(0) + " " + values);
			}
		}
		ProcessFile();
	}

	public void RemoveState(String name) {
		int indexState = stateList.indexOf(name);
		// The name must be a current state; its header row is where the deletion is measured from.
		int indexHeader = (int) stateCodePosition.get(name).longValue();
		int indexStart = indexHeader;
		// The "//NAME:" line and the blank line before it go with the state
		if (indexStart > 0 && codeList.get(indexStart - 1).trim().startsWith("//" + name + ":")) indexStart--;
		if (indexStart > 0 && codeList.get(indexStart - 1).trim().matches("")) indexStart--;
		codeList.subList(indexStart, StateEnd(indexHeader) + 1).clear();

		// Casting to a Long object selects remove(Object). Higher indexes then drop by one,
		// matching the entry stateList loses; for example [2,0,1] without state 0 becomes [2,1]
		// and then [1,0].
		stateListPosition.remove((Long) (long) indexState);
		for (int row = 0; row < stateListPosition.size(); row++) {
			if (stateListPosition.get(row) > indexState) stateListPosition.set(row, stateListPosition.get(row) - 1);
		}
		ProcessFile();
	}

	public void moveUpState(int row) {
		// Only the display order changes, so no reparse is needed; rows out of range are ignored.
		if (row > 0 && row < stateListPosition.size()) {
			Collections.swap(stateListPosition, row, row - 1);
		}
	}

	public void moveDownState(int row) {
		// The last row cannot move down, and a negative row is ignored.
		if (row >= 0 && row < stateListPosition.size() - 1) {
			Collections.swap(stateListPosition, row, row + 1);
		}
	}

	// ----- Instructions ----- //

	public HashMap<String, ArrayList<HashMap<String, ArrayList<String>>>> stateVariable() {
		return stateVariable;
	}

	public HashMap<String, ArrayList<HashMap<String, ArrayList<String>>>> stateOutput() {
		return stateOutput;
	}

	public HashMap<String, ArrayList<HashMap<String, ArrayList<String>>>> stateJump() {
		return stateJump;
	}

	public HashMap<String, Long> stateVariablePosition() {
		return stateVariablePosition;
	}

	public HashMap<String, Long> stateOutputPosition() {
		return stateOutputPosition;
	}

	public HashMap<String, Long> stateJumpPosition() {
		return stateJumpPosition;
	}

	public void addInstruction(int index, String line) {
		// index is a code row; later rows shift by one, so the maps are rebuilt.
		codeList.add(index, line);
		ProcessFile();
	}

	public void modifyInstruction(int index, String line) {
		codeList.set(index, line);
		ProcessFile();
	}

	public void deleteInstruction(int index) {
		codeList.remove(index);
		ProcessFile();
	}

	public void moveInstruction(int from, int to) {
		// Only the two rows trade places; for example, 5 and 6 moves an instruction down one line.
		Collections.swap(codeList, from, to);
		ProcessFile();
	}
}
