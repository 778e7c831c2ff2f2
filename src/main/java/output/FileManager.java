package output;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * @class FileManager Acceso a archivos y directorios: lectura de las fuentes
 *        línea por línea y escritura de los archivos generados.
 * 
 */
public class FileManager {
	private BufferedReader reader;

	public static String getFileSeparator() {
		return File.separator;
	}

	/**
	 * Crea el directorio 'name' dentro de 'parentPath' si todavía no existe.
	 * 
	 * @return ruta del directorio
	 */
	public static String createDirectory(String parentPath, String name) {
		File dir = new File(parentPath, name);
		// mkdir makes only the last level, so parentPath must exist. Its false result, when the
		// directory exists or can't be made, is ignored and the path is returned either way.
		dir.mkdir();
		return dir.getPath();
	}

	/**
	 * Escribe el texto en el archivo, reemplazando uno anterior.
	 */
	public static void createFile(String path, String text) {
		try {
			// Encodes as UTF-8 and creates or truncates the file.
			Files.writeString(Paths.get(path), text);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * @return directorio 'asm' de la aplicación, donde se escribe el código
	 *         assembly
	 */
	public static String getAsmPath(String applicationPath) {
		return applicationPath + getFileSeparator() + "asm";
	}

	public void openFile(String path) {
		try {
			// FileReader decodes with the default charset.
			reader = new BufferedReader(new FileReader(path));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * @return la siguiente línea del archivo abierto, null después de la
	 *         última
	 */
	public String getLine() {
		try {
			String line = reader.readLine();
			if (line == null) {
				// The reader closes only when the end is reached, so a caller that stops early
				// leaves the file open.
				reader.close();
			}
			return line;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
