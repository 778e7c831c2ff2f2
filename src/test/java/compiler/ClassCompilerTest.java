/*
 * Checks how ClassCompiler turns the lines of a .vmh file into class information, and which error
 * it raises for each misplaced or malformed declaration. The helpers feed the lines in order to a
 * fresh compiler, so the line number in each message is the position of the bad line in the list.
 * Valid inputs are read back through getClassInfo to check the recorded parent, interfaces,
 * attributes, methods, method code and library prototype.
 */
package compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

import entities.CompileError;
import entities.Method;

/** The declaration rules that ClassCompiler checks line by line. */
public class ClassCompilerTest {
	/**
	 * Errors show the file name given to initCompileClass in angle brackets, and setClassName sets
	 * the name that the class line must match. The lines go in list order because each analizeLine
	 * call continues from the state left by the one before.
	 */
	private static ClassCompiler compile(String className, boolean lib, String... lines) throws CompileError {
		ClassCompiler cp = new ClassCompiler();
		cp.initCompileClass(className + ".vmh", lib, "pkg");
		cp.setClassName(className);
		for (String line : lines) {
			cp.analizeLine(line);
		}
		return cp;
	}

	/**
	 * Returns null when every line is accepted, so a test can compare the whole message, file name
	 * and line number included, in one assertEquals.
	 */
	private static String error(String... lines) {
		try {
			compile("Foo", false, lines);
			return null;
		} catch (CompileError e) {
			return e.getMessage();
		}
	}

	@Test
	public void classLine() throws CompileError {
		// The class line must name the file's class, so "class Bar" in Foo.vmh fails, and so does
		// "inherits" with no parent after it. An unknown keyword such as "extends" is named after
		// the colon.
		assertEquals("ERROR <Foo.vmh> line:1 Sintax error in class definition ", error("class Bar"));
		assertEquals("ERROR <Foo.vmh> line:1 Sintax error in class definition ", error("class Foo inherits"));
		assertEquals("ERROR <Foo.vmh> line:1 Sintax error in class definition :extends unknown ",
				error("class Foo extends Bar"));
		assertEquals("ERROR <Foo.vmh> line:2 Reserved word:class", error("class Foo", "class Foo"));
		// before the class line only blank and "using" lines may come
		assertEquals("ERROR <Foo.vmh> line:2 Sintax error in class definition ", error("", "x = 1", "class Foo"));
		assertEquals("ERROR <Foo.vmh> line:1 Sintax error in class definition ", error("override meth void f()"));
		assertEquals("ERROR <Foo.vmh> line:2 Reserved word:static", error("class Foo", "static"));
		// The package passed to initCompileClass and the class name join with "@" into the
		// qualified name, and the interfaces keep their order from the comma list.
		entities.Class c = compile("Foo", false, "class Foo inherits Bar implements A, B").getClassInfo();
		assertTrue(c.isFlagInherit());
		assertEquals("Bar", c.getFatherClassName());
		assertEquals(Arrays.asList("A", "B"), c.getInterfacesNames());
		assertEquals("pkg@Foo", c.getNameWithPackage());
		c = compile("Foo", false, "class Foo implements A").getClassInfo();
		assertFalse(c.isFlagInherit());
		assertEquals(Arrays.asList("A"), c.getInterfacesNames());
	}

	@Test
	public void attributes() throws CompileError {
		assertEquals("ERROR <Foo.vmh> line:2 Sintax error in object definition ", error("class Foo", "att Int"));
		assertEquals("ERROR <Foo.vmh> line:2 Sintax error in object definition :Bad", error("class Foo", "att Int Bad"));
		assertEquals("ERROR <Foo.vmh> line:3 Static only for class attribute",
				error("class Foo", "meth void Foo()", "static att Int s"));
		entities.Class c = compile("Foo", false, "class Foo", "att Int[] xs", "static att Int s", "meth void Foo()",
				"att Int y").getClassInfo();
		// Only xs and s count as attributes, and the "[]" suffix on xs sets its array flag.
		assertEquals(2, c.getClassAttibutes().size());
		assertTrue(c.isAttributeObjArray("xs"));
		assertTrue(c.getClassAttibutes().get(1).isFlagStatic());
		// after the first method an "att" line is method code
		assertEquals("$line:5\natt Int y", c.getMethodByName("Foo").getCode());
	}

	@Test
	public void usingLines() throws CompileError {
		// A "using" line is accepted only after the class line, and each one needs a kind and a
		// name; a class keeps one library, and the same package twice is an error.
		assertEquals("ERROR <Foo.vmh> line:1 Reserved word:using", error("using package utils"));
		assertEquals("ERROR <Foo.vmh> line:2 Sintax error in class definition ", error("class Foo", "using package"));
		assertEquals("ERROR <Foo.vmh> line:2 'library' expected ", error("class Foo", "using module x"));
		assertEquals("ERROR <Foo.vmh> line:3 Library already defined ",
				error("class Foo", "using library a", "using library b"));
		assertEquals("ERROR <Foo.vmh> line:3 Package already defined",
				error("class Foo", "using package a", "using package a"));
		assertEquals("ERROR <Foo.vmh> line:2 Reserved word:library", error("interface Foo", "using library a"));
		// The one library name is kept, while package names collect in the order of their lines.
		entities.Class c = compile("Foo", false, "class Foo", "using library lib", "using package a", "using package b")
				.getClassInfo();
		assertEquals("lib", c.getLibraryName());
		assertEquals(Arrays.asList("a", "b"), c.getImportedPackageNames());
	}

	@Test
	public void methods() throws CompileError {
		assertEquals("ERROR <Foo.vmh> line:2 Sintax error in method definition ", error("class Foo", "meth void"));
		assertEquals("ERROR <Foo.vmh> line:2 Sintax error in method definition ", error("class Foo", "meth void f(Int)"));
		assertEquals("ERROR <Foo.vmh> line:2 Sintax error in method definition :Run", error("class Foo", "meth void Run()"));
		// A method name may appear only once per class, even with a different return type and
		// arguments.
		assertEquals("ERROR <Foo.vmh> line:3 Repeated method definition  'run'",
				error("class Foo", "meth void run()", "meth Int run(Int a)"));
		assertEquals("ERROR <Foo.vmh> line:2 Sintax error in method definition ", error("class Foo", "override void run()"));
		// The prefixes combine: "override meth", "native meth", "static native meth" and "static
		// meth" each set their own flags on the method read back by name.
		entities.Class c = compile("Foo", false, "class Foo", "meth Int sum(Int a, Int[] b)", "override meth void run()",
				"native meth void out()", "static native meth Int now(Int zone)", "static meth void main()").getClassInfo();
		Method sum = c.getMethodByName("sum");
		assertEquals("Int", sum.getReturnTypeName());
		assertEquals(2, sum.getNumberOfArgs());
		assertEquals("b", sum.getArgsArray().get(1).getName());
		assertTrue(sum.getArgsArray().get(1).isObjArray());
		assertTrue(c.getMethodByName("run").isFlagOverriden());
		assertTrue(c.getMethodByName("out").isNativeMethod() && !c.getMethodByName("out").isStaticMethod());
		Method now = c.getMethodByName("now");
		assertTrue(now.isNativeMethod() && now.isStaticMethod());
		assertEquals("Int", now.getArgTypeNameByIndex(0));
		assertTrue(c.getMethodByName("main").isStaticMethod());
	}

	@Test
	public void interfacesHoldOnlyMethods() throws CompileError {
		// An interface accepts only method headers, so attributes, "override" and code lines under
		// a method all fail.
		assertEquals("ERROR <Foo.vmh> line:2 Forbidden word in interface ", error("interface Foo", "att Int x"));
		assertEquals("ERROR <Foo.vmh> line:2 Forbidden word in interface ", error("interface Foo", "override meth void f()"));
		assertEquals("ERROR <Foo.vmh> line:3 Forbidden word in interface ", error("interface Foo", "meth void f()", "x = 1"));
		entities.Class c = compile("Foo", false, "interface Foo", "meth void f()").getClassInfo();
		assertTrue(c.isInterface());
		assertEquals(1, c.getMethods().size());
	}

	@Test
	public void codeLines() throws CompileError {
		assertEquals("ERROR <Foo.vmh> line:2 Sintax error in class definition ", error("class Foo", "x = 1"));
		Method m = compile("Foo", false, "class Foo", "", "meth void Foo()", "\tx = 1 // one", "// none", "",
				"\ty = 2").getClassInfo().getMethodByName("Foo");
		// Each kept line is stored as "$line:N\n" followed by its text with the comment removed,
		// and these are joined with nothing between them. "\tx = 1 // one" keeps the space before
		// its comment, so "$line:7" follows that space directly, while the blank line and the
		// comment-only line leave nothing.
		assertEquals("$line:4\n\tx = 1 $line:7\n\ty = 2", m.getCode());
	}

	@Test
	public void libraryPrototypeHoldsTheDeclarationLines() throws CompileError {
		ClassCompiler cp = compile("Foo", true, "// a comment", "class Foo", "att Int x // count", "meth void Foo()",
				"\tx = 1", "static meth Int f(Int a)");
		// With lib set, the prototype gathers the class, attribute and method header lines, each
		// ending in a newline. It drops the leading comment, the attribute's trailing comment and
		// the method code.
		assertEquals("class Foo\natt Int x \nmeth void Foo()\nstatic meth Int f(Int a)\n", cp.getStrLibFile());
		assertNull(compile("Foo", false, "class Foo").getStrLibFile());
		// the same compiler on a next file starts afresh
		cp.initCompileClass("Bar.vmh", false, "pkg");
		assertNull(cp.getStrLibFile());
		try {
			cp.analizeLine("x = 1");
			fail();
		} catch (CompileError e) {
			assertEquals("ERROR <Bar.vmh> line:1 Sintax error in class definition ", e.getMessage());
		}
	}
}
