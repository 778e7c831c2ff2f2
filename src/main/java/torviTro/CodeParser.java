/*
 * Splits source lines into a flat token list and then serves those tokens one at a time through a
 * shared cursor. Each analizeLine call appends the tokens of one line, followed by a "$end"
 * marker, to codeParts. getChar then moves indexCode forward and keeps the current token in look,
 * which match, getNum and getName check before they consume it. The error helpers read the same
 * cursor to put the nearby tokens and the latest "$"-prefixed marker into a BuildError.
 */
package torviTro;

import entities.BuildError;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CodeParser {
	
	//analize constants ****************************************************************************************************************
	private static Pattern tokenPattern;
	private static Pattern pAlphaNumeric;
	private static Pattern pNumeric;
	
	//analize variables ****************************************************************************************************************
	private ArrayList<String> codeParts;
	/**
	 * Index of the next token to read; after getChar or rewindChar, look holds the token at
	 * indexCode-1.
	 */
	private int indexCode = 0;
	
	//own common variables *************************************************************************************************************
	public String look; //look forward "header"
	private String thisClassName;
	
	//********************************************************************************************************************************
	//********************************************************************************************************************************
	//********************************************************************************************************************************
	
	public CodeParser(String thisClassName) {
		codeParts = new ArrayList<>();
		this.thisClassName = thisClassName;
		
		if(tokenPattern == null){
			String strPat = "";
			strPat += "\\]|";
			strPat += "\\[|";
			strPat += "[\\w_.:@]+|";
			strPat += "=+|";
			strPat += "\\+|";
			strPat += "\\-|";
			strPat += "\\(|";
			strPat += "\\)|";
			strPat += "\\*|";
			strPat += "/|";
			strPat += "%|";
			// '$' is not in the word class, so a token like "$line:12" reaches this alternative
			// and is kept whole.
			strPat += "\\$line:([\\d]+)|"; //line number marker
			strPat += ",|";
			strPat += "\\<|";
			strPat += "\\>|";
			strPat += "\\#|";
			strPat += "\\\"|";
			strPat += "\\{|";
			strPat += "\\}|";
			strPat += "\\'|";
			strPat += ";";
			tokenPattern = Pattern.compile(strPat);
		}
		if(pAlphaNumeric == null) pAlphaNumeric = Pattern.compile("[a-zA-Z_.:@0-9]+|(|)");
		if(pNumeric == null) pNumeric = Pattern.compile("\\d+");
	}//cons************************************************************************************
	
	//analize line
	public String analizeLine(String line) throws BuildError{
		// Text outside quotes goes through tokenPattern, while each quoted section becomes three
		// tokens: the quote mark, the raw inner text with its escapes left in, and the quote mark
		// again. Returns null on success, or returns the opening quote when no unescaped closing
		// mark follows; in that case "$end" is not added. Example: a = "x\"y"; gives a, =, ",
		// x\"y, ", ; and $end.
		int index = 0;
		int index2 = 0;
		while(index < line.length()){
			// The quote kind that appears first decides which closing mark is searched for, so a '
			// inside "..." stays part of the text.
			int index2Double = line.indexOf("\"", index);
			int index2Single = line.indexOf("'", index);
			
			if(index2Double == -1 && index2Single == -1){
				Matcher matcher = tokenPattern.matcher(line.substring(index, line.length()));
				// find skips characters that no alternative matches, such as spaces, so those
				// never become tokens.
				while(matcher.find()){
					codeParts.add(matcher.group());
				}
				index = line.length();
				continue;
			}
			
			if(index2Double == -1) index2Double = Integer.MAX_VALUE;
			if(index2Single == -1) index2Single = Integer.MAX_VALUE;
			
			if(index2Double < index2Single){
				String QuotationMark = "\"";
				index2 = index2Double;
				if(index2 != -1){
					Matcher matcher = tokenPattern.matcher(line.substring(index, index2));
					while(matcher.find()){
						codeParts.add(matcher.group());
					}
					
					// The closing mark is searched from just after the opening one, and any mark
					// preceded by an odd number of backslashes is skipped.
					index = index2+1;
					index2 = index;
					while( (index2 = line.indexOf(QuotationMark,index2) ) != -1 && slashBehindText(line, index2) ) index2++;
					
					if(index2 == -1) return QuotationMark; //error
					
					codeParts.add(QuotationMark);
					codeParts.add(line.substring(index, index2));
					codeParts.add(QuotationMark);

					index = index2+1;
				}
				continue;
			}else{
				String QuotationMark = "'";
				index2 = index2Single;
				if(index2 != -1){
					Matcher matcher = tokenPattern.matcher(line.substring(index, index2));
					while(matcher.find()){
						codeParts.add(matcher.group());
					}
					
					index = index2+1;
					index2 = index;
					while( (index2 = line.indexOf(QuotationMark,index2) ) != -1 && slashBehindText(line, index2) ) index2++;
					
					if(index2 == -1) return QuotationMark; //error
					

					codeParts.add(QuotationMark);
					codeParts.add(line.substring(index, index2));
					codeParts.add(QuotationMark);
					
					index = index2+1;
				}
				continue;
			}
			
		}//while
		
		codeParts.add("$end");
		return null; //success
	}
	
	/**
	 * Counts the run of backslashes directly before indexSince and returns true when it is odd,
	 * meaning the quote there is escaped. In x\"y the run is one, so the quote is skipped, while
	 * in x\\" the run is two and the quote closes the string.
	 */
	private static boolean slashBehindText(String text, int indexSince){
		int slashes = 0;
		if (indexSince == 0) return false;
		while(true){
			String part = text.substring(indexSince-1, indexSince);
			if (part.equals("\\")){
				slashes++;
			}else break;
			if (--indexSince <= 0) break;
		}
			
		if( (slashes & 0b01) == 1) return true;
		
		return false;
	}
	
	//reserved words **********************************************************************************************************************
	public boolean isAlpha(String name) {
		// Needs a non-empty name, because charAt(0) throws on an empty string; "9a" fails here
		// because it does not start with a letter.
		if (Character.isLetter(name.charAt(0))) {
			Matcher matcher = pAlphaNumeric.matcher(name);
			return matcher.matches();
		}
	    return false;
	}
	public boolean isDigit(String number) {
		// Only plain decimal digits match, so "0x10", "1.5" and "10U" are rejected here and getNum
		// handles those forms itself.
		Matcher matcher = pNumeric.matcher(number);
		return matcher.matches();
	}
	
	public String lineNumberError(){
		// Scans back from the last consumed token to the nearest "$" marker and returns it without
		// the "$", prefixed with a space. The current token is not read: when it is the next
		// line's marker or "$end", the error belongs to the line just read.
		for (int i = indexCode-2 ; i >= 0 ; i--){
			if (codeParts.get(i).startsWith("$")){
				String l = codeParts.get(i);
				return " "+l.substring(1, l.length());
			}
		}
		return null;
	}
	
	public String nearTextError(){
		try{
			int indexCodeInit;
					
			// The window runs from two tokens before the cursor to four after it, or stops at the
			// second-to-last token near the end, which leaves out the final "$end". With indexCode
			// 5 and 20 tokens it joins tokens 3 to 9.
			if (indexCode >= 2) indexCodeInit = indexCode-2;
			else indexCodeInit = 0;
			
			int indexCodeEnd;
			if (indexCode+4 < codeParts.size()) indexCodeEnd = indexCode+4;
			else indexCodeEnd = codeParts.size() - 2;
			String strNear = "";
			for(; indexCodeInit <= indexCodeEnd ; indexCodeInit++)
				if (!codeParts.get(indexCodeInit).startsWith("$")) strNear = strNear+" "+codeParts.get(indexCodeInit);
			return strNear;
		}catch(Exception e){
			return look;
		}
	}
	
	
	//analize methods ******************************************************************************************************************
	public void getChar(){
		// Reading past the last token throws IndexOutOfBoundsException from the list.
		look = codeParts.get(indexCode);
		indexCode++;
	}
	public void rewindChar(){
		// With indexCode 5, look moves from token 4 back to token 3, and the next getChar returns
		// token 4 again. When indexCode is 2 or less, nothing changes.
		if (indexCode > 2){ indexCode-=1; look = codeParts.get(indexCode-1); }
	}//fn
	
	public void abort(String message) throws BuildError{
		throw new BuildError(message, thisClassName, null, nearTextError(), lineNumberError());
	}//fn
	public void expected(String message) throws BuildError{
		abort(message+" Expected");
	}//fn
	public void match(String x) throws BuildError {
		// On a mismatch it throws, for example "';' Expected", and the cursor does not move.
		if (look.equals(x)) getChar();
		else expected("'"+x+"'");
	}//fn
	
	public boolean isSignOp(String c) {
		if((!c.equals("+")) && (!c.equals("-"))) return false; 
		//valid char
		return true;
    }
	
	public String getAsm() {
		String ret;
		ret = look;
		this.getChar();
		return ret;
	}//fn
	
	public String getNum() throws BuildError {
		String ret;
		// Accepts plain decimals, decimals with a U suffix such as "10U", any token containing
		// '.', hex tokens and the opening ' of a char literal; any other token throws "Number
		// Expected".
		if(!isDigit(look)){
			if(look.endsWith("U")){
				String ret2 = look.substring(0, look.length()-1);
				if(!isDigit(ret2)) expected("Number");
			}else{
				if(look.contains(".")){}
				else if(look.startsWith("0x") || look.startsWith("0X")){ //hexa number
					long l = 0;
					try{
						l = Long.valueOf(look.substring(2,look.length()),16);
					}catch(Exception e){ this.expected("Number"); }
					// Hex must fit in 32 unsigned bits and is rewritten as unsigned decimal, so
					// "0xFF" becomes "255U".
					if(l > 4294967295L) this.expected("Number");
					look = Long.toString(l)+"U";
				}else if(look.startsWith("'")){ //char (number)
					// Moves onto the raw text between the quotes, so 'A' returns "65U". Afterwards
					// look rests on the closing ', which the caller has to match.
					getChar();
					String auxLook = LiteralsManager.getCharNumber(look);
					if(auxLook == null){
						throw new BuildError("Invalid Char format '"+look+"'", null, null, nearTextError(), lineNumberError());
					}else look = auxLook;
				}else this.expected("Number");
			}
		}
		ret = look;
		this.getChar();
		return ret;
	}//fn
	
	public String getName() throws BuildError {
		String ret;
		// A quote token is also accepted, so a string or char literal can stand where a name is
		// expected.
		if (!isAlpha(look)	&& !look.equals("\"") && !look.equals("'")){
			expected("Name");
		}
		ret = look;
		this.getChar();
		return ret;
	}//fn
	
}//class
