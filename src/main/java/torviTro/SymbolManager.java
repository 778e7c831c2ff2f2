package torviTro;

import entities.BuildError;
import entities.Class;
import entities.Symbol;

import java.util.ArrayList;

import sintax.AsmSintax;
import sintax.HighLevelSintax;

/**
 * This class manage the symbol table functionality. It contains the
 * methods to alloc and find variables in the symbol table.
 */
public class SymbolManager {
	
	/**
	 * The type code parser is necessary to call error functions about the code
	 */
	private CodeParser codeParser;
	/**
	 * The type manager is necessary to check the types of the variables 
	 */
	private TypesManager tm;
	/**
	 * The symbol table
	 */
	private ArrayList<Symbol> symbolTable;
	/**
	 * The name of the current class 
	 */ 
	private String thisClassName;
	private AsmMethodBuilder asmMb;

	public SymbolManager(AsmMethodBuilder asmMb, CodeParser codeParser, 
			TypesManager tm, ArrayList<Symbol> symbolTable, 
			String thisClassName) {
		this.codeParser = codeParser;
		this.tm = tm;
		this.symbolTable = symbolTable;
		this.thisClassName = thisClassName;
		this.asmMb = asmMb;
	}

	/**
	 * Find the type class of an auxiliary variable. The id type is the
	 * text between the first and the last '_' of the name.
	 * 
	 * @param auxName name of the auxiliary variable
	 * @return The class of the auxiliary variable
	 */
	private Class getClassByAuxName(String auxName) {
		// An auxiliary name has the form "$aux_<idType>_...": the id is read between the first and
		// last '_', so a name with a single '_' gives an empty substring and parseInt throws.
		int indexFirst_ = auxName.indexOf("_") + 1;
		int indexLast_ = auxName.lastIndexOf("_");
		String idTypeStr = auxName.substring(indexFirst_, indexLast_);
		int idType = Integer.parseInt(idTypeStr);
		return tm.getClassByIdType(idType);
	}

	/**
	 * Aux function to getClassByAuxName
	 * @param auxName Name of the auxiliary variable
	 * @return The class of the auxiliary variable
	 */
	private Class getClassByAuxNameArray(String auxName) {
		int indexFirst_ = auxName.indexOf("_") + 1;
		int indexLast_ = auxName.lastIndexOf("_");
		String idTypeStr = auxName.substring(indexFirst_, indexLast_);
		int idType = Integer.parseInt(idTypeStr);
		return tm.getClassByIdTypeArray(idType);
	}

	/**
	 * It return a class from a symbol name. e.g. x.y, super.y, this.y, y
	 * 
	 * @param objName  The name of the object
	 * @return The class of the symbol
	 * @throws BuildError
	 */
	public Class getClassByObjectName(String objName) throws BuildError {
		
		// If the object is an auxiliary var returns his class
		if (objName.startsWith("$aux_")) {
			// An aux id at or above the number of classes is an array id, for which
			// getClassByIdType returns null; the array lookup then subtracts the class count.
			Class c = getClassByAuxName(objName);
			if (c == null) {
				return getClassByAuxNameArray(objName);
			}
			return c;
		}

		Class classWithAtt = null;
		Class thisClass = tm.getClassByName(thisClassName);
		Class superClass = thisClass.getFatherClass();
		String className =null;
		
		// Computed before any prefix is stripped; for a plain name without '.', i is -1 and
		// substring(i + 1) keeps the whole name.
		int i = objName.indexOf(".");
		if (objName.startsWith("super.")) {
			objName = objName.substring(i + 1, objName.length());
			if (superClass == null) {
				// If expected() returns instead of throwing, the next line dereferences a null
				// super class.
				codeParser.expected("This class has not a super class. super class");
			}
			classWithAtt = superClass.getClassWithAttribute(objName);
		} else {
			if (objName.startsWith("this.")) {
				objName = objName.substring(i + 1, objName.length());
				classWithAtt = thisClass.getClassWithAttribute(objName);
			} else { 
				if (objName.equals("this")) 
					return thisClass;
				else {
					if (objName.equals("super")) 
						return superClass;
					else { // find the var in symbol table
						// Local symbols are searched before attributes, so a local variable hides
						// an attribute with the same name.
						for (Symbol s : symbolTable) {
							if (s.getName().equals(objName)) {
								className = s.getTypeName();
								break;
							}
						}
						if(className!=null){
							return tm.getClassByName(className);
						}
						// "x.y" is looked up as attribute "y" of the class of "x"; a plain name as an
						// attribute of this class.
						i = objName.lastIndexOf(".");
						Class ownerClass = (i == -1) ? thisClass : getClassByObjectName(objName.substring(0, i));
						objName = objName.substring(i + 1, objName.length());
						classWithAtt = ownerClass.getClassWithAttribute(objName);
					}
				}
			}
		}
		
		// classWithAtt stays null when no class in the hierarchy declares the attribute.
		if (classWithAtt == null) {
			codeParser.expected("instance object instead '" + objName + "'");
		}
		
		String objTypeName = classWithAtt.getAttClassNameByAttName(objName);
		
		if (objTypeName == null) {
			codeParser.expected("instance object instead '" + objName + "'");
		}
		return tm.getClassByName(objTypeName);
	}

	/**
	 * It add a new symbol to the symbol table
	 * 
	 * @param name
	 *            Name of the symbol
	 * @param typeName
	 *            Type class name of the symbol
	 * @param isObjectArray
	 *            it is an object array
	 * @throws BuildError
	 */
	public void addSymbol(String name, String typeName,
			boolean isObjectArray) throws BuildError {

		// Names must start lower case; class names are told apart by their upper-case start.
		if (!HighLevelSintax.startsWithLowerCase(name))
			codeParser.abort("Sintax error in object definition ");

		Symbol s = new Symbol();
		s.setName(name);
		s.setTypeName(typeName);
		// Throws BuildError for an unknown type, before the duplicate check runs.
		s.setIdType(tm.getIdTypeByName(typeName));
		s.setIsObjectArray(isObjectArray);
		
		// Only the exact type name "ByteArray" marks a byte array; a package-qualified name does
		// not.
		if(typeName.equals("ByteArray"))
			s.setIsByteArray(true);
		else
			s.setIsByteArray(false);

		// check if exists the symbol
		if (existsSymbol(name)) {
			codeParser.expected("duplicate var:" + name);
		}

		// The symbol is only recorded here; no storage is allocated, unlike alloc.
		symbolTable.add(s);
	}

	/**
	 * It add a new symbol to the symbol table and allocates the var
	 * @param name
	 *            Name of the symbol
	 * @param typeName
	 *            Type class name of the symbol
	 * @param isObjectArray
	 *            it is an object array
	 * @throws BuildError
	 */
	private void alloc(String name, String typeName,
			boolean isObjectArray) throws BuildError {

		if (!HighLevelSintax.startsWithLowerCase(name))
			codeParser.abort("Sintax error in object definition ");

		Symbol s = new Symbol();
		s.setName(name);
		s.setTypeName(typeName);
		s.setIdType(tm.getIdTypeByName(typeName));
		s.setIsObjectArray(isObjectArray);
		
		if(typeName.equals("ByteArray"))
			s.setIsByteArray(true);
		else
			s.setIsByteArray(false);

		// check if exists the symbol
		if (existsSymbol(name)) {
			codeParser.expected("duplicate var:" + name);
		}

		symbolTable.add(s);
		// Allocation comes after the table insert, so the symbol is known by the time the variable
		// is emitted.
		asmMb.allocVar(name, typeName, isObjectArray);
	}

	/**
	 * return true if the symbol table contain the symbol
	 * 
	 * @param name
	 *            name of the symbol
	 * @return true if the symbol table contain the symbol
	 */
	private boolean existsSymbol(String name) {
		// Linear scan by name; the first match wins, and lookups elsewhere rely on names being
		// unique.
		for (Symbol s : symbolTable) {
			if (s.getName().equals(name))
				return true;
		}
		return false;
	}

	/**
	 * Parse a declaration of an object or array of object
	 * 
	 * @throws BuildError
	 */
	private void decl() throws BuildError {

		boolean ifObjectArray = false;
		// The first name is the type, optionally followed by "[]"; the second name is the
		// variable.
		String typeName = this.codeParser.getName();

		if (this.codeParser.look.equals("[")) {
			this.codeParser.match("[");
			this.codeParser.match("]");
			ifObjectArray = true;
		}

		alloc(this.codeParser.getName(), typeName, ifObjectArray);
	}
	
	/**
	 * Scanner because the declarations are contained in the beggining of method
	 * @throws BuildError
	 */
	public void topDecl() throws BuildError {
		// Declarations are read only while the lookahead is a known type or a "$line:" marker, so
		// they must come before any statement in the method.
		while (tm.isPrimitiveType(codeParser.look)
				|| tm.isClassType(codeParser.look)
				|| codeParser.look.startsWith(AsmSintax.WORD_LINE)) {
			if (codeParser.look.startsWith(AsmSintax.WORD_LINE)) {
				// Line markers between declarations are copied to the output unchanged so line
				// tracking stays aligned.
				asmMb.emitLn(codeParser.look);
				codeParser.getChar();
			} else {
				decl();
			}
		}
	}
	
	/**
	 * 
	 * @param objName Name of the object to be checked
	 * @param className Name of the class of the object
	 * @return An array where first value indicates if is
	 * an object array, the second if is a byte array
	 * @throws BuildError
	 */
	public boolean[] isObjArray(String objName, String className) throws BuildError{
		boolean flagObjArray;
		boolean flagByteArray = false;
		
		Symbol objSymbol = null;
		for(Symbol s : this.symbolTable){
			if(s.getName().equals(objName)){
				objSymbol = s;
				break;
			}
		}
		
		if(objSymbol == null){
			if(objName.startsWith("this.")){
				// Keeps only the text after the first '.'; for "this.super.x" the super branch
				// below then sees "super".
				objName = objName.split("\\.")[1];
			}
			if(objName.startsWith("super.")){
				objName = objName.split("\\.")[1];
				flagObjArray = tm.getClassByName(thisClassName).
						getFatherClass().isAttributeObjArray(objName);
			} else
				flagObjArray = tm.getClassByName(thisClassName).isAttributeObjArray(objName);
			
			if(!flagObjArray){
				// Attributes carry no byte-array flag, so the caller's class name decides it.
				if(className.equals("ByteArray"))
					flagByteArray = true;
			}
		} else {
			flagObjArray = objSymbol.isObjectArray();
			if(!flagObjArray)
				flagByteArray = objSymbol.isByteArray();
		}
		
		// If the objName is of an auxiliary var, the is object array
		// flag depends on the id type in its name
		if(objName.startsWith("$")){
			// Aux names take their id from the second '_'-separated part, e.g. "$aux_12_3" gives
			// 12; this overrides the flag found above.
			String[] parts = objName.split("_");
			int idType = Integer.parseInt(parts[1]);
			flagObjArray = tm.idTypeIsArray(idType);
		}
				
		boolean[] flags = new boolean[2];
		flags[0] = flagObjArray;
		flags[1] = flagByteArray;
		
		return flags;
	}
}
