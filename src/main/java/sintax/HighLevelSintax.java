/*
 * Defines the keyword and symbol text of the high-level source language, grouped into control
 * statements, operators, comments, class declarations, built-in classes and methods, and built-in
 * packages, plus name checks. startsWithUpperCase and startsWithLowerCase each compile their
 * regular expression on first use and keep it in a static field. checkMethodNameSintax uses them
 * to require an upper-case first letter for constructors, meaning names equal to their class, and
 * a lower-case one for every other method, throwing CompileError otherwise.
 */
package sintax;

import entities.CompileError;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @class HighLevelSintax Sintaxis de compilador de alto nivel
 * 
 */
public class HighLevelSintax {

	/** Sintaxis de Sentencias de Control **/
	public static final String WORD_IF = "if";
	public static final String WORD_ELSE = "else";
	public static final String WORD_ENDIF = "endif";
	public static final String WORD_WHILE = "while";
	public static final String WORD_ENDWHILE = "endwhile";
	public static final String WORD_BROKEN = "broken";
	public static final String WORD_ASM = "asm";
	public static final String WORD_ENDASM = "endasm";
	/**
	 * Shares ';' with WORD_FOR_TERM_SEPARTOR, and WORD_FOR_END_SEPARATOR shares ':' with
	 * WORD_2DOT, so the string alone does not say which one is meant.
	 */
	public static final String WORD_ASM_LINE_TERMINATOR = ";";
	public static final String WORD_FOR = "for";
	public static final String WORD_FOREACH = "foreach";
	public static final String WORD_FOR_TERM_SEPARTOR = ";";
	public static final String WORD_FOR_END_SEPARATOR = ":";
	public static final String WORD_FOR_ARG_SEPARATOR = ",";
	public static final String WORD_ENDFOR = "endfor";
	public static final String WORD_TRY = "try";
	public static final String WORD_CATCH = "catch";
	public static final String WORD_IN = "in";
	public static final String WORD_ENDTRY = "endtry";
	public static final String WORD_RAISE = "raise";
	public static final String WORD_BREAK = "break";
	public static final String WORD_RETURN = "return";
	public static final String WORD_CONTINUE = "continue";

	/** Sintaxis operadores **/
	public static final String WORD_TRUE = "true";
	public static final String WORD_FALSE = "false";
	public static final String WORD_NULL = "null";
	public static final String WORD_PLUS = "+";
	public static final String WORD_MINUS = "-";
	public static final String WORD_MUL = "*";
	public static final String WORD_DIV = "/";
	public static final String WORD_REMAINDER = "%";
	/**
	 * Both rotate-left parts are '<' and both rotate-right parts are '>', the same text as
	 * WORD_BOOL_LT and WORD_BOOL_GT.
	 */
	public static final String WORD_ROTATE_LEFT1 = "<";
	public static final String WORD_ROTATE_LEFT2 = "<";
	public static final String WORD_ROTATE_RIGHT1 = ">";
	public static final String WORD_ROTATE_RIGHT2 = ">";
	/**
	 * Upper-case OR, NOT and AND differ from WORD_BOOL_OR, WORD_BOOL_NOT and WORD_BOOL_AND only in
	 * letter case.
	 */
	public static final String WORD_LOGIC_OR = "OR";
	public static final String WORD_LOGIC_NOT = "NOT";
	public static final String WORD_LOGIC_AND = "AND";
	public static final String WORD_LOGIC_XOR = "XOR";
	public static final String WORD_ASIGN_EQUAL = "=";
	public static final String WORD_DOUBLE_QUOTATION = "\"";
	public static final String WORD_SINGLE_QUOTATION = "'";
	public static final String WORD_OPEN_PAR = "(";
	public static final String WORD_CLOSE_PAR = ")";
	/**
	 * WORD_OPEN_BRA and WORD_OPEN_ARRAY are both '[', and their closing pair are both ']'.
	 */
	public static final String WORD_OPEN_BRA = "[";
	public static final String WORD_CLOSE_BRA = "]";
	public static final String WORD_OPEN_ARRAY = "[";
	public static final String WORD_CLOSE_ARRAY = "]";
	public static final String WORD_OPEN_BRACE = "{";
	public static final String WORD_CLOSE_BRACE = "}";
	public static final String WORD_LITERAL_ARRAY_SEPARATOR = ",";
	public static final String WORD_DOT = ".";
	public static final String WORD_2DOT = ":";
	public static final String WORD_THIS = "this";
	public static final String WORD_SUPER = "super";
	/**
	 * Equality is the doubled '==', distinct from the single '=' of assignment, and inequality is
	 * written '#'.
	 */
	public static final String WORD_BOOL_EQUAL = "==";
	public static final String WORD_BOOL_GT = ">";
	public static final String WORD_BOOL_LT = "<";
	public static final String WORD_BOOL_DIFFERENT = "#";
	public static final String WORD_BOOL_INSTANCEOF = "instanceof";
	public static final String WORD_BOOL_OR = "or";
	public static final String WORD_BOOL_AND = "and";
	public static final String WORD_BOOL_NOT = "not";
	public static final String WORD_NEW = "new";

	/** Sintaxis de comentarios **/
	public static final String WORD_COMMENT = "//";
	public static final String WORD_MULTILINE_START_COMMENT = "/*";
	public static final String WORD_MULTILINE_END_COMMENT = "*/";

	/** Sintaxis de clases **/
	public static final String WORD_CLASS = "class";
	public static final String WORD_INHERIT = "inherits";
	public static final String WORD_IMPLEMENTS = "implements";
	public static final String WORD_INTERFACE = "interface";
	public static final String WORD_METHOD = "meth";
	public static final String WORD_STATIC = "static";
	public static final String WORD_ATT = "att";
	public static final String WORD_OVERRIDE = "override";
	public static final String WORD_VOID = "void";
	public static final String WORD_NATIVE = "native";
	public static final String WORD_USING = "using";
	public static final String WORD_LIBRARY = "library";
	public static final String WORD_PACKAGE = "package";
	public static final String WORD_AT = "@";

	/** Sintaxis de clases especiales (primitivas y genericas) **/
	public static final String WORD_CLASS_BYTE = "Byte";
	/**
	 * Sbyte and Sint start with a capital and continue in lower case, so like every class and
	 * interface name here they pass startsWithUpperCase.
	 */
	public static final String WORD_CLASS_SBYTE = "Sbyte";
	public static final String WORD_CLASS_INT = "Int";
	public static final String WORD_CLASS_SINT = "Sint";
	public static final String WORD_CLASS_FLOAT = "Float";
	public static final String WORD_CLASS_DOUBLE = "Double";
	public static final String WORD_CLASS_STRING = "String";
	public static final String WORD_CLASS_EXCEPTION = "Exception";
	public static final String WORD_CLASS_BYTEARRAY = "ByteArray";
	public static final String WORD_CLASS_GENERIC = "Generic";
	public static final String WORD_CLASS_ITERATOR = "Iterator";
	public static final String WORD_INTEFACE_ITERABLE = "Iterable";
	/**
	 * These method names start in lower case, which is the rule checkMethodNameSintax enforces for
	 * methods that are not constructors.
	 */
	public static final String WORD_METHOD_HASNEXT = "hasNext";
	public static final String WORD_METHOD_NEXT = "next";
	public static final String WORD_METHOD_ITERATOR = "iterator";
	public static final String WORD_METHOD_SIZE = "size";
	public static final String WORD_METHOD_REDIMM = "redimm";
	public static final String WORD_METHOD_ADD = "add";

	/** Packages especiales **/
	public static final String WORD_PACKAGE_PRIMITIVES = "primitives";
	public static final String WORD_PACKAGE_UTILS = "utils";
	public static final String WORD_PACKAGE_EXCEPTIONS = "exceptions";
	public static final String WORD_PACKAGE_COLLECTIONS = "collections";

	// Patrones para nombres
	private static Pattern upperCasePattern;
	/**
	 * Both patterns stay null until the first call of their check, which compiles and stores them
	 * for later calls.
	 */
	private static Pattern lowerCasePattern;

	public static boolean startsWithUpperCase(String string) {
		if (string == null) {
			return false;
		}
		if (upperCasePattern == null) {
			// matches() needs the whole string to fit: an upper-case ASCII letter followed only by
			// letters, digits or underscores. For example Main and Byte_2 pass, while main, _Main,
			// Main-x and the empty string fail; null already returned false above.
			upperCasePattern = Pattern.compile("^[A-Z](\\w*)");
		}
		Matcher m = upperCasePattern.matcher(string);
		if (m.matches()) {
			return true;
		}
		return false;
	}

	public static boolean startsWithLowerCase(String string) {
		if (string == null) {
			return false;
		}
		if (lowerCasePattern == null) {
			// Same rule with a lower-case first letter: next and my_var1 pass, while Next and 1st
			// fail.
			lowerCasePattern = Pattern.compile("^[a-z](\\w*)");
		}
		Matcher m = lowerCasePattern.matcher(string);
		if (m.matches()) {
			return true;
		}
		return false;
	}

	/**
	 * Controla que el nombre del metodo sea según corresponde, para constructor
	 * con mayúscula y para metodo normal con minúscula; si la sintaxis es
	 * incorrecta lanza CompileError.
	 * 
	 * @param methName
	 *            Nombre del metodo
	 * @param className
	 *            Nombre de la clase en la cual se define el metodo
	 * @param lineNumber
	 *            Número de línea del código
	 * @param fileName
	 *            Nombre del archivo que se está evaluando
	 * @throws CompileError
	 *             Compilation Error
	 */
	public static void checkMethodNameSintax(String methName, String className,
			int lineNumber, String fileName) throws CompileError {
		// Constructors are recognised only by a case-sensitive match with the class name. In class
		// Main, a method Main must start upper-case and passes, main is a plain method and passes
		// the lower-case check, and Run throws. In a class named main, a method main counts as a
		// constructor and throws. methName must not be null, since equals is called on it.
		if (methName.equals(className)) {
			if (!HighLevelSintax.startsWithUpperCase(methName)) {
				throw new CompileError(lineNumber,
						"Sintax error in method definition :" + methName,
						fileName);
			}
		} else {
			if (!HighLevelSintax.startsWithLowerCase(methName)) {
				// The message and line are the same in both branches, so the error does not say
				// which of the two rules was broken.
				throw new CompileError(lineNumber,
						"Sintax error in method definition :" + methName,
						fileName);
			}
		}
	}
}
