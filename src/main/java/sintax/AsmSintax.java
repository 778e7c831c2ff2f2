/*
 * Holds the fixed text of the assembly the compiler emits: instruction mnemonics first, then the
 * keywords used in class, method and package declarations. Fields declared final keep their value,
 * while the others are plain static fields that any code can reassign, after which every reader
 * gets the new text.
 */
package sintax;

/**
 * @class AsmSintax Sintáxis del código Assembly
 * 
 */
public class AsmSintax {
	/** Sintáxis de instrucciones **/
	public static String INST_ADD = "add";
	public static String INST_OR = "or";
	public static String INST_XOR = "xor";
	public static String INST_NOT = "not";
	public static String INST_SUB = "sub";
	public static String INST_MUL = "mul";
	public static String INST_AND = "and";
	public static String INST_DIV = "div";
	public static String INST_REMAINDER = "remainder";
	/**
	 * Several mnemonics differ from their field names: rotatel and rotater here, return for
	 * INST_RET and chkcast for INST_CHECKCAST.
	 */
	public static String INST_ROTATE_LEFT = "rotatel";
	public static String INST_ROTATE_RIGHT = "rotater";
	public static String INST_CPYVAL = "cpyval";
	public static String INST_MOVLR = "movlr";
	public static String INST_MOVPRP = "movprp";
	public static String INST_MOVP = "movp";
	public static String INST_MOVLA = "movla";
	public static String INST_CALL = "call";
	public static String INST_CALLN = "calln";
	public static String INST_CALLS = "calls";
	public static String INST_CALLSN = "callsn";
	public static String INST_READRETP = "readretp";
	public static String INST_READVALRETP = "readvalretp";
	public static String INST_CLEARRP = "clearrp";
	public static String INST_PUSHPARAM = "pushparam";
	public static String INST_PUSHSTATICPARAM = "pushstaticparam";
	/**
	 * Same text as WORD_NEW below, so the instruction and the keyword cannot be told apart by
	 * their string alone.
	 */
	public static String INST_NEW = "new";
	public static String INST_INH = "inh";
	public static String INST_CMPEQ = "cmpeq";
	public static String INST_CMPGT = "cmpgt";
	public static String INST_CMPLT = "cmplt";
	public static String INST_CMPNEQ = "cmpneq";
	public static String INST_ISNULL = "isnull";
	public static String INST_INSTANCEOF = "instanceof";
	public static String INST_BIFFALSE = "biffalse";
	public static String INST_BIFTRUE = "biftrue";
	public static String INST_GOTO = "goto";
	public static String INST_RET = "return";
	public static String INST_DELHEAP = "delheap";
	public static String INST_NEWARRAY = "newarray";
	public static String INST_MOVPA = "movpa";
	public static String INST_CPYVALPA = "cpyvalpa";
	public static String INST_MOVAP = "movap";
	public static String INST_CPYVALAP = "cpyvalap";
	public static String INST_REDIMM = "redimm";
	public static String INST_CPYVALOFF = "cpyvaloff";
	public static String INST_TRY = "try";
	public static String INST_CATCH = "catch";
	public static String INST_ENDTRY = "endtry";
	public static String INST_READEX = "readex";
	public static String INST_RAISE = "raise";
	/**
	 * From here to the end of the instruction list, every field is final.
	 */
	public static final String INST_PASIZE = "pasize";
	public static final String INST_BASIZE = "basize";
	public static final String INST_ADDVALARRAY = "addvalarray";
	public static final String INST_ADDPARRAY = "addparray";
	public static final String INST_REDIMMA = "redimma";
	public static final String INST_CMPEQP = "cmpeqp";
	public static final String INST_CMPNEQP = "cmpneqp";
	public static final String INST_REDIMMVALA = "redimmvala";
	public static final String INST_CHECKCAST = "chkcast";
	public static final String INST_FILTERS = "filters";
	/** Sintáxis de palavras partidas **/
	public static final String WORD_INHERIT = "inherits";
	/**
	 * WORD_INHERIT and the words down to WORD_OVERRIDE, as well as native, using, library, package
	 * and new, hold the same text as the constants of the same names in HighLevelSintax.
	 */
	public static final String WORD_IMPLEMENTS = "implements";
	public static final String WORD_INTERFACE = "interface";
	public static final String WORD_METHOD = "meth";
	public static final String WORD_STATIC = "static";
	public static final String WORD_CLASS = "class";
	public static final String WORD_OVERRIDE = "override";
	public static String WORD_NEW = "new";
	/** Sintáxis de palavras unidas **/
	public static final String WORD_NATIVE = "native";
	public static final String WORD_USING = "using";
	public static final String WORD_LIBRARY = "library";
	public static final String WORD_PACKAGE = "package";
	public static String WORD_VAR = "var";
	/**
	 * The only value here with punctuation: the dollar sign and the trailing colon are part of the
	 * constant itself.
	 */
	public static final String WORD_LINE = "$line:";
}
