package torviTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import compiler.AppFolder;

/**
 * Code generation rules, on applications that the tests write and compile through
 * compiler.Compiler. Auxiliary registers are shown by their type ("$aux_4_1" as "Int_1"), since
 * type ids follow the order of the classes in scope.
 */
public class CodeGenerationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private AppFolder app;

	@Before
	public void setUp() {
		app = new AppFolder(tmp.getRoot());
	}

	/**
	 * Matches a register declaration such as "var pkg@Int[] $aux_7_": group 1 holds the type
	 * without its package, "[]" included, and group 3 holds the id.
	 */
	private static final Pattern VAR = Pattern.compile("var \\w+@(\\w+(\\[\\])?) \\$aux_(\\d+)_");
	/**
	 * Matches each use of a register: group 1 holds the id and group 2 the index.
	 */
	private static final Pattern AUX = Pattern.compile("\\$aux_(\\d+)_(\\d+)");

	/**
	 * Works in two passes: the first maps each declared id to its type, and the second rewrites
	 * every use through that map, so after "var p@Byte $aux_2_" the use "$aux_2_0" becomes
	 * "Byte_0". quoteReplacement makes appendReplacement take the new text literally.
	 */
	private static String normalize(String asm) {
		Map<String, String> types = new HashMap<String, String>();
		Matcher m = VAR.matcher(asm);
		while (m.find()) {
			types.put(m.group(3), m.group(1));
		}
		m = AUX.matcher(asm);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(types.get(m.group(1)) + "_" + m.group(2)));
		}
		m.appendTail(sb);
		return sb.toString().replaceAll("(?m)^\\s+", "");
	}

	/**
	 * HEADER is five lines: the class line, the three imports and the collections import.
	 */
	private static final String HEADER = "class Main\n" + AppFolder.IMPORTS + "using package collections\n";

	/** Compiles main/Main.vmh made of the header and the lines, and returns its asm. */
	private String build(String... lines) throws Exception {
		// Main.vmh is overwritten on each call, so a test may call build or fail more than once.
		app.add("main/Main.vmh", HEADER + String.join("\n", lines));
		app.compile(false);
		return normalize(app.read("asm/main/Main.vmc"));
	}

	private String fail(String... lines) throws Exception {
		app.add("main/Main.vmh", HEADER + String.join("\n", lines));
		return app.error();
	}

	/** Each part stands in the asm after the one before it. */
	private static void assertInOrder(String asm, String... parts) {
		// Each search starts past the end of the previous match, so parts can neither overlap nor
		// go back. In "abab", the parts "b", "a", "b" match at positions 1, 2 and 3.
		int from = 0;
		for (String part : parts) {
			int at = asm.indexOf(part, from);
			assertTrue("'" + part + "' after position " + from + " in:\n" + asm, at != -1);
			from = at + part.length();
		}
	}

	@Test
	public void expressionsFollowPrecedenceAndPromoteTypes() throws Exception {
		String asm = build("meth void Main()", "meth void a()", "\tInt i", "\ti = 2 + 3 * 4",
				"meth void b()", "\tByte b", "\tInt i", "\tb = i > 3 and i < 9 or i == 0",
				"meth void c()", "\tByte b", "\tInt i", "\tb = i <= 2",
				"meth void d()", "\tInt i", "\ti = NOT (i << 2) AND 3 OR 4",
				"meth void e()", "\tInt i", "\ti = i / i * i % i * i", "meth void f()", "\tInt i", "\ti = i > 3 and i");
		// Each literal is loaded into Sbyte_0 and saved in its own register. 3 * 4 is multiplied
		// before 2 is added, and the result is copied into the Int i.
		assertInOrder(asm, "movlr Sbyte_0,d2\ncpyval Sbyte_1,Sbyte_0\nmovlr Sbyte_0,d3\ncpyval Sbyte_2,Sbyte_0\n"
				+ "movlr Sbyte_0,d4\nmul Sbyte_0,Sbyte_2,Sbyte_0\nadd Sbyte_0,Sbyte_1,Sbyte_0\ncpyval i,Sbyte_0\n");
		// "and" skips its right side when the left one is false, "or" when the left one is true
		assertInOrder(asm, "cmpgt Byte_0,", "biffalse Byte_0, label5\n", "cmplt Byte_0,", "and Byte_0,Byte_1,Byte_0\n",
				"label5:\nbiftrue Byte_0,label6\n", "cmpeq Byte_0,", "biftrue Byte_0,label6\nor Byte_0,Byte_0,Byte_1\n",
				"label6:\ncpyval b,Byte_0\n");
		// "i <= 2" is emitted as a less-than test and an equality test joined by or.
		assertInOrder(asm, "cmplt Byte_1,Int_2,Sbyte_0\ncmpeq Byte_0,Int_2,Sbyte_0\nor Byte_0,Byte_0,Byte_1\n");
		// In "NOT (i << 2) AND 3 OR 4" the shift becomes rotatel, and not is applied after the and
		// and before the or.
		assertInOrder(asm, "rotatel Int_0,", "and Int_0,", "not Int_0\n", "or Int_0,", "cpyval i,Int_0\n");
		// "/" and "%" take the factor after them, so the chain runs from left to right
		assertInOrder(asm, "div Int_0,Int_1,Int_0\ncpyval Int_1,Int_0\ncpyval Int_0,i\nmul Int_0,Int_1,Int_0\n"
				+ "cpyval Int_1,Int_0\ncpyval Int_0,i\nremainder Int_0,Int_1,Int_0\ncpyval Int_1,Int_0\n"
				+ "cpyval Int_0,i\nmul Int_0,Int_1,Int_0\ncpyval i,Int_0\n");
		// the left side of "and" is taken back in its own type
		assertInOrder(asm, "biffalse Byte_0,", "cpyval Byte_1,Byte_0\ncpyval Int_0,i\nand Int_0,Byte_1,Int_0\n");
		assertEquals("ERROR BUILDING <Main> line:8 IN METHOD 'Main' Integer type  Expected NEAR:  2",
				fail("meth void Main()", "\tDouble d", "\td = 1.5 % 2"));
	}

	@Test
	public void ifWhileAndForJumpToTheirLabels() throws Exception {
		String asm = build("meth void Main()", "\tInt i",
				"\tif i > 3", "\t\ti = 1", "\telse", "\t\ti = 2", "\tendif",
				"\twhile i # 0", "\t\tif i == 5", "\t\t\tbreak", "\t\tendif", "\t\tcontinue",
				"\tbroken", "\t\ti = 7", "\tendwhile",
				"\tfor i = 0; i < 3; i = i + 1 :", "\t\ti = 9", "\tendfor");
		// If the condition is false, the jump goes to label3, where the else body starts, and the
		// end of the true branch jumps past it to label6. In the while loop, the body after
		// "broken" sits between label10 and label12, so it runs only after a break, while the
		// normal exit skips it.
		assertInOrder(asm, "biffalse Byte_0,label3\n", "movlr Sbyte_0,d1\n", "goto label6\nlabel3:\n",
				"movlr Sbyte_0,d2\n", "label6:\n");
		// while: label9 tests, label10 is the break target, label11 continue, label12 the exit
		assertInOrder(asm, "label9:\n", "cmpneq Byte_0,", "biffalse Byte_0,label12\n", "goto label10\n",
				"goto label11\n", "label11:\ngoto label9\nlabel10:\n", "movlr Sbyte_0,d7\n", "label12:\n");
		// for: the step is written after the body
		assertInOrder(asm, "movlr Sbyte_0,d0\ncpyval i,Sbyte_0\nlabel22:\n", "biffalse Byte_0,label25\n",
				"movlr Sbyte_0,d9\n", "label24:\n", "add Int_0,", "goto label22\nlabel23:\nlabel25:\n");
		// Outside any loop, break and continue are errors reported on their own lines, 8 and 7.
		assertEquals("ERROR BUILDING <Main> line:8 IN METHOD 'Main' No loop to break from NEAR:  break",
				fail("meth void Main()", "\tInt i", "\tbreak"));
		assertEquals("ERROR BUILDING <Main> line:7 IN METHOD 'Main' No loop to continue from NEAR:  continue",
				fail("meth void Main()", "\tcontinue"));
	}

	@Test
	public void foreachWalksArraysByteArraysAndIterables() throws Exception {
		app.add("main/Bag.vmh", "class Bag implements Iterable", AppFolder.IMPORTS + "using package collections",
				"meth void Bag()", "meth Iterator iterator()", "\tIterator it", "\treturn it");
		String asm = build("meth void Main()", "\tInt[] arr", "\tInt i", "\tByteArray bytes", "\tByte b",
				"\tBag bag", "\tBag one", "\tforeach i in arr :", "\tendfor", "\tforeach b in bytes :", "\tendfor",
				"\tforeach one in bag :", "\tendfor");
		// Over an array, foreach copies the array pointer, starts the index Int_1 at 0, compares
		// it with pasize, copies the element into i and adds Int_2 to the index.
		assertInOrder(asm, "movp Int[]_1,Int[]_0\nmovlr Int_1,d0\n", "pasize Int_0,Int[]_1\n",
				"cmplt Byte_0,Int_1,Int_0\n", "cpyvalap Int_0,Int[]_1,Int_1\ncpyval i,Int_0\n",
				"add Int_1,Int_1,Int_2\n");
		// A ByteArray uses basize and cpyvaloff where an array uses pasize and cpyvalap.
		assertInOrder(asm, "basize Int_0,ByteArray_1\n", "cpyvaloff Byte_0,Int_2,ByteArray_1,Int_1\ncpyval b,Byte_0\n");
		// next returns a Generic, which chkcast checks against main@Bag before it is moved into
		// the loop variable.
		assertInOrder(asm, "call Bag_1,iterator\nreadretp Iterator_1\n", "call Iterator_1,hasNext\n",
				"call Iterator_1,next\nreadretp Generic_0\nchkcast main@Bag,Generic_0\nmovp one,Generic_0\n");
		// A String is not Iterable, and String elements cannot go into an Int variable.
		String error = fail("meth void Main()", "\tInt i", "\tString s", "\tforeach i in s :", "\tendfor");
		assertTrue(error, error.contains("Object must implement Iterable interface"));
		error = fail("meth void Main()", "\tString[] arr", "\tInt i", "\tforeach i in arr :", "\tendfor");
		assertTrue(error, error.contains("'String' instead of 'Int' Expected"));
	}

	@Test
	public void tryCatchRaiseAndAsm() throws Exception {
		String asm = build("meth void Main()", "\tException ex", "\tInt i", "\ttry",
				"\t\traise new Exception()", "\tcatch Exception in ex", "\t\ti = 1", "\tendtry",
				"\tasm", "\t\tmovlr i,d1;", "\t\tnot i;", "\tendasm");
		// The try body ends with a jump to label1 after endtry, and the catch reads the exception
		// into ex with readex and then jumps there too.
		assertInOrder(asm, "try\n", "new Exception_1,exceptions@Exception\ncall Exception_1,Exception\n",
				"raise Exception_0\n", "goto label1\ncatch Exception\nreadex Exception_0\nmovp ex,Exception_0\n",
				"goto label1\nendtry\nlabel1:\n");
		// Lines between asm and endasm are copied as instructions with their semicolons dropped.
		assertInOrder(asm, "movlr i,d1\n", "not i\n");
		// The catch variable's type must be Exception or a subclass of it, and raise does not
		// accept a String.
		String error = fail("meth void Main()", "\tInt ex", "\ttry", "\tcatch Int in ex", "\tendtry");
		assertTrue(error, error.contains("Exception child class Expected"));
		error = fail("meth void Main()", "\tString s", "\traise s");
		assertTrue(error, error.contains("in return instead String Expected"));
	}

	@Test
	public void arraysAreCreatedFilledAndResized() throws Exception {
		String asm = build("meth void Main()", "\tInt[] arr", "\tByteArray bytes", "\tInt i",
				"\tarr = new Int[{1, -3}]", "\tarr.add(4)", "\tarr.redimm((Int) 10)", "\ti = arr.size()",
				"\ti = arr[1]", "\tarr[0] = 7", "\tbytes = new ByteArray(4)", "\tbytes[0] = 65", "\ti = bytes.size()");
		// The literal array is created with size 2, and each value is stored at its index by
		// cpyvalpa. -3 is computed as 0 minus 3 in a Byte and an Sbyte register before it is
		// stored at index 1.
		assertInOrder(asm, "movlr Int_0,d2\n", "newarray Int[]_0,Int[],Int_0\n", "movlr Sbyte_0,d1\nmovlr Int_1,d0\n"
				+ "cpyvalpa Int[]_0,Int_1,Sbyte_0\n", "movlr Byte_1,d0\nmovlr Sbyte_0,d3\nsub Sbyte_0,Byte_1,Sbyte_0\n"
				+ "movlr Int_1,d1\ncpyvalpa Int[]_0,Int_1,Sbyte_0\n", "movp arr,Int[]_0\n");
		// add, redimm, size, index reads and index writes map to addvalarray, redimmvala, pasize,
		// cpyvalap and cpyvalpa, working on arr itself.
		assertInOrder(asm, "addvalarray arr,Sbyte_0\n", "redimmvala arr,Int_0\n", "pasize Int_0,arr\n",
				"cpyvalap Int_0,arr,Int_0\n", "cpyvalpa arr,Int_1,Sbyte_0\n");
		// "new ByteArray(4)" is a new followed by a redimm, and writes and size on a ByteArray use
		// cpyvaloff and basize.
		assertInOrder(asm, "new ByteArray_1,primitives@ByteArray\n", "redimm ByteArray_1,Int_0\n",
				"cpyvaloff bytes,Int_1,Sbyte_0,Int_2\n", "basize Int_0,bytes\n");
		// redimm passes with "(Int) 10" but fails with a bare 10, and a String array accepts no
		// literal list.
		String error = fail("meth void Main()", "\tInt[] arr", "\tarr.redimm(10)");
		assertTrue(error, error.contains("redimm : Integer type  Expected"));
		error = fail("meth void Main()", "\tString[] arr", "\tarr = new String[{1}]");
		assertTrue(error, error.contains("Invalid Literal value in array definition"));
	}

	@Test
	public void stringsAreUtf8ByteArraysAndConcatenateInOrder() throws Exception {
		String asm = build("meth void Main()", "\tString s", "\tString t", "\tInt c",
				"\ts = \"\u00e9\\\"\\n\"", "\tt = s + \"b\"", "\tc = 'a'");
		// The literal becomes a ByteArray. The size loaded before redimm equals the count of
		// values movla writes, the closing d0 included, and the ByteArray is then pushed to the
		// String constructor.
		assertInOrder(asm, "movlr Int_0,d5\nnew ByteArray_0,ByteArray\nredimm ByteArray_0,Int_0\n"
				+ "movla ByteArray_0 d195,d169,d34,d10,d0\nnew String_0,String\npushparam String_0,ByteArray_0\n"
				+ "call String_0,String\nmovp s,String_0\n");
		// For s + "b", s is copied and the literal is built, then a String is constructed and
		// String_1 and String_2 are appended with addString, in that order, before the result
		// moves into t.
		assertInOrder(asm, "movp String_1,String_0\n", "movla ByteArray_0 d98,d0\n",
				"movp String_2,String_0\n", "call String_0,String\npushparam String_0,String_1\n"
				+ "call String_0,addString\npushparam String_0,String_2\ncall String_0,addString\n", "movp t,String_0\n");
		// A character literal loads its code, with a U suffix, into an Int register.
		assertInOrder(asm, "movlr Int_0,d97U\ncpyval c,Int_0\n");
	}

	@Test
	public void castsCopyPrimitivesAndCheckObjects() throws Exception {
		String asm = build("meth void Main()", "\tInt i", "\tByte b", "\tGeneric g", "\tString s",
				"\tb = (Byte) i", "\ts = (String) g");
		// A primitive cast copies the value through a register of each type, here Int to Byte.
		assertInOrder(asm, "cpyval Int_0,i\ncpyval Byte_0,Int_0\ncpyval b,Byte_0\n");
		// An object cast runs chkcast for the target class on a Generic register before the move.
		assertInOrder(asm, "movp Generic_0,g\nchkcast String,Generic_0\nmovp String_0,Generic_0\nmovp s,String_0\n");
		String error = fail("meth void Main()", "\tInt i", "\tString s", "\ts = (String) i");
		assertTrue(error, error.contains("Invalid casting"));
	}

	@Test
	public void callsPushTheirArgumentsAfterEvaluatingThem() throws Exception {
		String asm = build("using library console", "meth void Main()", "\tInt i",
				"\ti = Main:sum(i, (Int) 2)", "\ti = this.self().twice(i)", "\tthis.print(i)",
				"meth Main self()", "\treturn this", "meth Int twice(Int x)", "\treturn x + x",
				"static meth Int sum(Int a, Int b)", "\treturn a + b", "native meth void print(Int x)");
		// Both arguments of Main:sum are evaluated into their own registers before either is
		// pushed. The static call pushes with pushstaticparam, calls with calls and reads the
		// value result with readvalretp.
		assertInOrder(asm, "cpyval Int_0,i\ncpyval Int_1,Int_0\n", "cpyval Int_2,Int_0\n",
				"pushstaticparam Main,Int_1\npushstaticparam Main,Int_2\ncalls Main,sum\nreadvalretp Int_0\n");
		// The object returned by self is read with readretp and becomes the target of twice, whose
		// argument is pushed with pushparam.
		assertInOrder(asm, "call this,self\nreadretp Main_0\nmovp Main_1,Main_0\n", "pushparam Main_1,Int_1\n"
				+ "call Main_1,twice\nreadvalretp Int_0\ncpyval i,Int_0\n");
		// A native method is called with calln.
		assertInOrder(asm, "pushparam this,Int_1\ncalln this,print\n");
		// Method headers are rewritten with a space on each side of the opening parenthesis and no
		// space after commas.
		assertInOrder(asm, "static meth Int sum ( Int a,Int b)\n", "movprp Int_0\n", "native meth void print ( Int x)\n");
		// The next errors are a wrong argument count, a static method called on this, an argument
		// of the wrong type, an unknown method, an Int result stored in a String, and a return
		// value of the wrong type.
		String error = fail("meth void Main()", "\tInt i", "\ti = Main:sum(i)", "static meth Int sum(Int a, Int b)",
				"\treturn a");
		assertTrue(error, error.contains("line:8 IN METHOD 'Main' 2 argument(s)  Expected"));
		error = fail("meth void Main()", "\tInt i", "\tthis.sum(i, i)", "static meth Int sum(Int a, Int b)", "\treturn a");
		assertTrue(error, error.contains("sum static Expected"));
		error = fail("meth void Main()", "\tInt i", "\tthis.twice(\"x\")", "meth Int twice(Int x)", "\treturn x");
		assertTrue(error, error.contains("twice : Int argument number:0 Expected"));
		error = fail("meth void Main()", "\tInt i", "\ti = this.nothing()");
		assertTrue(error, error.contains("method name instead 'nothing' Expected"));
		error = fail("meth void Main()", "\tInt i", "\tString s", "\ts = Main:sum(i, i)",
				"static meth Int sum(Int a, Int b)", "\treturn a");
		assertTrue(error, error.contains("String not  Expected"));
		error = fail("meth void Main()", "\tInt i", "meth String text()", "\treturn (Int) 1");
		assertTrue(error, error.contains("String in return instead Int Expected"));
	}

	@Test
	public void mapAndFilterCallAStaticMethodPerElement() throws Exception {
		String asm = build("meth void Main()", "\tInt[] arr", "\tInt[] out", "\tout = arr ->> (Main:twice)",
				"\tout = arr -> (Main:twice)", "static meth void twice(Int[] src, Int[] dst, Int item)");
		// "->>" creates the output array with the source's size. The loop at label3 runs filters,
		// which names label4 where the loop ends, then calls the static method once per pass.
		assertInOrder(asm, "movp Int[]_1,Int[]_0\npasize Int_1,Int[]_1\nnewarray Int[]_0,Int[],Int_1\n"
				+ "movlr Int_1,d4294967295\nlabel3:\nfilters Int[]_1,Int[]_0,Int_1,label4,Main\ncalls Main,twice\n"
				+ "goto label3\nlabel4:\nmovp out,Int[]_0\n");
		// "->" creates the output array with size 0.
		assertInOrder(asm, "movlr Int_1,d0\nnewarray Int[]_0,Int[],Int_1\n", "filters Int[]_1,Int[]_0,Int_1,");
		// The method given to "->" or "->>" must be static.
		String error = fail("meth void Main()", "\tInt[] arr", "\tarr = arr -> (Main:twice)",
				"meth void twice(Int[] src, Int[] dst, Int item)");
		assertTrue(error, error.contains("Error in method definition for a Filter/Map"));
	}

	@Test
	public void classesInheritOverrideAndImplement() throws Exception {
		app.add("shapes/Shape.vmh", "interface Shape", "using package primitives", "meth Int area()");
		app.add("shapes/Figure.vmh", "class Figure", AppFolder.IMPORTS + "meth void Figure()", "meth Int area()",
				"\treturn (Int) 0");
		app.add("shapes/Square.vmh", "class Square inherits Figure implements Shape", AppFolder.IMPORTS + "att Int side",
				"meth void Square()", "\tthis.side = 2", "override meth Int area()", "\treturn this.side");
		String asm = build("using package shapes", "meth void Main()", "\tShape s", "\tSquare q", "\tInt i",
				"\ts = new Square()", "\ti = s.area()", "\ti = q.side");
		// "new Square()" allocates the base class Figure, inh then applies Square, and the Square
		// constructor runs. The call through the interface variable s is an ordinary call, and the
		// attribute read takes q.side directly.
		assertInOrder(asm, "new Square_1,shapes@Figure\ninh Square_1,shapes@Square\ncall Square_1,Square\n"
				+ "movp Square_0,Square_1\nmovp s,Square_0\n", "call s,area\nreadvalretp Int_0\n",
				"cpyval Int_0,q.side\ncpyval i,Int_0\n");
		String square = app.read("asm/shapes/Square.vmc");
		assertTrue(square, square.startsWith("class Square inherits Figure implements Shape\n"));
		// The constructor starts by creating the Int attribute with "new this.side,Int".
		assertTrue(square, square.contains("var Int side\nmeth void Square ( )\n\tnew this.side,Int\n"));
		// An override is written before the return type, without "meth".
		assertTrue(square, square.contains("override Int area ( )\n"));
		assertEquals("interface Shape \nusing package primitives\nmeth Int area ( )\n", app.read("asm/shapes/Shape.vmc"));
	}

	@Test
	public void classRulesAreCheckedWhileBuilding() throws Exception {
		// A class with no method named after it fails as a whole. A constructor must return void,
		// override is refused in a class with no parent, and a native method needs a "using
		// library" line.
		assertEquals("ERROR BUILDING <Main> Constructor missing in class ", fail("meth void run()"));
		assertEquals("ERROR BUILDING <Main> IN METHOD 'Main' Constructor must return void  NEAR: Int",
				fail("meth Int Main()"));
		assertEquals("ERROR BUILDING <Main> IN METHOD 'run' Sintax error in method definition  NEAR: override",
				fail("meth void Main()", "override meth void run()"));
		assertEquals("ERROR BUILDING <Main> IN METHOD 'print' 'library' expected ",
				fail("meth void Main()", "native meth void print()"));
		app.add("main/Main.vmh", HEADER + "meth void Main()");
		app.add("main/Walker.vmh", "interface Walker", "meth void walk()");
		app.add("main/Runner.vmh", "class Runner implements Walker", AppFolder.IMPORTS + "meth void Runner()",
				"meth Int walk()");
		// Runner's walk returns Int while Walker's returns void, and it is reported as
		// unimplemented.
		assertEquals("ERROR BUILDING <Runner> Unimplemented Method 'walk'", app.error());
		app.add("main/Runner.vmh", "class Runner inherits Walker", AppFolder.IMPORTS + "meth void Runner()");
		// inherits must name a class and implements must name an interface; unknown parents and
		// unknown packages are named in the message.
		assertEquals("ERROR <Runner> Sintax error in class definition : 'Walker'", app.error());
		app.add("main/Runner.vmh", "class Runner inherits Nobody", AppFolder.IMPORTS + "meth void Runner()");
		assertEquals("ERROR <Runner> Unknown class  Nobody", app.error());
		app.add("main/Runner.vmh", "class Runner implements Main", AppFolder.IMPORTS + "meth void Runner()");
		assertEquals("ERROR <Runner> Unknown interface  Main", app.error());
		app.add("main/Runner.vmh", "class Runner", "using package nothing", "meth void Runner()");
		String error = app.error();
		assertTrue(error, error.endsWith("Invalid Package 'nothing'"));
		app.add("main/Runner.vmh", "// no class here");
		// A file with no class line fails, with its file name in the message.
		assertEquals("ERROR <Runner.vmh> Sintax error in class definition ", app.error());
		app.add("main/Runner.vmh", "class Runner", "meth void Runner()");
		app.add("main/Walker.vmh", "interface Walker", "meth Thing walk()");
		// An unknown return type in an interface method is caught while building.
		assertEquals("ERROR BUILDING <Walker> IN METHOD 'walk' Unknown class Thing NEAR: ", app.error());
	}

	@Test
	public void buildErrorsNameTheLineOfTheStatement() throws Exception {
		String error = fail("meth void Main()", "\tInt i", "\ti = j", "\ti = 1");
		assertTrue(error, error.startsWith("ERROR BUILDING <Main> line:8 IN METHOD 'Main' instance object instead 'j'"));
		error = fail("meth void Main()", "\tInt i", "\ti = ", "\ti = 1");
		// An empty right side after "=" reports that a number is expected.
		assertTrue(error, error.startsWith("ERROR BUILDING <Main> line:8 IN METHOD 'Main' Number Expected"));
	}
}
