/*
 * Compiles boolean expressions by recursive descent, reading tokens from codeParser and emitting
 * assembly lines through asmMb. A term is a chain of optionally negated factors joined by 'and'. A
 * factor is a bracketed expression, a true/false literal or a relation. boolOr and boolXor add one
 * more term to a left side the caller has pushed. Results are left in the aux0 register of the
 * returned type, and left operands are pushed before the right side is compiled and popped when
 * the combining instruction is emitted.
 */
package builders;

import torviTro.AsmMethodBuilder;
import torviTro.CodeParser;
import torviTro.TypesManager;

import entities.BuildError;

import sintax.AsmSintax;

public class BooleanBuilder {

	private CodeParser codeParser;

	private TypesManager tm;
	private AsmMethodBuilder asmMb;

	public BooleanBuilder(AsmMethodBuilder asmMb, CodeParser codeParser, TypesManager tm) {
		this.asmMb =asmMb;
		this.codeParser = codeParser;
		this.tm = tm;
	}
	
	
	private boolean isBoolean(String value) {
		if(value.equals("true") || value.equals("false"))
			return true;
		else
			return false;
	}

	/**
	 * Reports through codeParser.expected unless the lookahead is a boolean literal, then advances
	 * past it with getChar and returns its value.
	 */
	private boolean getBoolean() throws BuildError {
		boolean ret;

		if(!isBoolean(codeParser.look))
			codeParser.expected("literal boolean");
		
		if(codeParser.look.equals("true"))
			ret = true;
		else
			ret = false;

		codeParser.getChar();
		return ret;
	}

	/**
	 * Compiles 'or term', giving the right term its own and-chain label. If that term is true,
	 * control jumps straight to shortCircLabelOr, since the disjunction is already true. Otherwise
	 * the left operand is popped with opType and ORed into aux0 of the type from
	 * castPrimitiveType, which is also returned.
	 */
	public int boolOr(int opType, String shortCircLabelOr) throws BuildError {

		codeParser.match("or");
		
		//label to jump to when the bool term short-circuits
		String shortCircLabel = asmMb.newLabel();
		int typeRet = this.boolTerm(shortCircLabel);
		asmMb.emitLn(AsmSintax.INST_BIFTRUE + " "
					+ asmMb.getAux0ByType(asmMb.castPrimitiveType(typeRet, opType)) 
					+ "," + shortCircLabelOr);
		 asmMb.emitLn(AsmSintax.INST_OR + " " 
		 			+  asmMb.getAux0ByType(asmMb.castPrimitiveType(typeRet, opType))
					+ "," + asmMb.getAux0ByType(typeRet)
					+ "," + asmMb.getAuxRegisterPOP(opType));
		
		return asmMb.castPrimitiveType(typeRet, opType);
	}

	/**
	 * Same shape as boolOr but with no early jump, since XOR needs both sides.
	 */
	public int boolXor(int opType, String shortCircLabelOr) throws BuildError {

		codeParser.match("XOR");
		
		//label to jump to when the bool term short-circuits
		String shortCircLabel = asmMb.newLabel();
		int typeRet = this.boolTerm(shortCircLabel);

		 asmMb.emitLn(AsmSintax.INST_XOR + " " 
		 			+  asmMb.getAux0ByType(asmMb.castPrimitiveType(typeRet, opType))
					+ "," + asmMb.getAux0ByType(typeRet)
					+ "," + asmMb.getAuxRegisterPOP(opType));
		
		return asmMb.castPrimitiveType(typeRet, opType);
	}
	
	/**
	 * Decides from codeParser.look, so callers can keep looping while 'or' or 'XOR' follows.
	 */
	public boolean isOrOp(String symbol) {
		if(codeParser.look.equals("or"))
			return true;
		if(codeParser.look.equals("XOR"))
			return true;
		return false;
	}

	/**
	 * '#' is the not-equal operator here; this set must match the tokens relation dispatches on.
	 */
	private boolean isRelop(String symbol) {
		if(!symbol.equals("==") && 
			!symbol.equals("#") && 
			!symbol.equals("<") && 
			!symbol.equals(">") && 
			!symbol.equals("instanceof"))
			return false;
		else
			return true;
	}

	/**
	 * Pops the left operand pushed by relation and tests it against a class name registered in the
	 * TypesManager. An unknown name throws BuildError with the nearby text and line number.
	 */
	private int instanceOf(int idType) throws BuildError {
		codeParser.match("instanceof");
		
		String className = codeParser.getName();
		entities.Class c = tm.getClassByName(className);
		if(c == null) {
			throw new BuildError("Unknown class '" + className + "'" 
					, asmMb.thisClassName, null, codeParser.nearTextError(), codeParser.lineNumberError());
		}

		asmMb.emitLn(AsmSintax.INST_INSTANCEOF + " " 
					+ asmMb.getAux0ByType(asmMb.idClassTypeByte) + ","
					+ asmMb.getAuxRegisterPOP(idType) + ","
					+ className);

		return asmMb.idClassTypeByte;
	}

	/**
	 * Comparing with the literal null emits ISNULL. Otherwise the right expression is compiled
	 * into aux0, and the pair must be both primitive (CMPEQ) or both objects (CMPEQP); a mixed
	 * pair reaches codeParser.expected.
	 */
	private int equals(int idType) throws BuildError {
		codeParser.match("==");

		if(codeParser.look.equals("null")) {
			codeParser.match("null");
			asmMb.emitLn(AsmSintax.INST_ISNULL + " " 
					+ asmMb.getAux0ByType(asmMb.idClassTypeByte) + ","
					+ asmMb.getAuxRegisterPOP(idType) );
		}
		else {
			int typeRet = asmMb.expresion();
			entities.Class param0Class = tm.getClassByIdType(idType);
			entities.Class param1Class = tm.getClassByIdType(typeRet);
			
			if(param0Class.isPrimitive() && param1Class.isPrimitive()) {
				asmMb.emitLn(AsmSintax.INST_CMPEQ + " " 
						+ asmMb.getAux0ByType(asmMb.idClassTypeByte) + ","
						+ asmMb.getAuxRegisterPOP(idType) 
						+ "," + asmMb.getAux0ByType(typeRet));
			} 
			else if(!param0Class.isPrimitive() && !param1Class.isPrimitive()) {
				asmMb.emitLn(AsmSintax.INST_CMPEQP + " " + asmMb.getAux0ByType(asmMb.idClassTypeByte) + ","
						+ asmMb.getAuxRegisterPOP(idType) 
						+ "," + asmMb.getAux0ByType(typeRet));
			}
			else {
				codeParser.expected("Primitive or Object pair");
			}
		}

		return asmMb.idClassTypeByte;
	}

	/**
	 * Mirrors equals for '#': null uses ISNULL then NOT on the byte result, and other operands use
	 * CMPNEQ or CMPNEQP under the same pairing rule.
	 */
	private int notEquals(int idType) throws BuildError {
		codeParser.match("#");
		
		if(codeParser.look.equals("null")) {
			codeParser.match("null");
			asmMb.emitLn(AsmSintax.INST_ISNULL + " " 
							+ asmMb.getAux0ByType(asmMb.idClassTypeByte) 
							+ ","
							+ asmMb.getAuxRegisterPOP(idType) );
			asmMb.emitLn(AsmSintax.INST_NOT + " " + asmMb.getAux0ByType(asmMb.idClassTypeByte) );
		}
		else {
			int typeRet = asmMb.expresion();
			entities.Class param0Class = tm.getClassByIdType(idType);
			entities.Class param1Class = tm.getClassByIdType(typeRet);

			if(param0Class.isPrimitive() && param1Class.isPrimitive()) {
				asmMb.emitLn(AsmSintax.INST_CMPNEQ + " " 
					+ asmMb.getAux0ByType(asmMb.idClassTypeByte) + ","
					+ asmMb.getAuxRegisterPOP(idType) + "," 
					+ asmMb.getAux0ByType(typeRet) );
			}
			else if(!param0Class.isPrimitive() && !param1Class.isPrimitive()) {
				asmMb.emitLn(AsmSintax.INST_CMPNEQP + " " + asmMb.getAux0ByType(asmMb.idClassTypeByte) + ","
						+ asmMb.getAuxRegisterPOP(idType) + "," 
						+ asmMb.getAux0ByType(typeRet) );
			}
			else {
				codeParser.expected("Primitive or Object pair");
			}
		}
		
		return asmMb.idClassTypeByte;
	}

	/**
	 * '<=' has no single instruction, so it ORs CMPLT with CMPEQ on the same operands: a=3, b=3
	 * gives 0, then 1, then 1 after OR.
	 */
	private int less(int idType) throws  BuildError {
		int typeRet = -1;
		codeParser.match("<");

		if(codeParser.look.equals("=")) {
			//less or equals (<=)
			codeParser.match("=");
			typeRet = asmMb.expresion(); 
			
			// Pushing and at once popping a byte register yields a spare register for the CMPLT
			// result while leaving the left operand as the next entry to pop.
			String auxNuevo = asmMb.getAuxRegisterPUSH(asmMb.idClassTypeByte); //push
			asmMb.getAuxRegisterPOP(asmMb.idClassTypeByte); //pop x aux0
			
			String auxResultadoExp = asmMb.getAuxRegisterPOP(idType); //pop de la expresión izq. ej: 'a' en a<=b
			//verifico a<b
			asmMb.emitLn(AsmSintax.INST_CMPLT + " " 
					+ auxNuevo + ","
					+ auxResultadoExp 
					+ "," + asmMb.getAux0ByType(typeRet));
			//Verifico a==b			
			asmMb.emitLn(AsmSintax.INST_CMPEQ + " " 
					+ asmMb.getAux0ByType(asmMb.idClassTypeByte) + ","
					+ auxResultadoExp
					+ "," + asmMb.getAux0ByType(typeRet));
			//a<b or a==b (a<=b)
			asmMb.emitLn(AsmSintax.INST_OR + " " 
					+ asmMb.getAux0ByType(asmMb.idClassTypeByte)
					+ "," + asmMb.getAux0ByType(asmMb.idClassTypeByte)
					+ "," + auxNuevo);
		}
		else {
			typeRet = asmMb.expresion(); 
			asmMb.emitLn(AsmSintax.INST_CMPLT + " "
					+ asmMb.getAux0ByType(asmMb.idClassTypeByte) + ","
					+ asmMb.getAuxRegisterPOP(idType)
					+ "," + asmMb.getAux0ByType(typeRet)); 
		}

		return asmMb.idClassTypeByte;

	}

	/**
	 * Built like less with CMPGT: for a=5, b=3, '>=' gives 1 from CMPGT, 0 from CMPEQ, and 1
	 * overall.
	 */
	private int greater(int idType) throws  BuildError {
		int typeRet = -1;
		codeParser.match(">");
		
		if(codeParser.look.equals("=")) {
			//greater or equals (>=)
			codeParser.match("=");
			typeRet = asmMb.expresion();
			String auxNuevo = asmMb.getAuxRegisterPUSH(asmMb.idClassTypeByte); //push
			asmMb.getAuxRegisterPOP(asmMb.idClassTypeByte); //pop x aux0
			
			String auxResultadoExp = asmMb.getAuxRegisterPOP(idType); //pop de la expresión izq. ej: 'a' en a>=b
			//Verifico a>b
			asmMb.emitLn(AsmSintax.INST_CMPGT + " " 
					+ auxNuevo+ ","
					+ auxResultadoExp 
					+ "," + asmMb.getAux0ByType(typeRet));
			//Verifico a==b			
			asmMb.emitLn(AsmSintax.INST_CMPEQ + " " 
					+ asmMb.getAux0ByType(asmMb.idClassTypeByte) + ","
					+ auxResultadoExp 
					+ "," + asmMb.getAux0ByType(typeRet));
			//a>b or a==b (a>=b)
			asmMb.emitLn(AsmSintax.INST_OR + " " 
					+ asmMb.getAux0ByType(asmMb.idClassTypeByte)
					+ "," + asmMb.getAux0ByType(asmMb.idClassTypeByte) 
					+ "," + auxNuevo);
		}
		else {
			typeRet = asmMb.expresion(); 
			asmMb.emitLn(AsmSintax.INST_CMPGT + " "
					+ asmMb.getAux0ByType(asmMb.idClassTypeByte) + ","
					+ asmMb.getAuxRegisterPOP(idType) 
					+ "," + asmMb.getAux0ByType(typeRet)); 
		}
		return asmMb.idClassTypeByte;
	}

	/**
	 * Pushes the expression value only when a relational operator follows, so the handler can pop
	 * it as the left side after compiling the right side. Without an operator, the plain
	 * expression type is returned.
	 */
	private int relation() throws BuildError {
		int typeRet = asmMb.expresion();
		if(isRelop(codeParser.look)) {
			asmMb.store(asmMb.getAuxRegisterPUSH(typeRet), typeRet);
			
			if(codeParser.look.equals("==")) 
				typeRet = equals(typeRet);
			if(codeParser.look.equals("#")) 
				typeRet = notEquals(typeRet);
			if(codeParser.look.equals("<")) 
				typeRet = less(typeRet);
			if(codeParser.look.equals(">")) 
				typeRet = greater(typeRet);
			if(codeParser.look.equals("instanceof")) 
				typeRet = instanceOf(typeRet);
		}
		return typeRet;
	}

	private int boolFactor() throws BuildError {
		int typeRet;

		// Square brackets group a full boolean expression, including or and XOR, back through
		// asmMb.
		if(codeParser.look.equals("[")) {
			codeParser.match("[");
			typeRet = asmMb.boolExpression();
			codeParser.match("]");
		}
		else{
			if(isBoolean(codeParser.look)) {
				typeRet = asmMb.idClassTypeByte;
				if(getBoolean())
					asmMb.emitLn(AsmSintax.INST_MOVLR + " " + asmMb.getAux0ByType(typeRet) + ",d1") ;
				else
					asmMb.emitLn(AsmSintax.INST_MOVLR + " " + asmMb.getAux0ByType(typeRet) + ",d0") ;
			}
			else {
				typeRet = this.relation();
			}
		}
		return typeRet;
	}

	private int notFactor() throws BuildError {
		int typeRet;
		if(codeParser.look.equals("not")) {
			codeParser.match("not");
			typeRet = this.boolFactor();
			// NOT is applied to the factor's result after it is compiled, so 'not' binds tighter
			// than 'and'.
			asmMb.emitLn(AsmSintax.INST_NOT + " " + asmMb.getAux0ByType(typeRet));
		}
		else {
			typeRet = this.boolFactor();
		}

		return typeRet;
	}

	/**
	 * Before each 'and', a false current result jumps to shortCircLabelAnd and skips the rest of
	 * the chain. Otherwise the result is pushed, the next factor is compiled, and the popped value
	 * is ANDed into aux0. Returns the last factor's type.
	 */
	public int boolTerm(String shortCircLabelAnd) throws BuildError {
		int typeRet = notFactor();
		boolean flagAnd = false;

		while(true) {

			if(codeParser.look.equals("and")) {

				//shor-circuit (cambio de enunciado de salto a la etiqueta pasada, por c/u iteración)
				asmMb.emitLn(AsmSintax.INST_BIFFALSE + " " + asmMb.getAux0ByType(typeRet) 
							+ ", " + shortCircLabelAnd);

				int opType = typeRet;
				asmMb.store(asmMb.getAuxRegisterPUSH(opType), opType); // guardo en stack
				codeParser.match("and");

				//ahora obtengo el siguiente factor booleano:
				typeRet = notFactor();

				// AND del sub factor anterior (sacado con su propio tipo) con los demás:
				asmMb.emitLn(AsmSintax.INST_AND + " " + asmMb.getAux0ByType(typeRet)
						+ "," + asmMb.getAuxRegisterPOP(opType)
						+ "," + asmMb.getAux0ByType(typeRet));

				flagAnd = true;
				
			}
			else {
				// The label is posted only after at least one 'and', since only then does a
				// BIFFALSE target it.
				if(flagAnd) {
					//etiqueta que indica que termina el and y si es false lo evitá y salto hasta acá
					asmMb.postLabel(shortCircLabelAnd);
				}

				break;
			}
		}
		return typeRet;
	}

}
