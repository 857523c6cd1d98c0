import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class DMCompiler {

    public static final int INPUT_CODE = 0;         // specifies input code type
    public static final int STATE_CODE = 1;         // specifies state code type
    public static final int NATIVE_CODE = 2;        // specifies native code type
    public static final int BYTE_CODE = 3;          // specifies byte code type
    public static final int STATE_TO_NATIVE_MAP = 0;        // specifies state to native map type
    public static final int NATIVE_TO_STATE_MAP = 1;        // specifies native to state map type
    public static final int NATIVE_TO_BYTE_MAP = 2;         // specifies native to byte map type
    public static final int BYTE_TO_NATIVE_MAP = 3;         // specifies byte to native map type

    private static final int DEFAULT_STRING_LENGTH = 100;   // default string maximum length
    private static final int MAX_STRING_LENGTH = 255;       // maximum string length
    private static final String BYTESTREAM_TERM = "___DMBOARDENDCODE___";       // strings terminator inside the bytecode stream
    public static final String RAM_STRING_0 = "RAMString0";     // label for the first RAM string
    public static final String RAM_STRING_1 = "RAMString1";     // label for the second RAM string
    private static final Long RAM_STRING_ADDR_0 = (long) 0;     // program counter address for the first RAM string
    private static final Long RAM_STRING_ADDR_1 = (long) 1;     // program counter address for the second RAM string

    private int maxStringLength = DEFAULT_STRING_LENGTH;        // string maximum length

    private boolean opCodesLoaded = false;

    private boolean compileStateStart = false;
    private boolean compileStateDone = false;
    private boolean compileStateError = false;
    private double compileStateStatus = 0;

    private boolean compileNativeStart = false;
    private boolean compileNativeDone = false;
    private boolean compileNativeError = false;
    private double compileNativeStatus = 0;

    private boolean compileByteCodeStart = false;
    private boolean compileByteCodeDone = false;
    private boolean compileByteCodeError = false;
    private double compileByteCodeStatus = 0;

    private ArrayList<String> dmaInputCodeList = null;      // keeps the input code list (original un-compiled code)
    private ArrayList<String> dmaNativeCodeList = null;     // keeps the native code list (intermediate compiled code)
    private ArrayList<String> dmaStateCodeList = null;      // keeps the state code list (intermediate compiled code)

    private String dmaByteCodeStream = "";                  // keeps the final byte code stream
    private ArrayList<String[]> dmaByteCodeList = new ArrayList<>();        // keeps the final byte code
    private ArrayList<Long> dmaBytetoNativeCodeMap = new ArrayList<>();     // keeps the relation between byte code line numbers to the native code line numbers
    private ArrayList<Long> dmaNativetoByteCodeMap = new ArrayList<>();     // keeps the relation between native code line numbers to the byte code line numbers
    private ArrayList<Long> dmaNativetoStateCodeMap = new ArrayList<>();    // keeps the relation between native code line numbers to the state code line numbers
    private ArrayList<Long> dmaStatetoNativeCodeMap = new ArrayList<>();    // keeps the relation between state code line numbers to the native code line numbers

    private ArrayList<String> opCodeList = null;            // contains an ordered list by insertion of the opCodes opened from the opCodes file

    private ArrayList<String[]> groupList = new ArrayList<>();          // keeps the list of opCodes groups
    private HashMap<String,Long> opCodesMap = new HashMap<>();          // HashMap of opCodes byte code (main HashMap)
    private HashMap<String,Long> instrByteSize = new HashMap<>();       // HashMap of opCode byte size
    private HashMap<String,Long> instrParamsNum = new HashMap<>();      // HashMap of opCode number of parameters
    private HashMap<String,String> instrGroup = new HashMap<>();        // HashMap of opCode group name
    private HashMap<String,String> instrType = new HashMap<>();         // HashMap of opCode return type
    private HashMap<String,String> instrIcon = new HashMap<>();         // HashMap of opCode icon name
    private HashMap<String,String> instrComment = new HashMap<>();      // HashMap of opCode label
    private HashMap<String,String> instrPreview = new HashMap<>();      // HashMap of opCode preview content
    private HashMap<String,ArrayList<String>> instrParamNames = new HashMap<>();                // HashMap of opCode parameters names
    private HashMap<String,ArrayList<String>> instrParamComments = new HashMap<>();             // HashMap of opCode parameters comments
    private HashMap<String,ArrayList<Long>> instrParamValuesNum = new HashMap<>();              // HashMap of opCode parameters values numbers
    private HashMap<String,ArrayList<ArrayList<Long>>> instrParamValues = new HashMap<>();           // HashMap of opCode parameters values
    private HashMap<String,ArrayList<ArrayList<String>>> instrParamValuesComments = new HashMap<>();     // HashMap of opCode parameters values comments

    private ArrayList<String[]> logBuffer = new ArrayList<>();          // used to buffer log messages

    // ----- Getters ------------------------------------------------------------ //
    public boolean isCompiled(){
        return compileByteCodeDone;
    }
    public boolean isNativeCompiled(){
        return compileNativeDone;
    }
    public boolean isStateCompiled(){
        return compileStateDone;
    }

    public boolean areOpCodesLoaded() { return opCodesLoaded; }

    public boolean isCompileStateDone() { return compileStateDone; }
    public boolean isCompileStateStart() { return compileStateStart; }
    public boolean isCompileStateError() { return compileStateError; }
    public double getCompileStateStatus() { return compileStateStatus; }

    public boolean isCompileNativeDone() { return compileNativeDone; }
    public boolean isCompileNativeStart() { return compileNativeStart; }
    public boolean isCompileNativeError() { return compileNativeError; }
    public double getCompileNativeStatus() { return compileNativeStatus; }

    public boolean isCompileByteCodeDone() { return compileByteCodeDone; }
    public boolean isCompileByteCodeStart() { return compileByteCodeStart; }
    public boolean isCompileByteCodeError() { return compileByteCodeError; }
    public double getCompileByteCodeStatus() { return compileByteCodeStatus; }
    // -------------------------------------------------------------------------- //

    public boolean isInputCodeDmaStateCode() throws DMCompilerException {
        // A file is treated as state code if any line begins with "-global". Otherwise it is
        // treated as native code. An empty or unloaded input throws.
        if(dmaInputCodeList != null && dmaInputCodeList.size() > 0){
            for(String codeLine : dmaInputCodeList){
                codeLine = codeLine.replaceAll("(\\r\\n|\\r|\\n)", "");     // remove \n, \r and similar chars
                if(codeLine.matches("^\\s*\\-global.*$")){
                    // input code is DMA state code (uses a state tag)
                    dmaInfo("",0,"Found DMA State Code");
                    return true;
                }
            }
            dmaInfo("",0,"Found DMA Native Code");
            return false;
        }else{
            dmaWarning("",0,"Input DMA Code is Empty. Use \".loadInputCode\" method first.");
            throw new DMCompilerException("Input Code has not Been Loaded Yet");
        }
    }
    public boolean isInputCodeDmaByteCode() throws DMCompilerException {
        if(dmaInputCodeList != null && dmaInputCodeList.size() > 0){
            String byteStream = dmaInputCodeList.get(0);
            // Bytecode input is one element holding the whole stream. It is recognised only by the
            // trailing terminator.
            if(byteStream.endsWith(BYTESTREAM_TERM)){
                return true;
            }
        }else{
            dmaWarning("",0,"Input DMA Code is Empty. Use \".loadInputCode\" method first.");
            throw new DMCompilerException("Input Code has not Been Loaded Yet");
        }
        return false;
    }

    public boolean compileStateCode() throws DMCompilerException {
        if(isInputCodeDmaStateCode()){
            // The downstream buffers are cleared so they cannot show output from an earlier
            // compile next to the new state result.
            this.dmaNativeCodeList = null;
            this.dmaByteCodeList.clear();
            this.dmaByteCodeStream = "";
            // The same list object is shared, not copied, so changes to the input are visible as
            // state code.
            this.dmaStateCodeList = this.dmaInputCodeList;  // copy the input code
            return compileDmaStateCode();
        }else{
            dmaWarning("",0,"Not Compiled: Input DMA Code is Native Code NOT State Code.");
            throw new DMCompilerException("Input Code is not State Code");
        }
    }


    // sets up all the needed parameters and call the DMA Code compiler
    public boolean compileCode() throws DMCompilerException {
        this.dmaStateCodeList = null;
        this.dmaNativeCodeList = null;
        this.dmaByteCodeList.clear();
        this.dmaByteCodeStream = "";

        dmaInfo("",0,"Starting to compile the Input DMA Code");

        // The bytecode check must come first: a stream matching "-global" would otherwise be
        // parsed as text. A stream is loaded as-is and the byte list stays empty.
        if(isInputCodeDmaByteCode()){
            dmaInfo("",0,"Found DMA Byte Code Stream... Skip Compiling");
            this.dmaByteCodeStream = dmaInputCodeList.get(0);
            compileByteCodeDone = true;
            compileByteCodeStatus = 1;
            return true;
        }
        else if(isInputCodeDmaStateCode()){
            this.dmaStateCodeList = this.dmaInputCodeList;  // copy the input code

            dmaInfo("",0,"Compiling DMA State Code in DMA Native Code");

            // first compile the input state code into native code
            if(compileDmaStateCode()){
                // than compile the intermediate native code into byte code
                dmaInfo("",0,"Compiling DMA Native Code in DMA Byte Code");
                return compileDmaNativeCode();
            }else{
                // error while compiling state code
                dmaError("",0,"Errors while compiling Input DMA State Code");
                return false;
            }
        }else{
            // Native input is compiled directly and no state map is built. The old map contents
            // are left in place.
            this.dmaNativeCodeList = dmaInputCodeList;

            dmaInfo("",0,"Compiling DMA Native Code in DMA Byte Code");

            // just compile the intermediate native code into byte code
            return compileDmaNativeCode();
        }
    }




    // resets the DMA Code buffers and the compiler flags
    public void resetCode(){
        dmaInfo("",0,"Resetting all the DMA Code buffers/flags");

        this.dmaByteCodeList.clear();
        this.dmaByteCodeStream = "";
        this.dmaInputCodeList = null;
        this.dmaNativeCodeList = null;
        this.dmaStateCodeList = null;

        this.compileStateDone = false;
        this.compileStateStart = false;
        this.compileStateStatus = 0;
        this.compileStateError = false;       
        
        this.compileNativeDone = false;
        this.compileNativeStart = false;
        this.compileNativeStatus = 0;
        this.compileNativeError = false;

        this.compileByteCodeDone = false;
        this.compileByteCodeStart = false;
        this.compileByteCodeStatus = 0;
        this.compileByteCodeError = false;
    }

    public void resetLogBuffer(){
        logBuffer.clear();
    }

    public ArrayList<String[]> getLogBuffer(){
        return this.logBuffer;
    }

    public void loadInputCode(ArrayList<String> code){
        this.resetCode();

        dmaInfo("",0,"Loading Input DMA Code");

        this.dmaInputCodeList = code;
    }

    public boolean loadInputCodeFromFile(File file) throws DMCompilerException{

        this.resetCode();

        BufferedInputStream bread = null;
        String inputStreamString = "";
        try {
            bread = new BufferedInputStream(new FileInputStream(file));

            dmaInfo("",0,"Loading Input DMA Code from file: "+file.getName());

            // available() is used as the end condition and one char is read per byte, so the file
            // is taken as single-byte characters. This keeps raw bytecode values intact.
            while(bread.available()>0){
                inputStreamString += (char) bread.read();
            }

            bread.close();
        }catch (FileNotFoundException ex){
            // file not found
            throw new DMCompilerException("Input File Not Found", ex);

        }catch (IOException ex){
            // file cannot be read
            throw new DMCompilerException("Cannot Access to File", ex);
        }finally {
            // close the stream also when a read fails
            if(bread != null){
                try { bread.close(); } catch (IOException ex) {}
            }
        }

        // parse input code lines; the list is filled first and set once it is full
        ArrayList<String> inputCodeList = new ArrayList<>();       // object containing the Input Code itself, it's a newline separated text representing DMA commands OR a single binary encoded stream
        // remove trailing new lines and  \n, \r and similar chars if the binary stream
        inputStreamString = inputStreamString.replaceAll("[\n\r]+$","");
        if(!inputStreamString.endsWith(BYTESTREAM_TERM)){
            // Native or State code --> split by lines
            for(String inputCodeLine : inputStreamString.split("[\n\r]+")){
                // add the new line to the inputCodeList
                inputCodeList.add(inputCodeLine);
            }
        }else{
            // Bytecode stream --> don't split by lines
            inputCodeList.add(inputStreamString);
        }
        this.dmaInputCodeList = inputCodeList;

        if(isInputCodeDmaByteCode()){
            dmaInfo("",0,"Found DM Byte Code stream");
        }
        else if(isInputCodeDmaStateCode()){
            // input code is DMA state code
            dmaInfo("",0,"Found DM State Code");
        }else{
            // input code is DMA Native code
            dmaInfo("",0,"Found DM Native Code");
        }
        return true;
    }




    // writes the DMA Code to the specified code type
    public boolean saveCodeToFile(File file, int codeType) throws DMCompilerException  {

        FileWriter fwrite = null;
        BufferedWriter bwrite = null;
        ArrayList<String> toSaveCode = null;

        switch(codeType){
            case INPUT_CODE:
                dmaInfo("",0,"Saving Input DMA Code to file: "+file.getName());
                toSaveCode = dmaInputCodeList;
                break;
            case STATE_CODE:
                dmaInfo("",0,"Saving DMA State Code to file: "+file.getName());
                toSaveCode = dmaStateCodeList;
                break;
            case NATIVE_CODE:
                dmaInfo("",0,"Saving DMA Native Code to file: "+file.getName());
                toSaveCode = dmaNativeCodeList;
                break;
            case BYTE_CODE:
                dmaInfo("",0,"Saving DMA Byte Code to file: "+file.getName());
                // toSaveCode is always null at this point, so the stream is always wrapped in a
                // one-element list.
                if(toSaveCode == null){
                    toSaveCode = new ArrayList<>();     // create an empty array list and add the bytestream
                    toSaveCode.add(dmaByteCodeStream);
                }
                break;
            default:
                toSaveCode = null;
        }

        if(toSaveCode == null){
            return false;
        }

        try {
            // write one byte per char, as the loader reads it back
            fwrite = new FileWriter(file, StandardCharsets.ISO_8859_1);
            bwrite = new BufferedWriter(fwrite);
            for(int idx=0; idx<toSaveCode.size(); idx++){
                // Every entry gets a trailing newline, including a bytestream. The loader strips
                // it again.
                bwrite.write(toSaveCode.get(idx)+"\n");
            }
            bwrite.close();
            fwrite.close();
            return true;
        }catch (IOException ex){
            throw new DMCompilerException("Cannot Access to File", ex);
        }
    }

    // returns the ArrayList containing the State/Native/Input code
    public ArrayList<String> getCode(int codeType){
        switch(codeType){
            case INPUT_CODE:
                return dmaInputCodeList;
            case STATE_CODE:
                return dmaStateCodeList;
            case NATIVE_CODE:
                return dmaNativeCodeList;
            default:
                return null;
        }
    }

    // checks if the selected code type is present or not
    public boolean isCodePresent(int codeType){
        switch(codeType){
            case INPUT_CODE:
                if(dmaInputCodeList != null) return true;
                break;
            case STATE_CODE:
                if(dmaStateCodeList != null) return true;
                break;
            case NATIVE_CODE:
                if(dmaNativeCodeList != null) return true;
                break;
            case BYTE_CODE:
                if(!dmaByteCodeList.isEmpty()) return true;
                break;
            default:
                break;
        }
        return false;
    }

    // if there is not DMA Byte Code it starts the compiler
    public ArrayList<String[]> getByteCode() throws DMCompilerException {     // if byteCode is already available, the compiler is skipped
        // Compiles lazily on first request. A failed compile still returns null rather than stale
        // data.
        if(!compileByteCodeDone && dmaInputCodeList != null){
            compileCode();
        }
        if(compileByteCodeDone){
            return dmaByteCodeList;
        }else{
            return null;
        }
    }
    public String getByteCodeStream() throws DMCompilerException {     // if byteCodeStream is already available, the compiler is skipped
        if(!compileByteCodeDone && dmaInputCodeList != null){
            compileCode();
        }
        if(compileByteCodeDone){
            return dmaByteCodeStream;
        }else{
            return null;
        }
    }

    // returns the selected code line number map
    public ArrayList<Long> getCodeMap(int mapType) {
        // the getCodeMap must be used after a compileCode() NOT a compile***Code()
        switch(mapType){
            case STATE_TO_NATIVE_MAP:
                return dmaStatetoNativeCodeMap;
            case NATIVE_TO_STATE_MAP:
                return dmaNativetoStateCodeMap;
            case NATIVE_TO_BYTE_MAP:
                return dmaNativetoByteCodeMap;
            case BYTE_TO_NATIVE_MAP:
                return dmaBytetoNativeCodeMap;
            default:
                return null;
        }
    }


    // returns the OpCodes ArrayList contained in the OpCodes
    public ArrayList<String> getOpCodeList(){
        return opCodeList;
    }

    // returns the OpCodes Group Name ArrayList contained in the OpCodes
    public ArrayList<String[]> getGroupList(){
        return groupList;
    }

    // returns the opCodes Group Name Map Object contained in the OpCodes
    public HashMap<String,String> getInstrGroup(){
        return instrGroup;
    }

    // returns the opCodes Map Object contained in the OpCodes (main opCode definitions, map each command with it's opCode)
    public HashMap<String,Long> getOpCodesMap(){
        return opCodesMap;
    }

    // returns the bytecode Comment Map Object contained in the OpCodes
    public HashMap<String,String> getInstrComment(){
        return instrComment;
    }

    // returns the bytecode Preview Map Object contained in the OpCodes
    public HashMap<String,String> getInstrPreview(){
        return instrPreview;
    }

    // returns the bytecode Parameters Number Map Object contained in the OpCodes
    public HashMap<String,Long> getInstrParamsNum(){
        return instrParamsNum;
    }

    // returns the bytecode Type Map Object contained in the OpCodes
    public HashMap<String,String> getInstrType(){
        return instrType;
    }

    // returns the bytecode Icon Map Object contained in the OpCodes
    public HashMap<String,String> getInstrIcon(){
        return instrIcon;
    }

    // returns the bytecode Parameters Names Map Object contained in the OpCodes
    public HashMap<String,ArrayList<String>> getInstrParamNames(){
        return instrParamNames;
    }

    // returns the bytecode Parameters Comments Map Object contained in the OpCodes
    public HashMap<String,ArrayList<String>> getInstrParamComments(){
        return instrParamComments;
    }

    // returns the bytecode Parameters Values Number Map Object contained in the OpCodes
    public HashMap<String,ArrayList<Long>> getInstrParamValuesNum(){
        return instrParamValuesNum;
    }

    // returns the bytecode Parameters Values Map Object contained in the OpCodes
    public HashMap<String,ArrayList<ArrayList<Long>>> getInstrParamValues(){
        return instrParamValues;
    }

    // returns the bytecode Parameters Values Comments Map Object contained in the OpCodes
    public HashMap<String,ArrayList<ArrayList<String>>> getInstrParamValuesComments(){
        return instrParamValuesComments;
    }




    // buffer a Log message and prints it to the console
    private void dmaInfo(String tag, int line, String msg){
        // Index 2 of the stack trace is the method that called this logger.
        String method = Thread.currentThread().getStackTrace()[2].getMethodName();       // gets the caller method name

        String[] info = {
                method,
                "INFO",
                tag,
                String.valueOf(line),
                msg
        };

        logBuffer.add(info);

        // print the info
        System.out.println(join(info, " "));
    }




    // buffer a Error message and set the error flag of the running compilation step
    private void dmaError(String tag, int line, String msg){
        String method = Thread.currentThread().getStackTrace()[2].getMethodName();       // gets the caller method name

        String[] error = {
                method,
                "ERROR",
                tag,
                String.valueOf(line),
                msg
        };

        // Errors mark only the stage currently running, meaning started but not done.
        if(compileStateStart) {
            if (!compileStateDone) {
                compileStateError = true;
            }
        }
        if(compileNativeStart) {
            if (!compileNativeDone) {
                compileNativeError = true;
            }
        }
        if(compileByteCodeStart) {
            if (!compileByteCodeDone) {
                compileByteCodeError = true;
            }
        }

        logBuffer.add(error);
    }



    // buffer a Warning message
    private void dmaWarning(String tag, int line, String msg){
        String method = Thread.currentThread().getStackTrace()[2].getMethodName();       // gets the caller method name

        String[] warning = {
                method,
                "WARNING",
                tag,
                String.valueOf(line),
                msg
        };

        logBuffer.add(warning);
    }






    private boolean compileDmaStateCode() throws DMCompilerException {

        dmaInfo("",0,"Start Compiling DMA State Code");

        ArrayList<String> compiledDmaNativeCodeList = new ArrayList<String>();  // will contain the generated Native Code

        compileStateDone = false;   // set the opCodes compiler flag

        if(dmaStateCodeList == null){
            throw new DMCompilerException("Input Code has not Been Loaded Yet");
        }

        // DMA State Code FIRST RUN: translate the Input State Code definitions (states/setJumps/variables/setOutputs/labels) to Native Code Commands

        compileStateStart = true;
        compileStateStatus = 0;

        int dmaNativeCodeIdx = 0;   // used to keep track of the native code line number

        dmaStatetoNativeCodeMap.clear();
        dmaNativetoStateCodeMap.clear();

        // the default string maximum length used to generate the string mem
        maxStringLength = DEFAULT_STRING_LENGTH;

        // read each lines of the state code
        String stateName = "";              // string to contain the current state name
        String mainStateName = "";          // string containing the GOTO state name
        boolean insideState = false;        // boolean to keep track if we are inside a state definition
        boolean insideStateReg = false;
        boolean insideGlobal = false;       // boolean to keep track if we are inside the global state definition
        String stateSection = "";           // string to keeps track if we are in: single lines, #variables or #setOutputs section
        int startRegister = 0;              // the first register to use as a variable
        int startStringRegister = 0;        // the first register to use as a string variable
        int currentRegister = startRegister;                    // stores the register number to use to store the variable
        int currentStringRegister = startStringRegister;        // stores the register number to use to store the variable


        // check if a Set String Length instruction has been found
        boolean stringLengthInstrFound = true;      // forced to true, so no STRING_LENGTH instruction is generated

        // stores the Registers/Strings Variables
        ArrayList<String> listRegVariables = new ArrayList<>();        // will contain the names of the defined Register Variables
        ArrayList<String> listStringVariables = new ArrayList<>();     // will contain the names of the defined String Variables

        // stores the Registers/Strings Memory Variables (not used as local variables)
        ArrayList<String> listMemRegVariables = new ArrayList<>();         // will contain the names of the defined Register Variables (not used as local variables)
        ArrayList<String> listMemStringVariables = new ArrayList<>();      // will contain the names of the defined String Variables (not used as local variables)
        ArrayList<String> listMemRegVectorVariables = new ArrayList<>();         // will contain the names of the defined Register Vector Variables (not used as local variables)
        ArrayList<String> listMemStringVectorVariables = new ArrayList<>();      // will contain the names of the defined String Vector Variables (not used as local variables)

        // labels lists (used for label error checking)
        ArrayList<String> listJumpLabels = new ArrayList<>();
        ArrayList<String> listJumpLabelsToCheck = new ArrayList<>();    // list of the found Jump Labels (command lines) to verify later on
        ArrayList<Integer> listJumpLabelsLine = new ArrayList<>();      // state code line of each Jump Label to verify


        int dmaStateCodeIdx = 0;
        while(dmaStateCodeIdx < dmaStateCodeList.size()){
            // read a line from the preview array

            String rawString = "";

            // The ';' split result is overwritten by the next line. Only text before "//" is kept
            // as code.
            String line = dmaStateCodeList.get(dmaStateCodeIdx).split(";")[0];
            line = dmaStateCodeList.get(dmaStateCodeIdx).split("//")[0];
            //remove \n, \r and similar chars
            line = line.replaceAll("(\\r\\n|\\r|\\n)", "");
            // remove trailing spaces
            line = line.replaceAll("^\\s*","").replaceAll("\\s*$","");

            // The state-to-native map records the native line index at which each state line's
            // output starts. Blank lines get the same value as the next emitting line.
            dmaStatetoNativeCodeMap.add(dmaStateCodeIdx,(long) dmaNativeCodeIdx);

            if(line.matches("^\\s*$")){
                // empty line
            }else{
                // not empty line

                // Parse all except the states definitions (leave those inside the state definition to be correctly recompiled in the second phase)

                insideStateReg = insideState;
                if(!insideStateReg && line.matches("^-.*$")){
                    // start a new State
                    stateName = line.replaceAll("\\s*","").split("-")[1];
                    stateSection = "";

                }else if(!insideStateReg && line.matches("^\\{.*$")){
                    // enter the body of the current State
                    insideState = true;
                    // add the new label to the prelist
                    listJumpLabels.add(stateName);
                    // if this is not the global state, add the label to the native code
                    if(!stateName.equals("global")){
                        // reset the current register
                        currentRegister = startRegister;    // reset the number of current registers used
                        currentStringRegister = startStringRegister;  // reset the number of current string registers used
                        // add the label to the code
                        compiledDmaNativeCodeList.add(":"+stateName);
                        dmaNativetoStateCodeMap.add(dmaNativeCodeIdx,(long) dmaStateCodeIdx);

                        dmaInfo("DEBUG",dmaStateCodeIdx,compiledDmaNativeCodeList.get(compiledDmaNativeCodeList.size()-1));

                        dmaNativeCodeIdx++; // step also the native code idx
                    }else{
                        insideGlobal = true;
                    }
                }else if(insideStateReg && line.matches("^\\}.*$")){
                    // end the current new State
                    insideState = false;
                    // if global, add main file label (GOTO command) otherwise loop to the state label (go to section 2)
                    if(stateName.equals("global")){
                        insideGlobal = false;
                        // save the last global register usage
                        startRegister = currentRegister;
                        startStringRegister = currentStringRegister;
                        // add the GOTO to the Main File
                        compiledDmaNativeCodeList.add("GOTO "+mainStateName);
                    }else{
                        // Each state's closing brace jumps back to its "_loop" label, which is
                        // emitted at #setJump. States are therefore re-evaluated continuously and
                        // their variables are initialised only once.
                        compiledDmaNativeCodeList.add("GOTO "+stateName+"_loop");
                    }
                    dmaNativetoStateCodeMap.add(dmaNativeCodeIdx,(long) dmaStateCodeIdx);

                    dmaInfo("DEBUG",dmaStateCodeIdx,compiledDmaNativeCodeList.get(compiledDmaNativeCodeList.size()-1));

                    dmaNativeCodeIdx++; // step also the native code idx

                }else if(!insideStateReg && line.matches("^@.*$")){
                    // manage the @string_maxlen to use it in the first run
                    String[] sline = line.replaceAll("\\s+", " ").split("\\s",2);
                    if(sline[0].matches("@string_maxlen")){
                        // parse the max string length to be correctly placed
                        try{
                            maxStringLength = Integer.parseInt(sline[1]);
                        }catch(NumberFormatException ex){
                            dmaError("",dmaStateCodeIdx,"Wrong number format: only integer allowed");
                            throw new DMCompilerException("Wrong Format for the Integer Number");
                        }
                        // Only the upper bound is checked. A negative value passes.
                        if(maxStringLength > MAX_STRING_LENGTH){
                            // check if the string length is in the allowed range -> 0-255
                            dmaError("",dmaStateCodeIdx,"String max length outside allowed range 0-255");
                            throw new DMCompilerException("Integer Number out of its Allowed Range");
                        }
                    }
                    compiledDmaNativeCodeList.add(line);
                    dmaNativetoStateCodeMap.add(dmaNativeCodeIdx,(long) dmaStateCodeIdx);

                    dmaInfo("DEBUG",dmaStateCodeIdx,compiledDmaNativeCodeList.get(compiledDmaNativeCodeList.size()-1));

                    dmaNativeCodeIdx++; // step also the native code idx
                }else if(!insideStateReg){
                    dmaError("",dmaStateCodeIdx,"Instructions outside a state block");
                    throw new DMCompilerException("Instruction Found Outside State Blocks");
                }

                if(insideState && insideStateReg){
                    //Parse all the state definitions again (this second parsing will be used to create bytecode)

                    // parse 'string_mem' instructions to get the string content
                    if(line.matches("^:?string_mem.*$") && !line.matches("^:?string_mem_vector.*$")){
                        // found a string_mem instruction
                        rawString = line.replaceAll("^.*[^\\\\]\"(.*[^\\\\])?\".*$", "$1");
                        // remove the string part from the line
                        line = line.replaceAll("^([^\"]*)\".*$", "$1");
                    }

                    if(line.matches("^#setJump.*$")){
                        // found the setJump section

                        // if it's in the 'global' state, check if a set string length command has been added
                        if(insideGlobal && !stringLengthInstrFound){
                            compiledDmaNativeCodeList.add("STRING_LENGTH "+(maxStringLength+1));
                            dmaNativetoStateCodeMap.add(dmaNativeCodeIdx,(long) dmaStateCodeIdx);

                            dmaInfo("DEBUG",dmaStateCodeIdx,compiledDmaNativeCodeList.get(compiledDmaNativeCodeList.size()-1));

                            dmaNativeCodeIdx++; // step also the native code idx
                        }

                        stateSection = "setJumps";

                        // add the first loop label to create the entry point for the state body (skip the global state)
                        if(!insideGlobal){
                            compiledDmaNativeCodeList.add(":"+stateName+"_loop");
                            dmaNativetoStateCodeMap.add(dmaNativeCodeIdx,(long) dmaStateCodeIdx);

                            dmaInfo("DEBUG",dmaStateCodeIdx,compiledDmaNativeCodeList.get(compiledDmaNativeCodeList.size()-1));

                            dmaNativeCodeIdx++; // step also the native code idx
                        }
                    }
                    else if(line.matches("^#variable.*$")){
                        // found the variables section
                        stateSection = "variables";
                    }
                    else if(line.matches("^#setOutput.*$")){
                        // found the setOutput section
                        stateSection = "setOutputs";
                    }
                    else if(insideGlobal && (line.matches("^-.*$") || line.matches("^GOTO\\s+.*$"))){
                        // found the goto iteration section
                        // save/update the stateName variable to eventually be used to compile the last GOTO command
                        mainStateName = line.replaceAll("\\s*","").split("(-|GOTO)")[1];
                    }
                    else if(line.matches("^:?(string_mem_vector|number_mem_vector).*$")){
                        // found a memory vector variable definition

                        // check if the line is in the variable section
                        if(!stateSection.equals("variables")){
                            dmaError("",dmaStateCodeIdx,"Memory array variable definition outside the #variables section");
                            throw new DMCompilerException("Variable Defined Outside #variable Section");
                        }

                        String[] sline = line.replaceAll("\\s+", " ").split("\\s",2);
                        String memVarName = sline[1].split(",")[0];
                        String memVarLength = sline[1].split(",")[1];

                        // add the variable to the memory variable list (a local one by its "<state>_VAR_" name, as the native code defines it)

                        if(line.matches("^:?string_mem_vector.*$")){
                            listMemStringVectorVariables.add((insideGlobal ? "" : stateName+"_VAR_")+memVarName);
                        }else{
                            listMemRegVectorVariables.add((insideGlobal ? "" : stateName+"_VAR_")+memVarName);
                        }

                        // create the mem variable name adding the statename to it if it's not in the global section
                        if(!insideGlobal){
                            sline[1] = stateName+"_VAR_"+memVarName+","+memVarLength;
                        }else{
                            sline[1] = memVarName+","+memVarLength;
                        }

                        // add the native code command to the compiled code
                        compiledDmaNativeCodeList.add(sline[0] + " " + sline[1]);
                        dmaNativetoStateCodeMap.add(dmaNativeCodeIdx,(long) dmaStateCodeIdx);

                        dmaInfo("DEBUG",dmaStateCodeIdx,compiledDmaNativeCodeList.get(compiledDmaNativeCodeList.size()-1));

                        dmaNativeCodeIdx++; // step also the native code idx

                    }
                    else if(line.matches("^:?(string_mem|number_mem).*$")){
                        // found a memory variable definition

                        // check if the line is in the variable section
                        if(!stateSection.equals("variables")){
                            dmaError("",dmaStateCodeIdx,"Memory variable definition outside the #variables section");
                            throw new DMCompilerException("Variable Defined Outside #variable Section");
                        }

                        String[] sline = line.replaceAll("\\s+", " ").split("\\s",2);
                        String memVarName = sline[1].split(",")[0];
                        String memVarValue = "";

                        // add the variable to the memory variable list (a local one by its "<state>_VAR_" name, as the native code defines it)

                        // retrieve it's value or string_mem content
                        if(line.matches("^:?string_mem.*$")){
                            listMemStringVariables.add((insideGlobal ? "" : stateName+"_VAR_")+memVarName);
                            memVarValue = rawString;
                        }else{
                            listMemRegVariables.add((insideGlobal ? "" : stateName+"_VAR_")+memVarName);
                            memVarValue = sline[1].split(",")[1];
                        }

                        // create the mem variable name adding the statename to it if it's not in the global section
                        if(!insideGlobal){
                            // Locals are prefixed "<state>_VAR_" so two states can reuse a name
                            // without clashing in the native alias tables.
                            sline[1] = stateName+"_VAR_"+memVarName + ",\"" + memVarValue + "\"";
                        }else{
                            sline[1] = memVarName + ",\"" + memVarValue + "\"";
                        }

                        // add the native code command to the compiled code
                        compiledDmaNativeCodeList.add(sline[0] + " " + sline[1]);
                        dmaNativetoStateCodeMap.add(dmaNativeCodeIdx,(long) dmaStateCodeIdx);

                        dmaInfo("DEBUG",dmaStateCodeIdx,compiledDmaNativeCodeList.get(compiledDmaNativeCodeList.size()-1));

                        dmaNativeCodeIdx++; // step also the native code idx

                    }
                    else if(line.matches("^:?(number|string).*$")){
                        // found a register of string variable definition

                        // check if the line is in the variable section
                        if(!stateSection.equals("variables")){
                            dmaError("",dmaStateCodeIdx,"Variable definition outside the #variables section");
                            throw new DMCompilerException("Variable Defined Outside #variable Section");
                        }

                        String[] sline = line.replaceAll("\\s+", " ").split("\\s",2);
                        if(!insideGlobal){
                            sline[1] = stateName+"_VAR_"+sline[1];
                        }

                        // add the variable to the string or register variable list

                        if(line.matches("^:?number.*$")){
                            listRegVariables.add(sline[1]);
                            // Registers are numbered in order of declaration within a state.
                            // Numbering restarts per state from the global base.
                            compiledDmaNativeCodeList.add(sline[0] + " R" + Integer.toString(currentRegister++)+ ","+sline[1]);
                        }else{
                            listStringVariables.add(sline[1]);
                            compiledDmaNativeCodeList.add(sline[0] + " S" + Integer.toString(currentStringRegister++)+ ","+sline[1]);
                        }
                        dmaNativetoStateCodeMap.add(dmaNativeCodeIdx,(long) dmaStateCodeIdx);

                        dmaInfo("DEBUG",dmaStateCodeIdx,compiledDmaNativeCodeList.get(compiledDmaNativeCodeList.size()-1));

                        dmaNativeCodeIdx++; // step also the native code idx

                    }else{
                        // line is a regular line, no variable definition
                        // check if the line is in the variable section
                        if(stateSection.equals("variables")){
                            dmaError("",dmaStateCodeIdx,"Instruction found inside the #variables section");
                            throw new DMCompilerException("Instruction Found Inside #variable Section");
                        }

                        String mergedParams = "";       // will contain a EXAMPLE: R0,param2,S0
                        String[] params = null;     // will contain a EXAMPLE: {R0, param2, S1}

                        String[] sline = line.replaceAll("\\s+", " ").split("\\s",2);
                        String opCode = sline[0];
                        String commandLine = opCode;

                        // check if the opCode exists
                        if (!opCodesMap.containsKey(opCode)) {
                            dmaError("",dmaStateCodeIdx,"[" + opCode + "] opCode not recognized");
                            throw new DMCompilerException("Instruction OpCode Not Recognized");
                        }

                        // check if it's a STRING_LENGTH instruction
                        if(opCode.matches("STRING_LENGTH")){
                            stringLengthInstrFound = true;
                        }

                        int paramsNum = 0;

                        if(sline.length > 1){
                            // parse the parameters
                            mergedParams = sline[1].replaceAll("\\s*", "");
                            params = mergedParams.split(",");
                            paramsNum = params.length;
                        }

                        // check if the parameters number is correct
                        if(paramsNum != instrParamsNum.get(opCode)) {
                            dmaError("",dmaStateCodeIdx,"["+opCode+"] opCode with wrong number of parameters<br>    "+paramsNum+" specified / "+instrParamsNum.get(opCode)+" required");
                            throw new DMCompilerException("Wrong Number of Parameters");
                        }

                        // check if it's an output section command inside the output section or
                        // check if it's an jump section command inside the jump section
                        if((stateSection.equals("setJumps") && instrType.get(opCode).equals("JUMP")) ||
                                (stateSection.equals("setOutputs") && instrType.get(opCode).equals("OUTPUT"))){
                            // proper instruction imported into the right section

                        }else{
                            // illegal or un-permitted instruction type
                            if(stateSection.equals("setJumps")){
                                dmaError("",dmaStateCodeIdx,"["+opCode+"] OUTPUT opCode inside the JUMP section");
                                throw new DMCompilerException("Output OpCode Inside the Jump Section");
                            }else{
                                dmaError("",dmaStateCodeIdx, "["+opCode+"] JUMP opCode inside the OUTPUT section");
                                throw new DMCompilerException("Jump OpCode Inside the Output Section");
                            }
                        }

                        // read and manage each parameter
                        for(int indexParam = 0; indexParam < paramsNum; indexParam++){

                            if(indexParam == 0){    // add a whitespace after the code instruction name
                                commandLine += " ";
                            }

                            String paramName = "";
                            Long paramValueNum;
                            ArrayList<Long> paramValues;

                            String param = params[indexParam];
                            paramName = instrParamNames.get(opCode).get(indexParam);   // returns a string based on the parameter type
                            paramValueNum = instrParamValuesNum.get(opCode).get(indexParam);
                            paramValues = instrParamValues.get(opCode).get(indexParam);     // list of the parameter's defined values

                            // Immediates are validated against the value list from the opcode file
                            // when there is one. Otherwise In8 allows 0..255 and In16 allows
                            // -32768..32767.
                            if(paramName.matches("^In(8|16)_[0-9]+$")){
                                // numeric immediate value (eventually checking if withing the parameter's defined values)
                                int paramImm = 0;
                                try{
                                    paramImm = Integer.parseInt(param);
                                }catch(NumberFormatException ex){
                                    dmaError("",dmaStateCodeIdx,"Wrong number format: only integer allowed");
                                    throw new DMCompilerException("Wrong Format for the Integer Number");
                                }
                                // check if the parameter must have a list of values and if it's in it
                                if(paramValueNum > 0){
                                    // the parameter has a defined list of values, must check if in it

                                    boolean found = false;
                                    for(Long value : paramValues){
                                        // check if value exists
                                        if(paramImm == value) {
                                            found = true;
                                            break;
                                        }
                                    }
                                    if(!found){
                                        // value not present in the allowed values
                                        dmaError("",dmaStateCodeIdx,"Immediate value not on the allowed list");
                                        throw new DMCompilerException("Integer Number is not in the Allowed Values");
                                    }
                                }else{
                                    // the parameter has no defined list of values, must check if in the allowed range (8bit/16bit)

                                    int min_value = 0;
                                    int max_value = 255;
                                    if(paramName.matches("In16.*")){
                                        min_value = -32768;
                                        max_value = 32767;
                                    }

                                    if(paramImm<min_value || paramImm>max_value){
                                        // value not in the allowed limit
                                        dmaError("",dmaStateCodeIdx,"Immediate value "+paramImm+" outside allowed range: "+min_value+"/"+max_value);
                                        throw new DMCompilerException("Integer Number out of its Allowed Range");
                                    }
                                }
                                commandLine += param;

                            }else if(paramName.matches("^R(In|Out)_[0-9]+$")){
                                // register parameter of the opCode
                                if(listRegVariables.contains(stateName+"_VAR_"+param)){
                                    // input parameter is a record variable
                                    commandLine += stateName+"_VAR_"+param;
                                }else if(listRegVariables.contains(param)){
                                    // input parameter is a record variable from the global state
                                    commandLine += param;
                                }else{
                                    // trying to use a variable that wasn't defined yet (throw Error)
                                    dmaError("",dmaStateCodeIdx,"Register variable used but not defined: "+params[indexParam]);
                                    throw new DMCompilerException("Register variable used but not yet defined");
                                }

                            }else if(paramName.matches("^S(In|Out)_[0-9]+$")){
                                // string parameter of the opCode
                                if(listStringVariables.contains(stateName+"_VAR_"+param)){
                                    // input parameter is a string variable
                                    commandLine += stateName+"_VAR_"+param;
                                }else if(listStringVariables.contains(param)){
                                    // input parameter is a string variable from the global state
                                    commandLine += param;
                                }else{
                                    // trying to use a variable that wasn't defined yet (throw Error)
                                    dmaError("",dmaStateCodeIdx,"String variable used but not defined: "+params[indexParam]);
                                    throw new DMCompilerException("String variable used but not yet defined");
                                }

                            }else if(paramName.matches("^(RegMemVect|RegMem)(In|Out)_[0-9]+$")){
                                // mem array register_parameter of the opCode
                                if(listMemRegVariables.contains(stateName+"_VAR_"+param) || listMemRegVectorVariables.contains(stateName+"_VAR_"+param)){
                                    // input parameter is a mem variable or vector of this state
                                    commandLine += stateName+"_VAR_"+param;
                                }else if(listMemRegVectorVariables.contains(param)){
                                    // input parameter is a mem vector variable (global)
                                    commandLine += param;
                                }else if(listMemRegVariables.contains(param)){
                                    // input parameter is a mem variable from the global state
                                    commandLine += param;
                                }else{
                                    // trying to use a variable that wasn't defined yet (throw Error)
                                    dmaError("",dmaStateCodeIdx,"Mem register variable used but not defined: "+params[indexParam]);
                                    throw new DMCompilerException("Mem Register variable used but not yet defined");
                                }

                            }else if(paramName.matches("^(StringMemVect|Mem)(In|Out)_[0-9]+$")){
                                // mem array string parameter of the opCode
                                if(listMemStringVariables.contains(stateName+"_VAR_"+param) || listMemStringVectorVariables.contains(stateName+"_VAR_"+param)){
                                    // input parameter is a mem variable or vector of this state
                                    commandLine += stateName+"_VAR_"+param;
                                }else if(listMemStringVectorVariables.contains(param)){
                                    // input parameter is a mem vector variable (global)
                                    commandLine += param;
                                }else if(listMemStringVariables.contains(param)){
                                    // input parameter is a mem variable from the global state
                                    commandLine += param;
                                }else if(param.equals(RAM_STRING_0) || param.equals(RAM_STRING_1)){
                                    // input parameter is a RAM string variable
                                    commandLine += param;
                                }else{
                                    // trying to use a variable that wasn't defined yet (throw Error)
                                    dmaError("",dmaStateCodeIdx,"Mem string variable used but not defined: "+params[indexParam]);
                                    throw new DMCompilerException("Mem String variable used but not yet defined");
                                }

                            }else if(paramName.matches("^J16_[0-9]+$")){
                                // check if a jump label exists
                                // not checking now since the jump parameter can be a state that is defined later in the code and therefore
                                // has not yet been added to the jump labels list
                                //
                                // add the label to the Jump Labels List to check it later on
                                listJumpLabelsToCheck.add(param);
                                listJumpLabelsLine.add(dmaStateCodeIdx);

                                commandLine += param;

                            }else{
                                // warning, there is no translation rule for this parameter's name
                                System.out.println("Parameter not jet mapped!!! : "+paramName);
                            }

                            if(indexParam < paramsNum-1){
                                // not last parameter -> add a ',' between to separate it from the next one
                                commandLine += ",";
                            }
                        }

                        // add the current command lie to the compiled input code
                        compiledDmaNativeCodeList.add(commandLine);
                        dmaNativetoStateCodeMap.add(dmaNativeCodeIdx,(long) dmaStateCodeIdx);

                        dmaInfo("DEBUG",dmaStateCodeIdx,compiledDmaNativeCodeList.get(compiledDmaNativeCodeList.size()-1));

                        dmaNativeCodeIdx++; // step also the native code idx

                    } // end if/else for investigating the INSTRUCTION type
                } // end SECOND RUN FLAG

            } // end else for empty line

            // Progress is the fraction of state lines consumed, from 0 up to 1.
            compileStateStatus = 1.0*(dmaStateCodeIdx+1)/dmaStateCodeList.size();

            dmaStateCodeIdx++;  // select next line
        }



        // check the verify jump labels vector list and throw and error if there are labels used but not defined
        for(int labelIdx=0; labelIdx<listJumpLabelsToCheck.size(); labelIdx++){
            String label = listJumpLabelsToCheck.get(labelIdx);
            if(!listJumpLabels.contains(label)) {
                dmaError("",listJumpLabelsLine.get(labelIdx),"Jump label "+label+" not found. Likely a missing state.");
                throw new DMCompilerException("Jump Label used but not defined");
            }
        }

        dmaInfo("",0,"Finish Compiling DMA State Code");

        // update and set the dmaNativeCodeList
        this.dmaNativeCodeList = compiledDmaNativeCodeList;

        compileStateDone = true;    // flag a successful State Code compilation
        compileStateStatus = 1;
        compileStateStart = false;

        return true;
    }



    //     DMA Native code 2nd pass compiler
    private boolean compileDmaNativeCode() throws DMCompilerException {

        dmaInfo("",0,"Start Compiling DMA Native Code");

        ArrayList<String[]> compiledDmaByteCodeList = new ArrayList<>();    // contains the opCodes as a byte, if no errors are present it overwrite the global dmaByteCodeList
        String compiledDmaByteCodeStream = "";                              // contains the opCodes as a byte stream, if no errors are present it overwrite the global dmaByteCodeStream

        compileNativeDone = false;  // set the Native Code success compilation flag

        if(dmaNativeCodeList == null){
            throw new DMCompilerException("Input Code has not Been Loaded Yet");
        }

        // Native Code SECOND and THIRD RUN: insert the labels and memory into the code
        // SECOND RUN: have inserted the labels addresses
        // THIRD RUN: have inserted the string and memory into the code

        compileNativeStart = true;
        compileNativeStatus = 0;

        Long currentAddr = (long) 0;
        HashMap<String, Long> labelsAddr = new HashMap<>();
        HashMap<String, Long> stringsAddr = new HashMap<>();
        HashMap<String, Long> stringsVectorAddr = new HashMap<>();
        HashMap<String, Long> memRegsAddr = new HashMap<>();
        HashMap<String, Long> memRegsVectorAddr = new HashMap<>();
        HashMap<String, String> regsAlias = new HashMap<>();
        HashMap<String, String> stringsAlias = new HashMap<>();
        HashMap<String, Integer> stringsVectorAlias = new HashMap<>();
        HashMap<String, Integer> regsMemAlias = new HashMap<>();
        HashMap<String, Integer> regsMemVectorAlias = new HashMap<>();

        // The label "global" resolves to address 0, so a jump to the global state goes to the
        // start of the code.
        labelsAddr.put("global",(long) 0);

        // reset the string maximum length to the default
        maxStringLength = DEFAULT_STRING_LENGTH;

        int dmaByteCodeIdx = 0;

        dmaNativetoByteCodeMap.clear();         // clear any previous opcode->byteCode line map
        dmaBytetoNativeCodeMap.clear();         // clear any previous byteCode->opcode line map

        // adds the 2 basics RAM strings definition at pc addresses 0 and 1
        stringsAlias.put(RAM_STRING_0,"");
        stringsAlias.put(RAM_STRING_1,"");

        dmaInfo("",0,"Compile 1st Loop Start [Translate opCodes]:");

        for(int dmaNativeCodeIdx = 0; dmaNativeCodeIdx < dmaNativeCodeList.size(); dmaNativeCodeIdx++) {
            // read a line from the preview array and split the opCode and its parameters from the line

            dmaNativetoByteCodeMap.add(null);   // set as not present in the byte code (will be filled later with the subsequent byte command relative address)

            String rawString = "";

            String line = dmaNativeCodeList.get(dmaNativeCodeIdx).split(";")[0];
            //remove \n, \r and similar chars
            line = line.replaceAll("(\\r\\n|\\r|\\n)", "");
            // remove trailing spaces
            line = line.replaceAll("^\\s*","").replaceAll("\\s*$","");

            // parse 'string_mem' instructions to get the string content
            if(line.matches("^:?string_mem.*$") && !line.matches("^:?string_mem_vector.*$")){
                // found a string_mem instruction
                rawString = line.replaceAll("^.*[^\\\\]\"(.*[^\\\\])?\".*$", "$1");
                // remove the string part from the line
                line = line.replaceAll("^([^\"]*)\".*$", "$1");
            }

            if (line.matches("^\\s*$")) {
                // line is empty (blanks)
            } else {
                // line is NOT empty

                // split the line
                String[] sline = line.replaceAll("\\s+", " ").split("\\s",2);
                String[] byteCode = null;
                String opCode = sline[0];
                String[] params = null;
                if(sline.length>1){
                    // parse the parameters
                    params = sline[1].replaceAll("\\s*", "").split(",");
                    byteCode = new String[params.length+1];
                }else{
                    // An opcode with no operands yields a single-slot bytecode array.
                    byteCode = new String[1];
                }

                dmaInfo("DEBUG",dmaNativeCodeIdx,"Addr: "+currentAddr);

                // check the OpCode (and put it into the program code as byte)
                if( opCode.matches("^:?(alias|number|string)$")) {
                    // ALIAS definition --> add it to the aliases list
                    if( params.length != 2){
                        dmaError("",dmaNativeCodeIdx,"Alias statement requires 2 parameters");
                        throw new DMCompilerException("Wrong Number of Parameters");
                    }
                    if(regsAlias.containsKey(params[1])){
                        // ALIAS already defined --> abort compilation
                        dmaError("",dmaNativeCodeIdx,"["+params[1]+"] alias already defined");
                        throw new DMCompilerException("Alias Name Already Defined");
                    }
                    if(!params[0].matches("^[RS][0-9]+$")){
                        // Wrong alias register format
                        dmaError("",dmaNativeCodeIdx,"Wrong alias register format");
                        throw new DMCompilerException("Wrong Register Alias Format");
                    }
                    regsAlias.put(params[1],params[0]);

                } else if(opCode.matches("^:?string_mem$")){
                    // STRING_MEM definition --> add it to the aliases list
                    if( params.length != 1){
                        // One parameter is expected because the quoted string was already cut from
                        // the line above.
                        dmaError("",dmaNativeCodeIdx,"string_mem statement requires 2 parameters");
                        throw new DMCompilerException("Wrong Number of Parameters");
                    }
                    if(stringsAlias.containsKey(params[0])){
                        dmaError("",dmaNativeCodeIdx,"["+params[0]+"] string already defined");
                        throw new DMCompilerException("String Name Already Defined");
                    }
                    if( regsAlias.containsKey(params[0]) ||
                            regsMemAlias.containsKey(params[0]) ||
                            regsMemVectorAlias.containsKey(params[0]) ||
                            stringsVectorAlias.containsKey(params[0]) ||
                            labelsAddr.containsKey(params[0])
                    ){
                        // the alias name has already been used for another statement --> abort compilation
                        dmaError("",dmaNativeCodeIdx,"["+params[0]+"] already used as an alias/label");
                        throw new DMCompilerException("Name Already Used by Anther Statement");
                    }
                    // handle the escape sequences in the string
                    rawString = rawString.replaceAll("(\\\\\\\\r)","/r");
                    // Each \n, \r or \t escape becomes its control character. The first and last
                    // replaceAll protect an escaped "\\r" by passing it through "/r".
                    rawString = rawString.replaceAll("(\\\\n)","\n").replaceAll("(\\\\r)","\r").replaceAll("(\\\\t)","\t").replaceAll("\\\\","");
                    rawString = rawString.replaceAll("/r","\\\\r");

                    stringsAlias.put(params[0],rawString);

                } else if(opCode.matches("^:?number_mem$")){
                    // NUMBER_MEM definition --> add it to the Memory Registers Aliases list to be mapped later
                    if( params.length != 2){
                        dmaError("",dmaNativeCodeIdx,"number_mem statement requires 2 parameters");
                        throw new DMCompilerException("Wrong Number of Parameters");
                    }
                    if(regsMemAlias.containsKey(params[0])){
                        dmaError("",dmaNativeCodeIdx,"["+params[0]+"] memory register already defined");
                        throw new DMCompilerException("Memory Register Already Defined");
                    }
                    if( regsAlias.containsKey(params[0]) ||
                            stringsAlias.containsKey(params[0]) ||
                            regsMemVectorAlias.containsKey(params[0]) ||
                            stringsVectorAlias.containsKey(params[0]) ||
                            labelsAddr.containsKey(params[0])
                    ){
                        // the alias name has already been used for another statement --> abort compilation
                        dmaError("",dmaNativeCodeIdx,"["+params[0]+"] already used as an alias/label");
                        throw new DMCompilerException("Name Already Used by Anther Statement");
                    }

                    // the number used to initialize the number memory variable
                    regsMemAlias.put(params[0],Integer.parseInt(params[1].replaceAll("\"","")));

                } else if(opCode.matches("^:?string_mem_vector$")){
                    // STRING_MEM_VECTOR definition --> add it to the aliases list
                    if( params.length != 2){
                        dmaError("",dmaNativeCodeIdx,"string_mem_vector statement requires 2 parameters");
                        throw new DMCompilerException("Wrong Number of Parameters");
                    }
                    if(stringsVectorAlias.containsKey(params[0])){
                        dmaError("",dmaNativeCodeIdx,"["+params[0]+"] memory string vector already defined");
                        throw new DMCompilerException("Memory Register Already Defined");
                    }
                    if( regsAlias.containsKey(params[0]) ||
                            regsMemAlias.containsKey(params[0]) ||
                            stringsAlias.containsKey(params[0]) ||
                            regsMemVectorAlias.containsKey(params[0]) ||
                            labelsAddr.containsKey(params[0])
                    ){
                        // the alias name has already been used for another statement --> abort compilation
                        dmaError("",dmaNativeCodeIdx,"["+params[0]+"] already used as an alias/label");
                        throw new DMCompilerException("Name Already Used by Anther Statement");
                    }

                    // the vector length
                    stringsVectorAlias.put(params[0],Integer.parseInt(params[1].replaceAll("\"","")));

                } else if(opCode.matches("^:?number_mem_vector$")){
                    // NUMBER_MEM_VECTOR definition --> add it to the aliases list
                    if( params.length != 2){
                        dmaError("",dmaNativeCodeIdx,"number_mem_vector statement requires 2 parameters");
                        throw new DMCompilerException("Wrong Number of Parameters");
                    }
                    if(regsMemVectorAlias.containsKey(params[0])){
                        dmaError("",dmaNativeCodeIdx,"["+params[0]+"] memory register vector already defined");
                        throw new DMCompilerException("Memory Register Already Defined");
                    }
                    if( regsAlias.containsKey(params[0]) ||
                            regsMemAlias.containsKey(params[0]) ||
                            stringsAlias.containsKey(params[0]) ||
                            stringsVectorAlias.containsKey(params[0]) ||
                            labelsAddr.containsKey(params[0])
                    ){
                        // the alias name has already been used for another statement --> abort compilation
                        dmaError("",dmaNativeCodeIdx,"["+params[0]+"] already used as an alias/label");
                        throw new DMCompilerException("Name Already Used by Anther Statement");
                    }

                    // the vector length
                    regsMemVectorAlias.put(params[0],Integer.parseInt(params[1].replaceAll("\"","")));

                } else if(opCode.matches("^@.*$")){

                    if(opCode.matches("^@string_maxlen$")) {
                        // @string_maxlen definition --> set it for the string maximum length
                        if( params.length != 1){
                            dmaError("",dmaNativeCodeIdx,"@string_maxlen statement requires 1 parameters");
                            throw new DMCompilerException("Wrong Number of Parameters");
                        }
                        // Unlike the state compiler, this parse has no range check.
                        maxStringLength = Integer.parseInt(params[0]);
                    }
                } else if(opCode.matches("^:.*$")) {
                    // else it's a goto label --> add it to the labels aliases list

                    if( params != null && params.length != 0){
                        dmaError("",dmaNativeCodeIdx,"Goto label statement requires no parameters");
                        throw new DMCompilerException("Wrong Number of Parameters");
                    }
                    // remove the ':' from the label name
                    String label = opCode.split(":",2)[1];

                    if(labelsAddr.containsKey(label)){
                        // label has already been defined --> abort compilation
                        dmaError("",dmaNativeCodeIdx,"["+label+"] goto label already defined");
                        throw new DMCompilerException("GoTo Label Already Defined");
                    }
                    if(stringsAlias.containsKey(label) ||
                            regsAlias.containsKey(label) ||
                            regsMemVectorAlias.containsKey(label) ||
                            stringsVectorAlias.containsKey(label) ||
                            regsMemAlias.containsKey(label)
                    ){
                        // the label has already been used as an alias for another statement --> abort compilation
                        dmaError("",dmaNativeCodeIdx,"[<strong>"+label+"</strong>] already used as a string/number alias");
                        throw new DMCompilerException("Name Already Used by Anther Statement");
                    }

                    // add the label and its relative address to the labelsAddr HashMap
                    labelsAddr.put(label, currentAddr);

                } else if(opCodesMap.containsKey(opCode)){
                    // secondly check if the opCode is a valid and existing opCode of the OpCode definitions (units OpCodes)
                    byteCode[0] = opCode;   // the OpCode main byte will be directly translated in the next step

                    // also check if the command has the correct number of parameters
                    if( (params == null && instrParamsNum.get(opCode) != 0) ||
                        (params != null && instrParamsNum.get(opCode) != params.length)){
                        dmaError("",dmaNativeCodeIdx,"["+opCode+"] opCode with wrong number of parameters");
                        throw new DMCompilerException("Wrong Number of Parameters");
                    }

                    if(params != null && params.length != 0) {
                        // convert the received parameters to DMA numeric equivalent
                        int paramIdx = 1;
                        for(String param : params){
                            // check if the parameters is a number
                            if(param.matches("^[0-9\\-]+$")) {
                                // add it directly to the bytecode list
                                byteCode[paramIdx++] = param;
                            }else if(regsAlias.containsKey(param)) {
                                // if the parameter is a register alias, get it's value and convert it back to byte code
                                byteCode[paramIdx++] = regsAlias.get(param).replaceAll("[RS]","");
                            }else {
                                // otherwise add it to the byteCode array (this parameters can be a string key or a memory block)
                                byteCode[paramIdx++] = param;
                            }
                        }
                    }

                    // add the byteCode opcode to the compiledCodeList
                    compiledDmaByteCodeList.add(dmaByteCodeIdx,byteCode);
                    // add(index, value) here replaces nothing. The null placeholder added at the
                    // top of this iteration shifts to index+1, so the list grows by one extra
                    // entry for every line that emits bytecode.
                    dmaNativetoByteCodeMap.add(dmaNativeCodeIdx, (long) dmaByteCodeIdx);    // set the native->byte map
                    dmaBytetoNativeCodeMap.add(dmaByteCodeIdx, (long) dmaNativeCodeIdx);    // set the byte->native map

                    // step to the next byteCode line number
                    dmaByteCodeIdx++;

                    // step the current address counter
                    currentAddr += (instrByteSize.get(opCode));

                } else {
                    // error: OpCode unrecognized
                    dmaError("",dmaNativeCodeIdx,"["+opCode+"] opCode not recognized");
                    throw new DMCompilerException("Instruction OpCode Not Recognized");
                }



                dmaInfo("DEBUG",dmaNativeCodeIdx,opCode+" -> \t"+join(byteCode," "));
            }
            compileNativeStatus = 0.6*(dmaNativeCodeIdx+1)/dmaNativeCodeList.size();
        }

        dmaInfo("DEBUG",0,"Addr: "+currentAddr);

        dmaInfo("",0,"Compile 1st Loop End");
        dmaInfo("",0,"Compile 1st and 1/2 Loop Start [Save Strings and MemRegs]:");

        //---------------------------------------------------------------------------------//
        // firstly translate each string alias to relative address and add it after the code
        int count = 1;
        // Data blocks are laid out in HashMap key order, and the output loops below iterate the
        // same maps again through getKeys. Addresses and stream contents line up only because the
        // map is not changed between the two iterations.
        for(String stringKey : getKeys(stringsAlias)){
            if(stringKey.equals(RAM_STRING_0)){
                // save the address of the first RAMString0 directly with it's predefined address (0)
                stringsAddr.put(stringKey, RAM_STRING_ADDR_0);
                dmaInfo("DEBUG",0,"RAM String #0 : "+stringsAlias.get(stringKey));
            }else if(stringKey.equals(RAM_STRING_1)) {
                // save the address of the second RAMString1 directly with it's predefined address (1)
                stringsAddr.put(stringKey, RAM_STRING_ADDR_1);
                dmaInfo("DEBUG",0,"RAM String #1 : "+stringsAlias.get(stringKey));
            }else{
                // normal strings: save the current address to be referenced by the commands
                stringsAddr.put(stringKey,currentAddr);
                dmaInfo("DEBUG",0,"String Addr: "+currentAddr+" -> "+stringKey+": "+stringsAlias.get(stringKey));
                // step also the current address counter (+1 more byte for the length) and to make strings smaller than the max string length in the bytecode compilation, increase the current address by the max string length
                currentAddr += (1 + ( maxStringLength + 1));
            }

            compileNativeStatus = 0.6+0.1*(count++)/getKeys(stringsAlias).length;
        }

        dmaInfo("DEBUG",0,"End Strings Addr: "+currentAddr);

        //---------------------------------------------------------------------------------//
        // then translate each memory register to relative address adding the initialized values
        count = 1;
        for(String memRegKey : getKeys(regsMemAlias)){
            memRegsAddr.put(memRegKey,currentAddr);
            dmaInfo("DEBUG",0,"Reg Addr: "+currentAddr+" -> "+memRegKey+": "+memRegsAddr.get(memRegKey));
            // step also the current address counter (+2bytes for the value)
            currentAddr += 2;

            compileNativeStatus = 0.7+0.1*(count++)/getKeys(regsMemAlias).length;
        }

        dmaInfo("DEBUG",0,"End Regs Addr: "+currentAddr);

        //---------------------------------------------------------------------------------//
        // then translate each memory register vector to relative address adding the initialized values
        count = 1;
        for(String memRegVectorKey : getKeys(regsMemVectorAlias)){
            memRegsVectorAddr.put(memRegVectorKey,currentAddr);
            dmaInfo("DEBUG",0,"Reg Vect Addr: "+currentAddr+" -> "+memRegVectorKey+": "+memRegsVectorAddr.get(memRegVectorKey));
            // step also the current address counter (+2bytes for the vector length, +2bytes per element for the values)
            currentAddr += (2 + regsMemVectorAlias.get(memRegVectorKey)*2);

            compileNativeStatus = 0.8+0.1*(count++)/getKeys(regsMemVectorAlias).length;
        }

        dmaInfo("DEBUG",0,"End Reg Vect Addr: "+currentAddr);

        //---------------------------------------------------------------------------------//
        // then translate each memory string vector to relative address adding the initialized values
        count = 1;
        for(String stringVectorKey : getKeys(stringsVectorAlias)){
            stringsVectorAddr.put(stringVectorKey,currentAddr);
            dmaInfo("DEBUG",0,"String Vect Addr: "+currentAddr+" -> "+stringVectorKey+": "+stringsVectorAddr.get(stringVectorKey));
            // step also the current address counter (+2bytes for the vector length, +1byte for the string length, max string length +1 per element)
            currentAddr += (3+(maxStringLength + 1)*stringsVectorAlias.get(stringVectorKey));
            compileNativeStatus = 0.9+0.1*(count++)/getKeys(stringsVectorAlias).length;
        }

        dmaInfo("DEBUG",0,"End String Vect Addr: "+currentAddr);
        //---------------------------------------------------------------------------------//

        dmaInfo("",0,"Compile 1st and 1/2 Loop End");

        // set the Native Code compilation done flag
        compileNativeDone = true;
        compileNativeStatus = 1;
        compileNativeStart = false;


        compileByteCodeDone = false;
        compileByteCodeStatus = 0;
        compileByteCodeStart = true;

        // now parse the Byte Code list and map each ByteString ALIAS to its LABEL or ADDRESS
        dmaInfo("",0,"Compile 2nd Loop Start [Generating ByteCode]:");
        for(int outerByteCodeIdx = 0; outerByteCodeIdx < compiledDmaByteCodeList.size(); outerByteCodeIdx++){
            String[] byteCode = compiledDmaByteCodeList.get(outerByteCodeIdx);      // read the current bytecode command
            String opCode = byteCode[0];
            // The mnemonic is swapped for its numeric opcode. The opCode local keeps the name, for
            // the parameter-size lookup below.
            byteCode[0] = String.valueOf(opCodesMap.get(opCode));                   // translate the opCode to byte code
            // Each token is checked against every address map in turn, so a name present in more
            // than one map takes the first match: its address replaces the name. The duplicate-name
            // checks in the first loop keep names unique across these maps.
            for(int idx2 = 0; idx2 < byteCode.length; idx2++){
                // check each byte and if a label of a string/memory has to be added, replacing them
                if (labelsAddr.containsKey(byteCode[idx2])) {
                    byteCode[idx2] = labelsAddr.get(byteCode[idx2]).toString();
                }
                if (stringsAddr.containsKey(byteCode[idx2])) {
                    byteCode[idx2] = stringsAddr.get(byteCode[idx2]).toString();
                }
                if (memRegsAddr.containsKey(byteCode[idx2])) {
                    byteCode[idx2] = memRegsAddr.get(byteCode[idx2]).toString();
                }
                if (memRegsVectorAddr.containsKey(byteCode[idx2])) {
                    byteCode[idx2] = memRegsVectorAddr.get(byteCode[idx2]).toString();
                }
                if (stringsVectorAddr.containsKey(byteCode[idx2])) {
                    byteCode[idx2] = stringsVectorAddr.get(byteCode[idx2]).toString();
                }
            }
            compiledDmaByteCodeList.set(outerByteCodeIdx, byteCode);    // replace the byteCode in the compiled vector

            dmaInfo("DEBUG",outerByteCodeIdx,opCode+" -> \t"+join(byteCode," "));

            // compile the byte code stream
            compiledDmaByteCodeStream += DMSerialCommLib.valueToChars((int) Long.parseLong(byteCode[0]),2);
            dmaInfo("DEBUG",outerByteCodeIdx,"  -> "+byteCode[0]+" "+2+"byte(s)");
            for (int innerByteCodeIndex = 1; innerByteCodeIndex < byteCode.length; innerByteCodeIndex++){
                int nbyte = 1;
                // Each parameter is written with 1 byte unless its name prefix (text before the
                // first '_', lowercased) is in this list, in which case 2 bytes are used. This
                // list must stay identical to the one in loadOpCodes, which sizes instrByteSize,
                // or the label and data addresses will not match the stream.
                if(instrParamNames.get(opCode).get(innerByteCodeIndex-1).split("_")[0].toLowerCase().matches("^(in16|j16|memin|memout|regmemin|regmemout|regmemvectin|regmemvectout|stringmemvectin|stringmemvectout)$")){
                    // 2 bytes
                    nbyte = 2;
                }
                dmaInfo("DEBUG",outerByteCodeIdx,"  -> "+byteCode[innerByteCodeIndex]+" "+nbyte+"byte(s)");
                // Each value must parse as a Long at this point. A name that no map resolved
                // raises NumberFormatException here.
                compiledDmaByteCodeStream += DMSerialCommLib.valueToChars((int) Long.parseLong(byteCode[innerByteCodeIndex]),nbyte);
            }

            // The status scale uses the 0-based index, so it reaches just under 0.6 on the last
            // instruction.
            compileByteCodeStatus = 0.6*outerByteCodeIdx/compiledDmaByteCodeList.size();
        }

        dmaInfo("",0,"Compile 2nd Loop End");

        dmaInfo("",0,"Compile 2nd and 1/2 Loop Start [Generating ByteCodeStream]:");
        //---------------------------------------------------------------------------------//
        // then add the strings into the byte code stream
        count = 1;
        for(String stringKey : getKeys(stringsAlias)){
            if(!stringKey.equals(RAM_STRING_0) && !stringKey.equals(RAM_STRING_1)) {
                // compute the padding (since it's not possible to allocate a variable-length vector/string, it must allocate/reserve the maximum string length for each string in the flash)
                String stringPadding = "";
                // The string is padded with '\0' up to maxStringLength+1 characters, so each entry
                // fills exactly the space reserved in the address pass. A longer string would
                // overrun that space and shift every address after it, so it is refused.
                if(stringsAlias.get(stringKey).length() > maxStringLength){
                    dmaError("",0,"["+stringKey+"] string longer than the max string length "+maxStringLength);
                    throw new DMCompilerException("String Longer than the Max String Length");
                }
                for(int indexNumber=0; indexNumber<(maxStringLength-stringsAlias.get(stringKey).length()+1); indexNumber++){
                    stringPadding += "\0";
                }
                // The length byte written is the reserved capacity (maxStringLength+1), not the
                // real string length.
                compiledDmaByteCodeStream += DMSerialCommLib.valueToChars(maxStringLength+1,1);      // add the string length (max string length + 1)
                compiledDmaByteCodeStream += stringsAlias.get(stringKey)+stringPadding;               // add the initialized string
            }

            compileByteCodeStatus = 0.6+0.1*(count++)/getKeys(stringsAlias).length;
        }


        //---------------------------------------------------------------------------------//
        // then add each memory register initialization
        count = 1;
        for(String regMemKey : getKeys(regsMemAlias)){
            compiledDmaByteCodeStream += DMSerialCommLib.valueToChars(regsMemAlias.get(regMemKey),2);

            compileByteCodeStatus = 0.7+0.1*(count++)/getKeys(regsMemAlias).length;
        }


        //---------------------------------------------------------------------------------//
        // then add each vector memory register initialization
        count = 1;
        for(String regMemVectorKey : getKeys(regsMemVectorAlias)){
            // add the var length bytes
            compiledDmaByteCodeStream += DMSerialCommLib.valueToChars(regsMemVectorAlias.get(regMemVectorKey),2);
            // add the 0s (with the same length of the specified length)
            compiledDmaByteCodeStream += DMSerialCommLib.valueToChars(0,2*regsMemVectorAlias.get(regMemVectorKey));

            compileByteCodeStatus = 0.8+0.1*(count++)/getKeys(regsMemVectorAlias).length;
        }
        //---------------------------------------------------------------------------------//
        // then add each vector memory string initialization
        count = 1;
        for(String stringVectorKey : getKeys(stringsVectorAlias)){
            String emptyString = "";
            for(int indexNumber=0; indexNumber<(maxStringLength+1); indexNumber++){
                // build an empty string element made of '\0' bytes
                emptyString += "\0";
            }
            // add the var length bytes
            compiledDmaByteCodeStream += DMSerialCommLib.valueToChars(stringsVectorAlias.get(stringVectorKey),2);
            // add the string length
            compiledDmaByteCodeStream += DMSerialCommLib.valueToChars(maxStringLength+1,1);

            // add the 0s (with the same length of the specified length)
            for(int indexNumber=0; indexNumber<(stringsVectorAlias.get(stringVectorKey)); indexNumber++){
                compiledDmaByteCodeStream += emptyString;
            }

            compileByteCodeStatus = 0.9+0.1*(count++)/getKeys(stringsVectorAlias).length;
        }
        //---------------------------------------------------------------------------------//

        // add the ending terminator
        compiledDmaByteCodeStream += BYTESTREAM_TERM;

        dmaInfo("DEBUG",0,"Stream "+currentAddr+"bytes -> ["+compiledDmaByteCodeStream+"]: ");
        String debugByteCodeStream = "";
        for(int idx = 0; idx < compiledDmaByteCodeStream.length(); idx++){
            debugByteCodeStream += String.valueOf((int) compiledDmaByteCodeStream.charAt(idx))+",";
        }
        dmaInfo("DEBUG",0,debugByteCodeStream);

        dmaInfo("",0,"Compile 2nd and 1/2 Loop End");
        dmaInfo("",0,"Finish Compiling DMA Native Code");

        // replace the BCList and the BCStream
        this.dmaByteCodeList = compiledDmaByteCodeList;
        this.dmaByteCodeStream = compiledDmaByteCodeStream;

        // set the ByteCode compilation done flag
        compileByteCodeDone = true;
        compileByteCodeStatus = 1;
        compileByteCodeStart = false;

        return true;
    }









    private static String[] getKeys(HashMap map){
        // Keys are cast to String. All callers pass maps keyed by String.
        String[] keys = new String[map.keySet().size()];
        int idx = 0;
        Iterator i = map.keySet().iterator();
        while(i.hasNext()){
            keys[idx++] = (String) i.next();
        }
        return keys;
    }

    private String join(String[] strings , String div){
        // Expects at least one element. An empty array throws.
        String string = strings[0];
        for(int idx=1; idx<strings.length; idx++){
            string += div+strings[idx];
        }
        return string;
    }



    // reads the opCodes definition file:
    //  #define {opCode} {byteCode}
    //  #define GROUP.{group_name} "{group_comment}"
    //  #define COMMAND.{group}.{opCode} "{comment}" {{preview}} ({param}"{param_comment}", ...) - {type}.{icon}
    public boolean loadOpCodes(File file, boolean forceReload) throws DMCompilerException{
        // OpCodes opening sequence

        dmaInfo("",0,"Start reading OpCodes input file: "+file.getName());

        FileReader fread = null;
        BufferedReader bread = null;
        // Loading is skipped once opCodes are loaded unless forceReload is set.
        if(!this.opCodesLoaded || forceReload) {         // or forceReload flag set
            // initialize the HashMaps and Arrays
            this.opCodeList = new ArrayList<>();
            this.groupList.clear();
            this.instrGroup.clear();
            this.instrIcon.clear();
            this.instrPreview.clear();
            this.opCodesMap.clear();
            this.instrByteSize.clear();
            this.instrComment.clear();
            this.instrParamsNum.clear();
            this.instrType.clear();
            this.instrParamNames.clear();
            this.instrParamComments.clear();
            this.instrParamValuesNum.clear();
            this.instrParamValues.clear();
            this.instrParamValuesComments.clear();

            try {
                int line_num = 0;   // stores the line number
                fread = new FileReader(file);
                bread = new BufferedReader(fread);

                // read the opCodes file line by line
                while(bread.ready()){
                    // split the opCode and its relative index
                    String line = bread.readLine().split("\\/\\/")[0];

                    //remove \n, \r and similar chars
                    line = line.replaceAll("(\\r\\n|\\r|\\n)", "");
                    line = line.replaceAll("\\s+"," ").replaceAll("^\\s*","").replaceAll("\\s*$","");

                    // increment the line number counter
                    line_num++;

                    if(line.matches("^#define .*$")){
                        String[] sline = line.split("\\s+",2);
                        if(sline[1].matches("^GROUP\\..*")) {
                            // the current element is a command group definition
                            // split the two elements: group_name and group_comment
                            String paramsString = sline[1].split("GROUP\\.",2)[1];
                            String groupType = paramsString.split("\\s+")[0].replaceAll("\\s*","");
                            paramsString = paramsString.split("\\s+",2)[1].replaceAll("^\"","");
                            String groupComment = paramsString.replaceAll("^(.*?[^\\\\])\".*$", "$1").replaceAll("\\\\","");

                            // save the command (line)
                            String[] totalGroupType = {groupType, groupComment};
                            this.groupList.add(totalGroupType);
                        }else if(sline[1].matches("^COMMAND\\..*")){
                            // the current element is a command definition
                            Long instrBytes = (long) 2;             // default to 2 bytes per instruction

                            String paramsString = sline[1].split("COMMAND\\.",2)[1];
                            String group = paramsString.split("\\.")[0];
                            // group is used as a regex here, so group names containing regex
                            // metacharacters would misparse.
                            paramsString = paramsString.split("^"+group+"\\.")[1];
                            String opCode = paramsString.split("\\s+")[0].replaceAll("\\s*","");
                            paramsString = paramsString.split("\\s+",2)[1].replaceAll("^\"","");
                            String comment = paramsString.replaceAll("^(.*?[^\\\\])\".*$", "$1").replaceAll("\\\\","");
                            String preview = "";
                            try {
                                // Preview, icon and other optional fields default to empty when
                                // missing, and the exception is swallowed.
                                preview = paramsString.split("\\{")[1].split("\\}")[0];
                            }catch (Exception ex){}
                            paramsString = paramsString.replaceAll("^.*?[^\\\\]\"(.*)$", "$1");
                            paramsString = paramsString.replaceAll("\\{(.*)\\}", "");
                            String type = paramsString.replaceAll("\\((.*)\\)", "").split("\\.")[0].replaceAll("\\-","");
                            String icon = "";
                            try {
                                icon = paramsString.replaceAll("\\((.*)\\)", "").split("\\.")[1];
                            }catch (Exception ex){}
                            paramsString = paramsString.replaceAll("^\\((.*)\\)\\s*\\-\\s*\\S+\\s*$", "$1");

                            dmaInfo("DEBUG",line_num,opCode+" ("+type+")"+"  Map []-> "+comment);

                            // map the byteStreamCode to the full code instruction
                            if (!this.opCodesMap.containsKey(opCode) &&
                                    !opCode.matches("^(number|number_mem|number_mem_vector|string|string_mem|string_mem_vector|-)$")) {
                                // error is the opCode definition not valid
                                bread.close();
                                fread.close();
                                dmaError("",line_num,"["+opCode+"] opCode not yet defined, cannot MAP it !!!");
                                throw new DMCompilerException("OpCode is not Defined Yet");
                            }

                            // read the parameters
                            int paramCount = 0;
                            ArrayList<String> paramNames = new ArrayList<>();
                            ArrayList<String> paramComments = new ArrayList<>();
                            ArrayList<Long> paramValuesNum = new ArrayList<>();
                            ArrayList<ArrayList<Long>> paramValues = new ArrayList<>();
                            ArrayList<ArrayList<String>> paramValuesComments = new ArrayList<>();

                            // Each parameter is written as name"comment". An optional value list
                            // name(v:descr,...) is parsed out of the name.
                            while(paramsString.indexOf('\"') != -1){
                                // paramName is the first set of quotes
                                String paramName = paramsString.substring(0,paramsString.indexOf('"'));
                                paramName = paramName.replaceAll("^\\(","");
                                paramName = paramName.replaceAll("^\\s*","").replaceAll("\\s*$","");
                                // save the string part following the first set of quotes
                                String paramDescription = paramsString.substring(paramsString.indexOf('"')+1);
                                paramsString = paramDescription.substring(paramDescription.indexOf('"')+1);
                                // paramDescription is the second set of quotes
                                paramDescription = paramDescription.substring(0,paramDescription.indexOf('"'));

                                int paramValueCount = 0;
                                ArrayList<Long> paramValuesEntry = new ArrayList<>();
                                ArrayList<String> paramValuesCommentsEntry = new ArrayList<>();

                                // check each parameter
                                if(paramName.matches(".*\\(.*\\)")){
                                    // split the value and comments
                                    String paramValuesString = paramName.substring(paramName.indexOf('(')+1);
                                    paramName = paramName.substring(0,paramName.indexOf('('));
                                    while(paramValuesString.indexOf(':') != -1){
                                        // check every single value entry --> separated by , OR )
                                        String paramValue = paramValuesString.split("[\\),]",2)[0];
                                        paramValuesString = paramValuesString.split("[\\),]",2)[1];
                                        // split value and comment for the current entry
                                        String paramValueDescr = paramValue.split(":",2)[1];
                                        paramValue = (paramValue.split(":",2)[0]).replaceAll("\\s*","");
                                        paramValuesEntry.add(Long.valueOf(paramValue));
                                        paramValuesCommentsEntry.add(paramValueDescr);
                                        paramValueCount++;
                                    }
                                }

                                paramNames.add(paramName.replaceAll("\\(",""));
                                paramComments.add(paramDescription);
                                paramValuesNum.add((long) paramValueCount);
                                paramValues.add(paramValuesEntry);
                                paramValuesComments.add(paramValuesCommentsEntry);
                                paramCount++;

                                paramsString = paramsString.replaceAll("^[\\s,]+","");

                                // increment the instruction byte size
                                instrBytes++;
                                // Each parameter adds 1 byte to the instruction size, and 2 bytes
                                // if its name prefix is in this list. Starting from 2 bytes for
                                // the opcode, an opcode with parameters In8_0 and J16_1 takes
                                // 2+1+2 = 5 bytes. The same list is used when writing the stream
                                // in compileDmaNativeCode.
                                if(paramName.split("_")[0].toLowerCase().matches("^(in16|j16|memin|memout|regmemin|regmemout|regmemvectin|regmemvectout|stringmemvectin|stringmemvectout)$")) {
                                    // some special parameter type are represented by 2 bytes instruction parameter
                                    instrBytes++;
                                }

                                dmaInfo("DEBUG",line_num," "+paramName+" -> "+paramDescription);

                                if(paramValueCount>0){
                                    for(int idx=0; idx<paramValueCount; idx++){
                                        dmaInfo("DEBUG",line_num,"  -> "+paramValuesEntry.get(idx)+" : "+paramValuesCommentsEntry.get(idx));
                                    }
                                }

                            }

                            // save the data in their correct repositories
                            this.opCodeList.add(opCode);
                            this.instrGroup.put(opCode, group);
                            this.instrType.put(opCode, type);
                            this.instrIcon.put(opCode, icon);
                            this.instrComment.put(opCode, comment);
                            this.instrPreview.put(opCode, preview);
                            this.instrByteSize.put(opCode, instrBytes);
                            this.instrParamsNum.put(opCode, (long) paramCount);
                            this.instrParamNames.put(opCode, paramNames);
                            this.instrParamComments.put(opCode, paramComments);
                            this.instrParamValuesNum.put(opCode, paramValuesNum);
                            this.instrParamValues.put(opCode, paramValues);
                            this.instrParamValuesComments.put(opCode, paramValuesComments);

                            dmaInfo("DEBUG",line_num," ["+this.instrParamsNum.get(opCode)+" parameter] ["+this.instrByteSize.get(opCode)+" bytes]");



                        }else{
                            // split first word (opCode) from the rest of the string (byteStreamCode)
                            String opCode = sline[1].split("\\s",2)[0];
                            String byteCode = sline[1].split("\\s",2)[1];

                            // map the byteStreamCode to the full code instruction
                            if (!this.opCodesMap.containsKey(opCode)) {
                                // error if the opCode ByteCode definition is not valid
                                if (!byteCode.matches("^[0-9]+$")) {
                                    bread.close();
                                    fread.close();
                                    dmaError("",line_num,"["+opCode+"] opCode coding is not valid");
                                    throw new DMCompilerException("OpCode ByteCode it Not Valid");
                                }

                                this.opCodesMap.put(opCode, Long.valueOf(byteCode));

                                dmaInfo("DEBUG",line_num,opCode+" -> "+byteCode);


                            } else {
                                // the opCode has already been defined
                                bread.close();
                                fread.close();
                                dmaError("",line_num,"["+opCode+"] opCode has been already defined");
                                throw new DMCompilerException("OpCode has Already Been Defined");
                            }
                        }
                    }
                }
                bread.close();
                fread.close();
            } catch (FileNotFoundException ex) {
                // file not found
                throw new DMCompilerException("Input File Not Found", ex);

            } catch (IOException ex) {
                // file cannot be read
                throw new DMCompilerException("Cannot Access to File", ex);
            } finally {
                // close the reader on every path, also when a line cannot be read or parsed
                if(bread != null){
                    try { bread.close(); } catch (IOException ex) {}
                }
            }
        }

        // The flag is set even when the load was skipped.
        this.opCodesLoaded = true;

        return true;
    }
}
