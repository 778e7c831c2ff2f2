/*
 * Checks how LexicalAnalyzer splits a line into words on spaces, tabs and punctuation, and how it
 * strips comments, keeping the rest of the line in getFilteredLine.
 */
package compiler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Comments and separators of a source line. */
public class LexicalAnalyzerTest {
	@Test
	public void splitsOnSpacesTabsAndPunctuation() {
		LexicalAnalyzer lex = new LexicalAnalyzer();
		assertArrayEquals(new String[] { "meth", "Int", "sum", "Int", "a", "Int", "b" },
				lex.analizeLine("\t meth Int sum(Int a,Int b); // adds"));
		assertEquals("\t meth Int sum(Int a,Int b); ", lex.getFilteredLine());
		// A line of spaces still yields one empty word.
		assertArrayEquals(new String[] { "" }, lex.analizeLine("   "));
	}

	@Test
	public void dropsCommentsOutsideStrings() {
		LexicalAnalyzer lex = new LexicalAnalyzer();
		lex.analizeLine("s = \"a//b\"");
		assertEquals("s = \"a//b\"", lex.getFilteredLine());
		assertArrayEquals(new String[] { "att", "Int", "x" }, lex.analizeLine("att /* c */ Int x"));
		assertArrayEquals(new String[] { "att", "Int", "y" }, lex.analizeLine("att /* a // b */ Int y // c"));
		assertArrayEquals(new String[] { "att", "Int" }, lex.analizeLine("att Int /* open"));
		assertArrayEquals(new String[] { "" }, lex.analizeLine("meth void f()"));
		assertArrayEquals(new String[] { "xy" }, lex.analizeLine("close */ xy"));
		assertArrayEquals(new String[] { "att", "Int", "z" }, lex.analizeLine("att Int z"));
	}
}
