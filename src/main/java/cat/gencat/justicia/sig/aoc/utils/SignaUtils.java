package cat.gencat.justicia.sig.aoc.utils;

import cat.gencat.justicia.sig.aoc.compat.ILogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utilitats de fluxos i fitxers comunes a les connexions amb l'AOC.
 */
public class SignaUtils {

	private static final int DEFAULT_BUFFER_SIZE = 4096;

	/**
	 * Escriu el contingut del flux al fitxer indicat.
	 * 
	 * @param log Implementació del log
	 * @param in Flux d'entrada; no es tanca
	 * @param fitxer Fitxer a escriure
	 * @throws IOException
	 */
	public static void escribirArchivo(ILogUtil log, InputStream in, File fitxer) throws IOException {
		// The output is closed even if copying fails, which leaves a partial file behind. The
		// input is never closed here.
		OutputStream out = new FileOutputStream(fitxer);
		try {
			copia(in, out);
		} finally {
			out.close();
		}
		// Logged only after a successful write and close.
		log.debug("AOC-Fitxer escrit: ", fitxer.getPath());
	}

	/**
	 * Llegeix tot el flux com a text.
	 * 
	 * @param in Flux d'entrada
	 * @param encoding Codificació del text
	 * @return Text llegit
	 * @throws IOException
	 */
	public static String convertStreamToString(InputStream in, String encoding) throws IOException {
		// Reads the whole stream into memory before decoding. An unknown encoding name throws
		// UnsupportedEncodingException.
		return new String(streamToArrayBytes(in), encoding);
	}

	/**
	 * Llegeix tot el flux en memòria.
	 * 
	 * @param in Flux d'entrada
	 * @return Bytes llegits
	 * @throws IOException
	 */
	public static byte[] streamToArrayBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copia(in, out);
		return out.toByteArray();
	}

	/**
	 * Copies in 4096-byte chunks until read returns -1, so a stream that never ends blocks here.
	 */
	private static void copia(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
		int llegits;
		while ((llegits = in.read(buffer)) != -1) {
			out.write(buffer, 0, llegits);
		}
	}
}
