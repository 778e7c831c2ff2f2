/*
 * Compiles if, while, for, foreach, break and continue into assembly text. It reads tokens through
 * codeParser and writes instructions and labels through asmMb. Each loop makes four labels: L1 for
 * the re-test, ib as the break target, c as the continue target and e as the exit on a false test.
 * The loop passes ib and c into the body block, so doBreak and doContinue can jump to them. Every
 * loop closes with either a plain end keyword or a "broken" block that only a break reaches.
 */
package builders;

import torviTro.AsmMethodBuilder;
import torviTro.CodeParser;
import torviTro.SymbolManager;
import torviTro.TypesManager;

import entities.BuildError;

import sintax.AsmSintax;

public class FlowControlBuilder {
	private AsmMethodBuilder asmMb;
	private CodeParser codeParser;
	private TypesManager tm;
	private ArrayBuilder arrayB;
	private SymbolManager symbolManager;
	
	public FlowControlBuilder(AsmMethodBuilder asmMb, CodeParser codeParser, TypesManager tm, ArrayBuilder arrayB, SymbolManager symbolManager) {
		this.asmMb = asmMb;
		this.codeParser = codeParser;
		this.tm = tm;
		this.arrayB = arrayB;
		this.symbolManager = symbolManager;
	}
		
	/**
	 * The condition's false branch jumps to L1. Without else, L2 stays equal to L1, so the one
	 * label posted after endif is the skip target. With else, the then-block ends with a jump to a
	 * fresh L2 past the else-block. breakLabel and continueLabel pass through unchanged, so a
	 * break or continue inside an if reaches the enclosing loop.
	 */
	public void doIf(String breakLabel, String continueLabel) throws BuildError {
		int typeRet;
		String L1, L2;
		
		codeParser.match("if");
		
		typeRet = asmMb.boolExpression();
		L2 = L1 = asmMb.newLabel();
		
		asmMb.emitLn( AsmSintax.INST_BIFFALSE + " " + asmMb.getAux0ByType(typeRet) + "," + L1);
		asmMb.block(breakLabel, continueLabel);
		if(codeParser.look.equals("else")) {
			codeParser.match("else");
			L2 = asmMb.newLabel();
			asmMb.emitLn(AsmSintax.INST_GOTO + " " + L2);
			asmMb.postLabel(L1);
			asmMb.block(breakLabel, continueLabel);
		}
		
		codeParser.match("endif");
		
		asmMb.postLabel(L2);
	}
	
	public void doWhile() throws BuildError {
		int typeRet;
		String L1, ib, c, e;
		
		codeParser.match("while");
		
		L1 = asmMb.newLabel();
		ib = asmMb.newLabel();
		c = asmMb.newLabel();
		e = asmMb.newLabel();
		
		asmMb.postLabel(L1);
		
		typeRet = asmMb.boolExpression();
		asmMb.emitLn( AsmSintax.INST_BIFFALSE + " " + asmMb.getAux0ByType(typeRet) + "," + e);
		
		asmMb.block(ib, c);
		// Continue lands here, just before the back jump to L1 that re-tests the condition.
		asmMb.postLabel(c);
		
		if(codeParser.look.equals("endwhile")) {	
			codeParser.match("endwhile");
			
			asmMb.emitLn(AsmSintax.INST_GOTO + " " + L1);
			
			// With a plain endwhile, a break and a false condition both land at the same point
			// after the loop.
			asmMb.postLabel(ib);
			asmMb.postLabel(e);
			
		}
		else if(codeParser.look.equals("broken")) {
			// The broken block sits between ib and e. A normal exit jumps from the condition
			// straight to e and skips it, so only a break runs it. It gets null labels, so a break
			// or continue inside it aborts.
			asmMb.emitLn(AsmSintax.INST_GOTO + " " + L1);
			asmMb.postLabel(ib);
			
			codeParser.match("broken");
			asmMb.block(null, null);
			codeParser.match("endwhile");
			
			asmMb.postLabel(e);
		}
		else {
			// Any token other than endwhile or broken reaches match with endwhile expected.
			codeParser.match("endwhile");
		}
	}
	
	/**
	 * Parses "for init; cond; step: body endfor". The init assignments run once before L1, and the
	 * condition is evaluated again at L1 on every pass.
	 */
	public void doFor() throws BuildError {
		int typeRet;
		String L1, ib, c, e;
		
		codeParser.match("for");
		
		while(!codeParser.look.equals(";")) {
			asmMb.assigment(codeParser.getName());
		}

		codeParser.match(";");
		
		L1 = asmMb.newLabel();
		ib = asmMb.newLabel();
		c = asmMb.newLabel();
		e = asmMb.newLabel();
		
		asmMb.postLabel(L1);
		
		typeRet = asmMb.boolExpression();
		asmMb.emitLn(AsmSintax.INST_BIFFALSE + " " + asmMb.getAux0ByType(typeRet) + "," + e);
		
		codeParser.match(";");
			
		// While this flag is set, the step assignments are parsed now but their code goes into the
		// newest buffer of outputCodeAuxList. The list works as a stack, so a for nested in the
		// body pushes and pops its own buffer before this one is read back.
		asmMb.flagUseOutputCodeAux = true;
		asmMb.outputCodeAuxList.add(new StringBuilder());
		
		while(!codeParser.look.equals(":")) {
			asmMb.assigment(codeParser.getName());
		}
		
		codeParser.match(":");
		
		asmMb.flagUseOutputCodeAux = false;
		
		asmMb.block(ib, c);
		// Continue targets c, which comes before the appended step code, so a continue still runs
		// the step before the next test.
		asmMb.postLabel(c);
		
		// the step code was buffered aside and is emitted after the loop body
		asmMb.outputCode.append(asmMb.outputCodeAuxList.get(asmMb.outputCodeAuxList.size() - 1));
		asmMb.outputCodeAuxList.remove(asmMb.outputCodeAuxList.size() - 1);
		
		if(codeParser.look.equals("endfor")) {	
			codeParser.match("endfor");
			
			asmMb.emitLn(AsmSintax.INST_GOTO + " " + L1);
			
			asmMb.postLabel(ib);
			asmMb.postLabel(e);
			
		}
		else if(codeParser.look.equals("broken")) {
			asmMb.emitLn(AsmSintax.INST_GOTO + " " + L1);
			asmMb.postLabel(ib);
			
			codeParser.match("broken");
			asmMb.block(null, null);
			codeParser.match("endfor");

			asmMb.postLabel(e);
		}
		else {
			codeParser.match("endfor");
		}
	}
	
	/**
	 * Evaluates the collection expression into a pushed register named by arrayName, and asks the
	 * symbol manager for the class behind that name. The first flag marks an object array and the
	 * second a byte array. When neither is set, the iterator path runs and the register is popped
	 * on return.
	 */
	public void doForeach() throws BuildError {
		int idType, idTypeItem;
		String L1, ib, c, e, index, one, varName, arrayName;
		entities.Class arrayClass, varClass;
		boolean[] flags;
		boolean flagObjArray, flagByteArray;
		
		codeParser.match("foreach");
		
		varName = codeParser.getName();
		
		codeParser.match("in");
		
		idType = asmMb.boolExpression();
		
		arrayName = asmMb.getAuxRegisterPUSH(idType);
		asmMb.emitLn(AsmSintax.INST_MOVP + " " + arrayName + "," + asmMb.getAux0ByType(idType));
		
		codeParser.match(":");
		
		arrayClass = symbolManager.getClassByObjectName(arrayName);
		if(arrayClass == null) codeParser.expected("Unknown class for " + arrayName);
		
		varClass = symbolManager.getClassByObjectName(varName);
		if(varClass == null) codeParser.expected("Unknown class for " + varName);
		
		flags = symbolManager.isObjArray(arrayName, arrayClass.getName());
		flagObjArray = flags[0];
		flagByteArray = flags[1];
		
		// objects that are not arrays are walked through their iterator
		if(!flagObjArray && !flagByteArray) {
			doForeachIterator(arrayClass, varClass, arrayName, varName);
			asmMb.getAuxRegisterPOP(idType);
			return;
		}
		
		// The loop variable's type must pass checkTypes against the array's class for an object
		// array, or against Byte for a byte array.
		if(flagObjArray) {
			if(!tm.checkTypes(tm.getIdTypeByName(varClass.getNameWithPackage()), tm.getIdTypeByName(arrayClass.getNameWithPackage()))) {
				codeParser.expected("'" + arrayClass.getName() + "' instead of " + "'" + varClass.getName() + "'");
			}
		}
		else {
			if(!tm.checkTypes(tm.getIdTypeByName(varClass.getNameWithPackage()), asmMb.idClassTypeByte)) {
				codeParser.expected("'Byte' instead of " + "'" + varClass.getName() + "'");
			}
		}
		
		// index starts at the d0 literal and is compared with the array size, which is read again
		// at L1 on every pass.
		index = asmMb.getAuxRegisterPUSH(asmMb.idClassTypeInt);
		
		asmMb.emitLn( AsmSintax.INST_MOVLR + " " + index + "," + "d0");
		
		L1 = asmMb.newLabel();
		ib = asmMb.newLabel();
		c = asmMb.newLabel();
		e = asmMb.newLabel();
		
		asmMb.postLabel(L1);
		
		if(flagObjArray) {
			asmMb.emitLn( AsmSintax.INST_PASIZE + " " + asmMb.getAux0ByType(asmMb.idClassTypeInt) + "," + arrayName);
		}
		else {
			asmMb.emitLn( AsmSintax.INST_BASIZE + " " + asmMb.getAux0ByType(asmMb.idClassTypeInt) + "," + arrayName);
		}
		
		// The comparison leaves a Byte in the byte aux0, and BIFFALSE tests it to leave through e.
		asmMb.emitLn( AsmSintax.INST_CMPLT + " " + asmMb.getAux0ByType(asmMb.idClassTypeByte) + "," + index + "," + asmMb.getAux0ByType(asmMb.idClassTypeInt));
		
		asmMb.emitLn( AsmSintax.INST_BIFFALSE + " " + asmMb.getAux0ByType(asmMb.idClassTypeByte) + "," + e);
		
		idTypeItem = arrayB.doReadArray(arrayName, index);
		
		// For an object array, primitive items other than byte arrays are copied by value, and all
		// other items are moved as pointers. Items of a byte array are always copied by value.
		if(flagObjArray) {
			if(tm.isPrimitiveType(idTypeItem) && idTypeItem != asmMb.idClassTypeByteArray) {
				asmMb.emitLn(AsmSintax.INST_CPYVAL + " " + varName + "," + asmMb.getAux0ByType(idTypeItem));
			}
			else {
				asmMb.emitLn(AsmSintax.INST_MOVP + " " + varName + "," + asmMb.getAux0ByType(idTypeItem));
			}
		}
		else {
			asmMb.emitLn(AsmSintax.INST_CPYVAL + " " + varName + "," + asmMb.getAux0ByType(idTypeItem));
		}
	
		asmMb.block(ib, c);
		asmMb.postLabel(c);
		
		// The increment sits after c, so a continue still advances index by the d1 literal held in
		// one.
		one = asmMb.getAuxRegisterPUSH(asmMb.idClassTypeInt);
		asmMb.emitLn( AsmSintax.INST_MOVLR + " " + one + ",d1");
		asmMb.emitLn( AsmSintax.INST_ADD + " " + index + "," + index + "," + one);
		
		// Pops run in reverse push order: one, index, then the collection register.
		asmMb.getAuxRegisterPOP(asmMb.idClassTypeInt);
		asmMb.getAuxRegisterPOP(asmMb.idClassTypeInt);
		asmMb.getAuxRegisterPOP(idType);
		
		if(codeParser.look.equals("endfor")) {	
			codeParser.match("endfor");
			
			asmMb.emitLn(AsmSintax.INST_GOTO + " " + L1);
			
			asmMb.postLabel(ib);
			asmMb.postLabel(e);
			
		}
		else if(codeParser.look.equals("broken")) {
			asmMb.emitLn(AsmSintax.INST_GOTO + " " + L1);
			asmMb.postLabel(ib);
			
			codeParser.match("broken");
			asmMb.block(null, null);
			codeParser.match("endfor");
			
			asmMb.postLabel(e);
		}
		else {
			codeParser.match("endfor");
		}
	}
	
	/**
	 * Walks an Iterable. It calls iterator once and keeps the result in a pushed register. On each
	 * pass it calls hasNext and leaves through e on false, then calls next, checkcasts the result
	 * to the loop variable's class and moves it into the variable. idClassTypeIterator is looked
	 * up only while it still holds -1.
	 */
	private void doForeachIterator(entities.Class arrayClass, entities.Class varClass, String arrayName, String varName) throws BuildError {
		entities.Class iterableClass;
		String L1, ib, c, e, iterAux, generic;
		
		if(asmMb.idClassTypeIterator == -1) asmMb.idClassTypeIterator = tm.getIdTypeByName("collections@Iterator");
		
		iterableClass = tm.getClassByName("Iterable");
		if(iterableClass == null) codeParser.abort("Unknown interface  Iterable");
		
		if(!arrayClass.implementsInterface(iterableClass)) codeParser.abort("Object must implement Iterable interface");
		
		iterAux = asmMb.getAuxRegisterPUSH(asmMb.idClassTypeIterator);
		
		asmMb.emitLn(AsmSintax.INST_CALL + " " + arrayName + "," + "iterator");
		asmMb.emitLn(AsmSintax.INST_READRETP + " " + iterAux);
		
		L1 = asmMb.newLabel();
		ib = asmMb.newLabel();
		c = asmMb.newLabel();
		e = asmMb.newLabel();
		
		asmMb.postLabel(L1);
		
		asmMb.emitLn(AsmSintax.INST_CALL + " " + iterAux + "," + "hasNext");
		asmMb.emitLn(AsmSintax.INST_READVALRETP + " " + asmMb.getAux0ByType(asmMb.idClassTypeByte));
		asmMb.emitLn( AsmSintax.INST_BIFFALSE + " " + asmMb.getAux0ByType(asmMb.idClassTypeByte) + "," + e);
		
		asmMb.emitLn(AsmSintax.INST_CALL + " " + iterAux + "," + "next");
		
		generic = asmMb.getAux0ByType(asmMb.idClassTypeGeneric);
		asmMb.emitLn(AsmSintax.INST_READRETP + " " + generic);
		asmMb.emitLn(AsmSintax.INST_CHECKCAST + " " + varClass.getNameWithPackage() + "," + generic);
		
		asmMb.emitLn(AsmSintax.INST_MOVP + " " + varName + "," + generic);
	
		asmMb.block(ib, c);
		
		// The iterator register is released once the body is compiled. The caller pops the
		// collection register afterwards.
		asmMb.getAuxRegisterPOP(asmMb.idClassTypeIterator);
		asmMb.postLabel(c);
		
		if(codeParser.look.equals("endfor")) {	
			codeParser.match("endfor");
			
			asmMb.emitLn(AsmSintax.INST_GOTO + " " + L1);
			
			asmMb.postLabel(ib);
			asmMb.postLabel(e);
			
		}
		else if(codeParser.look.equals("broken")) {
			asmMb.emitLn(AsmSintax.INST_GOTO + " " + L1);
			asmMb.postLabel(ib);
			
			codeParser.match("broken");
			asmMb.block(null, null);
			codeParser.match("endfor");
			
			asmMb.postLabel(e);
		}
		else {
			codeParser.match("endfor");
		}
	}
	
	/**
	 * breakLabel belongs to the innermost loop, and null means there is no enclosing loop.
	 */
	public void doBreak(String breakLabel) throws BuildError {
		codeParser.match("break");
		if(breakLabel != null) {
			asmMb.emitLn(AsmSintax.INST_GOTO + " " + breakLabel);
		}
		else {
			codeParser.abort("No loop to break from");
		}
	}
	
	/**
	 * Works like doBreak but jumps to the continue label. In while loops that label comes before
	 * the back jump, and in for loops before the step code.
	 */
	public void doContinue(String continueLabel) throws BuildError {
		codeParser.match("continue");
		if(continueLabel != null) {
			asmMb.emitLn(AsmSintax.INST_GOTO + " " + continueLabel);
		}
		else {
			codeParser.abort("No loop to continue from");
		}
	}
}
