/*
 * Writes the declaration text for one interface: a header line, a using line per imported package,
 * and one signature line per method. While writing each signature it checks that every referenced
 * type is a known class. checkInterfacesImplementations is a separate static check that
 * AsmClassBuilder runs after compiling a class to confirm it supplies every interface method.
 * buildInterface must run before getOutputFile, and a BuildError stops the output partway.
 */
package torviTro;

import entities.BuildError;
import entities.Class;
import entities.Method;
import entities.Object;

import java.util.ArrayList;

public class AsmInterfaceBuilder 
{
	private ArrayList<Class> classes;
	private Class interfaceToBuild;
	private String outputText;
	
	public AsmInterfaceBuilder(ArrayList<Class> classes,Class interfaceToBuild)
	{
		super();
		
		this.classes = classes;
		this.interfaceToBuild=interfaceToBuild;
		this.outputText="";
	}
	
	public void buildInterface() throws BuildError
	{
		buildInterfaceStruct();
		for(Method m: interfaceToBuild.getMethods())
			buildMethodStruct(m);
	}
	
	public String getOutputFile()
	{
		return outputText;
	}
	
	private void buildInterfaceStruct()
	{
		print("interface "+interfaceToBuild.getName()+" ");
		println("");
		
		for(String packageName:interfaceToBuild.getImportedPackageNames() )
			println("using package "+packageName);
	}
	
	private void buildMethodStruct(Method m) throws BuildError
	{
		// A fresh TypesManager over all classes is used to resolve the names in each signature.
		TypesManager tm=new TypesManager(classes);
		
		if(m.isStaticMethod())
			print("static ");
		
		print("meth ");
		
		print(m.getReturnTypeName()+" ");
		
		// The return type must be "void" or a name getClassByName resolves; any other name fails.
		if(tm.getClassByName(m.getReturnTypeName())==null && (!m.getReturnTypeName().equals("void")) )
			throw new BuildError("Unknown class "+m.getReturnTypeName(),interfaceToBuild.getName(),m.getName(),"",null);
		
		print(m.getName()+" ");
		print( "( ");
		
		if(m.getArgsArray().isEmpty()==false)
		{
			for(int i=0;;i++)
			{
				Object arg=m.getArgsArray().get(i);
				
				print(arg.getTypeName()+" "+arg.getName());
				
				// Each argument type is checked after it is printed and, unlike the return type,
				// "void" is not accepted.
				if(tm.getClassByName(arg.getTypeName())==null)
					throw new BuildError("Unknown class "+arg.getTypeName(),interfaceToBuild.getName(),m.getName(),"",null);
				
				if(i>=m.getArgsArray().size()-1)
					break;
				print(",");
			}
		}
		
		println(")");
	}
	
	private void println(String s)
	{
		outputText+=s;
		outputText+="\n";
	}
	
	private void print(String s)
	{
		outputText+=s;
	}
	
	/**
	 * For each interface method, the class must have a method of the same name according to
	 * getMethodByName, and it must satisfy Method.equals against the interface's method. A missing
	 * method and a mismatched one are both reported as unimplemented.
	 */
	public static void checkInterfacesImplementations(Class classToBuild) throws BuildError
	{
		for(Class i:classToBuild.getInterfacesTable())
		{
			for(Method mi:i.getMethods())
			{
				Method methImpl=classToBuild.getMethodByName(mi.getName());
				
				if(methImpl==null)
					throw new BuildError("Unimplemented Method '"+mi.getName()+"'",classToBuild.getName(),null,null,null);
				
				if(mi.equals(methImpl)==false)
					throw new BuildError("Unimplemented Method '"+mi.getName()+"'",classToBuild.getName(),null,null,null);
			}
		}
	}
}
