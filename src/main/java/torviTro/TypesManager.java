package torviTro;

import entities.BuildError;
import entities.Class;

import java.util.ArrayList;

/**
 * This class contains functions related to type conventions of the language
 */

public class TypesManager {

	/**
	 * The classes loaded
	 */
	private ArrayList<Class> classes;
	
	/**
	 * The data of the current number
	 */
	private String number;
	
	/**
	 * The id type of the number
	 */
	private int idTypeNumber;
	
	/**
	 * Represent the integer flag o float flag of the number asm code
	 */
	private String integerFloatFlag;
	
	public TypesManager(ArrayList<Class> classes) {
		this.classes = classes;

	}

	/**
	 * Return the id type of the class
	 * 
	 * @param typeName
	 *            Name of the class
	 * @return Code of the type
	 * @throws BuildError
	 */
	public int getIdTypeByName(String typeName) throws BuildError {

		String packageName = null;
		int offsetId = 0;
		
		// Array ids are the element id shifted by the class count: with 10 classes, "Int[]" where
		// Int has index 2 gives 12.
		if (typeName.endsWith("[]")) {
			offsetId = classes.size();
			typeName = typeName.substring(0, typeName.length() - 2);
		}
		
		if (typeName.contains("@")) {
			try {
				// An '@' separates package and class, e.g. "primitives@Byte"; a name with nothing
				// after '@' makes split return one element and index 1 throws.
				packageName = typeName.split("@")[0];
				typeName = typeName.split("@")[1];
			} catch (Exception e) {
				throw new BuildError("Invalid Package ", null,
						null, null, null);
			}
		}

		// The id is the index in the classes list, so the list order must not change once ids are
		// handed out.
		int i = 0;
		for (Class c : this.classes) {
			if (c.getName().equals(typeName)) {
				if (packageName == null) 
					return i + offsetId;
				else {
					if (c.getPackageName().equals(packageName))
						return i + offsetId;
				}
			}
			i++;
		}
		// Unlike getClassByName, an unknown name is an error here instead of null.
		throw new BuildError("Unknown class " + typeName, null, null,
				null, null);
	}

	/**
	 * Return true if the class is primitive (Object, Int, etc...)
	 * 
	 * @param typeName
	 *            Name of the class
	 * @return true if the class is primitive
	 * @throws BuildError
	 */
	public boolean isPrimitiveType(String typeName) throws BuildError {

		Class c = getClassByName(typeName);
		if (c == null) {
			return false;
		}

		return c.isPrimitive();
	}
	
	/**
	 * Return true if the class is primitive (Object, Int, etc...)
	 * 
	 * @param idType
	 *            Id type of the class
	 * @return true if the class is primitive
	 */
	public boolean isPrimitiveType(int idType) {

		Class c = getClassByIdType(idType);
		if (c == null) {
			return false;
		}

		return c.isPrimitive();
	}

	/**
	 * Return true if the class is a normal class, and not primitive
	 * 
	 * @param typeName
	 *            Name of the class
	 * @return true if the class is a normal class
	 * @throws BuildError
	 */
	public boolean isClassType(String typeName) throws BuildError {

		Class c = getClassByName(typeName);
		if (c == null) {
			return false;
		}
		if (c.isPrimitive()) {
			return false;
		}
		return true;
	}

	/**
	 * Return the class from the list of classes by his name. Look all 
	 * the classes of the program
	 * 
	 * @param className
	 *            name of the class
	 * @return the class
	 * @throws BuildError 
	 */
	public Class getClassByName(String className) throws BuildError {
		
		String packageName = null;

		// Array suffix is dropped: "Int[]" resolves to the Int class itself.
		if (className.endsWith("[]")) {
			className = className.substring(0, className.length() - 2);
		}
		
		if (className.contains("@")) {
			try {
				packageName = className.split("@")[0];
				className = className.split("@")[1];
			} catch (Exception e) {
				throw new BuildError("Invalid Package ", null,
						null, null, null);
			}
		}
		
		for (Class c : this.classes) {
			if (c.getName().equals(className)) {
				if (packageName == null) {
					return c;
				} else {
					if (c.getPackageName().equals(packageName))
						return c;
				}
			}
		}

		return null;
	}

	/**
	 * @param idType id of the class
	 * @return the class with this id
	 */
	public Class getClassByIdType(int idType) {
		// Array ids fall outside the list and yield null; negative ids are not checked and make
		// get() throw.
		if (idType >= classes.size()) {
			return null;
		}
		return classes.get(idType);
	}

	/**
	 * @param idType id of the class (ig this is an array, it have the class id + the length
	 * of the classes array
	 * @return the class with the id
	 */
	public Class getClassByIdTypeArray(int idType) {
		// Only array ids are accepted: with 10 classes, 12 maps to index 2, while 2 gives null.
		if (idType >= classes.size()) {
			idType = idType - classes.size();
			return classes.get(idType);
		}
		return null;
	}
	
	/**
	 * Return true if the found type is compatible with the expected type
	 * 
	 * @param idArgType The found type code
	 * @param idExpectedType The expected type code
	 * @return true if the found type is compatible with the expected type
	 */
	public boolean checkTypes(int idArgType, int idExpectedType) {

		// Array ids are reduced to their element id, so "Int[]" and "Int" compare as equal types.
		if(idArgType >= classes.size())
			idArgType -= classes.size();
		
		if(idExpectedType >= classes.size())
			idExpectedType -= classes.size();

		if (idArgType == idExpectedType) {
			return true;
		} else {
			Class argClass = getClassByIdType(idArgType);
			Class expClass = getClassByIdType(idExpectedType);

			if(argClass == null || expClass == null)
				return false;
			
			// Generic class can be asigned to all objects
			if ((argClass.getName().equals("Generic") || 
					expClass.getName().equals("Generic"))
					&& !argClass.isPrimitive() 
					&& !expClass.isPrimitive()) 
				return true;
			
			// Are both classes or are compatible classes
			if (argClass.isClassOrChildOf(expClass)) {
				return true;
			} else {
				// check if the class found implements the expected class
				// interface
				if (expClass.isInterface()) {
					Class argClassAux = argClass;
					// The class is the class or one of is fathers
					do {
						// Interfaces may be implemented by an ancestor, so the whole father chain
						// is walked.
						if (argClassAux.implementsInterface(expClass))
							return true;
						argClassAux = argClassAux.getFatherClass();
					} while (argClassAux != null);
				}
			}
		}
		return false;
	}
	
	public void setNumber(String number){
		this.number = number;
	}
	
	/**
	 * It acts over the number attribute to set the value of the
	 * idTypeNumber attributes
	 * 
	 * @throws BuildError 
	 */
	public void analizeNumber() throws BuildError{
		boolean isUnsigned = false;
		long n;
		String numberAux;
		// The default float indicator
		this.integerFloatFlag = "d"; 
		
		if(number.endsWith("U")){
			// delete the label
			numberAux = number.substring(0, number.length() - 1);
			isUnsigned = true;
		} else {
			numberAux = number;
		}
		
		// An unsigned integer is a Byte if it is not greater than 255,
		// an Int if it is not greater than 4294967295. Out of range otherwise
		if(isUnsigned){
			// Is a byte
			n = parseIntegerLiteral(numberAux);
			// Signed values are never tried for a "U" literal; a negative one such as "-5U" still
			// parses and becomes a Byte.
			if(n <= 255){
				// Byte is looked up in the "primitives" package explicitly, while Int is matched
				// by name alone.
				idTypeNumber = this.getIdTypeByName("primitives@Byte");
				return;
			}
			// Is an Int
			if(n <= 4294967295L){				
				this.idTypeNumber = this.getIdTypeByName("Int");
				return;
			}
			throw new BuildError("Literal out of range", null, null, null, null);
		}
		
		// Is a float
		if(numberAux.contains(".")){					
			try{
				// Parsed only to validate; "1.5" gives Double with flag "f", and a float literal
				// is never typed Float.
				Double.parseDouble(numberAux);
				this.idTypeNumber = this.getIdTypeByName("Double");
				// Floating point flag
				this.integerFloatFlag = "f";
				return;
			} catch(Exception e){
			  throw new BuildError("Invalid Float Number", null, null, null, null);	
			}
		}
		
		// Is an integer
		n = parseIntegerLiteral(numberAux);
		// A signed integer is a Sbyte if it is between -128 and 127,
		// a Sint if it is between -2147483648 and 2147483647.
		// Out of range otherwise
		if(n >= -128 && n <= 127){
			this.idTypeNumber = this.getIdTypeByName("Sbyte");
			return;
		}
		if(n >= -2147483648 && n <= 2147483647){				
			this.idTypeNumber = this.getIdTypeByName("Sint");
			return;
		}
		throw new BuildError("Literal out of range", null, null, null, null);
	}
	
	/**
	 * Digits past the long range are out of range for every integer type.
	 */
	private static long parseIntegerLiteral(String digits) throws BuildError{
		try{
			return Long.parseLong(digits);
		} catch(NumberFormatException e){
			throw new BuildError("Literal out of range", null, null, null, null);
		}
	}
	
	/**
	 * Return the asm string of the number
	 * @return The flag followed by the number
	 */
	public String getStringOfNumber(){
		// Uses the raw text, so an unsigned literal keeps its "U": "200U" gives "d200U".
		return this.integerFloatFlag + this.number;
	}
	
	/**
	 * @return The id type of the obtained number
	 */
	public int getidTypeOfNumber(){
		return this.idTypeNumber;
	}
	
	/**
	 * Return the id type of the expression when is casted
	 * 
	 * @param type0 Id type of the object to be casted	 
	 * @param type1 Id type of the casted object
	 * @return The returned type by the cast
	 * @throws BuildError
	 */
	public int castType(int type0, int type1) throws BuildError{
		
		// Mixing primitive and non-primitive types always fails; non-primitive casts fail too.
		if(this.isPrimitiveType(type0)){
			if(this.isPrimitiveType(type1)){
				return castPrimitiveType(type0,type1);
			} else {
				throw new BuildError("Invalid Cast", null, null, null, null);
			}
		} else {
			if(this.isPrimitiveType(type1)){
				throw new BuildError("Invalid Cast", null, null, null, null);
			} else {
				return this.castNonPrimitiveType(type0,type1);
			}	
		}
	}
	
	/**
	 * Return the id type of the expression when is casted to Primitive
	 * 
	 * @param type0 Id type of the object to be casted	 
	 * @param type1 Id type of the casted object
	 * @return The returned type by the cast
	 */
	public int castPrimitiveType(int type0, int type1){
		Class classType0 = getClassByIdType(type0);
		Class classType1 = getClassByIdType(type1);
		
		// A byte-sized source always takes the target type, widening or narrowing alike.
		if(classType0.getName().equals("Byte") || 
				classType0.getName().equals("Sbyte")){
			return type1;
		} else {
			if(classType0.getName().equals("Int") ||
					classType0.getName().equals("Sint")){
				// Int to a byte type keeps Int; any other target, such as Double, is taken.
				if(classType1.getName().equals("Sbyte") ||
						classType1.getName().equals("Byte"))
					return type0;
				else {
					return type1;
				}
			} else {
				// Float becomes Double only; every other combination keeps the source type.
				if(classType0.getName().equals("Float")){
					if(classType1.getName().equals("Double")){
						return type1;
					} else {
						return type0;
					}
				} else 
				    return type0;
			}
		}
	}
	
	/**
	 * Cast non-primitive objects is not supported
	 * @param type0
	 * @param type1
	 * @throws BuildError
	 */
	public int castNonPrimitiveType(int type0, int type1) throws BuildError{
		throw new BuildError("Cast with non primitive objects", null, null, null, null);
	}
	
	/**
	 * @param idType
	 * @return True if the provided id type corresponds to an 
	 * object array, false otherwise
	 */
	public boolean idTypeIsArray(int idType){
		// Ids from the class count upward are array ids, as built by getIdTypeByName.
		if(idType >= classes.size())
			return true;
		return false;
	}
	
	/**
	 * @param classes Set of classes to search in
	 * @param name The name of the class
	 * @return The desired class
	 */
	public static Class findClassByName(ArrayList<Class> classes, String name){
		
		String packageName = null;

		if (name.contains("@")) {
			try {
				packageName = name.split("@")[0];
				name = name.split("@")[1];
			} catch (Exception e) {
				// An unusable package name gives null here, where the instance methods throw.
				return null;
			}
		}
		
		for(Class c : classes){
			if(c.getName().equals(name)){
				if(packageName == null){
					return c;
				} else {
					if(packageName.equals(c.getPackageName()))
						return c;
				}
			}
		}
		return null;
	}
}
