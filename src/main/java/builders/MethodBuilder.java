/*
 * Compiles method calls and return statements into assembly text emitted through the shared
 * AsmMethodBuilder, reading tokens from CodeParser. doMeth resolves the call target, evaluates
 * every argument into auxiliary registers, emits the deferred parameter pushes, emits the call,
 * and for non-constructor calls loads the returned value into the type's aux0 register, recursing
 * when the result is chained with another ".method". doReturn type-checks a return expression
 * against returnTypeName and jumps to returnLabel, which setReturnLabel must provide first.
 * Register bookkeeping relies on asmMb.auxRegisterCounter being snapshotted before the arguments
 * and restored after them.
 */
package builders;

import torviTro.AsmArrayMethodsBuilder;
import torviTro.AsmMethodBuilder;
import torviTro.CodeParser;
import torviTro.SymbolManager;
import torviTro.TypesManager;

import entities.BuildError;
import entities.Method;

import java.util.ArrayList;

import sintax.AsmSintax;

public class MethodBuilder 
{
    private AsmMethodBuilder asmMb;
    private CodeParser codeParser;
    private TypesManager tm;
    private SymbolManager symbolManager;
    /**
     * Declared return type of the method being compiled; doReturn checks against it and skips the
     * expression when it is "void".
     */
    private String returnTypeName;
    /**
     * Jump target for every return; it stays null until setReturnLabel is called.
     */
    private String returnLabel;
    
    public MethodBuilder(AsmMethodBuilder asmMb,CodeParser codeParser,TypesManager tm,String returnTypeName,SymbolManager symbolManager)
    {
        this.asmMb=asmMb;
        this.codeParser=codeParser;
        this.tm=tm;
        this.returnTypeName=returnTypeName;
        this.symbolManager=symbolManager;
    }
    
    /**
     * Returns the type id of the call's result, or -1 for a void method. When isConstructor is
     * true, the returned value is not read back into a register and no chaining is attempted.
     */
    public int doMeth(String name,boolean isConstructor)throws BuildError
    {
        String objName = null;
        String methodName = null;
        String className = null;
        boolean isStatic = false;
        // Three call forms: "a.b.c" splits at the last dot into object "a.b" and method "c";
        // "Math:abs" splits at the first colon into class "Math" and static method "abs"; a bare
        // "foo" is called on "this".
        if (name.contains("."))
        {
            int i = name.lastIndexOf(".");
            objName = name.substring(0, i);
            methodName = name.substring(i + 1, name.length());
        }else if(name.contains(":"))
        {
            isStatic = true;
            int i = name.indexOf(":");
            className = name.substring(0, i);
            methodName = name.substring(i + 1, name.length());
        }else
        {
            objName = "this";
            methodName = name;
        }
        entities.Class objClass = null;
        if(isStatic)
        {
            objClass = tm.getClassByName(className);
        }else
        {
            objClass = symbolManager.getClassByObjectName(objName);
        }

        if (objClass==null)
        {
            if(isStatic)
            {
                codeParser.expected("class name instead '"+className+"'");
            }else
            {
                codeParser.expected("class name instead '"+objName+"'");                
            }
        }
        // Array methods are tried first on instance targets. If AsmArrayMethodsBuilder claims the
        // call, it has already consumed the tokens and emitted the code, so its type id is
        // returned directly.
        if(!isStatic)
        {
            AsmArrayMethodsBuilder amb = new AsmArrayMethodsBuilder(objName,methodName,objClass,asmMb,codeParser,symbolManager);
            amb.doArrayMethods();
            if(amb.isArrayMethod())
            {
                return amb.getReturnIdType();
            }
        }
        
        Method method = objClass.getMethodByName(methodName);
        if (method == null)
        {
            codeParser.expected("method name instead '"+methodName+"'");
        }
        // The call syntax must agree with the declaration: ":" is only for static methods and "."
        // only for instance methods.
        if(method.isStaticMethod()!=isStatic)
        {
            codeParser.expected(method.getName()+" static");
        }
        if(isStatic)
        {
            // From here on, a static call uses the class name wherever the object name would go,
            // including in the pushes.
            objName = className;
        }
        ArrayList<WrapperDataPushParam> pushList = new ArrayList<WrapperDataPushParam>();
        // paramList returns the counters as they were before the arguments. Writing them back
        // frees the aux registers that the arguments used, because the pushes below already hold
        // those register names as strings.
        int[] auxNum = paramList(objName,method, pushList);
        for(int i = 0; i<asmMb.auxRegisterCounter.length; i++)
        {
            asmMb.auxRegisterCounter[i]=auxNum[i];
        }
        
        //launch of pushes        
        for(WrapperDataPushParam w : pushList)
        {
            pushParam(w.objName,w.paramName,w.isStatic);
        }

        if(isStatic)
        {
            if(method.isNativeMethod())
            {
                asmMb.emitLn(AsmSintax.INST_CALLSN+" "+objName+","+methodName);            
            }else
            {
                asmMb.emitLn(AsmSintax.INST_CALLS+" "+className+","+methodName);       
            }
        }else
        {
            if(method.isNativeMethod())
            {
                asmMb.emitLn(AsmSintax.INST_CALLN+" "+objName+","+methodName);            
            }else
            {
                asmMb.emitLn(AsmSintax.INST_CALL+" "+objName+","+methodName);            
            }
        }
        if (method.getReturnTypeName().equals("void"))
        {
            return -1;
        }

        int idReturnType = tm.getIdTypeByName(method.getReturnTypeName());

        if(!isConstructor)
        {
            if(tm.isPrimitiveType(idReturnType))
            {
                asmMb.emitLn(AsmSintax.INST_READVALRETP+" "+asmMb.getAux0ByType(idReturnType));                
            }else
            {
                asmMb.emitLn(AsmSintax.INST_READRETP+" "+asmMb.getAux0ByType(idReturnType));  

                // Chaining such as "x.getY().z()": the returned pointer is copied into a pushed
                // aux register so the next call has a named receiver. That call is compiled
                // recursively as retAux+".z". The register is popped afterwards, and the chained
                // call's type becomes the result.
                if(codeParser.look.startsWith("."))
                {
                    name=codeParser.getAsm();
                    String retAux=asmMb.getAuxRegisterPUSH(idReturnType);
                    int idAuxType = idReturnType; 
                    asmMb.emitLn(AsmSintax.INST_MOVP+" "+retAux+","+asmMb.getAux0ByType(idReturnType));  
                    name=retAux+name;
                    idReturnType=doMeth(name,false);
                    asmMb.getAuxRegisterPOP(idAuxType);

                }
            }
        }
        return idReturnType;
    }

    
//Processing the argument list of a method call
    private int[] paramList(String objName,Method method,ArrayList<WrapperDataPushParam> pushList)throws BuildError
    {
        int argNumber = 0;
        int[] auxNumber = new int[asmMb.auxRegisterCounter.length];
        int[] auxNumberOld = new int[asmMb.auxRegisterCounter.length];
        
        for(int i = 0; i<auxNumber.length; i++)
        {
            auxNumber[i]=asmMb.auxRegisterCounter[i];
            auxNumberOld[i]=asmMb.auxRegisterCounter[i];
        }        
        // parameter list has to begin whith a '('
        codeParser.match("(");
        
        if (!codeParser.look.equals(")"))
        {
            if(argNumber>=method.getNumberOfArgs())
            {
                codeParser.expected(method.getArgsArray().size()+" argument(s) ");
            }
            WrapperDataPushParam w = param(objName,auxNumber,method,argNumber);
            pushList.add(w);
            argNumber++;
            
            while (codeParser.look.equals(","))
            {
                if(argNumber>=method.getNumberOfArgs())
                {
                    codeParser.expected(method.getArgsArray().size()+" argument(s) ");
                }
                codeParser.match(",");
                w = param(objName,auxNumber,method,argNumber);
                pushList.add(w);
                argNumber++;
            }
        }
        
        if(argNumber!=method.getNumberOfArgs())
        {
            codeParser.expected(method.getArgsArray().size()+" argument(s) ");
        }
        codeParser.match(")");
        return auxNumberOld;
    }    

    // parameter
    private WrapperDataPushParam param(String objName,int auxNumber[],Method method,int argNumber)throws BuildError
    {
        WrapperDataPushParam ret = valueParam(objName,auxNumber,method,argNumber);
        auxNumber[ret.typeRet]++;
        return ret;
    }    
    
    private WrapperDataPushParam valueParam(String objName,int auxNumber[],Method method,int argNumber)throws BuildError
    {
        //We do any boolean algebra expression, and then we get correct data
        //saved in <aux0 + idType> register
        int typeRet=asmMb.boolExpression();
        
        //We verify that the argument type matches the expected one
        String typeNameExpected=method.getArgTypeNameByIndex(argNumber);    
        if (!tm.checkTypes(typeRet, tm.getIdTypeByName(typeNameExpected)))
        {
            codeParser.expected(method.getName()+" : "+typeNameExpected+" argument number:"+argNumber);
        }
        
  
        String aux=asmMb.getAuxNByType(auxNumber[typeRet], typeRet);
        if(tm.isPrimitiveType(typeRet))
        {
            asmMb.emitLn(AsmSintax.INST_CPYVAL+" "+aux+ ","+asmMb.getAux0ByType(typeRet));
        }else
        {
            asmMb.emitLn(AsmSintax.INST_MOVP+" "+aux+ ","+asmMb.getAux0ByType(typeRet));
        }

        // The returned register name is discarded. Only the call's effect on asmMb is used.
        asmMb.getAuxRegisterPUSH(typeRet);    
        
        WrapperDataPushParam ret = new WrapperDataPushParam();
        ret.objName=objName;
        ret.paramName=aux;
        // Equals the call's own static flag, since doMeth has already rejected any mismatch.
        ret.isStatic=method.isStaticMethod();
        ret.typeRet=typeRet;
        return ret;
    } 
    
    private void pushParam(String objName,String paramName,boolean isStatic)
    {
        if(isStatic)
        {
            asmMb.emitLn(AsmSintax.INST_PUSHSTATICPARAM+" "+objName+","+paramName);
        }else
        {
            asmMb.emitLn(AsmSintax.INST_PUSHPARAM+" "+objName+","+paramName);
        }
    }    
    
    /**
     * One deferred push: the target object or class, the aux register holding the argument,
     * whether the push is static, and the type id param uses to advance the counters.
     */
    private class WrapperDataPushParam
    {
        public String objName;
        public String paramName;
        public boolean isStatic;
        public int typeRet;
    }

    /**
     * For a void method no expression is parsed and the code only jumps to returnLabel. Otherwise
     * the value goes to the return register before the jump.
     */
    public void doReturn()throws BuildError
    {
        codeParser.match("return");
        if(returnTypeName.equals("void"))
        {
            asmMb.emitLn(AsmSintax.INST_GOTO+" "+returnLabel);
            return;
        }
        
        int typeRet = asmMb.boolExpression();
        int idTypeRetType = tm.getIdTypeByName(returnTypeName);
        
        // A type id of -1 marks a name the TypesManager could not resolve, or an expression with
        // no usable type.
        if(idTypeRetType==-1 || typeRet==-1)
        {
            codeParser.expected("Class name instead '"+returnTypeName+"'");
        }
        if (!tm.checkTypes(typeRet,idTypeRetType))
        {
            entities.Class c = tm.getClassByIdType(typeRet);
            if (c!=null)
            {
                codeParser.expected(returnTypeName+" in return instead "+c.getName()); 
            }else
            {
                codeParser.expected(returnTypeName+" in return");                
            }
        }
        
        //moves the pointer or the value to retP register, and jumps to the return label
        asmMb.emitLn(AsmSintax.INST_MOVPRP+" "+asmMb.getAux0ByType(typeRet));          
        asmMb.emitLn(AsmSintax.INST_GOTO+" "+returnLabel); 
    }

    public void setReturnLabel(String returnLabel) 
    {
        this.returnLabel = returnLabel;
    }
}
