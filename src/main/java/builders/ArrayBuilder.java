/*
 * Compiles array element stores, element reads and byte-array allocation into assembly lines. The
 * element type comes from the class SymbolManager records for the variable name, resolved to a
 * type id by TypesManager. doArrayAssigment parses the index and value, then hands them to
 * storeInArray through AsmMethodBuilder's register stack. doReadArray expects the caller to have
 * placed the index in a register it names. The instruction chosen depends on whether both types
 * are primitive and on the flags returned by isObjArray.
 */
package builders;

import torviTro.AsmMethodBuilder;
import torviTro.CodeParser;
import torviTro.SymbolManager;
import torviTro.TypesManager;

import entities.BuildError;

import sintax.AsmSintax;

public class ArrayBuilder {
	private AsmMethodBuilder asmMb;
	private CodeParser codeParser;
	private TypesManager tm;
	private SymbolManager symbolManager;

	public ArrayBuilder(AsmMethodBuilder asmMb, CodeParser codeParser, TypesManager tm,
			SymbolManager symbolManager) {
		this.asmMb = asmMb;
		this.codeParser = codeParser;
		this.tm = tm;
		this.symbolManager = symbolManager;
	}

	/**
	 * Expects the index in the most recently pushed int register and the value in aux0 of idType.
	 */
	private void storeInArray(String name, int idType) throws BuildError {
		entities.Class targetObj = symbolManager.getClassByObjectName(name);
		if (targetObj == null) {
			codeParser.expected(name + " not ");
		}
		int targetIdType = tm.getIdTypeByName(targetObj.getNameWithPackage());
		// Primitive value into primitive array: a single CPYVALPA copies by value.
		if (tm.isPrimitiveType(idType) && tm.isPrimitiveType(targetIdType)) {
			String auxIndexName = asmMb.getAuxRegisterPOP(asmMb.idClassTypeInt);
			asmMb.emitLn(AsmSintax.INST_CPYVALPA + " " + name + "," + auxIndexName + ","
					+ asmMb.getAux0ByType(idType));
		} else {
			// Index 1 of the flags is read as the byte-array flag.
			boolean[] flags = symbolManager.isObjArray(name, targetObj.getName());
			boolean flagIsByteArray = flags[1];

			if (flagIsByteArray) {
				// The push and two pops give a scratch int register and then the index register
				// pushed by doArrayAssigment; the scratch one is loaded with d0 and passed as
				// CPYVALOFF's last operand.
				asmMb.getAuxRegisterPUSH(asmMb.idClassTypeInt);
				String auxZero = asmMb.getAuxRegisterPOP(asmMb.idClassTypeInt);
				String auxIndexName = asmMb.getAuxRegisterPOP(asmMb.idClassTypeInt);
				asmMb.emitLn(AsmSintax.INST_MOVLR + " " + auxZero + ",d0");
				asmMb.emitLn(AsmSintax.INST_CPYVALOFF + " " + name + "," + auxIndexName + ","
						+ asmMb.getAux0ByType(idType) + "," + auxZero);
			} else {
				// Only object stores are type-checked against the element type.
				if (!tm.checkTypes(idType, targetIdType)) {
					codeParser.expected(targetObj.getName() + " not ");
				}
				String auxIndexName = asmMb.getAuxRegisterPOP(asmMb.idClassTypeInt);
				asmMb.emitLn(
						AsmSintax.INST_MOVPA + " " + name + "," + auxIndexName + "," + asmMb.getAux0ByType(idType));
			}
		}
	}

	public void doArrayAssigment(String name) throws BuildError {
		codeParser.match("[");
		int idTypeIndex = asmMb.boolExpression();
		codeParser.match("]");

		// The index is kept in a pushed register so that evaluating the right-hand side into aux0
		// does not overwrite it.
		String auxIndex = asmMb.getAuxRegisterPUSH(asmMb.idClassTypeInt);
		asmMb.store(auxIndex, idTypeIndex);
		codeParser.match("=");
		int idType = asmMb.expresion();
		storeInArray(name, idType);
	}

	public int doReadArray(String name, String auxIndexName) throws BuildError {
		entities.Class objClass = symbolManager.getClassByObjectName(name);
		if (objClass == null) {
			codeParser.expected("variable name instead '" + name + "'");
		}
		int typeRet = tm.getIdTypeByName(objClass.getNameWithPackage());
		// A class named ByteArray is never read by value here, even if its type id is primitive.
		if (tm.isPrimitiveType(typeRet) && !objClass.getName().equals("ByteArray")) {
			asmMb.emitLn(
					AsmSintax.INST_CPYVALAP + " " + asmMb.getAux0ByType(typeRet) + "," + name + "," + auxIndexName);
		} else {
			boolean[] flags = symbolManager.isObjArray(name, objClass.getName());
			boolean flagIsByteArray = flags[1];
			boolean flagIsArray = flags[0];
			// Byte-array read: the result type becomes byte, whatever the class's own type id was.
			if (flagIsByteArray && !flagIsArray) {
				String auxZero = asmMb.getAuxRegisterPUSH(asmMb.idClassTypeInt);
				asmMb.emitLn(AsmSintax.INST_MOVLR + " " + auxZero + ",d0");
				typeRet = asmMb.idClassTypeByte;
				asmMb.emitLn(AsmSintax.INST_CPYVALOFF + " " + asmMb.getAux0ByType(typeRet) + ","
						+ asmMb.getAuxRegisterPOP(asmMb.idClassTypeInt) + "," + name + "," + auxIndexName);
			} else {
				// All remaining cases move the element into aux0 of the class's type with MOVAP.
				asmMb.emitLn(AsmSintax.INST_MOVAP + " " + asmMb.getAux0ByType(typeRet) + "," + name + ","
						+ auxIndexName);
			}
		}
		return typeRet;

	}

	public int doNewByteArray(String name) throws BuildError {
		codeParser.match("(");
		int idTypeIndex = asmMb.boolExpression();
		codeParser.match(")");
		// The size expression's value is stored in aux0 of int type, which REDIMM then takes as
		// the new length of name.
		String auxIndex = asmMb.getAux0ByType(asmMb.idClassTypeInt);
		asmMb.store(auxIndex, idTypeIndex);
		asmMb.emitLn(AsmSintax.INST_REDIMM + " " + name + "," + auxIndex);
		return asmMb.idClassTypeByteArray;
	}

}
