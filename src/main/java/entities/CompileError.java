/*
 * Checked exception for a compile error tied to a file and a line number. The message constants
 * let callers pass a standard text, often with a name appended after the trailing space.
 * getMessage combines file, line and message into one report line.
 */
package entities;

public class CompileError extends Exception {
	/**
	 * Shared texts for the msgError argument; most end with a space so an identifier can be
	 * concatenated directly, for example ERROR_MSG_UNKNOWN_CLASS + "Foo".
	 */
	public static final String ERROR_MSG_INVALID_PARAMS_INST = "Invalid params in instruction";
	public static final String ERROR_MSG_RESERVED_WORD = "Reserved word";
	public static final String ERROR_MSG_LABEL_OUTSIDE_METHOD = "Label outside method";
	public static final String ERROR_MSG_STATIC_ONLY_FOR_CLASS = "Static only for class attribute";
	public static final String ERROR_MSG_VAR_DEFINITION = "Sintax error in object definition ";
	public static final String ERROR_MSG_METH_DEFINITION = "Sintax error in method definition ";
	public static final String ERROR_MSG_CLASS_DEFINITION = "Sintax error in class definition ";
	public static final String ERROR_MSG_UNKNOWN_OBJ = "Unknown object ";
	public static final String ERROR_MSG_UNKNOWN_CLASS = "Unknown class ";
	public static final String ERROR_MSG_UNKNOWN_METH = "Unknown method ";
	public static final String ERROR_MSG_UNKNOWN_INTERFACE = "Unknown interface ";
	public static final String ERROR_MSG_FORBIDDEN_IN_INTERFACE = "Forbidden word in interface ";
	public static final String ERROR_MSG_INTERFACE_DEFINITION = "Sintax error in interface definition ";
	public static final String ERROR_MSG_UNIMPLEMENTED_METHOD = "Unimplemented Method ";
	public static final String ERROR_MSG_CONSTRUCTOR_VOID = "Constructor must return void ";
	public static final String ERROR_MSG_CONSTRUCTOR_MISSING = "Constructor missing in class ";
	public static final String ERROR_MSG_REPEATED_METH_DEFINITION = "Repeated method definition ";
	public static final String ERROR_MSG_LIBRARY_ALREADY_DEFINED = "Library already defined ";
	public static final String ERROR_MSG_LIBRARY_NAME_MISSING = "Library name missing ";
    public static final String ERROR_MSG_LIBRARY_EXPECTED = "'library' expected ";
    public static final String ERROR_MSG_INVALID_PACKAGE = "Invalid Package ";
    public static final String ERROR_MSG_PACKAGE_ALREADY_DEFINED = "Package already defined";
    public static final String ERROR_MSG_INVALID_STRING = "Invalid String format ";
    public static final String ERROR_MSG_INVALID_LITERAL_ARRAY = "Invalid Literal value in array definition ";
    public static final String ERROR_MSG_INTEGER_TYPE = "Integer type ";
    public static final String ERROR_MSG_INVALID_CHAR = "Invalid Char format ";
    public static final String ERROR_MSG_PRIMITIVE_ITEM_EXPECTED = "Primitive Item";
    public static final String ERROR_MSG_ARRAY_TYPE_EXPECTED = "Array type";
    public static final String ERROR_MSG_COLLECTION_MUST_IMPLEMENT_ITERABLE = "Object must implement Iterable interface";
    public static final String ERROR_MSG_INVALID_CASTING = "Invalid casting ";
    public static final String ERROR_MSG_METH_DEFINITION_FOR_FILTER_MAP = "Error in method definition for a Filter/Map";
	private static final long serialVersionUID = 1L;

    /**
     * Zero means no line is known and is left out of the message.
     */
    private int lineNumber;
    private String msgError;
    private String fileName;

    /**
     * Stores values through the public setters, which can also change them after construction.
     */
    public CompileError(int lineNumber, String msgError, String fileName) {
        this.setLineNumber(lineNumber);
        this.setMsgError(msgError);
        this.setFileName(fileName);
    }

    /**
     * Kept private, so outside code reads the message only through getMessage.
     */
    private String getMsgError() {
        return msgError;
    }

    public void setMsgError(String msgError) {
        this.msgError = msgError;
    }

    private int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    @Override
	public String getMessage() {
        String msg = "";
        msg = "ERROR <" + getFileName() + ">";
        if (getLineNumber() != 0) {
            msg += (" line:" + getLineNumber());
        }
        msg += (" " + getMsgError());
        return msg;
	}

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

}
