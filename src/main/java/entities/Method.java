/*
 * Model of one method: name, return type, static, native and overridden flags, argument list and
 * generated code text. Code lines are appended one at a time, each tagged with its line number
 * inside the method, and read back as a single string. equals compares signatures by name, return
 * type and argument types.
 */
package entities;

import java.util.ArrayList;
import java.util.Iterator;

import sintax.AsmSintax;

public class Method {
	private String name;
	private String returnTypeName;
	private boolean staticMethod;
	private boolean flagOverriden;
	private boolean nativeMethod;
	// values or types?
	private ArrayList<Object> argsArray;
	/**
	 * Grows through addCode only; getCode returns the accumulated text.
	 */
	private StringBuffer code;

	public Method() {
		argsArray = new ArrayList<Object>();
		code = new StringBuffer();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getReturnTypeName() {
		return returnTypeName;
	}

	public void setReturnTypeName(String returnTypeName) {
		this.returnTypeName = returnTypeName;
	}

	public boolean isStaticMethod() {
		return staticMethod;
	}

	public void setStaticMethod(boolean staticMethod) {
		this.staticMethod = staticMethod;
	}

	public ArrayList<Object> getArgsArray() {
		return argsArray;
	}

	public void setArgsArray(ArrayList<Object> argsArray) {
		this.argsArray = argsArray;
	}

	/**
	 * Any failure, such as an index out of range or a null list, is caught and turned into null,
	 * so callers cannot tell a bad index from a missing type name.
	 */
	public String getArgTypeNameByIndex(int argIndex) {
		try{
			return argsArray.get(argIndex).getTypeName();
		} catch(Exception ex) {
			return null;
		}
	}

	/**
	 * Guards against a null list set through setArgsArray and reports zero in that case.
	 */
	public int getNumberOfArgs() {
		if (argsArray == null)
			return 0;
		return argsArray.size();
	}

	public boolean isFlagOverriden() {
		return flagOverriden;
	}

	public void setFlagOverriden(boolean flagOverriden) {
		this.flagOverriden = flagOverriden;
	}

	public void addArg(Object o) {
		argsArray.add(o);
	}

	/**
	 * Writes the line marker, the number and a newline before the code line. No newline follows
	 * the code, so any separation before the next marker must come from codeLine itself.
	 */
	public void addCode(String codeLine, int lineNroInMethod) {
		code.append(AsmSintax.WORD_LINE + lineNroInMethod + "\n" + codeLine);
	}

	public String getCode() {
		return code.toString();
	}

	/**
	 * Casts its argument without a type check. Methods are equal when name, return type and
	 * argument count match and each argument pair has the same type name; argument names are
	 * ignored.
	 */
	@Override
	public boolean equals(java.lang.Object oM) {
		Method m = (Method) oM;
		if (!m.getName().equals(name))
			return false;
		if(!m.getReturnTypeName().equals(returnTypeName))
			return false;
		if (m.getArgsArray().size() != argsArray.size()) 
			return false;
		Iterator<Object> lstAuxIt1 = argsArray.iterator();
		Iterator<Object> lstAuxIt2 = m.getArgsArray().iterator();
		while (lstAuxIt1.hasNext()) {
			Object oA1 = lstAuxIt1.next();
			Object oA2 = lstAuxIt2.next();
			if (!oA1.getTypeName().equals(oA2.getTypeName()))
				return false;
		}
		return true;
	}

	public boolean isNativeMethod() {
		return nativeMethod;
	}

	public void setNativeMethod(boolean nativeMethod) {
		this.nativeMethod = nativeMethod;
	}
}
