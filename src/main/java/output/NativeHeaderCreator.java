package output;

import torviTro.AsmClassBuilder;

import entities.Method;

/**
 * @class NativeHeaderCreator El compilador compilará los métodos nativos si
 *        existen en una clase. Para la correcta implenetación por parte del
 *        programador es necesaria la creación de un archivo con funciones .h
 *        que se utilizarán para declarar las funciones que el programador
 *        implementará.
 * 
 */
public class NativeHeaderCreator {
	/**
	 * Crea un archivo de cabeceras que contenga todos los métodos nativos de
	 * una clase.
	 * 
	 * @param asmClassBuilder
	 *            AsmClassBuilder ya creado con todas las referencias para la
	 *            compilación de una clase. En este método el asmClassBuilder
	 *            contiene los métodos nativos.
	 * @param toBuildClass
	 *            Clase que se está compilando
	 * @param applicationPath
	 *            Aplicación que se está compilando
	 */
	public static void createHeaderFile(AsmClassBuilder asmClassBuilder,
			entities.Class toBuildClass, String applicationPath) {
		// Classes without native methods produce no header file at all.
		if (asmClassBuilder.getNativeMethodsList().size() == 0) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		// first line
		String className = toBuildClass.getName();
		sb.append("#ifndef " + className.toUpperCase() + "_H_");
		sb.append("\n");
		sb.append("#define " + className.toUpperCase() + "_H_");
		sb.append("\n");
		sb.append("\n");
		// attributes
		sb.append("// Class Attributes");
		sb.append("\n");
		// Instance attribute indexes start at 1 and count only non static attributes, in
		// declaration order. For example, attributes a, static s, b give a=1 and b=2.
		int attNumber = 1;
		for (entities.Object att : toBuildClass.getClassAttibutes()) {
			if (!att.isFlagStatic()) {
				sb.append("// Attribute " + attNumber + " name:"
						+ att.getName() + " type:" + att.getTypeName() + "\n");
				sb.append("#define INDEX_ATT_" + className.toUpperCase() + "_"
						+ att.getName().toUpperCase() + "\t" + attNumber);
				sb.append("\n");
				attNumber++;
			}
		}
		sb.append("\n");
		// static attributes
		sb.append("// Static Class Attributes");
		sb.append("\n");
		// Static attributes are numbered separately, also starting at 1.
		attNumber = 1;
		for (entities.Object att : toBuildClass.getClassAttibutes()) {
			if (att.isFlagStatic()) {
				sb.append("// Static Attribute " + attNumber + " name:"
						+ att.getName() + " type:" + att.getTypeName() + "\n");
				sb.append("#define INDEX_STATIC_ATT_"
						+ className.toUpperCase() + "_"
						+ att.getName().toUpperCase() + "\t" + attNumber);
				sb.append("\n");
				attNumber++;
			}
		}
		sb.append("\n");
		// methods
		sb.append("// Class Methods");
		sb.append("\n");
		for (Method m : asmClassBuilder.getNativeMethodsList()) {
			sb.append("// Native method:");
			sb.append(m.getName());
			sb.append("\n");
			// Argument indexes are written in reverse order: with args x, y, x gets 2 and y gets
			// 1.
			int argNumber = m.getArgsArray().size();
			for (entities.Object arg : m.getArgsArray()) {
				sb.append("// Argument " + argNumber + " name:" + arg.getName()
						+ " type:" + arg.getTypeName() + "\n");
				sb.append("#define INDEX_ARG_" + m.getName().toUpperCase() + "_"
						+ arg.getName().toUpperCase() + "\t" + argNumber + "\n");
				argNumber--;
			}
			sb.append("// Return type:" + m.getReturnTypeName() + "\n");
			// Every native function has the same signature; its arguments are reached through env
			// by the INDEX_ARG macros.
			sb.append("VmObj * " + m.getName() + "(VmEnv * env);\n");
			sb.append("\n");
		}
		// last
		sb.append("#endif");
		// The asm/nativeHeaders directory is created before the file that goes into it, and the
		// file is named after the class.
		FileManager.createDirectory(applicationPath
				+ FileManager.getFileSeparator() + "asm",
				"nativeHeaders");
		FileManager.createFile(applicationPath
				+ FileManager.getFileSeparator() + "asm"
				+ FileManager.getFileSeparator() + "nativeHeaders"
				+ FileManager.getFileSeparator() + className + ".h",
				sb.toString());
	}
}
