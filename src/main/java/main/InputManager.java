package main;

import compiler.PackageManager;

import java.util.ArrayList;

/**
 * Parses the command line once in the constructor; callers read the result through the getters.
 * When the arguments are valid and neither --help nor --version is given, the package model is
 * also parsed here.
 */
public class InputManager {
	private String startPackageName;
	private String startClass;
	private String startMethod;
	private String applicationPath;
	private boolean flagLib = false;
	private boolean flagVersion = false;
	private boolean flagHelp = false;
	private boolean flagQuiet = false;
	private PackageManager pm;
	/**
	 * Starts as true and becomes false only on --help, on --version, or once --appdir supplies a
	 * path.
	 */
	private boolean invalidArguments = true;
	private String[] args;

	public InputManager(String[] args) {
		this.args = args;
		boolean flagCompilerParams;
		int index;

		// flag quiet
		index = searchArgIndexFor("-q");
		// -q is checked before the early returns, so it is recorded even when --help or --version
		// ends parsing.
		if (index != -1) { // is present param
			flagQuiet = true;
		}

		// check help param
		index = searchArgIndexFor("--help");
		if (index != -1) {
			flagHelp = true;
			invalidArguments = false;
			// --help wins over --version and over everything else, and pm stays null, so
			// getPackagesList() must not be called in this case.
			return;
		}

		// check version param
		index = searchArgIndexFor("--version");
		if (index != -1) {
			flagVersion = true;
			invalidArguments = false;
			return;
		}

		// check lib param
		flagCompilerParams = false;
		index = searchArgIndexFor("--lib");
		if (index != -1) {
			flagLib = true;
		}

		// check mandatory compiler params
		if (!flagLib) {
			index = searchArgIndexFor("--start");
			if (index != -1) {
				// --start needs three values after it; with fewer, flagCompilerParams stays false
				// and the arguments remain invalid. For example, "--start a B m" at index 0 needs
				// a length greater than 3.
				if (args.length > index + 3) {
					startPackageName = args[index + 1];
					startClass = args[index + 2];
					startMethod = args[index + 3];
					flagCompilerParams = true;
				}
			} else {
				// Without --start the entry point defaults to main.Main.main.
				startPackageName = "main";
				startClass = "Main";
				startMethod = "main";
				flagCompilerParams = true;
			}
		} else {
			// A library build has no entry point, so the start fields stay null.
			flagCompilerParams = true;
		}

		// check application path param
		if (flagCompilerParams) {
			index = searchArgIndexFor("--appdir");
			// --appdir is mandatory in every compile mode; a trailing --appdir with no value
			// leaves the arguments invalid.
			if (index != -1 && args.length > index + 1) {
				applicationPath = args[index + 1];
				invalidArguments = false;
			}
		}

		// build packages model
		if (!invalidArguments) {
			pm = new PackageManager(applicationPath);
			pm.parsePackages();
		}
	}

	public boolean invalidArguments() {
		return invalidArguments;
	}

	public String getStartClass() {
		return startClass;
	}

	public String getStartMethod() {
		return startMethod;
	}

	public String getApplicationPath() {
		return applicationPath;
	}

	public String getCompilerPath() {
		return System.getenv("VM_COMPILER_PATH");
	}

	public String getStartPackageName() {
		return startPackageName;
	}

	/**
	 * 
	 * @return Lista de entities.Package del proyecto con la jerarquía y
	 *         relaciones interdependientes según análisis Léxico y Sintáctico
	 */
	public ArrayList<entities.Package> getPackagesList() {
		return pm.getPackagesList();
	}

	/**
	 * Buscador sencillo que devuelve el índice de una cadena de texto dentro
	 * del un array (0 a n).
	 * 
	 * @param param
	 *            cadena de texto a buscar
	 * @return indice de posición si la consigue y -1 si la cadena de texto no
	 *         se ha encontrado.
	 */
	private int searchArgIndexFor(String param) {
		// Returns the first exact, case-sensitive match only; a repeated flag is matched at its
		// first position.
		int index = 0;
		for (String arg : args) {
			if (arg.equals(param)) {
				return index;
			}
			index++;
		}
		return -1;
	}

	public boolean isFlagVersion() {
		return flagVersion;
	}

	public boolean isFlagHelp() {
		return flagHelp;
	}

	public boolean isFlagQuiet() {
		return flagQuiet;
	}

	public boolean isFlagLib() {
		return flagLib;
	}

}
