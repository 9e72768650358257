package cat.gencat.justicia.sig.aoc.utils;

import cat.gencat.justicia.sig.aoc.compat.ILogUtil;
import cat.gencat.justicia.sig.aoc.compat.ServeiException;
import cat.gencat.justicia.sig.aoc.connection.IHttpConnection;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Classe per a signar documents amb el Signador centralitzat de l'AOC.
 * Llança les excepcions pròpies de la connexió; SignaAoc les tradueix a excepcions de Justícia.
 */
public class SignaAocCompatible {

	private static final String STATUS_OK = "OK";
	private static final String TIPUS_ZIP = "ZIP";
	private static final String ERROR_AOC = "error.aoc.signador";

	protected ILogUtil log;
	protected IHttpConnection conn;

	/**
	 * Constructor
	 * 
	 * @param log Implementació del log
	 * @param conn Implementació de la connexió http
	 */
	public SignaAocCompatible(ILogUtil log, IHttpConnection conn) {
		this.log = log;
		this.conn = conn;
	}

	/**
	 * Composta: demana un token, l'afegeix al JSON i inicia el procés de signatura.
	 * 
	 * @param dadesConnexio Dades connexió a l'aoc
	 * @param host IP maquina orígen
	 * @param jsonStringIn Missatge a enviar (startSignProcess)
	 * @return Token del procés de signatura
	 */
	@SuppressWarnings("unchecked")
	public String iniciaAOCCompostaCompatible(DadesConnexioAoc dadesConnexio, String host, String jsonStringIn) throws ParseException, IOException, GeneralSecurityException, ServeiException {
		// Parsing first means input that is not JSON fails before initProcess is called.
		JSONObject json = (JSONObject) new JSONParser().parse(jsonStringIn);
		// Any "token" already in the input is overwritten by the one from initProcess.
		json.put("token", peticioAOCInitProcessCompatible(dadesConnexio, host));
		String resposta = conn.peticioAOCStartProcess(dadesConnexio, hostOrigen(dadesConnexio, host), json.toJSONString());
		// Returns the token from the startSignProcess reply, which getSignature then takes as its
		// identifier.
		return obteToken(resposta, "startSignProcess");
	}

	/**
	 * Realitza la crida d'inici de procés a l'AOC.
	 * 
	 * @param dadesConnexio Dades connexió a l'aoc
	 * @param host IP maquina orígen
	 * @return Token retornat per l'AOC
	 */
	public String peticioAOCInitProcessCompatible(DadesConnexioAoc dadesConnexio, String host) throws GeneralSecurityException, IOException, ServeiException {
		return obteToken(cridaAutoritzada(dadesConnexio, host, dadesConnexio.getAocAdrInitProcess()), "initProcess");
	}

	/**
	 * @param dadesConnexio Dades connexió a l'aoc
	 * @param host IP maquina orígen
	 * @param token Token distribució
	 * @return Signatures per nom de document; una sola signatura va sota el token
	 */
	public Map<String, byte[]> peticioAOCObteSignaturaBytesCompatible(DadesConnexioAoc dadesConnexio, String host, String token) throws GeneralSecurityException, IOException {
		// The token is appended to the query without URL encoding.
		String resposta = cridaAutoritzada(dadesConnexio, host, dadesConnexio.getAocAdrGetSignature() + "?identificador=" + token);
		JSONObject json;
		try {
			json = (JSONObject) new JSONParser().parse(resposta);
		} catch (ParseException e) {
			throw new IOException("AOC-Resposta no vàlida de getSignature: " + resposta, e);
		}
		// Any status other than OK, including a missing one, fails. getSignature reports its
		// reason under "error", not "message" as in obteToken.
		if (!STATUS_OK.equals(json.get("status"))) {
			throw new IOException("AOC-Error a getSignature: " + json.get("error"));
		}
		String signResult = (String) json.get("signResult");
		byte[] resultat;
		// signResult is either a download URL or the Base64 content itself. A missing signResult
		// throws NullPointerException.
		if (signResult.startsWith("http://") || signResult.startsWith("https://")) {
			resultat = conn.escribirArchivoTemporalUrl(dadesConnexio, signResult, null);
		} else {
			resultat = Base64.decodeBase64(signResult);
		}
		Map<String, byte[]> signatures = new LinkedHashMap<String, byte[]>();
		// A ZIP gives one signature per entry, in entry order. A later entry with a duplicate name
		// replaces the earlier one.
		if (TIPUS_ZIP.equals(json.get("type"))) {
			ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(resultat));
			for (ZipEntry entrada = zip.getNextEntry(); entrada != null; entrada = zip.getNextEntry()) {
				// Reading the ZipInputStream stops at the end of the current entry, so each value
				// holds one entry only.
				signatures.put(entrada.getName(), SignaUtils.streamToArrayBytes(zip));
			}
		} else {
			signatures.put(token, resultat);
		}
		log.debug("AOC-Signatures obtingudes: ", signatures.keySet());
		return signatures;
	}

	/**
	 * @param dadesConnexio Dades connexió a l'aoc
	 * @param host IP maquina orígen
	 * @param directoriTemp Directori on es desen les signatures
	 * @param token Token distribució
	 * @return Fitxers de signatura per nom
	 */
	public Map<String, File> peticioAOCObteSignaturaFileCompatible(DadesConnexioAoc dadesConnexio, String host, String directoriTemp, String token) throws GeneralSecurityException, IOException {
		Map<String, File> fitxers = new LinkedHashMap<String, File>();
		// Canonical form resolves ".." and links, so an entry named "../x.pdf" lands outside this
		// path and fails the check below.
		Path directori = new File(directoriTemp).getCanonicalFile().toPath();
		for (Map.Entry<String, byte[]> signatura : peticioAOCObteSignaturaBytesCompatible(dadesConnexio, host, token).entrySet()) {
			File fitxer = new File(directoriTemp, signatura.getKey());
			// Cada signatura es desa dins del directori temporal, sigui quin sigui el nom de l'entrada.
			if (!fitxer.getCanonicalFile().toPath().startsWith(directori)) {
				// Files written for earlier entries stay on disk when a later entry is rejected.
				throw new IOException("AOC-Signatura fora del directori temporal: " + signatura.getKey());
			}
			SignaUtils.escribirArchivo(log, new ByteArrayInputStream(signatura.getValue()), fitxer);
			fitxers.put(signatura.getKey(), fitxer);
		}
		return fitxers;
	}

	/**
	 * A non-empty simulated host replaces the real one in both the Origin header and the HMAC
	 * input.
	 */
	private String hostOrigen(DadesConnexioAoc dadesConnexio, String host) {
		return StringUtils.isNotEmpty(dadesConnexio.getAocHostSimulat()) ? dadesConnexio.getAocHostSimulat() : host;
	}

	/**
	 * Crida GET a l'AOC amb les capçaleres Origin, Date i Authorization ("SC " + HMAC-SHA256 de domini_data amb el secret).
	 */
	private String cridaAutoritzada(DadesConnexioAoc dadesConnexio, String host, String url) throws GeneralSecurityException, IOException {
		String domini = "https://" + hostOrigen(dadesConnexio, host);
		// Minute precision in the local time zone. The server recomputes the HMAC from the Origin
		// and Date headers, so both are sent exactly as signed here.
		String data = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date());
		Mac mac = Mac.getInstance("HmacSHA256");
		// The secret's UTF-8 bytes are the HMAC key. A null secret throws NullPointerException.
		mac.init(new SecretKeySpec(dadesConnexio.getAocSecretSigna().getBytes("UTF-8"), "HmacSHA256"));
		String auth = "SC " + Base64.encodeBase64String(mac.doFinal((domini + "_" + data).getBytes("UTF-8")));
		log.debug("AOC-Crida autoritzada: ", url);
		return conn.cridaAOCambAuthoritzation(url, domini, data, dadesConnexio, auth, true);
	}

	/**
	 * Llegeix la resposta {"status","token","message"} de l'AOC i retorna el token.
	 */
	private String obteToken(String resposta, String servei) throws ServeiException {
		JSONObject json;
		try {
			json = (JSONObject) new JSONParser().parse(resposta);
		} catch (ParseException e) {
			throw new ServeiException(e, ERROR_AOC, "AOC-Resposta no vàlida de " + servei + ": " + resposta, new Object[] { resposta });
		}
		if (!STATUS_OK.equals(json.get("status"))) {
			throw new ServeiException(ERROR_AOC, "AOC-Error a " + servei + ": " + json.get("message"), new Object[] { json.get("message") });
		}
		// With status OK but no token field, this returns null.
		return (String) json.get("token");
	}
}
