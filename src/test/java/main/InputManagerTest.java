/*
 * Checks how InputManager reads the command line: the entry point, the flags, when the arguments
 * are invalid, and which folders under the application directory become packages.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** How the arguments choose the entry point and the packages to compile. */
public class InputManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void entryPointAndModes() {
		String app = tmp.getRoot().getPath();
		InputManager im = new InputManager(new String[] { "--appdir", app });
		// Without --start, the entry point is main.Main.main.
		assertEquals("main.Main.main", im.getStartPackageName() + "." + im.getStartClass() + "." + im.getStartMethod());
		im = new InputManager(new String[] { "-q", "--appdir", app, "--start", "p", "C", "m" });
		assertEquals("p.C.m", im.getStartPackageName() + "." + im.getStartClass() + "." + im.getStartMethod());
		assertTrue(im.isFlagQuiet());
		// In library mode no entry point is kept, so the start package reads null even when
		// --start is given.
		im = new InputManager(new String[] { "--lib", "--start", "p", "C", "m", "--appdir", app });
		assertTrue(im.isFlagLib());
		assertNull(im.getStartPackageName());
		// Given both --help and --version, only help is set, and with --help the arguments are
		// valid without --appdir.
		im = new InputManager(new String[] { "--version", "--help", "-q" });
		assertTrue(im.isFlagHelp() && im.isFlagQuiet() && !im.isFlagVersion() && !im.invalidArguments());
		// --appdir as the last argument, with no path after it, makes the arguments invalid.
		assertTrue(new InputManager(new String[] { "--start", "p", "C", "--appdir" }).invalidArguments());
	}

	@Test
	public void packagesAreTheFoldersWithSources() throws IOException {
		File app = tmp.getRoot();
		new File(app, "pkg").mkdir();
		new File(app, "pkg/A.vmh").createNewFile();
		new File(app, "pkg/notes.txt").createNewFile();
		new File(app, "empty").mkdir();
		new File(app, "other").mkdir();
		new File(app, "other/readme.txt").createNewFile();
		new File(app, "loose.vmh").createNewFile();
		// Only "pkg" holds a .vmh file, so it is the one package and lists just A.vmh; the empty
		// folder, the folder of text files and the loose root file are skipped.
		InputManager im = new InputManager(new String[] { "--appdir", app.getPath() });
		assertEquals(1, im.getPackagesList().size());
		assertEquals("pkg", im.getPackagesList().get(0).getName());
		assertEquals("[A.vmh]", im.getPackagesList().get(0).getClassNames().toString());
		// An application directory that does not exist gives an empty list rather than an error.
		im = new InputManager(new String[] { "--appdir", new File(app, "none").getPath() });
		assertTrue(im.getPackagesList().isEmpty());
	}
}
