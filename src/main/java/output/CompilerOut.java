package output;

/**
 * @class CompilerOut Clase de ayuda para el control del flag -q (quiet). Todas
 *        las llamadas a CompilerOut se realizarán únicamente en el caso de que
 *        el flag quiet no sea true.
 * 
 */
public class CompilerOut {
	/**
	 * Static and global: one setting governs all output for the whole process run.
	 */
	private static boolean flagQuiet;

	public static void setQuiet(boolean flagQuiet) {
		CompilerOut.flagQuiet = flagQuiet;
	}

	public static void print(String str) {
		if (!flagQuiet) {
			System.out.println(str);
		}
	}
}
