/*
 * Named group of classes, kept as two separate lists of class names and class objects. The lists
 * are filled independently and are not linked by index or by name.
 */
package entities;

import java.util.ArrayList;

public class Package {
	private String name;
	/**
	 * Nothing keeps this list in step with classList; either may hold entries the other lacks.
	 */
	private ArrayList<String> classNames;
	private ArrayList<Class> classList;

	public Package() {
		classNames = new ArrayList<String>();
		classList  = new ArrayList<Class>();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void addClassName(String className) {
		 classNames.add(className);
	}

	public void addClass(Class c) {
		 classList.add(c);
	}

	public ArrayList<String> getClassNames() {
		return classNames;
	}

	public ArrayList<Class> getClassList() {
		return classList;
	}

}
