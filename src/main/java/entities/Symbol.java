package entities;

/**
 * One entry of a method's symbol table: a local variable or argument, its type name and the id of
 * that type.
 */
public class Symbol {
	private String name;
	private String typeName;
	private int idType;
	/**
	 * Two independent flags, one for an object array and one for a ByteArray; both start false.
	 */
	private boolean isObjectArray;
	private boolean isByteArray;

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

	public void setIdType(int idType) {
		this.idType = idType;
	}

	public boolean isObjectArray() {
		return isObjectArray;
	}

	public void setIsObjectArray(boolean isObjectArray) {
		this.isObjectArray = isObjectArray;
	}

	public boolean isByteArray() {
		return isByteArray;
	}

	public void setIsByteArray(boolean isByteArray) {
		this.isByteArray = isByteArray;
	}
}
