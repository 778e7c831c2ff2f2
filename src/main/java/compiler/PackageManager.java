package compiler;

import java.io.File;
import java.util.ArrayList;

import output.FileManager;

/**
 * Class to load and manage a group of packages.
 * 
 */
public class PackageManager {
	private ArrayList<entities.Package> packages;
	private String path;

	// constructor
	public PackageManager(String path){
		packages = new ArrayList<entities.Package>();
		this.path = path;
	}

	/**
	 * Load and parse all the packages of a given path. It reads all the folders at the path, each folder must be a package.
	 */
	public void parsePackages() {
		entities.Package p;
		File dir = new File(path);
		// A path that is not a readable directory leaves the list empty.
		String[] packagesNames = dir.list();

		if (packagesNames == null) {
			return;
		}

		// Entries that are plain files or contain no .vmh files give null and are skipped.
		for(String packageName : packagesNames) {
			p = parsePackage(packageName);
			if (p != null) {
				packages.add(p);
			}
		}
	}

	/**
	 * Load and parse a package.
	 * 
	 * @param packageName Package name.
	 * @return Package. 'null' if the package is not valid.
	 */
	public entities.Package parsePackage(String packageName) {
		boolean thereAreFiles = false;
		File files;
		String[] classesFiles;
		entities.Package p = new entities.Package();

		p.setName(packageName);
		files = new File(path + FileManager.getFileSeparator() + packageName);
		// A missing or unreadable folder yields null from list, so the package is invalid.
		classesFiles = files.list();

		if (classesFiles == null) {
			return null;
		}

		for(String f : classesFiles) {
			// Only .vmh files count as classes; a folder holding none gives null, so empty folders
			// are never packages.
			if (f.endsWith(".vmh")) {
				p.addClassName(f);
				thereAreFiles = true;
			}
		}

		if (thereAreFiles) {
			return p;
		} else {
			return null;
		}
	}

	// Getters
	public ArrayList<entities.Package> getPackagesList() {
		return this.packages;
	}
}
