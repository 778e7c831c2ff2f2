/*
 * Turns literal text from the token stream into assembly lines that are emitted through
 * AsmMethodBuilder. A string literal becomes one INST_MOVLA line listing its UTF-8 bytes, and a
 * char literal becomes a number taken from its UTF-32 encoding. A brace list of numbers is first
 * parsed with CodeParser and then written into an array element by element. Both literal paths
 * decode backslash escapes with a statically cached pattern. On a given instance,
 * doLiteralArrayLoad has to run before fillArrayWithLiterals, because it stores the builder and
 * the parsed values that the second call reads.
 */
package torviTro;

import entities.BuildError;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sintax.AsmSintax;

public class LiteralsManager {

	//definition constants **************************************************************************************************************
	private static int movlaLen = 0;
	private static Pattern escapePattern;
	private static String escapeQuotation;
	
	private ArrayList<String> literalsArray;
	private AsmMethodBuilder asmMb;
	
	//class (super) methods *************************************************************************************************************
	public static int getMovlaLen() {
		return movlaLen;
	}
	//fn
	
	public static String genMovla(String arrayName, String literal) throws BuildError{
		// Each byte is written as unsigned decimal with a "d" prefix and a comma, and a final d0
		// ends the list: "hi" gives arrayName d104,d105,d0 and movlaLen 3.
		String ret = AsmSintax.INST_MOVLA + " "+arrayName+" ";
		
		//translate unicode and return array bytes
		byte[] bytes = getUtfBytesFromLiteral(literal, "UTF-8", "\"");
		
		movlaLen = 0;
		for(Byte b: bytes){
			// Masking with 0xFF keeps bytes above 127 positive, so the UTF-8 pair for é is written
			// as d195,d169.
			ret += "d"+Integer.toString(b & 0xFF);
			ret += ",";
			movlaLen++;
		}
		
		ret += "d"+0; //null terminated
		movlaLen++;
		
		return ret;
	}//genMolva
	//fn
	
	//regex: "\\\\u([0-9A-F]{4})|\\\\n|\\\\\\\\|\\\\U([0-9A-F]{6})|\\\\r|\\\\t|\\\\b|\\\\f|\\\\" + quotation
	private static byte[] getUtfBytesFromLiteral(String literal, String encoding, String quotation){
		//escape secuences parse and translate
		if(escapePattern == null || !quotation.equals(escapeQuotation)){
			escapePattern = 
					Pattern.compile("\\\\u([0-9A-F]{4})" + "|" +
							"\\\\n" + "|" + "\\\\\\\\" + "|" +
							"\\\\U([0-9A-F]{6})" + "|" +
							"\\\\r" + "|" +
							"\\\\t" + "|" +
							"\\\\b" + "|" +
							"\\\\f" + "|" +
							"\\\\" + quotation);//control chars, \ or quotation
			escapeQuotation = quotation;
		}
		Matcher matcher = escapePattern.matcher(literal);
		int startIndex = 0;
		StringBuilder strOut = new StringBuilder();
		
		
		// Text between escapes is copied as it is, and escapedSecuenceSwitch appends the decoded
		// character and returns where copying resumes; a\tb becomes a, a tab, then b.
		while(matcher.find()){
			String escapedSecuence = matcher.group();
			int start = matcher.start();
			
			strOut.append(literal.substring(startIndex, start));

			startIndex = LiteralsManager.escapedSecuenceSwitch(escapedSecuence, strOut, matcher, quotation);
		}//while
		
		strOut.append(literal.substring(startIndex, literal.length()));
		
		//return byte array
		try {
			// Returns null only when the encoding name is not supported.
			return strOut.toString().getBytes(encoding);
		} catch (UnsupportedEncodingException e) { //unimportant
			e.printStackTrace();
		}
		return null;
	}//fn
	/**
	 * Each branch returns matcher.end(), so the caller resumes right after the escape.
	 */
	private static int escapedSecuenceSwitch(String secuence, StringBuilder strOut, Matcher matcher, String quotation){
		if(secuence.equals("\\n")){
			strOut.append('\n');
			return matcher.end();
		}else if(secuence.equals("\\r")){
			strOut.append('\r');
			return matcher.end();
		}else if(secuence.equals("\\t")){
			strOut.append('\t');
			return matcher.end();
		}else if(secuence.equals("\\b")){
			strOut.append('\b');
			return matcher.end();
		}else if(secuence.equals("\\f")){
			strOut.append('\f');
			return matcher.end();
		}else if(secuence.equals("\\" + quotation)){
			strOut.append(quotation);
			return matcher.end();
		}else if(secuence.equals("\\\\")){
			strOut.append("\\");
			return matcher.end();
		}else if(secuence.startsWith("\\u")){
			String strHexa = secuence.substring(2, 6);
			char unicode = (char)(Integer.parseInt(strHexa, 16));
			strOut.append(unicode);
			return matcher.end();
		}else if(secuence.startsWith("\\U")){
			// Character.toChars throws for values above 0x10FFFF; values above 0xFFFF become a
			// surrogate pair.
			String strHexa = secuence.substring(2, 8);
			int unicode = Integer.parseInt(strHexa, 16);
			strOut.append(Character.toChars(unicode));
			return matcher.end();
		}//if
		
		return matcher.end();
	}//fn
	
	//************************************************************
	//non (super) class methods, and super class methods **********
	//************************************************************
	
	public void doLiteralArrayLoad(AsmMethodBuilder asmMb, CodeParser codeParser) throws BuildError{
		// Kept for fillArrayWithLiterals, which emits through the same builder.
		this.asmMb = asmMb;
		
		int size = 0;
		
		literalsArray = new ArrayList<>();
		
		//gen array codes
		codeParser.match("{");
		// Each value may have a leading "-" and may be a char literal. For {1,-2,'A'} the list
		// holds "1", "-2" and "65U" and size ends at 3. Values must be separated by commas, and a
		// comma just before "}" is also accepted.
		while(!codeParser.look.equals("}")){
			
			String data = "";
			
			if(codeParser.look.equals("-")){ 
				codeParser.match("-");
				data += "-";
			}
			
			boolean flagMatchQ = false;
			if(codeParser.look.equals("'")) flagMatchQ = true;
			
			data += codeParser.getNum();
			
			// getNum leaves look on the closing quote of a char literal, so that quote is matched
			// here.
			if(flagMatchQ) codeParser.match("'");		
			
			literalsArray.add(data);
			if(!codeParser.look.equals("}")) codeParser.match(",");
			
			size++; //incrementa el size
		}
		
		//------------------------
		codeParser.match("}");
		
		//------------------------
		
		//MOVLR auxSize,dX
		String auxSize = asmMb.getAux0ByType(asmMb.idClassTypeInt);
		// The element count goes to the int aux register, for example d3 for three values.
		asmMb.emitLn(AsmSintax.INST_MOVLR + " "+auxSize+","+"d"+size);
		
	}//doLiteralArrayLoad
	//fn
	
	public void fillArrayWithLiterals(String auxObjArray, String typeNameArray, TypesManager tm) throws BuildError{
		
		int idTypeArray = tm.getIdTypeByName(typeNameArray);
		// Only primitive element types other than the byte array type accept a literal list.
		if(!tm.isPrimitiveType(idTypeArray) || idTypeArray == asmMb.idClassTypeByteArray) 
			throw new BuildError("Invalid Literal value in array definition ", null, null, asmMb.codeParser.nearTextError(), asmMb.codeParser.lineNumberError());
		
		asmMb.emitLn("//" + "fill array with values");
		
		int index = 0;
		for(String value:literalsArray){
			
			boolean flagMinus = false;
			
			// Each pass pushes an int and a byte aux register and pops both in either branch, so
			// the aux stack is at the same depth after every element.
			String auxIndex = asmMb.getAuxRegisterPUSH(asmMb.idClassTypeInt);
			String auxZero = asmMb.getAuxRegisterPUSH(asmMb.idClassTypeByte);
			
			asmMb.emitLn("//"+"___");
			// A leading minus is removed before the number is analyzed; the byte aux is set to 0,
			// and the SUB below combines it with the loaded value.
			if(value.startsWith("-")){
				asmMb.emitLn(AsmSintax.INST_MOVLR + " "+auxZero+","+"d"+"0"); //aux
				value = value.substring(1, value.length());
				flagMinus = true;
			}
			
			//analize number
			tm.setNumber(value);
			
			tm.analizeNumber();
			
			int typeRet = tm.getidTypeOfNumber() ;
			// The number's own type picks which aux0 register holds it, and INST_CPYVALPA later
			// receives that same register as the value.
			asmMb.emitLn(AsmSintax.INST_MOVLR + " "+ asmMb.getAux0ByType(typeRet) +","+ tm.getStringOfNumber());
			
			if(flagMinus) asmMb.emitLn(AsmSintax.INST_SUB + " "+ asmMb.getAux0ByType(typeRet) +","+ asmMb.getAuxRegisterPOP(asmMb.idClassTypeByte) + "," + asmMb.getAux0ByType(typeRet));
			else asmMb.getAuxRegisterPOP(asmMb.idClassTypeByte); //aux
			//------------------------------------
			
			//gen1 array copy cpyvalpa obj_array,auxReg1(index),auxReg0
			asmMb.emitLn(AsmSintax.INST_MOVLR+" "+asmMb.getAuxRegisterPOP(asmMb.idClassTypeInt)+","+"d"+index);
			// auxIndex is the position and the aux0 register is the value; index counts 0, 1, 2 in
			// list order.
			asmMb.emitLn(AsmSintax.INST_CPYVALPA+" "+auxObjArray+","+auxIndex+","+asmMb.getAux0ByType(typeRet));
			
			index++;
		}//for
		asmMb.emitLn("//_______________________________________________");
		
	}//fillArrayWithLiterals
	//fn
	
	//non (super) class methods, and super class methods **********
	//non VARIABLE ****************************************************************************************************************
	public static void doLiteralCharLoad(String character, AsmMethodBuilder asmMb) throws BuildError{
		
		// The value keeps the U suffix from getCharNumber, so 'A' is emitted as d65U into the int
		// aux0 register.
		String strNum = getCharNumber(character);
		if(strNum == null) throw new BuildError("Invalid Char format '"+character+"'", null, null, asmMb.codeParser.nearTextError(), asmMb.codeParser.lineNumberError());
		
		asmMb.emitLn(AsmSintax.INST_MOVLR + " "+ asmMb.getAux0ByType(asmMb.idClassTypeInt) +","+ "d" + strNum);
	}//fn
	
	public static String getCharNumber(String character) throws BuildError{
		// UTF-32 gives exactly four big-endian bytes per code point, so any other length means the
		// literal was empty or held more than one character, and null is returned.
		byte[] bytes = getUtfBytesFromLiteral(character, "UTF-32", "'");
		if (bytes.length != 4) return null;
		// The bytes are put back together into the code point: 00 00 00 41 gives 65, returned as
		// "65U".
		int code =  ((bytes[3] << 0) & 0xFF) | ((bytes[2] << 8) & 0xFF00) | ((bytes[1] << 16) & 0xFF0000) | ((bytes[0] << 8) & 0xFF000000);
		return (code & 0xFFFFFFFFFFFFFFFFL) + "U";
	}//fn
	
}//class
