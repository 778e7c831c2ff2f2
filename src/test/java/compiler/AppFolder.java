package compiler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import output.CompilerOut;

/**
 * An application folder that a test writes, compiled by the high level passes in the order that
 * main.Main runs them.
 */
public class AppFolder {
	/** The imports that every class with a method needs. */
	public static final String IMPORTS = "using package primitives\nusing package utils\nusing package exceptions\n";

	public final File dir;

	public AppFolder(File dir) {
		this.dir = dir;
	}

	/** Writes package/Class.vmh with the given lines. */
	public AppFolder add(String path, String... lines) throws IOException {
		File f = new File(dir, path);
		// The path is resolved under dir, so there is always a parent to make.
		f.getParentFile().mkdirs();
		// Lines end in one newline, and a line holding "\n", such as IMPORTS, becomes several
		// source lines.
		Files.writeString(f.toPath(), String.join("\n", lines) + "\n");
		return this;
	}

	public String read(String path) throws IOException {
		return Files.readString(new File(dir, path).toPath());
	}

	/** Runs compile1, both compile2 passes and build, as main.Main does, and returns the compiler. */
	public Compiler compile(boolean lib) throws Exception {
		PackageManager pm = new PackageManager(dir.getPath());
		pm.parsePackages();
		CompilerOut.setQuiet(true);
		Compiler c = new Compiler(pm.getPackagesList(), "main", "Main", "main", dir.getPath(),
				System.getenv("VM_COMPILER_PATH"), lib, true);
		c.compile1();
		c.compile2(c.getPackagesToBuild());
		// External packages go after the application's own and are passed as a copy of their
		// collection.
		c.compile2(new ArrayList<entities.Package>(c.getExternalPackages()));
		c.build();
		return c;
	}

	/** Compiles and returns the message of the error that stops it, or null. */
	public String error() {
		try {
			compile(false);
			return null;
		} catch (Exception e) {
			// Any exception becomes its message, so an exception with a null message looks like
			// success.
			return e.getMessage();
		}
	}
}
