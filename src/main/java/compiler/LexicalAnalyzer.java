package compiler;

import java.util.regex.Pattern;

/**
 * Lexical analyzer. It divides a line of high level code in parts.
 *
 */
public class LexicalAnalyzer {
	// Separators
	private static Pattern p = Pattern.compile("^ {1,}| |;|\\(|,|\\)|^\\t{1,}|\\t");
	private boolean flagMultiLineComment;
	private String lineOut;

	public LexicalAnalyzer() {
		this.flagMultiLineComment = false;
	}

	/**
	 * Function to analize a line of high level code.
	 * 
	 * @param line Line of high level code.
	 * @return Line parts.
	 */
	public String[] analizeLine(String line) {
		int indexComment, indexEndComment, indexLineComment;
		String lineAux, lineAux2;
		String[] parts;

		this.lineOut = null;
		// Delete comments
		if (flagMultiLineComment == false) {
			// /*comment*/, when it opens before any //comment, so a "//" inside it is dropped with it
			indexComment = indexOfComment(line, "/*");
			indexLineComment = indexOfComment(line, "//");
			if (indexComment != -1 && (indexLineComment == -1 || indexComment < indexLineComment)) {
				indexEndComment = indexOfComment(line, "*/");
				// An unclosed block comment drops the rest of the line and switches to multi-line
				// mode for following lines.
				if (indexEndComment == -1) {
					line = line.substring(0, indexComment);
					flagMultiLineComment = true;
				} else {
					lineAux = line.substring(0, indexComment);
					// The end mark is searched from the start of the line, so it is assumed to
					// follow the opening mark.
					lineAux2 = line.substring(indexEndComment+2, line.length());
					line = lineAux + lineAux2;
				}
			}

			// //comment
			indexComment = indexOfComment(line, "//");
			if (indexComment != -1) {
				line = line.substring(0, indexComment);
			}
		} else {
			indexEndComment = indexOfComment(line, "*/");
			if (indexEndComment == -1) {
				line = " ";
			} else {
				line = line.substring(indexEndComment+2, line.length());
				flagMultiLineComment = false;
			}
		}

		// Separators are spaces, tabs, semicolons, commas and parentheses; leading runs of spaces
		// or tabs count as one.
		parts = p.split(line);
		parts = filterParts(parts);
		this.lineOut = line;

		return parts;
	}

	public String getFilteredLine () {
		return this.lineOut;
	}

	// Removes the empty parts left by the split.
	private String[] filterParts(String[] parts) {
		String[] retParts = new String[parts.length];
		String[] auxParts;
		int count, j;

		// A single part shorter than two characters becomes an empty token; the result always has
		// at least one element.
		if ((parts.length == 0) || (parts.length == 1)) {
			retParts = new String[1];
			if (parts.length == 1) {
				if (parts[0].length() >= 2) {
					retParts[0] = parts[0];
				} else {
					retParts[0] = "";
				}
			} else {
				retParts[0] = "";
			}

			return retParts;
		} else {
			count = 0;
			for (String part: parts) {
				if (!part.equals("")) {
					retParts[count] = part;
					count++;
				}
			}
			// Non-empty parts are packed first, then copied into an array of exactly count items.
			if (count < parts.length) {
				j = 0;
				auxParts = new String[count];
				for (String part: retParts) {
					auxParts[j] = part;
					j++;
					if (j >= count) {
						break;
					}
				}
				retParts = auxParts;
			}

			return retParts;
		}
	}

	// Find a comment in a line of high level code.
	private int indexOfComment(String line, String cmt) {
		int indexStartStr, indexEndStr;
		int index = line.indexOf(cmt);

		// String in line of code.
		if (index != -1) {
			indexStartStr = line.indexOf("\"");
			// A comment mark is ignored only when it lies between the first and last double quote
			// of the line. Example: print("a//b") keeps the whole line.
			if (indexStartStr < index) {
				indexEndStr = line.lastIndexOf("\"");
				if ((indexEndStr == indexStartStr) || (indexEndStr < index)) {
					return index;
				} else {
					return -1;
				}
			} else {
				return index;
			}
		}

		return index;
	}
}
