/*
 * Translates a call on an array variable (size, add or redimm) into a single assembler
 * instruction. It parses the call's parentheses and argument through the shared CodeParser and
 * writes through the AsmMethodBuilder. The caller builds one instance per call site, runs
 * doArrayMethods, and then reads isArrayMethod and getReturnIdType. When no branch matches,
 * nothing is parsed or emitted and isArrayMethod stays false, so the parser position is left
 * unchanged.
 */
package torviTro;

import entities.BuildError;
import entities.Class;

import sintax.AsmSintax;

public class AsmArrayMethodsBuilder 
{	
	/**
	 * Stays -1 when the call produces no value; only the size branch sets a real type id.
	 */
	private int returnIdType=-1;
	private boolean isArrayMethod=false;
	private String objName;
	private String methName;
	private Class objClass;
	
	private AsmMethodBuilder mb;
	
	private CodeParser codeParser;
	
	private SymbolManager symbolManager;
	
	public AsmArrayMethodsBuilder(String objName,String methName,Class objClass,AsmMethodBuilder mb,CodeParser codeParser,SymbolManager symbolManager)
	{
		this.objName=objName;
		this.methName=methName;
		this.objClass=objClass;
		this.mb=mb;
		this.codeParser=codeParser;
		this.symbolManager=symbolManager;
	}
	
	/**
	 * Each name is tested in turn and the array kind comes from symbolManager.isObjArray. Index 0
	 * of the returned flags marks an object array and index 1 a byte array. A matching branch
	 * consumes "(", the optional argument and ")" before emitting. A size or add call on an array
	 * kind it does not handle falls through with no effect.
	 */
	public void doArrayMethods() throws BuildError
	{	
		if(methName.equals("size"))
		{
			int idReturnType;
			boolean flagObjArray=false;
			boolean flagByteArray=false;
			
			boolean [] flags=symbolManager.isObjArray(objName,objClass.getName());
			
			flagObjArray=flags[0];
			flagByteArray=flags[1];
			
			if(flagObjArray)
			{
				idReturnType=mb.idClassTypeInt;
				
				codeParser.match("(");
				codeParser.match(")");
				
				// The length is written into the first auxiliary of the int type, and returnIdType
				// tells the caller which auxiliary type holds the result.
				mb.emitLn(AsmSintax.INST_PASIZE+" "+mb.getAux0ByType(idReturnType)+","+objName);
					
				
				this.returnIdType=idReturnType;
				isArrayMethod=true;
				
				return;
			}
			else
			{
				if(flagByteArray)
				{
					idReturnType=mb.idClassTypeInt;
					
					codeParser.match("(");
					codeParser.match(")");
					
					mb.emitLn(AsmSintax.INST_BASIZE+" "+mb.getAux0ByType(idReturnType)+","+objName);
					
					this.returnIdType=idReturnType;
					isArrayMethod=true;
					
					return;
				}
			}
		}
		
		if(methName.equals("add"))
		{
			boolean flagObjArray=false;
			
			boolean [] flags=symbolManager.isObjArray(objName,objClass.getName());
			
			flagObjArray=flags[0];
			
			if(flagObjArray)
			{
				int typeRet;
				
				codeParser.match("(");
				// boolExpression parses the argument, leaves its value in the first auxiliary of
				// its type and returns that type id, which the instruction below reads back.
				typeRet=mb.boolExpression();
				codeParser.match(")");
				
				// Primitive element classes accept any primitive argument and use the value-array
				// instruction. Other classes require the argument type to pass checkTypes against
				// the element class's package-qualified name.
				if(objClass.isPrimitive())
				{
					if(mb.tm.isPrimitiveType(typeRet)==false)
						codeParser.expected("Primitive Item");
					
					mb.emitLn(AsmSintax.INST_ADDVALARRAY+" "+objName+","+mb.getAux0ByType(typeRet));
				}
				else
				{
					String typeNameExpected=objClass.getNameWithPackage();
					
					if(!mb.tm.checkTypes(typeRet,mb.tm.getIdTypeByName(typeNameExpected)))
						codeParser.expected("add : "+typeNameExpected);
				
					mb.emitLn(AsmSintax.INST_ADDPARRAY+" "+objName+","+mb.getAux0ByType(typeRet));
				}
				
				// add yields no value, so -1 tells the caller there is nothing to read.
				this.returnIdType=-1;
				isArrayMethod=true;
				
				return;
			}
		}
		
		if(methName.equals("redimm"))
		{
			boolean flagObjArray=false;
			boolean flagByteArray=false;
			
			boolean [] flags=symbolManager.isObjArray(objName,objClass.getName());
			
			flagObjArray=flags[0];
			flagByteArray=flags[1];
			
			// redimm needs exactly one kind flag set; with both or neither set, no branch runs.
			if(flagByteArray && (!flagObjArray) )
			{
				int typeRet;
				
				codeParser.match("(");
				typeRet=mb.boolExpression();
				codeParser.match(")");
				
				// The new size must have exactly the int type id; no other numeric type is
				// converted.
				if(typeRet!=mb.idClassTypeInt)
					codeParser.expected("redimm : Integer type ");
				
				mb.emitLn(AsmSintax.INST_REDIMM+" "+objName+","+mb.getAux0ByType(typeRet));
				
				isArrayMethod=true;
			}
			else
			{	
				if( (!flagByteArray) && flagObjArray)
				{
					int typeRet;
					
					codeParser.match("(");
					typeRet=mb.boolExpression();
					codeParser.match(")");
					
					if(typeRet!=mb.idClassTypeInt)
						codeParser.expected("redimm : Integer type ");
					
					// Object arrays pick the instruction by element kind: value-array resizing for
					// primitives, reference-array resizing otherwise.
					if(objClass.isPrimitive())
						mb.emitLn(AsmSintax.INST_REDIMMVALA+" "+objName+","+mb.getAux0ByType(typeRet));
					else
						mb.emitLn(AsmSintax.INST_REDIMMA+" "+objName+","+mb.getAux0ByType(typeRet));
					
					// returnIdType keeps its initial -1 because resizing yields no value.
					isArrayMethod=true;
				}
			}
		}
	}
	
	public boolean isArrayMethod()
	{
		return isArrayMethod;
	}
	
	public int getReturnIdType()
	{
		return returnIdType;
	}
}
