// DM Board commands, read by DMCompiler.loadOpCodes
// #define NAME NUMBER                      opcode number of a command
// #define GROUP.NAME "comment"             command group (GSM is listed only for GSM apps)
// #define COMMAND.GROUP.NAME "comment"{preview}(Kind_N"parameter comment",Kind_N(value:comment,...)"parameter comment")-TYPE.Icon
// No spaces outside the quotes and the braces. The preview shows each parameter's value in place of its name.
// Parameter kinds: In8, In16 (number), RIn/ROut (number variable), SIn/SOut (string variable),
// MemIn/MemOut (global string), RegMemIn/RegMemOut (global number), RegMemVectIn/RegMemVectOut (global number vector),
// StringMemVectIn/StringMemVectOut (global string vector), J16 (state), InMem16/InRegMem16 (initial value of a global)
// Types: VARIABLE, VARIABLE_GLOBAL (global state only), OUTPUT, JUMP, STATE (main state, global state only)

#define GOTO 1
#define LOAD_CONST_REGISTER 2
#define STORE_NUMBER 3
#define LOAD_NUMBER 4
#define STORE_NUMBER_VECTOR 5
#define LOAD_NUMBER_VECTOR 6
#define JUMP_IF_EQUAL 7
#define STORE_STRING 8
#define LOAD_STRING 9
#define STORE_STRING_VECTOR 10
#define LOAD_STRING_VECTOR 11
#define SET_OUTPUT 12
#define JUMP_IF_INPUT 13
#define SEND_SMS 14

#define GROUP.VARIABLES "Variables"
#define GROUP.STATES "States"
#define GROUP.IO "Inputs and outputs"
#define GROUP.NUMBERS "Numbers"
#define GROUP.STRINGS "Strings"
#define GROUP.GSM "GSM"

#define COMMAND.VARIABLES.number "Number variable"{Name: In16_1}(In16_1"Variable name")-VARIABLE.NumbersIcon
#define COMMAND.VARIABLES.string "String variable"{Name: In16_1}(In16_1"Variable name")-VARIABLE.StringIcon
#define COMMAND.VARIABLES.number_mem "Global number"{In16_1 = InRegMem16_2}(In16_1"Variable name",InRegMem16_2"Initial value")-VARIABLE_GLOBAL.NumbersGlobalIcon
#define COMMAND.VARIABLES.string_mem "Global string"{In16_1 = InMem16_2}(In16_1"Variable name",InMem16_2"Initial text")-VARIABLE_GLOBAL.StringGlobalIcon
#define COMMAND.VARIABLES.number_mem_vector "Global number vector"{In16_1[In16_2]}(In16_1"Vector name",In16_2"Vector length")-VARIABLE_GLOBAL.NumbersVectorGlobalIcon
#define COMMAND.VARIABLES.string_mem_vector "Global string vector"{In16_1[In16_2]}(In16_1"Vector name",In16_2"Vector length")-VARIABLE_GLOBAL.StringVectorGlobalIcon

#define COMMAND.STATES.GOTO "Main state"{Start from J16_1}(J16_1"State to start from")-STATE.SetMainState

#define COMMAND.IO.SET_OUTPUT "Set output"{Output In8_1 = In8_2}(In8_1"Output number",In8_2(0:Off,1:On)"Output level")-OUTPUT.NewOutput
#define COMMAND.IO.JUMP_IF_INPUT "Jump on input"{If input In8_1 is on go to J16_2<br>else go to J16_3}(In8_1(1:Input1,2:Input2)"Input",J16_2"State when the input is on",J16_3"State when the input is off")-JUMP.NewJump

#define COMMAND.NUMBERS.LOAD_CONST_REGISTER "Set number"{ROut_1 = In16_2}(ROut_1"Number variable",In16_2"Value")-OUTPUT.NumbersIcon
#define COMMAND.NUMBERS.STORE_NUMBER "Store number"{RegMemOut_2 = RIn_1}(RIn_1"Number variable",RegMemOut_2"Global number")-OUTPUT.NumbersGlobalIcon
#define COMMAND.NUMBERS.LOAD_NUMBER "Load number"{ROut_2 = RegMemIn_1}(RegMemIn_1"Global number",ROut_2"Number variable")-OUTPUT.NumbersGlobalIcon
#define COMMAND.NUMBERS.STORE_NUMBER_VECTOR "Store number in vector"{RegMemVectOut_3[RIn_2] = RIn_1}(RIn_1"Number variable",RIn_2"Vector position",RegMemVectOut_3"Global number vector")-OUTPUT.NumbersVectorGlobalIcon
#define COMMAND.NUMBERS.LOAD_NUMBER_VECTOR "Load number from vector"{ROut_3 = RegMemVectIn_1[RIn_2]}(RegMemVectIn_1"Global number vector",RIn_2"Vector position",ROut_3"Number variable")-OUTPUT.NumbersVectorGlobalIcon
#define COMMAND.NUMBERS.JUMP_IF_EQUAL "Jump if equal"{If RIn_1 = In16_2 go to J16_3}(RIn_1"Number variable",In16_2"Value",J16_3"State to go to")-JUMP.NewJump

#define COMMAND.STRINGS.STORE_STRING "Store string"{MemOut_2 = SIn_1}(SIn_1"String variable",MemOut_2"Global string")-OUTPUT.StringGlobalIcon
#define COMMAND.STRINGS.LOAD_STRING "Load string"{SOut_2 = MemIn_1}(MemIn_1"Global string",SOut_2"String variable")-OUTPUT.StringGlobalIcon
#define COMMAND.STRINGS.STORE_STRING_VECTOR "Store string in vector"{StringMemVectOut_3[RIn_2] = SIn_1}(SIn_1"String variable",RIn_2"Vector position",StringMemVectOut_3"Global string vector")-OUTPUT.StringVectorGlobalIcon
#define COMMAND.STRINGS.LOAD_STRING_VECTOR "Load string from vector"{SOut_3 = StringMemVectIn_1[RIn_2]}(StringMemVectIn_1"Global string vector",RIn_2"Vector position",SOut_3"String variable")-OUTPUT.StringVectorGlobalIcon

#define COMMAND.GSM.SEND_SMS "Send SMS"{Send SIn_2 to SIn_1}(SIn_1"Phone number",SIn_2"Message text")-OUTPUT.GSM
