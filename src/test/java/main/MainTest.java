/*
 * Runs main.Main as the command line does and checks what it prints, its exit status and the files
 * it writes under the application folder. Jobs that return normally run in this JVM through run,
 * which captures System.out. Jobs that end in System.exit run through runChild in a separate JVM
 * on the same class path, which records the exit status. greetingApp writes a two-package
 * application that most tests compile, some after replacing a file.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import compiler.AppFolder;

/**
 * The jobs of the command line, run through main.Main. VM_COMPILER_PATH names stubs/vm (see the
 * Surefire configuration). Runs that end in System.exit go to a child JVM.
 */
public class MainTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * System.out is swapped for a buffer and restored in the finally block, so output from later
	 * tests still reaches the console when main throws.
	 */
	private static String run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			Main.main(args);
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	/**
	 * Each runChild call sets this, so a test reads it right after the run it checks.
	 */
	private int exitStatus;

	private String runChild(boolean withCompilerPath, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"main.Main"));
		command.addAll(Arrays.asList(args));
		// Standard error is merged into the returned text, so the comparisons see whatever the
		// child prints on either stream.
		ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
		if (!withCompilerPath) {
			// Removing the variable changes only the child's environment; this JVM's environment
			// stays as it is.
			pb.environment().remove("VM_COMPILER_PATH");
		}
		Process p = pb.start();
		// The output is read to its end before waitFor, so a child that fills the pipe is not left
		// blocked.
		String output = new String(p.getInputStream().readAllBytes());
		exitStatus = p.waitFor();
		return output;
	}

	private AppFolder greetingApp() throws IOException {
		// a space in the path stays inside its argument to the low level compiler
		return new AppFolder(tmp.newFolder("an app"))
				.add("main/Main.vmh", "class Main", AppFolder.IMPORTS + "using package greeting",
						"meth void Main()", "static meth void main()", "\tGreeter g", "\tg = new Greeter()",
						"\tg.greet()")
				.add("greeting/Greeter.vmh", "class Greeter", AppFolder.IMPORTS + "att Int count",
						"meth void Greeter()", "meth void greet()", "\tthis.count = this.count + 1");
	}

	@Test
	public void helpListsTheParameters() {
		String out = run("--help");
		assertTrue(out, out.startsWith("Parameters:\n-q: Quiet\n"));
		assertTrue(out, out.contains("--appdir: Application path to compile"));
	}

	@Test
	public void withoutCompilerPathNothingRuns() throws Exception {
		String message = "'VM_COMPILER_PATH' enviroment variable is not defined.\n";
		// Even --help is refused when the variable is missing.
		assertEquals(message, runChild(false, "--help"));
		assertEquals(message, runChild(false, "--appdir", tmp.getRoot().getPath()));
	}

	@Test
	public void invalidArgumentsAreRefused() {
		String message = "Error: invalid arguments, try --help\n";
		assertEquals(message, run());
		assertEquals(message, run("--appdir"));
		// --start needs three names, so stopping after two makes the arguments invalid.
		assertEquals(message, run("--appdir", tmp.getRoot().getPath(), "--start", "main", "Main"));
	}

	@Test
	public void versionNamesBothCompilers() {
		// The third line comes from the low level compiler found through VM_COMPILER_PATH, so only
		// its start is checked.
		String[] lines = run("--version").split("\n");
		assertEquals("Open Virtual Machine Language Compiler", lines[0]);
		assertEquals("High Level Compiler (2012-2013) Version:0.124", lines[1]);
		assertTrue(lines[2], lines[2].startsWith("Low Level Compiler stand-in"));
	}

	@Test
	public void compilesTheReadmeExample() throws Exception {
		Path app = tmp.newFolder("example").toPath();
		// Compiling writes an asm folder inside the application, so the example folder, read
		// relative to the working directory, is first copied into the temporary folder. The
		// try-with-resources closes the stream that Files.walk opens.
		try (Stream<Path> files = Files.walk(Path.of("example"))) {
			// The cast turns the stream's iterator method into an Iterable, so the for-each loop
			// can walk it.
			for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				Path target = app.resolve(Path.of("example").relativize(f));
				Files.createDirectories(target.getParent());
				Files.copy(f, target);
			}
		}
		String out = run("--appdir", app.toString());
		assertTrue(out, out.contains("Entry point found: main@Main.main"));
		assertTrue(Files.isRegularFile(app.resolve("asm/greeting/Greeter.vmc")));
	}

	@Test
	public void compilesAnApplicationTwice() throws Exception {
		AppFolder app = greetingApp();
		// The second pass compiles over the asm folder left by the first and must print the same
		// lines.
		for (int i = 0; i < 2; i++) {
			String out = run("--appdir", app.dir.getPath());
			assertTrue(out, out.contains("<Main.vmh>--OK"));
			assertTrue(out, out.contains("<greeting@Greeter.vmc>--OK"));
			assertTrue(out, out.contains("<main/Main.vmc> read"));
			assertTrue(out, out.contains("Entry point found: main@Main.main\nHigh level compiler time:"));
			assertTrue(out, out.contains("Low level compiler time:"));
		}
		assertTrue(app.read("asm/main/Main.vmc").startsWith("class Main \n"));
		String out = run("--start", "greeting", "Greeter", "greet", "--appdir", app.dir.getPath());
		assertTrue(out, out.contains("Entry point found: greeting@Greeter.greet"));
		// A missing entry method is printed as an error, and run still returns normally.
		out = run("--start", "greeting", "Greeter", "nothing", "--appdir", app.dir.getPath());
		assertTrue(out, out.contains("ERROR entry point method not found: nothing"));
	}

	@Test
	public void quietHidesTheFileLinesAndIsPassedOn() throws Exception {
		AppFolder app = greetingApp();
		String out = run("-q", "--appdir", app.dir.getPath());
		assertFalse(out, out.contains("--OK"));
		assertFalse(out, out.contains(" read"));
		assertTrue(out, out.contains("Entry point found: main@Main.main"));
		assertTrue(new File(app.dir, "asm/greeting/Greeter.vmc").isFile());
	}

	@Test
	public void libWritesPrototypesAndTheirList() throws Exception {
		AppFolder app = greetingApp();
		app.add("greeting/Named.vmh", "interface Named", "meth void greet()");
		String out = run("--lib", "--appdir", app.dir.getPath());
		assertTrue(out, out.contains("Library prototypes: 3"));
		assertFalse(out, out.contains("Entry point"));
		String prototypes = "asm/libout/libprototypes/greeting/";
		// The prototype keeps the declaration lines and leaves out the code line of greet.
		assertEquals("class Greeter\n" + AppFolder.IMPORTS + "att Int count\nmeth void Greeter()\nmeth void greet()\n",
				app.read(prototypes + "Greeter.vmh"));
		String xml = app.read(prototypes + "prototypes.xml");
		assertTrue(xml, xml.startsWith("<?xml version=\"1.0\" encoding=\"ASCII\" ?>\n<Package>\n"));
		assertTrue(xml, xml.contains("\t<Class>Greeter.vmh</Class>\n") && xml.contains("\t<Class>Named.vmh</Class>\n"));
		assertTrue(new File(app.dir, "asm/greeting/Named.vmc").isFile());
		// Each package, main included, gets its own prototypes.xml.
		assertTrue(new File(app.dir, prototypes + "../main/prototypes.xml").isFile());
	}

	@Test
	public void nativeMethodsGetACHeader() throws Exception {
		AppFolder app = greetingApp();
		app.add("main/Main.vmh", "class Main", AppFolder.IMPORTS + "using library console", "att Int a",
				"static att Int s", "att Int b", "meth void Main()", "static meth void main()",
				"native meth void print(Int x, Int y)");
		run("--appdir", app.dir.getPath());
		String header = app.read("asm/nativeHeaders/Main.h");
		assertTrue(header, header.startsWith("#ifndef MAIN_H_\n#define MAIN_H_\n"));
		// Instance attributes are numbered from 1 in declaration order with the static one left
		// out, so b is 2, and the static s is 1 in a count of its own. Arguments are numbered from
		// the last one, so y is 1 and x is 2.
		assertTrue(header, header.contains("#define INDEX_ATT_MAIN_B\t2\n"));
		assertTrue(header, header.contains("#define INDEX_STATIC_ATT_MAIN_S\t1\n"));
		assertTrue(header, header.contains("#define INDEX_ARG_PRINT_X\t2\n"));
		assertTrue(header, header.contains("#define INDEX_ARG_PRINT_Y\t1\n"));
		assertTrue(header, header.contains("VmObj * print(VmEnv * env);\n"));
		// Greeter declares no native method and gets no header.
		assertFalse(new File(app.dir, "asm/nativeHeaders/Greeter.h").exists());
	}

	@Test
	public void anErrorIsReportedAndStopsTheCompile() throws Exception {
		AppFolder app = greetingApp();
		app.add("main/Main.vmh", "class Main", AppFolder.IMPORTS, "att Int");
		String out = runChild(true, "--appdir", app.dir.getPath());
		assertTrue(out, out.endsWith("ERROR <Main.vmh> line:6 Sintax error in object definition \n"));
		assertEquals(1, exitStatus);
		assertFalse(new File(app.dir, "asm/greeting").exists());

		app.add("main/Main.vmh", "class Main", AppFolder.IMPORTS + "meth void Main()", "\tInt i", "\ti = j");
		out = runChild(true, "--appdir", app.dir.getPath());
		assertTrue(out, out.endsWith(
				"ERROR BUILDING <Main> line:7 IN METHOD 'Main' instance object instead 'j' Expected NEAR:  j\n"));
		assertFalse(out, out.contains("Compiling asm code"));
		assertEquals(1, exitStatus);
	}
}
