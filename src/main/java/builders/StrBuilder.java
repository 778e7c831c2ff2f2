/*
 * Emits the assembly that builds String objects, either from a quoted literal or by concatenating
 * two strings already held in registers. Both paths use the aux0 registers for ByteArray, int and
 * String as scratch, overwriting whatever they held. They build a ByteArray of the needed length,
 * wrap it with the String constructor call, and leave the new String in the String aux0 register.
 */
package builders;

import torviTro.AsmMethodBuilder;
import torviTro.CodeParser;
import torviTro.LiteralsManager;

import entities.BuildError;

import sintax.AsmSintax;

public class StrBuilder 
{
    private AsmMethodBuilder asmMb;
    private CodeParser codeParser;

    public StrBuilder(AsmMethodBuilder asmMb,CodeParser codeParser) 
    {
        this.asmMb=asmMb;
        this.codeParser=codeParser;
    }
    
    /**
     * Called with the literal's text as the next token. The sequence is: load the length into the
     * int aux0, allocate and resize a ByteArray, fill it with the literal, then construct the
     * String from it. Afterwards the closing quote is matched and the String type id is returned.
     */
    public int doLiteralString()throws BuildError
    {
        int typeRet = asmMb.idClassTypeString;
        int typeByteArray = asmMb.idClassTypeByteArray;
        int typeInt = asmMb.idClassTypeInt;        

        String literal=codeParser.getAsm();
        String auxByteArray = asmMb.getAux0ByType(typeByteArray);
        String auxIndex = asmMb.getAux0ByType(typeInt);
        String auxString = asmMb.getAux0ByType(typeRet);
        String movla=LiteralsManager.genMovla(auxByteArray,literal);
        // Takes no arguments, so it must come right after genMovla to size the array for the
        // literal just generated.
        int strLen = LiteralsManager.getMovlaLen();
        
        asmMb.emitLn(AsmSintax.INST_MOVLR+" "+auxIndex+",d"+strLen);
        asmMb.emitLn(AsmSintax.INST_NEW+" "+auxByteArray+","+"ByteArray");
        asmMb.emitLn(AsmSintax.INST_REDIMM+" "+auxByteArray+","+auxIndex);
        asmMb.emitLn(movla);
        asmMb.emitLn(AsmSintax.INST_NEW+" "+auxString+","+"String");
        asmMb.emitLn(AsmSintax.INST_PUSHPARAM+" "+auxString+","+auxByteArray);                
        asmMb.emitLn(AsmSintax.INST_CALL+" "+auxString+","+"String");
        codeParser.match("\"");
        return typeRet;
    }
    
    /**
     * The right operand is the String in aux0 and is saved with a push. Two pops then return it
     * and the left operand pushed earlier, in last-in-first-out order. A fresh String is built
     * from a one-element ByteArray, and addString is called on it with left first, then right. The
     * result stays in the String aux0 register.
     */
    public void doStringConcatenation()throws BuildError
    {
        int idTypeString = asmMb.idClassTypeString;
        int typeByteArray = asmMb.idClassTypeByteArray;
        int typeInt = asmMb.idClassTypeInt;

        asmMb.emitLn("// String concatenation");
        String auxByteArray = asmMb.getAux0ByType(typeByteArray);
        String auxIndex = asmMb.getAux0ByType(typeInt);
        
        asmMb.store(asmMb.getAuxRegisterPUSH(idTypeString),idTypeString);
        String rightOperand = asmMb.getAuxRegisterPOP(idTypeString);
        String leftOperand = asmMb.getAuxRegisterPOP(idTypeString);
        
        String auxString = asmMb.getAux0ByType(idTypeString);
        asmMb.emitLn(AsmSintax.INST_MOVLR+" "+auxIndex+",d1");
        asmMb.emitLn(AsmSintax.INST_NEW+" "+auxByteArray+","+"ByteArray");
        asmMb.emitLn(AsmSintax.INST_REDIMM+" "+auxByteArray+","+auxIndex);
        asmMb.emitLn(AsmSintax.INST_MOVLA+" "+auxByteArray+","+"d0");
        asmMb.emitLn(AsmSintax.INST_NEW+" "+auxString+","+"String");
        asmMb.emitLn(AsmSintax.INST_PUSHPARAM+" "+auxString+","+auxByteArray);                
        asmMb.emitLn(AsmSintax.INST_CALL+" "+auxString+","+"String");
        asmMb.emitLn(AsmSintax.INST_PUSHPARAM+" "+auxString+","+leftOperand);                
        asmMb.emitLn(AsmSintax.INST_CALL+" "+auxString+","+"addString");
        asmMb.emitLn(AsmSintax.INST_PUSHPARAM+" "+auxString+","+rightOperand);                
        asmMb.emitLn(AsmSintax.INST_CALL+" "+auxString+","+"addString");
        asmMb.emitLn("// ___________________");
    }    
}
