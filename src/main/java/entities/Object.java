package entities;

/**
 * Attribute of a class or argument of a method: a name and the name of its type. Not
 * java.lang.Object.
 */
public class Object {
	/**
	 * No constructor, so every field is null or false until its setter runs.
	 */
	private String name;
	private String typeName;
	private boolean flagIsParam;
	/**
	 * True for a declaration written with brackets, as in "att Int[] xs".
	 */
	private boolean flagObjArray;
	private boolean flagStatic;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public void setFlagIsParam(boolean flagIsParam) {
		this.flagIsParam = flagIsParam;
	}

	public boolean isObjArray() {
		return flagObjArray;
	}

	public void setFlagObjArray(boolean flagObjArray) {
		this.flagObjArray = flagObjArray;
	}

	public boolean isFlagStatic() {
		return flagStatic;
	}

	public void setFlagStatic(boolean flagStatic) {
		this.flagStatic = flagStatic;
	}
}
