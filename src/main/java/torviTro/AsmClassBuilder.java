/*
 * Generates the assembler text for one class. For each method, buildClass writes a header line,
 * then either compiles the body through AsmMethodBuilder or collects the method as native. Text
 * goes into two buffers: outputText holds method headers, attribute initialisation, auxiliary
 * declarations and bodies, and outputClassStruct holds the class header, using lines and attribute
 * declarations. getOutputFile joins them with the structure first, so buildClass must run before
 * it and before getNativeMethodsList.
 */
package torviTro;

import entities.BuildError;
import entities.Class;
import entities.Method;
import entities.Object;

import java.util.ArrayList;

import sintax.AsmSintax;

public class AsmClassBuilder 
{
	private ArrayList<Class> classes;
	private Class classToBuild;
	private StringBuilder outputText;
	private StringBuilder outputClassStruct;
	
	ArrayList <Method> nativeMethodsList;
	
	public AsmClassBuilder(ArrayList<Class> classes,Class classToBuild)
	{
		super();
		
		this.classes = classes;
		this.classToBuild=classToBuild;
		this.outputText=new StringBuilder();
		this.outputClassStruct=new StringBuilder();
		
		nativeMethodsList=new ArrayList<Method>();
	}
	
	public void buildClass() throws BuildError
	{
		String methodBody;
		
		boolean flagExistsConstructor=false;
		
		// The label counter is static, so it is reset here and label numbering restarts for each
		// class.
		AsmMethodBuilder.resetLabelCounter();
		
		for(Method m: classToBuild.getMethods())
		{
			buildMethodStruct(m);
			
			// An override is rejected unless getMethodByNameSinceFather finds a method of that
			// name.
			if( m.isFlagOverriden()==true && (classToBuild.getMethodByNameSinceFather(m.getName())==null) )
				throw new BuildError("Sintax error in method definition ",classToBuild.getName(),m.getName(),"override",null);
			
			// A method named like the class is the constructor. Its attribute initialisation is
			// written right after its header, so it precedes the constructor body in the output.
			if(m.getName().equals(classToBuild.getName()) )
			{
				if(! m.getReturnTypeName().equals("void"))
					throw new BuildError("Constructor must return void ",classToBuild.getName(),m.getName(),m.getReturnTypeName(),null);
				
				buildClassAtributes();
				flagExistsConstructor=true;
			}
			
			if(m.isNativeMethod()==false)
			{
				methodBody=m.getCode();
				AsmMethodBuilder mb=new AsmMethodBuilder(methodBody,classes,classToBuild,m.getReturnTypeName());
			
				try
				{
					// Arguments are registered as symbols before doMethod so the body can resolve
					// references to them.
					for(Object arg : m.getArgsArray() )
						mb.addSymbol(arg.getName(),arg.getTypeName(),arg.isObjArray());
					
					mb.doMethod();
				}
				catch(BuildError e)
				{
					// The error is completed with the method name, and with the class name and
					// nearby source text when they are missing, then rethrown to abort the build.
					e.setMethodName(m.getName());
					
					if(e.getClassName()==null)
						e.setClassName(classToBuild.getName());
					
					if(e.getTxtNear()==null)
						e.setTxtNear(mb.codeParser.nearTextError());
					
					throw e;
				}
				
				// doEndMethod receives the first argument's name or, for a method with no
				// arguments, the first auxiliary declared.
				String firstMethodVar=null;
				
				if(m.getArgsArray().isEmpty()==false)
					firstMethodVar=m.getArgsArray().get(0).getName();
				
				// Auxiliary declarations are written to outputText now, between the header and the
				// body printed at the end of this branch.
				String firstAux=buildAuxsDefinitions(mb.getMaxAuxsArray());
				
				if(firstMethodVar==null)
					firstMethodVar=firstAux;
				
				mb.doEndMethod(firstMethodVar);
				
				println(mb.getOutputCode());
			}
			else
			{	
				if(classToBuild.getLibraryName()==null)
					throw new BuildError("'library' expected ",classToBuild.getName(),m.getName(),null,null);
				
				nativeMethodsList.add(m);
			}
		}
		
		// A class must contain at least one method named like itself.
		if( flagExistsConstructor==false)
			throw new BuildError("Constructor missing in class ",classToBuild.getName(),null,null,null);
		
		// Interface conformance is checked only after every method has compiled.
		AsmInterfaceBuilder.checkInterfacesImplementations(classToBuild);
		
		buildClassStruct();
	}
	
	public String getOutputFile()
	{
		return outputClassStruct.toString()+outputText.toString();
	}
	
	/**
	 * auxMaxArray is indexed by type id, where -1 marks an unused type and any other value is the
	 * highest auxiliary index used. An entry of 2 at id 3 declares $aux_3_0, $aux_3_1 and
	 * $aux_3_2. Returns the first name declared.
	 */
	private String buildAuxsDefinitions(int [] auxMaxArray)
	{
		TypesManager tm=new TypesManager(classes);
		String firstAux=null;
		
		int indexType=0;
		for(int max: auxMaxArray)
		{
			if(max!=-1)
			{
				String auxName;
				String arrayObj;
				
				boolean flagIsObjectArray=false;
				int offset=0;
				
				// Type ids past the class count denote arrays of the class at (id - class count)
				if(indexType>=classes.size())
				{
					offset=classes.size();
					flagIsObjectArray=true;
				}
				
				// With 5 classes, id 7 resolves to the class at id 2 and gets the "[]" suffix.
				Class type=tm.getClassByIdType(indexType-offset);
				
				for(int j=0;j<=max;j++)
				{
					auxName="$aux_"+indexType+"_"+j;
					if(firstAux==null)
						firstAux=auxName;
					
					arrayObj="";
					if(flagIsObjectArray)
						arrayObj="[]";
					
					println("\t\t"+AsmSintax.WORD_VAR+" "+type.getPackageName()+"@"+type.getName()+arrayObj+" "+auxName);
					
					// Primitive types also get an instance created, checked on the unshifted id.
					if(tm.isPrimitiveType(indexType))
						println("\t\t"+AsmSintax.WORD_NEW+" "+auxName+","+type.getName());
				}
			}
			
			indexType++;
		}
		
		return firstAux;				//No se controla el caso de no haber auxiliares
	}
	
	/**
	 * Writes a "new" line on this for each non-static attribute of primitive type.
	 */
	private void buildClassAtributes() throws BuildError
	{
		TypesManager tm=new TypesManager(classes);
		for(Object att:classToBuild.getClassAttibutes())
		{
			if(! att.isFlagStatic())
				if(tm.isPrimitiveType(att.getTypeName()))
					if(att.getTypeName().endsWith("[]")==false)			//Todavia no se pueden crear arreglos de primitivos
						println("\t"+AsmSintax.WORD_NEW+" "+"this."+att.getName()+","+att.getTypeName());
		}
	}
	
	private void buildClassStruct()
	{
		String interfaceName;
		
		// Writes a header such as "class A inherits B implements I,J", then using lines, then each
		// attribute declaration prefixed with "static " where flagged.
		printCS("class "+classToBuild.getName()+" ");
		
		if(classToBuild.isFlagInherit())
			printCS("inherits "+classToBuild.getFatherClassName()+" ");
		
		if(! classToBuild.getInterfacesTable().isEmpty())
		{
			printCS("implements ");
			
			// Writes each interface name and breaks after the last one, so commas fall only
			// between names.
			for(int i=0;;i++)
			{
				interfaceName=classToBuild.getInterfacesNames().get(i);
				printCS(interfaceName);
				
				if(i>=classToBuild.getInterfacesNames().size()-1)
					break;
				
				printCS(",");
			}
		}
		
		printlnCS("");
		
		if(classToBuild.getLibraryName()!=null)
			printlnCS("using library "+classToBuild.getLibraryName());
		
		for(String packageName:classToBuild.getImportedPackageNames() )
			printlnCS("using package "+packageName);
		
		for(Object att:classToBuild.getClassAttibutes())
		{
			if(att.isFlagStatic())
				printCS("static ");
				
			printlnCS(AsmSintax.WORD_VAR+" "+att.getTypeName()+" "+att.getName());
		}
	}
	
	/**
	 * A method is marked either "override" or "meth", never both, after optional "static" and
	 * "native". Its arguments are written as comma-separated "type name" pairs between
	 * parentheses.
	 */
	private void buildMethodStruct(Method m)
	{
		if(m.isStaticMethod())
			print("static ");
		
		if(m.isNativeMethod())
			print("native ");
		
		if(m.isFlagOverriden())
			print("override ");
		
		if(m.isFlagOverriden()==false)
			print("meth ");
		
		print(m.getReturnTypeName()+" ");
		print(m.getName()+" ");
		print( "( ");
		
		if(m.getArgsArray().isEmpty()==false)
		{
			for(int i=0;;i++)
			{
				Object arg=m.getArgsArray().get(i);
				
				print(arg.getTypeName()+" "+arg.getName());
				
				if(i>=m.getArgsArray().size()-1)
					break;
				print(",");
			}
		}
		
		println(")");
	}
	
	private void println(String s)
	{
		outputText.append(s);
		outputText.append("\n");
	}
	
	private void print(String s)
	{
		outputText.append(s);
	}
	
	/**
	 * The live list is returned, so the caller sees the native methods collected by buildClass.
	 */
	public ArrayList<Method> getNativeMethodsList()
	{
		return nativeMethodsList;
	}
	
	private void printCS(String s)
	{
		outputClassStruct.append(s);
	}
	
	private void printlnCS(String s)
	{
		outputClassStruct.append(s);
		outputClassStruct.append("\n");
	}
}
