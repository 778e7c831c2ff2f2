/*
 * Model of one compiled class or interface: its methods, attributes, father class, interfaces,
 * imports and package. Lookups for methods and attributes that take a father into account walk up
 * the fatherClass links recursively, checking this class first. The father is held twice:
 * fatherClassName as a name and fatherClass as a resolved object. Only the object is used by the
 * lookups, so it must be set before inherited members can be found. The lists are created empty in
 * the constructor; the setters can replace them, including with null.
 */
package entities;

import java.util.ArrayList;
import java.util.Iterator;

public class Class {
    private String name;
    private boolean primitiveFlag;
    private ArrayList<Method> methods;
    /**
     * Holds entities.Object attributes, not java.lang.Object; instance and static attributes share
     * this list and are told apart by the flag set in addAttribute or addStaticAttribute.
     */
    private ArrayList<Object> classAttibutes;
    private ArrayList<Class>  interfacesTable;
    private ArrayList<String> interfacesNames;
    private boolean interfaceFlag;
    private Class fatherClass;
    private String fatherClassName;
    private boolean FlagInherit;
    private String libraryName; 
    /**
     * Classes visible from this class; filled only through addClassesIntoScope, which appends
     * without removing duplicates.
     */
    private ArrayList<Class> classesInScope;
    // nombres de paquetes usados
    private ArrayList<String> importedPackageNames;
    // nombre del paquete actual
    private String packageName;
    private String strLibFile;

    public Class(){
        methods  = new ArrayList<Method>();
        classAttibutes = new ArrayList<Object>();
        interfacesTable = new ArrayList<Class>();
        interfacesNames = new ArrayList<String>();
        fatherClass = null;
        primitiveFlag = false;
        interfaceFlag = false;
        classesInScope = new ArrayList<Class>();
        importedPackageNames = new ArrayList<String>();
    }
    
    public ArrayList<String> getImportedPackageNames() {
		return importedPackageNames;
	}

    /**
     * Keeps names unique by a linear scan: returns false and adds nothing if an equal name is
     * already present, true after appending a new one.
     */
    public boolean addImportedPackageName(String packageName) {
		Iterator<String> lstIt = importedPackageNames.iterator();
		while (lstIt.hasNext()) {
			String aux = lstIt.next();
			if (aux.equals(packageName)) {
				return false;
			}
		}
		importedPackageNames.add(packageName);
		return true;
	}

	public ArrayList<Class> getClassesInScope() {
		return classesInScope;
	}

    public void addClassesIntoScope(ArrayList<Class> classesIntoScope) {
    	classesInScope.addAll(classesIntoScope);
	}    

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public  ArrayList<Method> getMethods() {
        return methods;
    }
    public void setMethods( ArrayList<Method> methods) {
        this.methods = methods;
    }
    public ArrayList<Object> getClassAttibutes() {
        return classAttibutes;
    }
    public void setClassAttibutes(ArrayList<Object> classAttibutes) {
        this.classAttibutes = classAttibutes;
    }

    /**
     * Returns the first method in this class whose name matches, then asks the father, which asks
     * its own father, and so on. Name alone decides, so argument lists are not compared. Returns
     * null when no class in the chain has the name.
     */
    public Method getMethodByName(String methodName) {
        if (methods != null) {
            Iterator<Method> metIt = methods.iterator();
            while (metIt.hasNext()) {
                Method meth = metIt.next();
                if (meth.getName().equals(methodName)) {
                    return meth;
                }
            }
        }
        if (fatherClass == null)
            return null;
        else
            return fatherClass.getMethodByName(methodName);
    }
    /**
     * Skips this class's own methods and starts the search at the father, so with no father it
     * returns null even if this class defines the name.
     */
    public Method getMethodByNameSinceFather(String methodName) {
        if (fatherClass == null)
            return null;
        else
            return fatherClass.getMethodByName(methodName);
    }    

    public boolean isPrimitive() {
        return primitiveFlag;
    }
    public void setPrimitive(boolean primitive) {
        this.primitiveFlag = primitive;
    }

    public boolean isInterface() {
        return interfaceFlag;
    }
    public void setInterface(boolean interfaceFlag) {
        this.interfaceFlag = interfaceFlag;
    }

    public Class getFatherClass() {
        return fatherClass;
    }
    public void setFatherClass(Class fatherClass) {
        this.fatherClass = fatherClass;
    }

    public  ArrayList<Class> getInterfacesTable() {
        return interfacesTable;
    }

    public void setInterfacesTable( ArrayList<Class> interfacesTable) {
        this.interfacesTable = interfacesTable;
    }

    /**
     * Compares c's name only with ancestors, never with this class itself: with chain A <- B <- C,
     * C.isClassOrChildOf(A) and C.isClassOrChildOf(B) are true, but C.isClassOrChildOf(C) is
     * false. c must not be null.
     */
    public boolean isClassOrChildOf(Class c) {
        if ((fatherClass != null)) {
            if (c.getName().equals(fatherClass.getName())) {
                return true;
            }
            if (fatherClass.isClassOrChildOf(c)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Checks only interfaces added directly to this class, by name; interfaces of the father are
     * not searched.
     */
    public boolean implementsInterface(Class c) {
        Iterator<Class> it = interfacesTable.iterator();
        while (it.hasNext()) {
            Class aux = it.next();
            if (aux.getName().equals(c.getName())) {
                return true;
            }          
        }
        return false;
    }

    /**
     * Returns the class in the chain that declares the attribute, which may be an ancestor rather
     * than this class, or null if none does.
     */
    public Class getClassWithAttribute(String attName) {
        if (classAttibutes != null) {
            Iterator<Object> it = classAttibutes.iterator();
            while (it.hasNext()) {
                Object current = it.next();
                if (current.getName().equals(attName)){
                    return this;
                }
            }
        }
        if (fatherClass == null)
            return null;
        else 
            return fatherClass.getClassWithAttribute(attName);
    }

    /**
     * Unlike the other attribute lookups, this one searches only this class's own attributes and
     * does not consult the father. It returns the attribute's type name or null.
     */
    public String getAttClassNameByAttName(String attName) {
        if (classAttibutes == null) {
        	return null;
        }
        if ( classAttibutes .isEmpty()) {
        	return null;
        }
        Iterator<Object> it = classAttibutes.iterator();
        while (it.hasNext()) {
            Object att = it.next();
            if (att.getName().equals(attName)){
                return att.getTypeName();
            }
        }
        return null;
    }

    /**
     * A name not found anywhere in the chain yields false, the same answer as a found attribute
     * that is not an object array.
     */
    public boolean isAttributeObjArray(String attName){
        if (classAttibutes != null) {
            Iterator<Object> it = classAttibutes.iterator();
            while (it.hasNext()) {
                Object current = it.next();
                if (current.getName().equals(attName)){
                    return current.isObjArray();
                }
            }
        }
        if (fatherClass == null)
            return false;
        else 
            return fatherClass.isAttributeObjArray(attName);
    }

    /**
     * Recurses to the root first, so the list runs from the root to this class: for A <- B <- C, C
     * gives [A, B, C]. Each call builds a new list.
     */
    public ArrayList<Class> getClassHiearchy() {
        if ( fatherClass == null) {
            ArrayList<Class> arr = new ArrayList<Class>();
            arr.add(this);
            return arr;
        } else {
            ArrayList<Class> arr = fatherClass.getClassHiearchy();
            arr.add(this);
            return arr;
        }
    }

    /**
     * Sets the flags on the passed object itself before storing it; no duplicate-name check is
     * made.
     */
    public void addAttribute(Object o, boolean objArrayFlag) {
    	o.setFlagStatic(false);
    	o.setFlagObjArray(objArrayFlag);
        this.classAttibutes.add(o);
    }

    public void addStaticAttribute(Object o, boolean objArrayFlag) {
    	o.setFlagStatic(true);
    	o.setFlagObjArray(objArrayFlag);
        this.classAttibutes.add(o);
    }  

    /**
     * Rejects a method whose name already exists in this class's own list, returning false.
     * Methods of the father are not checked, and two methods differing only in arguments cannot
     * both be added.
     */
    public boolean addMethod(Method m) {
		Iterator<Method> methIt = methods.iterator();
		while (methIt.hasNext()) {
			Method aux = methIt.next();
			if (m.getName().equals(aux.getName())) {
				return false;
			}
		}
		methods.add(m);
		return true;
	}	

	public String getFatherClassName() {
		return fatherClassName;
	}

	public void setFatherClassName(String fatherClassName) {
		this.fatherClassName = fatherClassName;
	}

	public boolean isFlagInherit() {
		return FlagInherit;
	}

	public void setFlagInherit(boolean flagInherit) {
		FlagInherit = flagInherit;
	}

	public void addInterfaceName(String intName) {
		interfacesNames.add(intName);
	}

	public void addInterface(Class c) {
		interfacesTable.add(c);
	}

	public ArrayList<String> getInterfacesNames() {
		return interfacesNames;
	}

	public String getLibraryName() {
		return libraryName;
	}

	public void setLibraryName(String libraryName) {
		this.libraryName = libraryName;
	}

	public void setPackageName(String pName) {
		packageName = pName;
	}

	public String getPackageName() {
		return packageName;
	}

	/**
	 * Joins with '@': package "util" and name "List" give "util@List"; an unset package gives
	 * "null@List".
	 */
	public String getNameWithPackage() {
		return packageName + "@" + name;
	}

	public String getStrLibFile() {
		return strLibFile;
	}

	public void setStrLibFile(String strLibFile) {
		this.strLibFile = strLibFile;
	}
    
}
