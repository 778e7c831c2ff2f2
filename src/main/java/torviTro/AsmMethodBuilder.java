/*
 * Compiles one method body into assembly-like text, working as a recursive-descent parser over
 * tokens supplied by CodeParser. Expression parsing runs from boolExpression through expresion,
 * term, factor and ident, and the specialised builders it delegates to call back into the same
 * methods. Each subexpression leaves its value in a per-type slot-0 register named $aux_TYPE_0,
 * and a binary operator first copies its left operand into a pushed register so the right operand
 * can reuse slot 0. Output goes either to outputCode or, while flagUseOutputCodeAux is set, to the
 * last buffer in outputCodeAuxList. Labels come from one static counter shared by every instance
 * until resetLabelCounter is called.
 */
package torviTro;

import builders.AritmeticBulder;
import builders.ArrayBuilder;
import builders.BooleanBuilder;
import builders.ExceptionsBuilder;
import builders.FlowControlBuilder;
import builders.MapFilterBuilder;
import builders.MethodBuilder;
import builders.StrBuilder;

import entities.BuildError;
import entities.Symbol;

import java.util.ArrayList;

import sintax.AsmSintax;

public class AsmMethodBuilder {

	/**
	 * Auxiliar SMART register aditional counter Each order one, the first should be used.
	 */
	public int[] auxRegisterCounter;
	/**
	 * Static, so labels stay unique across all methods compiled between two calls to
	 * resetLabelCounter.
	 */
	private static int labelCounter = 0;
	/**
	 * Highest register index used per type, with -1 meaning the type's registers were never
	 * touched; getMaxAuxsArray exposes it.
	 */
	private int[] maxAuxUsed;
	public StringBuilder outputCode; //Primary output code
	public ArrayList<StringBuilder> outputCodeAuxList; //Secondary output buffers, the last one is used while flagUseOutputCodeAux is set
	public boolean flagUseOutputCodeAux;
	/**
	 * Set by the first allocVar call and used by doEndMethod as the default DELHEAP operand.
	 */
	private String firstDeclaredVar = null;
	private ArrayList<Symbol> symbolTable;
	public TypesManager tm;
	public String thisClassName;
	private entities.Class thisClassObj;
	public CodeParser codeParser;
	public int idClassTypeInt,idClassTypeByte,idClassTypeByteArray,idClassTypeString,idClassTypeException,idClassTypeFloat,idClassTypeDouble,idClassTypeSbyte,idClassTypeIterator,idClassTypeGeneric;
	private SymbolManager symbolManager;
	private AritmeticBulder aritmetic;
	private MethodBuilder method;
	private BooleanBuilder bool;
	private FlowControlBuilder flowControl;
	private ArrayBuilder arrayB;
	private ExceptionsBuilder exceptionsB;
	private StrBuilder stringB;
	private MapFilterBuilder mapFilterBuilder; 
	
	/**
	 * The order is required: the parser analyses the line before anything reads tokens, stringB
	 * must exist before the arithmetic builder that receives it, and all builders share this
	 * instance, the parser, the type manager and, where given, one SymbolManager over one symbol
	 * table.
	 */
	public AsmMethodBuilder(String line, ArrayList<entities.Class> classes, entities.Class thisClass,String returnTypeName) throws BuildError {
		this.thisClassName = thisClass.getName();
		this.thisClassObj = thisClass;	
		this.tm = new TypesManager(classes);
		this.auxRegisterCounter = new int[classes.size()*2];
		this.maxAuxUsed = new int[classes.size()*2];
		for (int i = 0; i < this.auxRegisterCounter.length; i++) {
			this.auxRegisterCounter[i] = 1;
			this.maxAuxUsed[i] = -1;
		}
		this.codeParser = new CodeParser(thisClassName);
		String expErr = this.codeParser.analizeLine(line);
		if(expErr != null) {
			this.codeParser.expected(expErr);
		}	
		this.outputCode = new StringBuilder("");
		this.outputCodeAuxList = new ArrayList<StringBuilder>();
		this.flagUseOutputCodeAux = false;
		symbolTable = new ArrayList<Symbol>();
		this.symbolManager = new SymbolManager(this,this.codeParser,this.tm,this.symbolTable,this.thisClassName);
		this.loadIdTypes();
		this.method = new MethodBuilder(this,this.codeParser,this.tm,returnTypeName,this.symbolManager);
		this.bool = new BooleanBuilder(this, this.codeParser, this.tm);
		this.arrayB = new ArrayBuilder(this, this.codeParser, this.tm, this.symbolManager);
		this.flowControl = new FlowControlBuilder(this, this.codeParser, this.tm,this.arrayB,this.symbolManager);
		this.exceptionsB = new ExceptionsBuilder(this,this.codeParser,this.tm,returnTypeName);
		//StringBuilder
		this.stringB = new StrBuilder(this,this.codeParser);
		//Artimetical operations
		this.aritmetic = new AritmeticBulder(this, this.codeParser,this.stringB);
		this.mapFilterBuilder = new MapFilterBuilder(this,this.codeParser,this.tm); 
	
	}

	/**
	 * Resolves the type ids of the built-in classes by their package@Name keys; the iterator id is
	 * not looked up and stays -1.
	 */
	private void loadIdTypes() throws BuildError {
		idClassTypeInt = tm.getIdTypeByName("primitives@Int");
		idClassTypeByte = tm.getIdTypeByName("primitives@Byte");
		idClassTypeString = tm.getIdTypeByName("utils@String");
		idClassTypeException = tm.getIdTypeByName("exceptions@Exception");
		idClassTypeByteArray = tm.getIdTypeByName("primitives@ByteArray");
		idClassTypeFloat = tm.getIdTypeByName("primitives@Float");
		idClassTypeDouble = tm.getIdTypeByName("primitives@Double");
		idClassTypeSbyte = tm.getIdTypeByName("primitives@Sbyte");
		this.idClassTypeIterator = -1;
		this.idClassTypeGeneric = tm.getIdTypeByName("utils@Generic");
	}


	/**
	 * Analize a Boolean EXPRESION Return last op type bool
	 * 
	 * @throws BuildError
	 */
	public int boolExpression() throws BuildError {
		// Both labels are drawn up front, so the counter advances by two even when no short
		// circuit is emitted; the and-label is handed to the term parser.
		String shortCircLabelAnd = newLabel();
		String shortCircLabelOr = newLabel(); 
		int typeRet = bool.boolTerm(shortCircLabelAnd);
		boolean flagOr =false;
		if (codeParser.look.equals("or")) {
			// Jumps straight to the end label when the first term is already true, skipping the
			// remaining or-operands.
			emitLn(AsmSintax.INST_BIFTRUE + " " + getAux0ByType(typeRet) + "," + shortCircLabelOr);
			flagOr=true;
		}
		// Only the lowercase "or" and the uppercase "XOR" are handled here, and each iteration
		// pushes the left value before the builder parses the right one.
		while (bool.isOrOp(this.codeParser.look)) {
			store(getAuxRegisterPUSH(typeRet), typeRet);
			if (codeParser.look.equals("or")) {
				typeRet = bool.boolOr(typeRet, shortCircLabelOr);
			} 
			if (codeParser.look.equals("XOR")) {
				typeRet = bool.boolXor(typeRet, shortCircLabelOr); 
			}
		} 
		//Short circuit label
		if(flagOr) {
			postLabel(shortCircLabelOr);
		}
		return typeRet;
	}

	/**
	 * Assigment Analize asigment and emit asm line
	 * 
	 * @param name
	 * @throws BuildError
	 */
	public void assigment(String name) throws BuildError {
		// The result type of the right side is passed to store, which checks it against the
		// declared type of the target.
		this.codeParser.match("=");
		int idType = boolExpression();
		this.store(name,idType);
	}

	/**
	 * Method call and block or shortcircuit boolean evaluation Block Evaluate an Identity
	 * Return the last operation return type
	 * 
	 * @throws BuildError
	 */
	private int ident() throws BuildError {
		// Dispatches on the token after the name: "(" means a call, "[" an array read, otherwise
		// the name itself selects a literal, an allocation or a variable.
		int typeRet = -1;
		String name = this.codeParser.getName();
		if (this.codeParser.look.equals("(")) {
			typeRet = method.doMeth(name, false);
		}
		else if (this.codeParser.look.equals("[")) {
			this.codeParser.match("[");
			//Index
			int idTypeIndex  = boolExpression();
			this.codeParser.match("]");
			// The index is copied into the Int slot-0 register, which is then passed to the array
			// reader as the index operand.
			String auxIndex = getAux0ByType(this.idClassTypeInt);
			store(auxIndex,idTypeIndex);
			typeRet = this.arrayB.doReadArray(name,auxIndex);
		}
		else if (name.equals("true")) {
			typeRet = this.idClassTypeByte;
			// Booleans are Byte values 1 and 0 loaded into the Byte slot-0 register.
			emitLn(AsmSintax.INST_MOVLR + " " + getAux0ByType(typeRet) + ",d1");
		} else if (name.equals("false")) {
			typeRet = this.idClassTypeByte;
			emitLn(AsmSintax.INST_MOVLR + " " + getAux0ByType(typeRet) + ",d0");
		}
		else if(name.equals("new")) {
			typeRet = this.doNew();
		}
		else if(name.equals("\"")) {
			typeRet = this.stringB.doLiteralString();
		}else if(name.equals("'")) {
			typeRet = doIntChar();
		}else {
			//If exits variable
			entities.Class objClass = this.symbolManager.getClassByObjectName(name);
			if (objClass == null) {
				this.codeParser.expected("variable name instead '" + name + "'");
			}
			// Array-ness comes from the symbol rather than the class, so the type id is looked up
			// with a "[]" suffix, as in "pkg@Name[]".
			boolean[] flags = this.symbolManager.isObjArray(name,objClass.getName());
			boolean flagObjArray = flags[0];
			if(flagObjArray) {
				typeRet = tm.getIdTypeByName(objClass.getNameWithPackage()+"["+"]");
			}else {
				typeRet = tm.getIdTypeByName(objClass.getNameWithPackage());
			}
			// Primitive scalars are copied by value with CPYVAL; arrays and objects have only
			// their pointer moved with MOVP.
			if(tm.isPrimitiveType(typeRet) && !flagObjArray) {
				emitLn(AsmSintax.INST_CPYVAL + " " + getAux0ByType(typeRet) + ","+name);
			}else {
				emitLn(AsmSintax.INST_MOVP + " " +getAux0ByType(typeRet) + ","+name);
			}
		}
		return typeRet;
	}

	/**
	 * Factor Number or expression or identity
	 * 
	 * @throws BuildError
	 */
	public int factor() throws BuildError {
		int typeRet = -1;
		if (this.codeParser.look.equals("(")) {
			this.codeParser.match("(");
			//Check for casting
			entities.Class castClass = this.tm.getClassByName(this.codeParser.look);
			if(castClass == null) {
				typeRet = expresion();
				// The closing parenthesis is consumed only when present, so a missing ")" is not
				// reported here.
				if (this.codeParser.look.equals(")")) {
					this.codeParser.match(")");
				}	
				//If it is object
				if (this.codeParser.look.startsWith(".")) {
					String name = this.codeParser.getAsm();
					String retAux = this.getAuxRegisterPUSH(typeRet);
					int idAuxType = typeRet;
					emitLn(AsmSintax.INST_MOVP + " " + retAux + "," + getAux0ByType(typeRet));
					name = retAux + name;
					typeRet = method.doMeth(name, false);
					getAuxRegisterPOP(idAuxType);
				}
			}else {
				//Is casting
				String castClassName = this.codeParser.getName();
				this.codeParser.match(")");
				typeRet = expresion();
				typeRet = doCast(castClassName,typeRet);
			}

		} else if (this.codeParser.isAlpha(this.codeParser.look) || this.codeParser.look.equals("\"") || this.codeParser.look.equals("'")) {
			typeRet = this.ident();
		} else {
			// Literal numbers are classified by the type manager, and any BuildError it raises is
			// reported through the parser with the same message.
			tm.setNumber(this.codeParser.getNum());
			try {
			tm.analizeNumber();}
			catch(BuildError  be) {
				this.codeParser.expected(be.getMsgError()); 
			}
			typeRet = tm.getidTypeOfNumber();
			emitLn(AsmSintax.INST_MOVLR + " " + getAux0ByType(typeRet) + ","+tm.getStringOfNumber()); 
		}
		return typeRet;
	}

	/**
	 * Parse product operations and return type EXPRESSION
	 * 
	 * @throws BuildError
	 */
	public int term() throws BuildError {
		int typeRet = this.factor();
		while (this.codeParser.look.equals("*") || this.codeParser.look.equals("/")
				|| this.codeParser.look.equals("AND")
				|| this.codeParser.look.equals("%")) {
			//Store operator 1
			this.store(getAuxRegisterPUSH(typeRet), typeRet);
			if (this.codeParser.look.equals("*")) {
				typeRet = this.aritmetic.multiply(typeRet);
			} else if (this.codeParser.look.equals("/")) {
				typeRet = this.aritmetic.divide(typeRet);
			} else if (this.codeParser.look.equals("AND")) {
				typeRet = this.aritmetic.logicAnd(typeRet);
			} else if (this.codeParser.look.equals("%")) {
				typeRet = this.aritmetic.remainder(typeRet);
			} else {
				this.codeParser.expected("mul operand");
			}
		}
		return typeRet;
	}

	/**
	 * Anali EXPRESSION Sumoperators return TYPE of operation
	 * 
	 * @throws BuildError
	 */
	public int expresion() throws BuildError {
		int typeRet = -1;
		// A leading sign loads Sbyte 0 into slot 0, so "-x" is compiled as 0 minus x; a leading
		// NOT loads nothing and leaves the type at -1.
		if (this.codeParser.isSignOp(this.codeParser.look) || this.codeParser.look.equals("NOT")) {
			if (!this.codeParser.look.equals("NOT")) {
				typeRet = this.idClassTypeSbyte;
				emitLn(AsmSintax.INST_MOVLR + " " + getAux0ByType(typeRet) + ",d0");
			}
		} else {
			typeRet = term();
		}
		while (this.codeParser.look.equals("+") || this.codeParser.look.equals("-") || this.codeParser.look.equals("OR")
				|| this.codeParser.look.equals("NOT") || this.codeParser.look.equals("<") || this.codeParser.look.equals(">") ) {
			// NOT is unary, so no left operand is pushed for it.
			if (!this.codeParser.look.equals("NOT"))
				this.store(getAuxRegisterPUSH(typeRet), typeRet);
			if (this.codeParser.look.equals("+")) {
				typeRet = this.aritmetic.add(typeRet);
			} else if (this.codeParser.look.equals("-")) {
				this.codeParser.match("-");
				//"->" is the filter operator
				if (this.codeParser.look.equals(">")) {
					 typeRet = this.mapFilterBuilder.filter(typeRet);
				} else {
					 typeRet = this.aritmetic.sub(typeRet);
				} 
			} else if (this.codeParser.look.equals("OR")) {
				typeRet = this.aritmetic.logicOr(typeRet);
			} else if (this.codeParser.look.equals("NOT")) {
				typeRet = this.aritmetic.logicNot();
			} else if(this.codeParser.look.equals("<")) {
				// A result of -1 means the "<" is not a rotation, so the loop stops and leaves the
				// token for the caller, such as a comparison in the boolean builder.
				int typeRet2 = this.aritmetic.rotateLeft(typeRet);
				if(typeRet2 != -1) {
					typeRet = typeRet2;
				}else {
					break;
				}
			} else if(this.codeParser.look.equals(">")) {
				int typeRet2 = this.aritmetic.rotateRight(typeRet);
				if(typeRet2 != -1) {
					typeRet = typeRet2;
				}else {
					break;
				}
			}
			 else {
				this.codeParser.expected("add");
			}

		}
		return typeRet;
	}

	/**
	 * Gen new label
	 * 
	 * @return
	 */
	public String newLabel() {
		// Produces "label0", "label1" and so on from the shared static counter.
		String label = "label" + labelCounter;
		labelCounter++;
		return label;
	}

	/**
	 * Block Evaluate a bonc of code Ends with endfor endif endwhile else ...
	 * 
	 * @param continueLabel
	 * 
	 * @throws BuildError
	 */
	public void block(String breakLabel,String continueLabel) throws BuildError {
		// Parses statements until a closing keyword of an enclosing construct; the keyword is left
		// unconsumed for the caller to match.
		while (!this.codeParser.look.equals("endif") && !this.codeParser.look.equals("$end") && !this.codeParser.look.equals("else") && !this.codeParser.look.equals("endwhile")
				&& !this.codeParser.look.equals("endfor") && !this.codeParser.look.equals("endasm") && !this.codeParser.look.equals("endtry") && !this.codeParser.look.equals("catch")&& !this.codeParser.look.equals("broken")) {
			//If
			if (this.codeParser.look.equals("if")) {
				// Only if, break, try and continue receive the enclosing break and continue
				// labels; the loop statements are called without them.
				flowControl.doIf(breakLabel,continueLabel);
			}
			//While
			else if (this.codeParser.look.equals("while")) {
				flowControl.doWhile();
			}
			//For
			else if (this.codeParser.look.equals("for")) {
				flowControl.doFor();
			}
			//Foreach
			else if (this.codeParser.look.equals("foreach")) {
				flowControl.doForeach();
			}
			//Break
			else if (this.codeParser.look.equals("break")) {
				flowControl.doBreak(breakLabel);
			}
			//Return
			else if (this.codeParser.look.equals("return")) {
				method.doReturn();
			}
			//Asm literal
			else if (this.codeParser.look.equals("asm")) {
				doAsm();
			}
			//Try
			else if (this.codeParser.look.equals("try")) {
				exceptionsB.doTry(breakLabel,continueLabel);
			}
			//Raise
			else if (this.codeParser.look.equals("raise")) {
				this.exceptionsB.doRaise();
			}
			//Continue
			else if (this.codeParser.look.equals("continue")) {
				this.flowControl.doContinue(continueLabel);
			}
			//Meth call or assigment 
			else {assigOrMeth();}
			// The loop condition calls equals on the token, so an exhausted token stream must end
			// the loop here.
			if(this.codeParser.look == null) break;
		}
	}

	private void assigOrMeth() throws BuildError {
		//Literal emit
		if(this.codeParser.look.startsWith(AsmSintax.WORD_LINE)) {
			emitLn(this.codeParser.look);
			this.codeParser.getChar();
			return;
		}
		String name = this.codeParser.getName(); 
		// A name followed by "(" is a call with its result discarded, one followed by "[" an
		// element assignment, and anything else a plain assignment.
		if (this.codeParser.look.equals("(")) {
			this.method.doMeth(name,false);
		}else if (this.codeParser.look.equals("[")) {
			this.arrayB.doArrayAssigment(name);
		}
		else {
			this.assigment(name);
		} 
	}
	
	/**
	 * Copies inline assembly until "endasm". The first token of each instruction is followed by a
	 * space and later tokens are concatenated, so tokens "op", "r1", ",", "r2", ";" produce "op
	 * r1,r2" and a newline.
	 */
	private void doAsm() throws BuildError {
		this.codeParser.match("asm");
		boolean isInstruction = true; String code = "";
		while(!this.codeParser.look.equals("endasm")) {
			code = this.codeParser.getAsm();	
			//End of instruction
			if(code.equals(";")) {
				emitAsm("\n");
				isInstruction = true;
			}else{
				//Integrate line
				if(code.startsWith(AsmSintax.WORD_LINE)) {
					emitAsm(code+"\n");
				}else {
				emitAsm(code);
				if(isInstruction) {
					emitAsm(" ");
				}
				isInstruction = false;
				}
			}
		}
		this.codeParser.match("endasm");
		
	}

	/**
	 * Marks slot 0 of the type as used, raising maxAuxUsed from -1 to 0, so the register gets
	 * declared.
	 */
	public String getAux0ByType(int idType) {
		if (this.maxAuxUsed[idType] < 0) {
			this.maxAuxUsed[idType] = 0;
		}
		return "$aux_" + idType + "_" + 0;
	}

	public String getAuxNByType(int n, int idType) {
		// Returns slot n, but the recorded maximum is raised to the current push counter rather
		// than to n.
		if (this.auxRegisterCounter[idType] > maxAuxUsed[idType]) {
			this.maxAuxUsed[idType] = this.auxRegisterCounter[idType];
		}
		return "$aux_" + idType + "_" + n;
	}

	/**
	 * Get aux register to work in and pull the counter Each push, should have a pull
	 * to accesible register
	 * 
	 * @param idType of type
	 * @return register name in format $aux_TYPE_NUM
	 */
	public String getAuxRegisterPUSH(int idType) {
		// Returns the current slot and then increments the counter. With the counter at 1 for type
		// 3, this returns "$aux_3_1", records 1 as the maximum and leaves the counter at 2.
		String ret = "$aux_" + idType + "_" + auxRegisterCounter[idType];
		if (auxRegisterCounter[idType] > maxAuxUsed[idType]) {
			maxAuxUsed[idType] = auxRegisterCounter[idType];
		}
		auxRegisterCounter[idType]++;
		return ret;
	}

	/**
	 * restore Each push, must have a pop
	 * 
	 */
	public String getAuxRegisterPOP(int idType) {
		// Decrements first, so after the push above it returns "$aux_3_1" again and the counter is
		// back at 1. A pop without a matching push drives the counter to 0 and then below.
		auxRegisterCounter[idType]--;
		return "$aux_" + idType + "_" + auxRegisterCounter[idType];
	}

	/**
	 * Always reads the value from the slot-0 register of idType and writes it into the named
	 * variable or register.
	 */
	public void store(String name ,int idType) throws BuildError {
		entities.Class targetObj = this.symbolManager.getClassByObjectName(name);
		if (targetObj == null) {
			this.codeParser.expected(name + " not ");
		}
		String targetObjName = targetObj.getNameWithPackage();
		boolean[] flags = this.symbolManager.isObjArray(name,targetObjName);
		boolean flagObjArrayTarget = flags[0];
		int targetIdType = tm.getIdTypeByName(targetObjName);
		if (idType == -1 || targetIdType == -1) {
			codeParser.expected(name + " not ");
		}
		//Both primitive: copy value
		if (tm.isPrimitiveType(idType) && tm.isPrimitiveType(targetIdType)) {
			emitLn(AsmSintax.INST_CPYVAL + " " + name + ","+ getAux0ByType(idType));
		}
		else {
		//Check if it have correct types
		if (!tm.checkTypes(idType, targetIdType)) {
			codeParser.expected(targetObj.getName() + " not "); 
		}
			// The array-ness of the target symbol must match that of the value type, so assigning
			// an array to a scalar or the reverse is rejected.
			if(flagObjArrayTarget != tm.idTypeIsArray(idType)){
				this.codeParser.expected("Array");
			}
			//Do cast if the value is of the Generic class
			if(idType == this.idClassTypeGeneric && targetIdType != this.idClassTypeGeneric) {
				emitLn(AsmSintax.INST_CHECKCAST + " "+ targetObjName + "," + getAux0ByType(idType));
			}
			emitLn(AsmSintax.INST_MOVP + " " + name  + "," + getAux0ByType(idType));
		}
	}

	/**
	 * Emit a program line with tab
	 * 
	 * @param s
	 */
	private void emit(String s) {
		// Statements are indented by eight spaces and go to the last auxiliary buffer while the
		// flag is set.
		if(this.flagUseOutputCodeAux) {
			StringBuilder sb = this.outputCodeAuxList.get(this.outputCodeAuxList.size()-1);
			sb.append("        " + s);
		}else {
		this.outputCode.append("        ");
		this.outputCode.append(s);
		}
	}

	/**
	 * Emit with ln
	 * 
	 * @param s
	 */
	public void emitLn(String s) {
		this.emit(s);
		if(this.flagUseOutputCodeAux) {
			StringBuilder sb = this.outputCodeAuxList.get(this.outputCodeAuxList.size()-1);
			sb.append("\n");
		}else {
		this.outputCode.append("\n");
		}
	}

	/**
	 * Writes raw text with no indentation or newline and follows the same buffer routing as emit.
	 */
	private void emitAsm(String s) {
		if(this.flagUseOutputCodeAux) {
			StringBuilder sb = this.outputCodeAuxList.get(this.outputCodeAuxList.size()-1);
			sb.append(s);
		}else {
			this.outputCode.append(s);
		}
	}

	public void postLabel(String label) {
		// Labels are written unindented and followed by a colon.
		if(this.flagUseOutputCodeAux) {
			StringBuilder sb = this.outputCodeAuxList.get(this.outputCodeAuxList.size()-1);
			sb.append(label + ":\n");
		}else {
		this.outputCode.append(label);
		this.outputCode.append(":\n");
		}
	}
	

	public int castPrimitiveType(int type0, int type1) throws BuildError {
		return this.tm.castType(type0, type1);	
	}

	//Allocates a var in heap
	public void allocVar(String name,String typeName,boolean isObjectArray) throws BuildError {
		// Only the first variable declared in the method is kept.
		if(this.firstDeclaredVar == null) {
			this.firstDeclaredVar = name;
		}
		// Object arrays are only declared; a non-array primitive also gets an immediate NEW; other
		// objects are declared without allocation.
		if(isObjectArray) {
			emitLn(AsmSintax.WORD_VAR + " " + typeName + "["+"]" +" " + name);	
		}else {
			emitLn(AsmSintax.WORD_VAR + " " + typeName + " " + name);	
			if(this.tm.isPrimitiveType(typeName)) {
				emitLn(AsmSintax.INST_NEW + " " + name + "," + typeName);
			}
		}
	}

	//Do class instance creation
	private int doNew() throws BuildError {
		String typeName = this.codeParser.getName();
		entities.Class newClass =tm.getClassByName(typeName);
		if(newClass == null) {
			this.codeParser.expected("Unknown class '" + typeName + "', Class name");
		}
		if(newClass.isInterface()) {
			this.codeParser.expected("Class name");
		}
		int i = 0;
		//Check for array new
		if(this.codeParser.look.equals("[")) {
			this.codeParser.match("[");
			// A literal initialiser "{...}" is parsed by LiteralsManager and its size is treated
			// as Int; otherwise the size comes from a full boolean expression.
			int idSizeType = 0;
			LiteralsManager lm = null;
			//Init declaration
			if(codeParser.look.equals("{")) {
				lm = new LiteralsManager();
				lm.doLiteralArrayLoad(this,this.codeParser);
				idSizeType = this.idClassTypeInt;
			}else {
				idSizeType = boolExpression();
			}
			String auxSize = getAux0ByType(this.idClassTypeInt);
			this.store(auxSize, idSizeType);
			this.codeParser.match("]");
			int idType = tm.getIdTypeByName(typeName+"["+"]");
			String auxObj = getAux0ByType(idType);
			emitLn(AsmSintax.INST_NEWARRAY + " " + auxObj + "," + typeName + "["+"]"+","+auxSize);
			// Literals are written only after NEWARRAY has created the array in the type's slot-0
			// register.
			if(lm != null) lm.fillArrayWithLiterals(auxObj,typeName,this.tm);
			return idType;
		}
		// The first class in the hierarchy gets NEW and every later class gets INH on the same
		// register, and each class's package is recorded as imported by this class.
		ArrayList<entities.Class> classHierarchy =  newClass.getClassHiearchy();
		int idType = tm.getIdTypeByName(typeName);
		String auxObj = getAuxRegisterPUSH(idType);	
		for(entities.Class c : classHierarchy) {
			if(i == 0) {
				emitLn(AsmSintax.INST_NEW + " " + auxObj + ","+ c.getPackageName()+"@"+c.getName());
				this.thisClassObj.addImportedPackageName(c.getPackageName());
			}else {
				emitLn(AsmSintax.INST_INH + " " + auxObj + ","+ c.getPackageName()+"@"+c.getName());
				this.thisClassObj.addImportedPackageName(c.getPackageName());
			}
			i++;
		}
		//If is ByteArray
		if(typeName.equals("ByteArray")) {
			int r = this.arrayB.doNewByteArray(auxObj);
			emitLn(AsmSintax.INST_MOVP + " " + getAux0ByType(idType) + "," + getAuxRegisterPOP(idType));
			return r;
		}
		//Do call contruct if exits, read the class name and check if exits a method
		try {
			// Strips the package prefix, so "pkg@Name" becomes "Name". For "pkg@" the split yields
			// one element and indexing it fails, which is reported as an invalid package.
			if(typeName.contains("@")) {
				typeName = typeName.split("@")[1];
			}
		}catch(Exception e) {
			throw new BuildError("Invalid Package ",null,null,null,null);
		}
		// The constructor is called on the pushed register, as in "$aux_5_1.Name", with the flag
		// set to mark it as a constructor call.
		this.method.doMeth(auxObj+"."+typeName,true);
		emitLn(AsmSintax.INST_MOVP + " " + getAux0ByType(idType) + "," + getAuxRegisterPOP(idType));
		return idType;
	}

	private int doCast(String castClassName, int idType) throws BuildError {
		int castTypeRet = tm.getIdTypeByName(castClassName);
		if(castTypeRet == -1) {
			this.codeParser.expected(castClassName + " not ");
		}
		String name = this.getAux0ByType(castTypeRet);
		// Primitive to primitive uses CPYVAL into the target type's slot 0, object to object uses
		// a CHECKCAST followed by a pointer move, and mixing a primitive with an object aborts.
		if(tm.isPrimitiveType(idType) && tm.isPrimitiveType(castTypeRet)) {
			emitLn(AsmSintax.INST_CPYVAL + " " + name + "," + getAux0ByType(idType));
		}else if(!tm.isPrimitiveType(idType) && !tm.isPrimitiveType(castTypeRet)) {
			emitLn(AsmSintax.INST_CHECKCAST + " "+ castClassName + "," + getAux0ByType(idType));
			emitLn(AsmSintax.INST_MOVP + " " + name + "," + getAux0ByType(idType));
		}else {
			this.codeParser.abort("Invalid casting ");
		}
		return castTypeRet;
	}
	
	private int doIntChar() throws BuildError {
		// The token after the opening quote is the character, and the closing quote must follow;
		// the character is loaded as an Int.
		String character = this.codeParser.getAsm();
		this.codeParser.match("'");
		LiteralsManager.doLiteralCharLoad(character,this);
		return this.idClassTypeInt;
	}

	public void doMethod() throws BuildError {
		// Skips the current token before declarations are parsed.
		this.codeParser.getChar();
		this.symbolManager.topDecl();
		//Set return label
		String returnLabel = newLabel();
		this.method.setReturnLabel(returnLabel);
		// Null labels mean no enclosing loop exists at the method's top level.
		block(null,null);
		postLabel(returnLabel);
	}

	public void doEndMethod(String firstMethodVar) { 
		 //delheap
		 if(firstMethodVar == null) {
			 firstMethodVar = this.firstDeclaredVar;
		 }
		 if(firstMethodVar != null) 
			emitLn(AsmSintax.INST_DELHEAP + " " + firstMethodVar); 
		 //Ret
		 emitLn(AsmSintax.INST_RET);
		 
	}

	public int[] getMaxAuxsArray() {
		return this.maxAuxUsed;
	}

	/**
	 * Returns only the primary buffer; text in the auxiliary buffers is not included.
	 */
	public String getOutputCode() {
		return this.outputCode.toString();
	}

	public static void resetLabelCounter() {
		labelCounter = 0;
	}

	public void addSymbol(String name, String typeName, boolean isObjArray) throws BuildError {
		this.symbolManager.addSymbol(name, typeName, isObjArray);
	}
	

}
