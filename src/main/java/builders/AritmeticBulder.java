/*
 * Compiles binary and unary arithmetic, logical and rotate operators for a single-pass code
 * generator, emitting one assembly line per operator through AsmMethodBuilder. Each binary method
 * is entered with the left operand already held in an auxiliary register of type idType. It
 * consumes the operator token and parses the right operand with term() or factor(), which leaves
 * it in the aux0 register of its type. It then writes the result to the aux0 register of the
 * combined type, popping the left operand's register as the first source. The returned type id
 * lets the caller chain further operators.
 */
package builders;

import torviTro.AsmMethodBuilder;
import torviTro.CodeParser;

import entities.BuildError;

import sintax.AsmSintax;

/**
 * Holds no state of its own; every method works on the parser position and register stack shared
 * through its three collaborators.
 */
public class AritmeticBulder {

	private CodeParser codeParser;
	private AsmMethodBuilder asmMb;
	private StrBuilder stringB;

	public AritmeticBulder(AsmMethodBuilder asmMb, CodeParser codeParser, StrBuilder stringB) {
		this.codeParser = codeParser;
		this.asmMb = asmMb;
		this.stringB = stringB;
	}

	public int add(int idType) throws BuildError {
		int idTypeString = asmMb.idClassTypeString;
		codeParser.match("+");
		// The right operand's type decides whether string concatenation or a numeric ADD is
		// emitted.
		int typeRet = asmMb.term();
		if (typeRet == idTypeString && idType == idTypeString) {
			// Both sides are strings, so the whole join is delegated to StrBuilder and no ADD
			// instruction is written.
			stringB.doStringConcatenation();
			return idType;
		} else {
			// The destination is aux0 of the cast type, the first source is the popped left
			// register and the second is aux0 holding the right operand.
			asmMb.emitLn(AsmSintax.INST_ADD + " " + asmMb.getAux0ByType(asmMb.castPrimitiveType(typeRet, idType))
					+ "," + asmMb.getAuxRegisterPOP(idType) + "," + asmMb.getAux0ByType(typeRet));
			return asmMb.castPrimitiveType(typeRet, idType);
		}

	}

	public int logicOr(int idType) throws BuildError {
		codeParser.match("OR");
		int typeRet = asmMb.term();
		asmMb.emitLn(AsmSintax.INST_OR + " " + asmMb.getAux0ByType(asmMb.castPrimitiveType(typeRet, idType)) + ","
				+ asmMb.getAuxRegisterPOP(idType) + "," + asmMb.getAux0ByType(typeRet));
		return asmMb.castPrimitiveType(typeRet, idType);
	}

	public int logicNot() throws BuildError {
		codeParser.match("NOT");
		int typeRet = asmMb.term();
		// Unary: no register is popped, and the operand's aux0 register is negated in place,
		// keeping its type.
		asmMb.emitLn(AsmSintax.INST_NOT + " " + asmMb.getAux0ByType(typeRet));
		return typeRet;
	}

	/**
	 * Parsing starts directly at the right operand, so the caller must already have consumed the
	 * minus sign.
	 */
	public int sub(int idType) throws BuildError {
		int typeRet = asmMb.term();
		asmMb.emitLn(AsmSintax.INST_SUB + " " + asmMb.getAux0ByType(asmMb.castPrimitiveType(typeRet, idType)) + ","
				+ asmMb.getAuxRegisterPOP(idType) + "," + asmMb.getAux0ByType(typeRet));
		return asmMb.castPrimitiveType(typeRet, idType);
	}

	public int multiply(int idType) throws BuildError {
		codeParser.match("*");
		// Uses factor() rather than term(), so multiplication binds tighter than the term-level
		// operators above.
		int typeRet = asmMb.factor();
		asmMb.emitLn(AsmSintax.INST_MUL + " " + asmMb.getAux0ByType(asmMb.castPrimitiveType(idType, typeRet)) + ","
				+ asmMb.getAuxRegisterPOP(idType) + "," + asmMb.getAux0ByType(typeRet));
		return asmMb.castPrimitiveType(idType, typeRet);
	}

	public int logicAnd(int idType) throws BuildError {
		codeParser.match("AND");
		int typeRet = asmMb.term();
		asmMb.emitLn(AsmSintax.INST_AND + " " + asmMb.getAux0ByType(asmMb.castPrimitiveType(typeRet, idType)) + ","
				+ asmMb.getAuxRegisterPOP(idType) + "," + asmMb.getAux0ByType(typeRet));
		return asmMb.castPrimitiveType(typeRet, idType);
	}

	public int divide(int idType) throws BuildError {
		codeParser.match("/");
		int typeRet = asmMb.factor();
		asmMb.emitLn(AsmSintax.INST_DIV + " " + asmMb.getAux0ByType(asmMb.castPrimitiveType(typeRet, idType)) + ","
				+ asmMb.getAuxRegisterPOP(idType) + "," + asmMb.getAux0ByType(typeRet));
		return asmMb.castPrimitiveType(typeRet, idType);
	}

	public int remainder(int idType) throws BuildError {
		codeParser.match("%");
		int typeRet = asmMb.factor();
		// A float or double on either side is reported through expected, before the REMAINDER line
		// is written.
		if (idType == asmMb.idClassTypeFloat || idType == asmMb.idClassTypeDouble
				|| typeRet == asmMb.idClassTypeFloat || typeRet == asmMb.idClassTypeDouble) {
			codeParser.expected("Integer type ");
		}
		asmMb.emitLn(AsmSintax.INST_REMAINDER + " " + asmMb.getAux0ByType(asmMb.castPrimitiveType(typeRet, idType))
				+ "," + asmMb.getAuxRegisterPOP(idType) + "," + asmMb.getAux0ByType(typeRet));
		return asmMb.castPrimitiveType(typeRet, idType);
	}

	public int rotateLeft(int idType) throws BuildError {
		codeParser.match("<");
		// A single '<' is not a rotate, so the character is rewound and -1 tells the caller
		// nothing was emitted.
		if (!codeParser.look.equals("<")) {
			codeParser.rewindChar();
			return -1;
		}
		codeParser.match("<");
		int typeRet = asmMb.term();
		if (idType == asmMb.idClassTypeFloat || idType == asmMb.idClassTypeDouble
				|| typeRet == asmMb.idClassTypeFloat || typeRet == asmMb.idClassTypeDouble) {
			codeParser.expected("Integer type ");
		}
		asmMb.emitLn(AsmSintax.INST_ROTATE_LEFT + " " + asmMb.getAux0ByType(asmMb.castPrimitiveType(typeRet, idType))
				+ "," + asmMb.getAuxRegisterPOP(idType) + "," + asmMb.getAux0ByType(typeRet));
		return asmMb.castPrimitiveType(typeRet, idType);
	}

	public int rotateRight(int idType) throws BuildError {
		codeParser.match(">");
		// As in rotateLeft, a lone '>' is rewound and -1 is returned so the caller can parse it
		// another way.
		if (!codeParser.look.equals(">")) {
			codeParser.rewindChar();
			return -1;
		}
		codeParser.match(">");
		int typeRet = asmMb.term();
		if (idType == asmMb.idClassTypeFloat || idType == asmMb.idClassTypeDouble
				|| typeRet == asmMb.idClassTypeFloat || typeRet == asmMb.idClassTypeDouble) {
			codeParser.expected("Integer type ");
		}
		asmMb.emitLn(AsmSintax.INST_ROTATE_RIGHT + " " + asmMb.getAux0ByType(asmMb.castPrimitiveType(typeRet, idType))
				+ "," + asmMb.getAuxRegisterPOP(idType) + "," + asmMb.getAux0ByType(typeRet));
		return asmMb.castPrimitiveType(typeRet, idType);
	}

}
