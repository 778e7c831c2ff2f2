/*
 * Compiles try/catch blocks and raise statements into assembly through asmMb, checking exception
 * types against the TypesManager.
 */
package builders;

import torviTro.AsmMethodBuilder;
import torviTro.CodeParser;
import torviTro.TypesManager;

import entities.BuildError;

import sintax.AsmSintax;

public class ExceptionsBuilder {
	
	private CodeParser codeParser;

	private TypesManager tm;
	private AsmMethodBuilder asmMb;
	private String returnTypeName;
	

	public ExceptionsBuilder(AsmMethodBuilder asmMb, CodeParser codeParser, TypesManager tm, String returnTypeName) {
		this.asmMb =asmMb;
		this.codeParser = codeParser;
		this.tm = tm;
		this.returnTypeName = returnTypeName;
	}

	/**
	 * After the try block and after each catch block, a GOTO jumps to a label posted just after
	 * ENDTRY. At least one 'catch Type in name' clause is required. Its type must exist and pass
	 * checkTypes against the exception class id.
	 */
	public void doTry(String breakLabel,String continueLabel) throws BuildError {

		//label to jump when the try ends and the catch blocks when runs execute
		String labelFinally = asmMb.newLabel();
				
		codeParser.match("try");
		asmMb.emitLn(AsmSintax.INST_TRY);

		//try block
		asmMb.block(breakLabel, continueLabel);


		asmMb.emitLn(AsmSintax.INST_GOTO + " " + labelFinally);

		//catches blocks. It is necessary at least one
		do {
			codeParser.match("catch");
			String typeName = codeParser.getName();
			codeParser.match("in");
			String objName = codeParser.getName();

			int idExceptionType = tm.getIdTypeByName(typeName);
			int idExceptionClassType = asmMb.idClassTypeException;

			if(idExceptionClassType == -1 || idExceptionType == -1) //Class or Exception doesn't exist
				codeParser.expected("Exception child class");

			if(!tm.checkTypes(idExceptionType, idExceptionClassType))
				codeParser.expected("Exception child class");
		
			asmMb.emitLn(AsmSintax.INST_CATCH + " " + typeName);

			//recibo excepción con tipo especificado
			asmMb.emitLn(AsmSintax.INST_READEX + " " + asmMb.getAux0ByType(idExceptionType)); 

			asmMb.store(objName, idExceptionType);
			
			asmMb.block(breakLabel, continueLabel);
			asmMb.emitLn(AsmSintax.INST_GOTO + " " + labelFinally);
			
		}while(codeParser.look.equals("catch"));


		codeParser.match("endtry");
		asmMb.emitLn(AsmSintax.INST_ENDTRY);
		asmMb.postLabel(labelFinally);
	}

	/**
	 * The raised value may be any boolean expression. Its type must be known and pass checkTypes
	 * against the exception class before RAISE is emitted from aux0.
	 */
	public void doRaise() throws BuildError {

		codeParser.match("raise");
		int typeRet = asmMb.boolExpression();
		int idTypeRetType = asmMb.idClassTypeException;
		
		if(idTypeRetType == -1 || typeRet == -1) //Class or Exception doesn't exist
			codeParser.expected("Class name instead '" + this.returnTypeName + "'");

		if(!tm.checkTypes(typeRet, idTypeRetType))
			codeParser.expected(this.returnTypeName + " in return instead " 
								+ tm.getClassByIdType(typeRet).getName());
	
		asmMb.emitLn(AsmSintax.INST_RAISE + " " + asmMb.getAux0ByType(typeRet));
	}
	
}
