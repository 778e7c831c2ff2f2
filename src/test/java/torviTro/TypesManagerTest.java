/*
 * Builds a class table of six primitives, a Generic class and a small zoo hierarchy, hands it to a
 * TypesManager, and checks the type ids, literal types, assignability and numeric promotion that
 * it derives. setUp runs before each test, so every test gets a fresh list and manager with the
 * same insertion order, and the asserted ids depend on that order. The literal helper calls
 * setNumber, then analizeNumber, and only then reads the results.
 */
package torviTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;

import entities.BuildError;
import entities.Class;

/** Type ids, literal types, compatibility and promotion. */
public class TypesManagerTest {
	/**
	 * Insertion order here sets the ids asserted below, for example Int is 0 and Dog is 8.
	 */
	private ArrayList<Class> classes = new ArrayList<Class>();
	private TypesManager tm;
	private Class animal, dog, puppy, walker, rock;

	private Class add(String pkg, String name, boolean primitive) {
		Class c = new Class();
		c.setPackageName(pkg);
		c.setName(name);
		c.setPrimitive(primitive);
		classes.add(c);
		return c;
	}

	@Before
	public void setUp() {
		for (String name : new String[] { "Int", "Byte", "Sbyte", "Sint", "Float", "Double" }) {
			add("primitives", name, true);
		}
		add("utils", "Generic", false);
		animal = add("zoo", "Animal", false);
		dog = add("zoo", "Dog", false);
		puppy = add("zoo", "Puppy", false);
		walker = add("zoo", "Walker", false);
		rock = add("zoo", "Rock", false);
		walker.setInterface(true);
		dog.setFatherClass(animal);
		dog.addInterface(walker);
		puppy.setFatherClass(dog);
		tm = new TypesManager(classes);
	}

	private int id(String name) throws BuildError {
		return tm.getIdTypeByName(name);
	}

	private String literal(String text) throws BuildError {
		tm.setNumber(text);
		tm.analizeNumber();
		return tm.getClassByIdType(tm.getidTypeOfNumber()).getName() + " " + tm.getStringOfNumber();
	}

	@Test
	public void idsCountArraysPastTheClasses() throws BuildError {
		assertEquals(0, id("Int"));
		assertEquals(0, id("primitives@Int"));
		// With 12 classes, an array id is the class count plus the element's index, so Dog at 8
		// gives Dog[] as 20; getClassByIdType finds no class for that id, while
		// getClassByIdTypeArray gives Dog back.
		assertEquals(classes.size() + 8, id("zoo@Dog[]"));
		assertSame(dog, tm.getClassByIdTypeArray(id("Dog[]")));
		assertNull(tm.getClassByIdType(id("Dog[]")));
		assertTrue(tm.idTypeIsArray(id("Int[]")));
		// A package prefix must match the class's own package: the bare name Int resolves, but
		// zoo@Int throws.
		try {
			id("zoo@Int");
			fail();
		} catch (BuildError e) {
			assertEquals("Unknown class Int", e.getMsgError());
		}
		assertNull(tm.getClassByName("other@Dog"));
	}

	@Test
	public void literalsTakeTheSmallestType() throws BuildError {
		assertEquals("Sbyte d127", literal("127"));
		// Each literal gets the smallest type that holds it, so -129 moves up from Sbyte to Sint,
		// and a U suffix picks the unsigned types, where 256 no longer fits Byte.
		assertEquals("Sint d-129", literal("-129"));
		assertEquals("Byte d255U", literal("255U"));
		assertEquals("Int d256U", literal("256U"));
		assertEquals("Double f1.5", literal("1.5"));
		for (String outOfRange : new String[] { "2147483648", "4294967296U" }) {
			try {
				literal(outOfRange);
				fail(outOfRange);
			} catch (BuildError e) {
				assertEquals("Literal out of range", e.getMsgError());
			}
		}
	}

	@Test
	public void compatibilityFollowsInheritanceInterfacesAndGeneric() throws BuildError {
		assertTrue(tm.checkTypes(id("Puppy"), id("Animal")));
		assertFalse(tm.checkTypes(id("Animal"), id("Puppy")));
		assertTrue(tm.checkTypes(id("Puppy"), id("Walker")));
		assertFalse(tm.checkTypes(id("Rock"), id("Walker")));
		// checkTypes(a, b) holds when a is b, a subclass of b or an implementer of b, and Generic
		// matches any non-primitive class in both directions but not Int.
		assertTrue(tm.checkTypes(id("Generic"), id("Rock")));
		assertTrue(tm.checkTypes(id("Rock"), id("Generic")));
		assertFalse(tm.checkTypes(id("Int"), id("Generic")));
		assertTrue(tm.checkTypes(id("Dog[]"), id("Dog")));
		assertFalse(tm.checkTypes(id("Int"), id("Byte")));
	}

	@Test
	public void primitivePromotion() throws BuildError {
		// castType returns the wider primitive in either argument order, as the Double and Int
		// case shows.
		assertEquals(id("Double"), tm.castType(id("Byte"), id("Double")));
		assertEquals(id("Int"), tm.castType(id("Int"), id("Sbyte")));
		assertEquals(id("Double"), tm.castType(id("Float"), id("Double")));
		assertEquals(id("Double"), tm.castType(id("Double"), id("Int")));
		try {
			tm.castType(id("Int"), id("Rock"));
			fail();
		} catch (BuildError e) {
			assertEquals("Invalid Cast", e.getMsgError());
		}
	}
}
