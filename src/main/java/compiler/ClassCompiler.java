/*
 * Builds a class or interface description from a source file read one line at a time: the header
 * line, attributes, `using` lines and method headers update that description, and other non-blank
 * lines become code of the method declared last. Call initCompileClass to reset the per-file
 * state, and call setClassName with the expected name before the header line arrives, because the
 * header word is compared with it. analizeLine splits each line with a LexicalAnalyzer and moves
 * the status field from unknown to class or interface, then to a method status at each method
 * header. Afterwards getClassInfo returns the built class, and getStrLibFile returns the
 * declaration lines collected in library mode.
 */
package compiler;

import entities.CompileError;
import entities.Method;

import sintax.HighLevelSintax;

/**
 * Class responsible to compile a class
 *
 *
 */
public class ClassCompiler {

    /**
     * Values of the status field; analizeLine uses them to decide which kinds of line are allowed
     * next.
     */
    public static final int STATUS_UNKNOW = 0;
    public static final int STATUS_CLASS = 1;
    public static final int STATUS_LOCAL_METHOD = 2;
    public static final int STATUS_STATIC_METHOD = 3;
    public static final int STATUS_INTERFACE = 4;
    /**
     * Expected class name; it is not cleared by initCompileClass, so it stays set until
     * setClassName is called again.
     */
    private String className;
    /**
     * Stays null until a class or interface header line has been accepted.
     */
    private entities.Class actualClass;
    /**
     * Method opened by the most recent method header; later plain lines are added to it as code.
     */
    private Method actualMethod;
    private int status;
    /**
     * Counts every line given to analizeLine, blank ones included, so error positions match the
     * source file.
     */
    private int lineNumber;
    private String fileName;
    private boolean flagLib;
    /**
     * Collects the declaration lines for the library file, each ending in a newline; it is only
     * written when flagLib is set.
     */
    private StringBuilder strLibFile;
    private String packageName;
    private LexicalAnalyzer lex;

    /**
     * init config to prepare to compile the uncompiled class
     */
    public void initCompileClass(String filename, boolean flagLib, String packageName) {
        // Resets the per-file state so one instance can compile several files in turn.
        status = STATUS_UNKNOW;
        lineNumber = 0;
        actualClass = null;
        actualMethod = null;
        this.fileName = filename;
        this.packageName = packageName;
        this.flagLib = flagLib;
        // The buffer is created only in library mode, so getStrLibFile returns null otherwise.
        if (flagLib) {
            strLibFile = new StringBuilder();
        } else {
            strLibFile = null;
        }
        this.lex = new LexicalAnalyzer();
    }

    /**
     * Method responsible for the compilation of each line
     *
     * @param line is the line that will be compiled
     * @throws CompileError on a syntax error in the line
     */
    public void analizeLine(String line) throws CompileError {
        boolean reservedWord = false; // set when the line is a declaration rather than method code
        lineNumber++;
        String[] parts = lex.analizeLine(line);
        // The filtered text from the analyzer replaces the raw line, so both method code and
        // library text are stored in filtered form.
        line = lex.getFilteredLine();
        // Before the class or interface line only "using" lines and blank lines may come.
        if (status == STATUS_UNKNOW && !parts[0].equals("class") && !parts[0].equals("interface")
                && !parts[0].equals("using") && !parts[0].equals("")) {
            throw new CompileError(lineNumber, "Sintax error in class definition ", fileName);
        }
        if (parts[0].equals("class")) {
            reservedWord = true; //need to be added in library file
            if (status != STATUS_UNKNOW) {
                throw new CompileError(lineNumber, "Reserved word:class", fileName);
            }
            status = STATUS_CLASS;
            // Length 3 is rejected because a trailing inherits or implements has no name after it.
            // For example, "class Dog" passes, while "class Dog inherits" fails. The second word
            // must also start in upper case and equal className.
            if (parts.length <= 1 || parts.length == 3
                    || !HighLevelSintax.startsWithUpperCase(parts[1])
                    || !parts[1].equals(className)) {
                throw new CompileError(lineNumber, "Sintax error in class definition ", fileName);
            }
            actualClass = new entities.Class();
            actualClass.setName(className);
            actualClass.setPackageName(packageName);
            if (parts.length >= 4) { // must check about inherit and implement
                if (!parts[2].equals("inherits") && !parts[2].equals("implements")) {
                    throw new CompileError(lineNumber,
                            "Sintax error in class definition :" + parts[2] + " unknown ", fileName);
                }

                // Example: "class Dog inherits Animal implements Pet Named" sets father Animal and
                // starts at word 4, so Pet and Named become interfaces. "class Dog implements Pet"
                // starts at word 2 instead.
                int startWord = 2; // from  this word should load the interfaces
                if (parts[2].equals("inherits")) {
                    // we have a inherit, the name will start in next word
                    actualClass.setFatherClassName(parts[3]);
                    actualClass.setFlagInherit(true);
                    startWord = 4;
                }
                loadInterfaces(parts, startWord, lineNumber, fileName);
            }
        }
        // An interface header is checked like a class header, but no words after the name are
        // read.
        if (parts[0].equals("interface")) {
            reservedWord = true; //need to be added in library file
            if (status != STATUS_UNKNOW) {
                throw new CompileError(lineNumber, "Reserved word:interface", fileName);
            }
            status = STATUS_INTERFACE;
            actualClass = new entities.Class();
            actualClass.setName(className);
            actualClass.setPackageName(packageName);
            actualClass.setInterface(true);
            if (parts.length <= 1 || parts.length == 3
                    || !HighLevelSintax.startsWithUpperCase(parts[1])
                    || !parts[1].equals(className)) {
                throw new CompileError(lineNumber, "Sintax error in interface definition ", fileName);
            }
        }
        // Attributes are only taken while status is still class, that is, before the first method
        // header. After that, an "att" line is not a declaration and is added to the current
        // method as code. The expected form is "att Type name", with a lower-case name; a type
        // ending in "[]" marks an array.
        if (parts[0].equals("att") && status == STATUS_CLASS) {
            if (actualClass.isInterface()) {
                throw new CompileError(lineNumber, "Forbidden word in interface ", fileName);
            }
            reservedWord = true; //need to be added in library file
            if (parts.length != 3) {
                throw new CompileError(lineNumber, "Sintax error in object definition ", fileName);
            }
            if (!HighLevelSintax.startsWithLowerCase(parts[2])) {
                throw new CompileError(lineNumber,
                        "Sintax error in object definition :" + parts[2], fileName);
            }
            entities.Object o = new entities.Object();
            o.setFlagIsParam(false);
            o.setTypeName(parts[1]);
            o.setName(parts[2]);
            if (parts[1].endsWith("[]")) {
                o.setFlagObjArray(true);
            } else {
                o.setFlagObjArray(false);
            }
            if (parts[1].endsWith("[]")) {
                actualClass.addAttribute(o, true);
            } else {
                actualClass.addAttribute(o, false);
            }
        }
        // While a method is open, a "using" line is not handled here and becomes method code.
        if (parts[0].equals("using") && (status != STATUS_LOCAL_METHOD)
                && (status != STATUS_STATIC_METHOD)) {
            reservedWord = true; //need to be added in library file
            if (parts.length != 3) {
                throw new CompileError(lineNumber, "Sintax error in class definition ", fileName);
            }
            if (!parts[1].equals("library") && !parts[1].equals("package")) {
                throw new CompileError(lineNumber, "'library' expected ", fileName);
            }
            // Library and package names are only recorded after the header. A library is allowed
            // once and only in a class. A package name is rejected when addImportedPackageName
            // returns false for a repeat.
            if (status == STATUS_CLASS || status == STATUS_INTERFACE) {
                if (parts[2].equals("")) {
                    throw new CompileError(lineNumber, "Library name missing ", fileName);
                }
                if (parts[1].equals("library")) {
                    if (status == STATUS_INTERFACE) {
                        throw new CompileError(lineNumber, "Reserved word:library", fileName);
                    }
                    if (actualClass.getLibraryName() != null) {
                        throw new CompileError(lineNumber, "Library already defined ", fileName);
                    }
                    actualClass.setLibraryName(parts[2]);
                } else {
                    if (!actualClass.addImportedPackageName(parts[2])) {
                        throw new CompileError(lineNumber, "Package already defined", fileName);
                    }
                }
            } else {
                throw new CompileError(lineNumber, "Reserved word:using", fileName);
            }
        }
        // Form: "meth Ret name" followed by pairs of argument type and name, so the word count
        // must be odd and at least 3. For example, "meth Int add Int a Int b" has 7 words.
        if (parts[0].equals("meth")) {
            reservedWord = true; //need to be added in library file
            if (parts.length < 3 || (parts.length & 1) == 0) {
                throw new CompileError(lineNumber, "Sintax error in method definition ", fileName);
            }
            HighLevelSintax.checkMethodNameSintax(parts[2], className, lineNumber, fileName);
            status = STATUS_LOCAL_METHOD;
            actualMethod = new Method();
            actualMethod.setStaticMethod(false);
            actualMethod.setFlagOverriden(false);
            actualMethod.setNativeMethod(false);
            loadMethodinfo(parts, 0);
            if (!actualClass.addMethod(actualMethod)) {
                throw new CompileError(lineNumber,
                        "Repeated method definition  '" + actualMethod.getName() + "'", fileName);
            }
        }
        // With the leading "override" the word count becomes even; for example, "override meth Int
        // get" has 4 words. loadMethodinfo is called with offset 1 to skip that extra word.
        if (parts[0].equals("override")) {
            if (actualClass.isInterface()) {
                throw new CompileError(lineNumber, "Forbidden word in interface ", fileName);
            }
            reservedWord = true; //need to be added in library file
            if (parts.length < 4 || (parts.length & 1) == 1 || !parts[1].equals("meth")) {
                throw new CompileError(lineNumber, "Sintax error in method definition ", fileName);
            }
            HighLevelSintax.checkMethodNameSintax(parts[3], className, lineNumber, fileName);
            status = STATUS_LOCAL_METHOD;
            actualMethod = new Method();
            actualMethod.setStaticMethod(false);
            actualMethod.setFlagOverriden(true);
            actualMethod.setNativeMethod(false);
            loadMethodinfo(parts, 1);
            if (!actualClass.addMethod(actualMethod)) {
                throw new CompileError(lineNumber,
                        "Repeated method definition  '" + actualMethod.getName() + "'", fileName);
            }
        }
        // Same layout as override, but the method is flagged native instead of overridden.
        if (parts[0].equals("native")) {
            if (actualClass.isInterface()) {
                throw new CompileError(lineNumber, "Forbidden word in interface ", fileName);
            }
            reservedWord = true; //need to be added in library file
            if (parts.length < 4 || (parts.length & 1) == 1 || !parts[1].equals("meth")) {
                throw new CompileError(lineNumber, "Sintax error in method definition ", fileName);
            }
            HighLevelSintax.checkMethodNameSintax(parts[3], className, lineNumber, fileName);
            status = STATUS_LOCAL_METHOD;
            actualMethod = new Method();
            actualMethod.setStaticMethod(false);
            actualMethod.setFlagOverriden(false);
            actualMethod.setNativeMethod(true);
            loadMethodinfo(parts, 1);
            if (!actualClass.addMethod(actualMethod)) {
                throw new CompileError(lineNumber,
                        "Repeated method definition  '" + actualMethod.getName() + "'", fileName);
            }
        }
        if (parts[0].equals("static")) {
            if (actualClass.isInterface()) {
                throw new CompileError(lineNumber, "Forbidden word in interface ", fileName);
            }
            reservedWord = true; //need to be added in library file
            if (parts.length == 1) {
                throw new CompileError(lineNumber, "Reserved word:static", fileName);
            }
            // "static att Type name" must have exactly 4 words and is accepted only before the
            // first method header.
            if (parts[1].equals("att")) {
                if (status != STATUS_CLASS) {
                    throw new CompileError(lineNumber, "Static only for class attribute", fileName);
                }
                if (parts.length != 4) {
                    throw new CompileError(lineNumber, "Sintax error in object definition ", fileName);
                }
                if (!HighLevelSintax.startsWithLowerCase(parts[3])) {
                    throw new CompileError(lineNumber,
                            "Sintax error in object definition :" + parts[3], fileName);
                }
                entities.Object o = new entities.Object();
                o.setFlagIsParam(false);
                o.setTypeName(parts[2]);
                o.setName(parts[3]);
                if (parts[2].endsWith("[]")) {
                    actualClass.addStaticAttribute(o, true);
                } else {
                    actualClass.addStaticAttribute(o, false);
                }
            } else if (parts[1].equals("meth")) {
                // Here the status becomes the static-method status, and the method flags are set
                // before the length check that may reject the line.
                status = STATUS_STATIC_METHOD;
                actualMethod = new Method();
                actualMethod.setStaticMethod(true);
                actualMethod.setFlagOverriden(false);
                if (parts.length < 4 || (parts.length & 1) == 1) {
                    throw new CompileError(lineNumber, "Sintax error in method definition ", fileName);
                }
                HighLevelSintax.checkMethodNameSintax(parts[3], className, lineNumber, fileName);
                loadMethodinfo(parts, 1);

                if (!actualClass.addMethod(actualMethod)) {
                    throw new CompileError(lineNumber,
                            "Repeated method definition  '" + actualMethod.getName() + "'", fileName);
                }
            } else if (parts[1].equals("native")) {
                if (actualClass.isInterface()) {
                    throw new CompileError(lineNumber, "Forbidden word in interface ", fileName);
                }
                reservedWord = true; //need to be added in library file
                // "static native meth Ret name" plus argument pairs gives an odd count of at least
                // 5, read with offset 2. The status is set to the local-method status even though
                // the method is flagged static.
                if (parts.length < 5 || (parts.length & 1) == 0 || !parts[2].equals("meth")) {
                    throw new CompileError(lineNumber, "Sintax error in method definition ", fileName);
                }
                HighLevelSintax.checkMethodNameSintax(parts[4], className, lineNumber, fileName);
                status = STATUS_LOCAL_METHOD;
                actualMethod = new Method();
                actualMethod.setStaticMethod(true);
                actualMethod.setFlagOverriden(false);
                actualMethod.setNativeMethod(true);
                loadMethodinfo(parts, 2);
                if (!actualClass.addMethod(actualMethod)) {
                    throw new CompileError(lineNumber,
                            "Repeated method definition  '" + actualMethod.getName() + "'", fileName);
                }
            } else {
                throw new CompileError(lineNumber, "Reserved word:static", fileName);
            }
        }
        // Lines that are not declarations are handled here. Blank lines are skipped. Inside an
        // interface, or in a class before any method header, such lines are errors. Otherwise the
        // line is stored with its line number in the open method, native ones included.
        if (!reservedWord) {
            if (parts.length == 1 && parts[0].equals("")) {
                return;
            }
            if (actualClass.isInterface()) {
                throw new CompileError(lineNumber, "Forbidden word in interface ", fileName);
            }
            if (this.status == STATUS_CLASS) {
                throw new CompileError(lineNumber, "Sintax error in class definition ", fileName);
            }
            if (actualMethod != null) {
                actualMethod.addCode(line, lineNumber);
            }
        } else if (flagLib) {
            strLibFile.append(line);
            strLibFile.append("\n");
        }
    }

    /**
     * Load method info by line
     *
     * @param parts words of the method declaration; after the offset come the
     * return type, the method name and then pairs of argument type and name
     *
     * @param offset 0 = method, 1 = override, native or static, 2 = static native
     */
    private void loadMethodinfo(String[] parts, int offset) {
        // Example with offset 1: in "override meth Int add Int a" the return type is word 2, the
        // name is word 3, and arguments start at word 4. Each loop pass reads a type and a name,
        // moving i by two. The parity checks in analizeLine leave an even number of words after
        // the name, so the name index stays in range.
        actualMethod.setReturnTypeName(parts[1 + offset]);
        actualMethod.setName(parts[2 + offset]);
        for (int i = 3 + offset; i < parts.length;) {
            entities.Object o = new entities.Object();
            o.setFlagIsParam(true);
            o.setTypeName(parts[i]);
            if (parts[i].endsWith("[]")) {
                o.setFlagObjArray(true);
            } else {
                o.setFlagObjArray(false);
            }
            i++;

            o.setName(parts[i]);
            i++;
            actualMethod.addArg(o);
        }
    }

    /**
     * Set name of actual class
     *
     * @param className name of class
     */
    public void setClassName(String className) {
        // Must be called before the header line, since analizeLine rejects a header whose name
        // differs from this value.
        this.className = className;
    }

    /**
     * Get class compiled
     *
     * @return class compiled
     */
    public entities.Class getClassInfo() {
        // Returns null if no class or interface header has been accepted since the last
        // initCompileClass.
        return actualClass;
    }

    /**
     * Load Interfaces names
     */
    private void loadInterfaces(String[] parts, int startWord, int line, String fileName) throws CompileError {
        // Nothing is added when no word exists at startWord, or when that word is not
        // "implements". For example, "class Dog inherits Animal implements" yields no interfaces.
        // Any exception from addInterfaceName is reported as a CompileError at the given line.
        try {
            if (parts.length <= startWord) {
                return;
            }
            if (parts[startWord].equals("implements")) {
                for (int i = startWord + 1; i < parts.length; i++) {
                    actualClass.addInterfaceName(parts[i]);
                }
                return;
            }
            return;
        } catch (Exception e) {
            throw new CompileError(line, "Sintax error in interface definition ", fileName);
        }
    }

    /**
     * Get the library file that is compiled
     *
     * @return string containing the library file-> null if flagLib is false
     */
    public String getStrLibFile() {
        // This is null unless the last initCompileClass call had flagLib set.
        if (strLibFile == null) {
            return null;
        }
        // Builds a new string from the buffer on each call, so it reflects every declaration line
        // appended so far.
        return strLibFile.toString();
    }

}
