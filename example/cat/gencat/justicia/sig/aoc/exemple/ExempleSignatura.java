/*
 * Command-line example that signs local files through the AOC Signador. It builds the service
 * endpoints from a base URL and packs every file given from the fifth argument onward into one
 * startSignProcess JSON. It then starts the process and prints the signing window address. After
 * the user presses Enter it fetches the signatures into the output directory and prints each
 * file's size; business and system errors end the program with status 1.
 */
package cat.gencat.justicia.sig.aoc.exemple;

import cat.gencat.justicia.common.util.JusticiaBusinessException;
import cat.gencat.justicia.common.util.JusticiaSystemException;
import cat.gencat.justicia.sig.aoc.utils.DadesConnexioAoc;
import cat.gencat.justicia.sig.aoc.utils.SignaAoc;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.json.simple.JSONObject;

/**
 * Exemple d'una aplicació de Justícia que signa documents amb el Signador de l'AOC.
 * 
 * Ús: ExempleSignatura urlBase secret host directoriSortida fitxer...
 */
public class ExempleSignatura {

	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception {
		// Arguments by position are 0 base URL, 1 HMAC secret, 2 host used as origin and redirect
		// target, and 3 output directory; with fewer than four arguments this throws
		// ArrayIndexOutOfBoundsException.
		String urlBase = args[0];
		String host = args[2];
		String directoriSortida = args[3];

		DadesConnexioAoc dadesConnexio = new DadesConnexioAoc();
		dadesConnexio.setAocAdrInitProcess(urlBase + "/signador/initProcess");
		dadesConnexio.setAocAdrStartSign(urlBase + "/signador/startSignProcess");
		dadesConnexio.setAocAdrGetSignature(urlBase + "/signador/getSignature");
		dadesConnexio.setAocAdrFinestra(urlBase + "/signador/");
		dadesConnexio.setAocSecretSigna(args[1]);

		// Noms i continguts en Base64 dels documents, separats per ';'
		StringBuilder noms = new StringBuilder();
		StringBuilder documents = new StringBuilder();
		for (int i = 4; i < args.length; i++) {
			File fitxer = new File(args[i]);
			// The first file gets no separator, so files a.pdf and b.pdf give doc_name
			// "a.pdf;b.pdf" and two Base64 contents joined in the same order. With no files both
			// strings stay empty.
			String separador = i > 4 ? ";" : "";
			noms.append(separador).append(fitxer.getName());
			documents.append(separador).append(Base64.encodeBase64String(Files.readAllBytes(fitxer.toPath())));
		}
		JSONObject appletCfg = new JSONObject();
		appletCfg.put("keystore_type", "0");
		appletCfg.put("signature_mode", "4");
		appletCfg.put("doc_type", "4");
		appletCfg.put("doc_name", noms.toString());
		appletCfg.put("document_to_sign", documents.toString());
		JSONObject peticio = new JSONObject();
		peticio.put("redirectUrl", "https://" + host + "/signatura/retorn");
		peticio.put("descripcio", "Signatura de documents de prova");
		peticio.put("applet_cfg", appletCfg);

		SignaAoc signaAoc = new SignaAoc();
		try {
			String token = signaAoc.iniciaAOCComposta(dadesConnexio, host, peticio.toJSONString());
			System.out.println("Token: " + token);
			System.out.println("Finestra de signatura: " + dadesConnexio.getAocAdrFinestra() + "?id=" + token);
			System.out.println("Premeu Intro quan s'hagi signat a la finestra.");
			// Blocks until one byte arrives on standard input, so the signatures are requested
			// only after the user has signed in the window.
			System.in.read();
			// Creates the output directory and any missing parents before the signatures are
			// written there.
			new File(directoriSortida).mkdirs();
			Map<String, File> signatures = signaAoc.peticioAOCObteSignaturaFile(dadesConnexio, host, directoriSortida, token);
			for (File signatura : signatures.values()) {
				System.out.println(signatura.getName() + ": " + signatura.length() + " bytes");
			}
		} catch (JusticiaBusinessException e) {
			// Prints the exception followed by the "missatge" property of its details.
			System.err.println(e + ": " + e.getExceptionDetails().getProperties().get("missatge"));
			System.exit(1);
		} catch (JusticiaSystemException e) {
			System.err.println(e);
			System.exit(1);
		}
	}
}
