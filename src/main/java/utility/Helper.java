/*
 * Small static helpers shared by the service: console output, string equality, and writing one
 * JSON object per line to a scenario file.
 */
package utility;

import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONObject;

/**
 * Funzioni di servizio: stampa, confronto di testi e scrittura dei file degli scenari.
 */
public class Helper {

	public static void print(String s) {
		System.out.println(s);
	}

	public static boolean compareText(String a, String b) {
		return a.equals(b);
	}

	// scrive obj come una riga in fondo al file, o al posto del contenuto se sovrascrivi
	public static void appendiFile(JSONObject obj, String path, boolean sovrascrivi) throws IOException {
		// The FileWriter append flag is the inverse of sovrascrivi, and closing the writer flushes
		// the line.
		try (FileWriter w = new FileWriter(path, !sovrascrivi)) {
			w.write(obj.toString() + "\n");
		}
	}
}
