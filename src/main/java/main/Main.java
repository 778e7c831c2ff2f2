/*
 * Runs the compiler from the command line. InputManager reads the arguments and, when they are
 * valid, already parses the packages. main then checks the environment and the info flags, and
 * only after that drives a Compiler through semantic analysis, code generation for the project's
 * packages and then the external ones, a build check and low-level compilation. Both stages are
 * timed, and a CompileError or BuildError ends the process with status 1.
 */
package main;

import entities.BuildError;
import entities.CompileError;

import java.util.ArrayList;

import output.CompilerOut;

public class Main {
	private final static String VERSION = "0.124";

	public static void main(String[] args) {
		InputManager im = new InputManager(args);
		compiler.Compiler c;
		long t0, t1, hltime, lltime;
		// Checked before the arguments, so a missing variable is reported even when --help or
		// --version was given.
		if (im.getCompilerPath() == null) {
			System.out.println("'VM_COMPILER_PATH"
					+ "' enviroment variable is not defined.");
			return;
		}
		if (im.invalidArguments()) {
			System.out.println("Error: invalid arguments, try --help");
			return;
		} else if (im.isFlagVersion()) {
			System.out.println("Open Virtual Machine Language Compiler");
			System.out.println("High Level Compiler (2012-2013) Version:"
					+ VERSION);
			compiler.Compiler.printLowLevelCompilerVersion(im.getCompilerPath());
			return;
		} else if (im.isFlagHelp()) {
			printHelp();
			return;
		}
		// Set only after the info branches, so their messages print regardless of -q; the timing
		// lines and error messages below call System.out directly and also ignore it.
		CompilerOut.setQuiet(im.isFlagQuiet());
		t0 = System.currentTimeMillis();
		c = new compiler.Compiler(im.getPackagesList(), im.getStartPackageName(),
				im.getStartClass(), im.getStartMethod(),
				im.getApplicationPath(), im.getCompilerPath(), im.isFlagLib(),
				im.isFlagQuiet());
		try {
			// semantics analysis
			c.compile1();
			// nested classes generation
			c.compile2(c.getPackagesToBuild());
			// compile external packages
			ArrayList<entities.Package> externalpackagesAux = new ArrayList<entities.Package>();
			for (entities.Package p : c.getExternalPackages()) {
				externalpackagesAux.add(p);
			}
			c.compile2(externalpackagesAux);
			// post semantic analysis (after compilation)
			c.build();
			// stop high level timer
			t1 = System.currentTimeMillis();
			// The high-level time runs from just before the Compiler is built to the end of
			// build(), so constructing the Compiler is counted too.
			hltime = (t1 - t0);
			t0 = System.currentTimeMillis();
			// Low Level Compilation start
			c.lowLevelCompile();
			t1 = System.currentTimeMillis();
			lltime = (t1 - t0);
			System.out.println("High level compiler time:" + hltime + "[ms]");
			System.out.println("Low level compiler time:" + lltime + "[ms]");

		} catch (CompileError e) {
			// Compilation error
			System.out.println(e.getMessage());
			// Errors exit with status 1, so callers can tell failure apart by exit code.
			System.exit(1);
		} catch (BuildError e) {
			// Build error
			System.out.println(e.getMessage());
			System.exit(1);
		}
	}

	/**
	 * --start takes three following arguments; without it and without --lib, InputManager falls
	 * back to package main, class Main and method main.
	 */
	private static void printHelp() {
		System.out.println("Parameters:");
		System.out.println("-q: Quiet");
		System.out.println("--help: Prints help information");
		System.out.println("--version: Prints version information");
		System.out.println("--lib: Compiles an external library");
		System.out.println("--start package name class name method name: Defines entry point for aplication");
		System.out.println("--appdir: Application path to compile");
	}
}
