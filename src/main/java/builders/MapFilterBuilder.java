/*
 * Compiles the ">(Class:method)" filter and ">>(Class:method)" map operators on an array value.
 * Each checks that the named static method fits, then emits a loop that creates a new array of the
 * same type and runs FILTERS and CALLS with the source array register on every pass. filter is the
 * entry point and hands off to map when a second ">" follows. Both return the array type id
 * unchanged.
 */
package builders;

import torviTro.AsmMethodBuilder;
import torviTro.CodeParser;
import torviTro.TypesManager;

import entities.BuildError;
import entities.Method;

import sintax.AsmSintax;

public class MapFilterBuilder {
	private CodeParser codeParser;
	private AsmMethodBuilder asmMb;
	private TypesManager tm;
	
	public MapFilterBuilder(AsmMethodBuilder asmMb, CodeParser codeParser, TypesManager tm) {
		this.codeParser = codeParser;
		this.asmMb = asmMb;
		this.tm = tm;
	}
		
	/**
	 * Called with the first ">" still current. typeRet must resolve through getClassByIdTypeArray,
	 * whose class name is used in the NEWARRAY declaration.
	 */
	public int filter(int typeRet) throws BuildError {
		String methName, className, methodName, L1, L2, indexDest, typeName;
		int i;
		
		codeParser.match(">");
		
		// a second '>' means a map instead of a filter
		if(codeParser.look.equals(">")) return map(typeRet);
		
		codeParser.match("(");
		
		methName = codeParser.getName();
			
		// The name must have the form "Class:method", split at the first colon. For example,
		// "Util:isEven" gives class Util and method isEven.
		if(!methName.contains(":")) {
			codeParser.abort("Error in method definition for a Filter/Map");
		}
		
		i = methName.indexOf(":");
		className = methName.substring(0, i);
		methodName = methName.substring(i + 1, methName.length());
		
		if(!checkMethodForMapFilter(className, methodName, typeRet)) {
			codeParser.abort("Error in method definition for a Filter/Map");
		}
		
		codeParser.match(")");
		
		// filter starts the destination array at the d0 literal length, whereas map sizes it to
		// the source with PASIZE.
		indexDest = asmMb.getAuxRegisterPUSH(asmMb.idClassTypeInt);
		asmMb.emitLn(AsmSintax.INST_MOVLR + " " + indexDest + ",d0");
		
		typeName = tm.getClassByIdTypeArray(typeRet).getName();
		
		asmMb.emitLn(AsmSintax.INST_NEWARRAY + " " + asmMb.getAux0ByType(typeRet) + "," + typeName + "[" + "]" + "," + indexDest);
		// indexDest is then reloaded with a fixed literal before the loop and handed to FILTERS as
		// an operand.
		asmMb.emitLn(AsmSintax.INST_MOVLR + " " + indexDest + ",d4294967295");
		
		L1 = asmMb.newLabel();
		L2 = asmMb.newLabel();
		
		asmMb.postLabel(L1);
		
		// The source array register is popped here as an operand. The GOTO back to L1 is
		// unconditional, so the L2 operand of FILTERS is the loop's only exit.
		asmMb.emitLn(AsmSintax.INST_FILTERS + " " + asmMb.getAuxRegisterPOP(typeRet) + "," + asmMb.getAux0ByType(typeRet) + "," + indexDest + "," + L2 + "," + className);
		
		asmMb.getAuxRegisterPOP(asmMb.idClassTypeInt);
		
		asmMb.emitLn(AsmSintax.INST_CALLS + " " + className + "," + methodName);
		asmMb.emitLn(AsmSintax.INST_GOTO + " " + L1);
		
		asmMb.postLabel(L2);
		
		return typeRet;
	}
	
	private int map(int typeRet) throws BuildError {
		String methName, className, methodName, L1, L2, indexDest, typeName, arraySrc;
		int i;
		
		codeParser.match(">");
		
		codeParser.match("(");
		
		methName = codeParser.getName();
		
		codeParser.match(")");
		
		if(!methName.contains(":")) {
			codeParser.abort("Error in method definition for a Filter/Map");
		}
		
		i = methName.indexOf(":");
		className = methName.substring(0, i);
		methodName = methName.substring(i + 1, methName.length());
		
		if(!checkMethodForMapFilter(className, methodName, typeRet)) {
			codeParser.abort("Error in method definition for a Filter/Map");
		}
		
		// Unlike filter, map pops the source register before pushing indexDest, and matches ")"
		// before validating the method.
		arraySrc = asmMb.getAuxRegisterPOP(typeRet);
		indexDest = asmMb.getAuxRegisterPUSH(asmMb.idClassTypeInt);
		asmMb.emitLn(AsmSintax.INST_PASIZE + " " + indexDest + "," + arraySrc);
		
		typeName = tm.getClassByIdTypeArray(typeRet).getName();
		
		asmMb.emitLn(AsmSintax.INST_NEWARRAY + " " + asmMb.getAux0ByType(typeRet) + "," + typeName + "[" + "]" + "," + indexDest);
		asmMb.emitLn(AsmSintax.INST_MOVLR + " " + indexDest + ",d4294967295");
		
		L1 = asmMb.newLabel();
		L2 = asmMb.newLabel();
		
		asmMb.postLabel(L1);
		
		asmMb.emitLn(AsmSintax.INST_FILTERS + " " + arraySrc + "," + asmMb.getAux0ByType(typeRet) + "," + indexDest + "," + L2 + "," + className);
		
		asmMb.getAuxRegisterPOP(asmMb.idClassTypeInt);
		
		asmMb.emitLn(AsmSintax.INST_CALLS + " " + className + "," + methodName);
		asmMb.emitLn(AsmSintax.INST_GOTO + " " + L1);
		
		asmMb.postLabel(L2);
		
		return typeRet;
	}
	
	/**
	 * Accepts only a static void method with exactly three arguments. The first two must be array
	 * types that pass checkTypes against typeRet, and the third must pass checkTypes but not be an
	 * array. Every failed lookup or check returns false, which both callers turn into the same
	 * abort.
	 */
	private boolean checkMethodForMapFilter(String className, String methodName, int typeRet) throws BuildError {
		entities.Class objClass = tm.getClassByName(className);
		if(objClass == null) return false;
		
		Method method = objClass.getMethodByName(methodName);
		if(method == null) return false;
		
		if(!method.isStaticMethod()) return false;
		
		if(!method.getReturnTypeName().equals("void")) return false;
		
		if(method.getNumberOfArgs() != 3) return false;
		
		String typeNameExpected = method.getArgTypeNameByIndex(0);
		int idTypeArg = tm.getIdTypeByName(typeNameExpected);
		
		if(!tm.checkTypes(typeRet, idTypeArg) || !tm.idTypeIsArray(idTypeArg)) return false;
		
		typeNameExpected = method.getArgTypeNameByIndex(1);
		idTypeArg = tm.getIdTypeByName(typeNameExpected);
		
		if(!tm.checkTypes(typeRet, idTypeArg) || !tm.idTypeIsArray(idTypeArg)) return false;
		
		typeNameExpected = method.getArgTypeNameByIndex(2);
		idTypeArg = tm.getIdTypeByName(typeNameExpected);
		
		if(!tm.checkTypes(typeRet, idTypeArg) || tm.idTypeIsArray(idTypeArg)) return false;
		
		return true;
	}
}
