// Stand-in for the Open Virtual Machine's low level compiler (VmCompiler.jar), which cannot be had
// here. It assembles nothing: it lists the .vmc files that the high level compiler wrote, checks
// the entry point of --start, and counts the prototypes of --lib.

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class VmCompiler {
	private static final String VERSION = "0.1";

	public static void main(String[] args) throws IOException {
		List<String> argList = List.of(args);
		if (argList.contains("--version")) {
			System.out.println("Low Level Compiler stand-in (assembles nothing) Version:" + VERSION);
			return;
		}
		int appdir = argList.indexOf("--appdir");
		if (appdir == -1 || appdir + 1 >= args.length) {
			System.out.println("ERROR --appdir expected");
			return;
		}
		File asmDir = new File(args[appdir + 1]);
		if (!argList.contains("-q")) {
			List<File> vmcFiles = new ArrayList<File>();
			listFiles(asmDir, ".vmc", vmcFiles);
			for (File f : vmcFiles) {
				System.out.println("<" + asmDir.toPath().relativize(f.toPath()) + "> read");
			}
		}
		int start = argList.indexOf("--start");
		if (start != -1 && start + 3 < args.length) {
			File classFile = new File(new File(asmDir, args[start + 1]), args[start + 2] + ".vmc");
			if (!classFile.isFile()) {
				System.out.println("ERROR entry point class not found: " + args[start + 1] + "@" + args[start + 2]);
			} else if (!declaresMethod(classFile, args[start + 3])) {
				System.out.println("ERROR entry point method not found: " + args[start + 3]);
			} else {
				System.out.println("Entry point found: " + args[start + 1] + "@" + args[start + 2] + "."
						+ args[start + 3]);
			}
		}
		if (argList.contains("--lib")) {
			List<File> prototypes = new ArrayList<File>();
			listFiles(new File(asmDir, "libout" + File.separator + "libprototypes"), ".vmh", prototypes);
			System.out.println("Library prototypes: " + prototypes.size());
		}
	}

	private static void listFiles(File dir, String extension, List<File> found) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		java.util.Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory()) {
				listFiles(f, extension, found);
			} else if (f.getName().endsWith(extension)) {
				found.add(f);
			}
		}
	}

	// A method line reads "[static ][native ]meth|override Type name ( args)".
	private static boolean declaresMethod(File classFile, String method) throws IOException {
		for (String line : Files.readAllLines(classFile.toPath())) {
			String[] words = line.trim().split("\\s+");
			int i = 0;
			while (i < words.length && (words[i].equals("static") || words[i].equals("native"))) {
				i++;
			}
			if (i + 2 < words.length && (words[i].equals("meth") || words[i].equals("override"))
					&& words[i + 2].equals(method)) {
				return true;
			}
		}
		return false;
	}
}
