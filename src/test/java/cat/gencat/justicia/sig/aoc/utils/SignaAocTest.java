/*
 * Runs the SignaAoc operations against a local simulated Signador, once for each HTTP connection
 * implementation, through JUnit's Parameterized runner. Each test starts a fresh server on a free
 * port, points the connection data at it with the shared secret, and stops it afterwards. The
 * peticio helper builds the startSignProcess JSON. The tests cover single and multiple documents,
 * Base64 and URL delivery, how failures map to business or system exceptions, the debug directory
 * and routing through a proxy.
 */
package cat.gencat.justicia.sig.aoc.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cat.aoc.signador.SignadorAocSimulat;
import cat.gencat.justicia.common.util.JusticiaBusinessException;
import cat.gencat.justicia.common.util.JusticiaSystemException;
import cat.gencat.justicia.sig.aoc.compat.LogUtilJava;
import cat.gencat.justicia.sig.aoc.connection.JavaHttpConnection;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/**
 * Els treballs de SignaAoc contra el Signador simulat, amb cadascuna de les dues connexions.
 */
@RunWith(Parameterized.class)
public class SignaAocTest {

	private static final String SECRET = "secret-de-prova";
	private static final String HOST = "app.justicia.local";

	@Parameters(name = "{0}")
	public static Iterable<Object[]> connexions() {
		// Each row is {display name, instance}, and the name fills {0} in the test titles. Each
		// instance is created once when the parameters are collected and is reused by every test
		// in that row.
		return Arrays.asList(new Object[][] {
				{ "ApacheHttpConnection", new SignaAoc() },
				{ "JavaHttpConnection", new SignaAoc(new LogUtilJava(), new JavaHttpConnection(new LogUtilJava())) } });
	}

	@Parameter(0)
	public String connexio;
	@Parameter(1)
	public SignaAoc signaAoc;

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private SignadorAocSimulat signador;
	private int port;
	private DadesConnexioAoc dades;

	@Before
	public void arrenca() throws Exception {
		// Port 0 lets the server choose a free port; start returns the actual port, which the base
		// URL then uses.
		signador = new SignadorAocSimulat(0, SECRET);
		port = signador.start();
		dades = dadesConnexio("http://127.0.0.1:" + port);
	}

	@After
	public void atura() {
		signador.stop();
	}

	static DadesConnexioAoc dadesConnexio(String base) {
		DadesConnexioAoc dades = new DadesConnexioAoc();
		dades.setAocAdrInitProcess(base + "/signador/initProcess");
		dades.setAocAdrStartSign(base + "/signador/startSignProcess");
		dades.setAocAdrGetSignature(base + "/signador/getSignature");
		dades.setAocSecretSigna(SECRET);
		return dades;
	}

	/** JSON de startSignProcess amb els documents (nom → contingut). */
	@SuppressWarnings("unchecked")
	static String peticio(String responseB64, String... nomsIContinguts) throws Exception {
		StringBuilder noms = new StringBuilder();
		StringBuilder documents = new StringBuilder();
		// Arguments alternate name and content. For example, ("a.pdf", "document a", "b.pdf",
		// "document b") gives doc_name "a.pdf;b.pdf" and two ';'-joined Base64 contents, while an
		// odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < nomsIContinguts.length; i += 2) {
			String separador = i == 0 ? "" : ";";
			noms.append(separador).append(nomsIContinguts[i]);
			documents.append(separador).append(Base64.encodeBase64String(nomsIContinguts[i + 1].getBytes("UTF-8")));
		}
		JSONObject cfg = new JSONObject();
		cfg.put("doc_name", noms.toString());
		cfg.put("document_to_sign", documents.toString());
		JSONObject json = new JSONObject();
		// "true" asks for the signature inline as Base64 and "false" for a download URL.
		json.put("responseB64", responseB64);
		json.put("applet_cfg", cfg);
		return json.toJSONString();
	}

	@Test
	public void iniciaAOCCompostaRetornaUnTokenQueElSignadorAccepta() throws Exception {
		// With one document the result is a single entry keyed by the token, and the signature is
		// expected to equal the document bytes.
		String token = signaAoc.iniciaAOCComposta(dades, HOST, peticio("true", "a.pdf", "document a"));
		Map<String, byte[]> signatures = signaAoc.peticioAOCObteSignaturaBytes(dades, HOST, token);
		assertEquals(Collections.singleton(token), signatures.keySet());
		assertArrayEquals("document a".getBytes("UTF-8"), signatures.get(token));
	}

	@Test
	public void peticioAOCInitProcessRetornaUnToken() throws Exception {
		assertNotNull(signaAoc.peticioAOCInitProcess(dades, HOST));
	}

	@Test
	public void obteSignaturaBytesDeDosDocumentsPerNom() throws Exception {
		String token = signaAoc.iniciaAOCComposta(dades, HOST, peticio("true", "a.pdf", "document a", "citació.pdf", "document b"));
		Map<String, byte[]> signatures = signaAoc.peticioAOCObteSignaturaBytes(dades, HOST, token);
		// Two documents come back as a ZIP, so the keys are the entry names in ZIP order,
		// including a non-ASCII name.
		assertEquals(Arrays.asList("a.pdf", "citació.pdf"), Arrays.asList(signatures.keySet().toArray()));
		assertArrayEquals("document a".getBytes("UTF-8"), signatures.get("a.pdf"));
		assertArrayEquals("document b".getBytes("UTF-8"), signatures.get("citació.pdf"));
	}

	@Test
	public void obteSignaturaFileBaixadaPerUrl() throws Exception {
		String token = signaAoc.iniciaAOCComposta(dades, HOST, peticio("false", "a.pdf", "document a", "b.pdf", "document b"));
		// With responseB64 "false", getSignature returns an http URL that the connection downloads
		// before unpacking. Files are then written under the temporary folder with the entry
		// names.
		Map<String, File> fitxers = signaAoc.peticioAOCObteSignaturaFile(dades, HOST, temp.getRoot().getPath(), token);
		assertEquals(new File(temp.getRoot(), "b.pdf"), fitxers.get("b.pdf"));
		assertEquals("document b", new String(Files.readAllBytes(fitxers.get("b.pdf").toPath()), "UTF-8"));
		assertEquals(2, fitxers.size());
	}

	@Test(expected = JusticiaBusinessException.class)
	public void unSecretIncorrecteEsUnErrorDeNegoci() throws Exception {
		// A wrong secret makes initProcess answer with status KO, and the error is expected as a
		// business exception.
		dades.setAocSecretSigna("un altre secret");
		signaAoc.peticioAOCInitProcess(dades, HOST);
	}

	@Test(expected = JusticiaSystemException.class)
	public void unJsonNoValidEsUnErrorDeSistema() throws Exception {
		// Input that is not JSON fails while it is parsed, before any request is sent, and is
		// expected as a system exception.
		signaAoc.iniciaAOCComposta(dades, HOST, "no és JSON");
	}

	@Test(expected = JusticiaSystemException.class)
	public void unTokenDesconegutEsUnErrorDeSistema() throws Exception {
		// An unknown token makes getSignature answer KO. The compatible layer raises this as an
		// IOException, which is expected here as a system exception.
		signaAoc.peticioAOCObteSignaturaBytes(dades, HOST, "desconegut");
	}

	@Test
	public void enModeDebugEsDesaElJsonEnviat() throws Exception {
		// The separator is appended because the saved files, named from the token, are expected
		// directly inside the temporary folder.
		dades.setAocDebugDir(temp.getRoot().getPath() + File.separator);
		String token = signaAoc.iniciaAOCComposta(dades, HOST, peticio("true", "a.pdf", "document a"));
		String desat = new String(Files.readAllBytes(new File(temp.getRoot(), token + ".json").toPath()), "UTF-8");
		assertTrue(desat.contains("\"token\":\"" + token + "\""));

		// Calling the connection directly skips the JSON parsing in SignaAoc, so the server
		// answers KO. Exactly one file whose name starts with "error" is then expected in the
		// debug folder.
		String resposta = signaAoc.conn.peticioAOCStartProcess(dades, HOST, "no és JSON");
		assertTrue(resposta, resposta.contains("\"status\":\"KO\""));
		assertEquals(1, temp.getRoot().list((directori, nom) -> nom.startsWith("error")).length);
	}

	@Test
	public void lesCridesPassenPelProxy() throws Exception {
		Map<String, String> proxy = new HashMap<String, String>();
		proxy.put("serverName", "127.0.0.1");
		proxy.put("serverPort", String.valueOf(port));
		// A .invalid host never resolves, so the calls succeed only if they go through the proxy,
		// which is the local server itself.
		dades = dadesConnexio("http://signador.aoc.invalid");
		dades.setProxy(proxy);
		String token = signaAoc.iniciaAOCComposta(dades, HOST, peticio("false", "a.pdf", "document a"));
		assertArrayEquals("document a".getBytes("UTF-8"), signaAoc.peticioAOCObteSignaturaBytes(dades, HOST, token).get(token));
	}
}
