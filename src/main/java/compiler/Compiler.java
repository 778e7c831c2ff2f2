/*
 * Runs a compiler in stages that must be called in order. compile1 feeds each source file of each
 * package, line by line, to a fresh ClassCompiler and adds the parsed class to its package.
 * compile2 gives each class its scope: its own package plus imported packages, which are loaded
 * once and cached in externalPackages. It also resolves each class's father class and interfaces,
 * which build needs. build writes one .vmc file per class or interface under asm/<package>, plus
 * .vmh prototypes and prototypes.xml in library mode, and lowLevelCompile then runs VmCompiler.jar
 * over the asm directory.
 */
package compiler;

import torviTro.AsmClassBuilder;
import torviTro.AsmInterfaceBuilder;
import torviTro.TypesManager;

import entities.BuildError;
import entities.CompileError;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

import output.CompilerOut;
import output.FileManager;
import output.NativeHeaderCreator;
import output.XmlOutputManager;

/**
 * It has the main compiler operations.
 * 
 */
public class Compiler {
	/**
	 * Packages being built; compile1 fills each one with its parsed classes.
	 */
	private ArrayList<entities.Package> packages;
	/**
	 * Imported packages already opened, looked up by name so each import is parsed at most once;
	 * it can also hold a package from packages when no library package of that name exists.
	 */
	private ArrayList<entities.Package> externalPackages;
	/**
	 * Every .vmc name that build writes, across all packages, so the same name from two packages
	 * appears twice.
	 */
	private ArrayList<String> outputFileNames = new ArrayList<String>();
	private String classNameStart;
	private String methodNameStart;
	private String packageNameStart;
	private String applicationPath, compilerPath;
	private boolean flagLib, flagQuiet;
	/**
	 * Set only in library mode, and read by build only in that mode.
	 */
	private String liboutPath;

	// constructor
	public Compiler(ArrayList<entities.Package> packages, String packageNameStart, String classNameStart,
			String methodNameStart, String path, String compilerPath, boolean flagLib, boolean flagQuiet) {
		this.packages = packages;
		this.externalPackages = new ArrayList<entities.Package>();
		this.classNameStart = classNameStart;
		this.methodNameStart = methodNameStart;
		this.packageNameStart = packageNameStart;
		this.applicationPath = path;
		this.compilerPath = compilerPath;
		this.flagLib = flagLib;
		this.flagQuiet = flagQuiet;

		// The asm directory and, in library mode, asm/libout/libprototypes are made up front;
		// build creates per-package folders inside them.
		FileManager.createDirectory(applicationPath, "asm");
		if (this.flagLib) {
			FileManager.createDirectory(applicationPath + FileManager.getFileSeparator() + "asm", "libout");
			FileManager.createDirectory(applicationPath + FileManager.getFileSeparator() + "asm"
					+ FileManager.getFileSeparator() + "libout", "libprototypes");
			liboutPath = applicationPath + FileManager.getFileSeparator() + "asm" + FileManager.getFileSeparator()
					+ "libout" + FileManager.getFileSeparator() + "libprototypes";
		}
	}

	// first compile. Compile the high level language code and create the class
	// instances with the parsed content.
	public boolean compile1() throws CompileError {
		long startTime, endTime;
		String[] nameParts;
		FileManager fm;
		String line;
		ClassCompiler cp;
		entities.Class c;

		System.out.println("Compiling high level code...");
		for (entities.Package p : packages) {
			for (String fileName : p.getClassNames()) {
				startTime = System.currentTimeMillis();
				cp = new ClassCompiler();
				// The compiler is initialised and named before any line reaches it, since
				// analizeLine keeps state across lines.
				cp.initCompileClass(fileName, flagLib, p.getName());
				// The class name is the text before the first dot, so "Main.vmh" gives "Main" and
				// "a.b.vmh" gives "a".
				nameParts = fileName.split("\\.");
				cp.setClassName(nameParts[0]);

				fm = new FileManager();
				fm.openFile(applicationPath + FileManager.getFileSeparator() + p.getName() + FileManager.getFileSeparator() + fileName);

				while ((line = fm.getLine()) != null) {
					cp.analizeLine(line);
				}

				endTime = System.currentTimeMillis();
				// The time covers reading and parsing this one file only.
				CompilerOut.print("<" + fileName +">" + "--OK Time:" + (endTime-startTime) + "[ms]");
				c = cp.getClassInfo();
				// A file with no class or interface line gives no class.
				if (c == null) {
					throw new CompileError(0, "Sintax error in class definition ", fileName);
				}
				// The library prototype text travels with the class so build can write it to a
				// .vmh file later.
				c.setStrLibFile(cp.getStrLibFile());
				p.addClass(c);
			}
		}

		return true;
	}

	// second compile. Compile parsed class instances.
	public void compile2(ArrayList<entities.Package> packages)  throws CompileError, BuildError  {
		ArrayList<entities.Class> classesToCompile;
		entities.Class fatherClass, inter;

		for (entities.Package p : packages) {
			// This loop uses the packages argument, not the field, so the caller chooses which
			// packages are linked.
			classesToCompile = p.getClassList();

			for(entities.Class c : classesToCompile) {
				// Scope is filled first because the father class and interface lookups below
				// search only the classes in scope.
				loadClassesInScopeForClass(p, c);
				if (c.isFlagInherit()) {
					fatherClass = TypesManager.findClassByName(c.getClassesInScope(), c.getFatherClassName());
					if (fatherClass == null) {
						throw new CompileError(0, "Unknown class  "+c.getFatherClassName(), c.getName());
					}
					// A father class must be an ordinary class; primitives and interfaces are
					// rejected.
					if (fatherClass.isPrimitive() || fatherClass.isInterface()) {
						throw new CompileError(0, "Sintax error in class definition : '"+c.getFatherClassName()+"'", c.getName());
					}
					c.setFatherClass(fatherClass);
				}

				for(String interfaceName : c.getInterfacesNames()) {
					inter = TypesManager.findClassByName(c.getClassesInScope(), interfaceName);
					if (inter == null) {
						throw new CompileError(0, "Unknown interface  "+interfaceName, c.getName());
					}
					// A name that resolves to a class rather than an interface gets the same
					// "Unknown interface" error as a missing one.
					if (inter.isInterface() == false) {
						throw new CompileError(0, "Unknown interface  "+interfaceName, c.getName());
					}
					c.addInterface(inter);
				}
			}
		}
	}

	// build. Build the 'asm' code.
	public void build() throws BuildError {
		AsmClassBuilder asmClassBuilder;
		AsmInterfaceBuilder asmInterfaceBuilder;
		String packageDirPath, asmDirPath, output, outputFileName, libPrototypesPackageDir = "";
		ArrayList<String> outputLibFileNames;
		ArrayList<entities.Class> classesToCompile;
		long startTime, endTime;

		System.out.println("");
		System.out.println("Building asm code...");
		// The directory already exists from the constructor; the call is used here for the path it
		// returns.
		asmDirPath = FileManager.createDirectory(applicationPath, "asm");
		for (entities.Package p : packages) {
			packageDirPath = FileManager.createDirectory(asmDirPath, p.getName());
			outputLibFileNames = new ArrayList<String>();
			if (flagLib) {
				// In library mode each package gets its own folder under libprototypes.
				libPrototypesPackageDir = FileManager.createDirectory(liboutPath, p.getName());
			}

			classesToCompile = p.getClassList();
			if (flagLib) {
				for(entities.Class c : classesToCompile) {
					// Every class, interfaces included, gets a .vmh prototype, and prototypes.xml
					// then lists all of them for this package.
					FileManager.createFile(libPrototypesPackageDir + FileManager.getFileSeparator() + c.getName() + ".vmh", c.getStrLibFile());
					outputLibFileNames.add(c.getName()+".vmh");
				}
				XmlOutputManager xmlOutputManager = new XmlOutputManager();
				xmlOutputManager.buildPrototypesXml(outputLibFileNames);
				FileManager.createFile(libPrototypesPackageDir + FileManager.getFileSeparator() + "prototypes.xml", xmlOutputManager.getXmlText());
			}
			for(entities.Class c : classesToCompile) {
				// Classes and interfaces use different builders, and only classes also get a
				// native header file.
				if (!c.isInterface()) {
					startTime = System.currentTimeMillis();
					asmClassBuilder = new AsmClassBuilder(c.getClassesInScope(), c);
					asmClassBuilder.buildClass();

					output = asmClassBuilder.getOutputFile();
		
					outputFileName = c.getName()+".vmc";
					outputFileNames.add(outputFileName);
					FileManager.createFile(packageDirPath + FileManager.getFileSeparator() + outputFileName, output);

					NativeHeaderCreator.createHeaderFile(asmClassBuilder, c, applicationPath);

					endTime = System.currentTimeMillis();
					CompilerOut.print("<" + p.getName() +"@" + outputFileName +">" + "--OK Time:" + (endTime-startTime) + "[ms]");
				} else {
					startTime = System.currentTimeMillis();
					asmInterfaceBuilder = new AsmInterfaceBuilder(c.getClassesInScope(), c);
					asmInterfaceBuilder.buildInterface();

					output = asmInterfaceBuilder.getOutputFile();
		
					outputFileName = c.getName()+".vmc";
					outputFileNames.add(outputFileName);
					FileManager.createFile(packageDirPath + FileManager.getFileSeparator() + outputFileName, output);

					endTime = System.currentTimeMillis();
					CompilerOut.print("<" + p.getName() +"." + outputFileName +">" + "--OK Time:" + (endTime-startTime) + "[ms]");
				}
			}
		}
	}

	// execute low level compiler
	public void lowLevelCompile() {
		System.out.println("");
		System.out.println("Compiling asm code...");

		// The asm path and start names become command-line arguments for the low level compiler.
		runLowLevelCompiler(compilerPath,
				getArgsForLowLevelCompiler(FileManager.getAsmPath(applicationPath), packageNameStart));
	}

	// Runs VmCompiler.jar with the given arguments and prints its output.
	private static void runLowLevelCompiler(String compilerPath, ArrayList<String> exec) {
		InputStream is;
		BufferedReader br;
		String line;
		Process p;

		// The java -jar command is put in front, so the arguments follow the jar path in their
		// given order.
		exec.addAll(0, Arrays.asList("java", "-jar", compilerPath + FileManager.getFileSeparator() + "VmCompiler.jar"));
		try {
			// Standard output is read until the process closes it, while its error output goes
			// straight to ours; any failure to start or read is reported as a missing low level
			// compiler.
			p = new ProcessBuilder(exec).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			is = p.getInputStream();
			// The loop blocks until the process closes its output; the exit code is not checked.
			br = new BufferedReader(new InputStreamReader(is));

			line = br.readLine();
			while (line != null) {
				System.out.println(line);
				line = br.readLine();
			}
		} catch(Exception e) {
			// Any exception, including one thrown while reading output, ends up at this message.
			System.out.println("ERROR Low level compiler does not exist.");
		}
	}

	private ArrayList<String> getArgsForLowLevelCompiler(String path, String packageNameStart) {
		// Library builds pass --lib instead of the start package, class and method; quiet adds -q
		// last. Example: appdir "app/asm", not lib, not quiet gives [--appdir, app/asm, --start,
		// main, Main, run]. Each one stays a single argument, spaces included.
		ArrayList<String> args = new ArrayList<String>(Arrays.asList("--appdir", path));
		
		if (flagLib) {
			args.add("--lib");
		} else {
			// Names the entry point: package, class and method, in that order.
			args.addAll(Arrays.asList("--start", packageNameStart, classNameStart, methodNameStart));
		}

		if (flagQuiet) {
			args.add("-q");
		}

		return args;
	}

	/**
	 * Scope holds the class's own package first, then each imported package in import order.
	 */
	private void loadClassesInScopeForClass(entities.Package p, entities.Class c) throws BuildError, CompileError {
		entities.Package pExt;

		c.addClassesIntoScope(p.getClassList());

		for (String packageName: c.getImportedPackageNames()) {
			pExt = getExternalPackageByName(packageName);
			if (pExt == null) {
				// The package is opened only on its first import and is kept for later classes.
				pExt = openExternalPackage(packageName);
				this.externalPackages.add(pExt);
			}
			c.addClassesIntoScope(pExt.getClassList());
		}
	}

	/**
	 * Finds a package by exact, case-sensitive name, or returns null.
	 */
	private entities.Package getExternalPackageByName(String packageName) {
		for (entities.Package p : this.externalPackages) {
			if (p.getName().equals(packageName)) {
				return p;
			}
		}

		return null;
	}

	// open external package and compile its files
	private entities.Package openExternalPackage(String packageName) throws BuildError, CompileError {
		ClassCompiler cp;
		FileManager fm;
		String[] nameParts;
		entities.Package p;
		String line;
		boolean flagPrimitive = false;
		
		// Library packages are folders of .vmh files under <compilerPath>/libprototypes.
		String externalPackagePath = compilerPath + FileManager.getFileSeparator() + "libprototypes";
		PackageManager pm = new PackageManager(externalPackagePath);
		p = pm.parsePackage(packageName);

		// When there is no library package with this name, a package being built under that name
		// is returned as it stands, with classes already parsed by compile1; otherwise the import
		// is invalid.
		if (p == null) {
			for(entities.Package pToBuild : this.packages) {
				if (pToBuild.getName().equals(packageName)) {
					return pToBuild;
				}
			}
			// The error carries no file name.
			throw new CompileError(0, "Invalid Package '"+packageName+"'", null);
		}

		// In the "primitives" package every class is marked primitive except ByteArray; classes in
		// other packages are marked non-primitive.
		if (packageName.equals("primitives")) {
			flagPrimitive = true;
		}
		for (String fileName : p.getClassNames()) {
			cp = new ClassCompiler();
			// Library mode is always off for imported classes, whatever flagLib says.
			cp.initCompileClass(fileName, false, p.getName());
			nameParts = fileName.split("\\.");
			cp.setClassName(nameParts[0]);

			fm = new FileManager();
			fm.openFile(externalPackagePath + FileManager.getFileSeparator() + p.getName() + FileManager.getFileSeparator() + fileName);

			while ((line = fm.getLine()) != null) {
				cp.analizeLine(line);
			}

			CompilerOut.print("<" + fileName +">" + "--OK");
			if (flagPrimitive) {
				if (cp.getClassInfo().getName().equals("ByteArray")) {
					cp.getClassInfo().setPrimitive(false);
				} else {
					cp.getClassInfo().setPrimitive(true);
				}
			} else {
				cp.getClassInfo().setPrimitive(false);
			}

			p.addClass(cp.getClassInfo());
		}

		return p;
	}

	public ArrayList<entities.Package> getPackagesToBuild() {
		return this.packages;
	}

	public ArrayList<entities.Package> getExternalPackages() {
		return this.externalPackages;
	}

	/**
	 * Static so the version can be printed without building a Compiler.
	 */
	public static void printLowLevelCompilerVersion(String compilerPath) {
		// The low level compiler is asked only for its version.
		runLowLevelCompiler(compilerPath, new ArrayList<String>(Arrays.asList("--version")));
	}
}
