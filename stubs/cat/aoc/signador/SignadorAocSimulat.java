package cat.aoc.signador;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import cat.gencat.justicia.sig.aoc.utils.SignaUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in del Signador centralitzat de l'AOC (el servei real no és accessible des d'aquí):
 * un servidor HTTP a 127.0.0.1 amb initProcess, startSignProcess i getSignature.
 * Comprova la capçalera Authorization amb el secret i els tokens que ha emès. La persona que
 * signaria a la finestra del Signador no es reprodueix: cada document es dona per signat en
 * iniciar el procés, i la seva signatura són els bytes del mateix document (com els conté una
 * signatura attached). Diversos documents es retornen en un ZIP, una entrada per doc_name.
 */
public class SignadorAocSimulat {

	private final HttpServer server;
	private final String secret;
	/** Token emès per initProcess → resposta de getSignature (buida fins que s'inicia el procés). */
	private final Map<String, JSONObject> processos = new ConcurrentHashMap<String, JSONObject>();
	/** Token → resultat servit per URL quan responseB64 és "false". */
	private final Map<String, byte[]> descarregues = new ConcurrentHashMap<String, byte[]>();

	public SignadorAocSimulat(int port, String secret) throws IOException {
		this.secret = secret;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/signador/initProcess", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				initProcess(exchange);
			}
		});
		server.createContext("/signador/startSignProcess", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				startSignProcess(exchange);
			}
		});
		server.createContext("/signador/getSignature", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				getSignature(exchange);
			}
		});
		server.createContext("/signador/descarrega", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				respon(exchange, descarregues.get(identificador(exchange)));
			}
		});
	}

	/** Arrenca el servidor i retorna el port on escolta. */
	public int start() {
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Ús: SignadorAocSimulat port secret */
	public static void main(String[] args) throws IOException {
		int port = new SignadorAocSimulat(Integer.parseInt(args[0]), args[1]).start();
		System.out.println("Signador AOC simulat a http://127.0.0.1:" + port + "/signador/");
	}

	private void initProcess(HttpExchange exchange) throws IOException {
		if (!autoritzat(exchange)) {
			respon(exchange, ko("message", "Autoritzacio incorrecta"));
			return;
		}
		String token = UUID.randomUUID().toString();
		processos.put(token, new JSONObject());
		respon(exchange, ok(token));
	}

	@SuppressWarnings("unchecked")
	private void startSignProcess(HttpExchange exchange) throws IOException {
		JSONObject peticio;
		try {
			peticio = (JSONObject) new JSONParser().parse(SignaUtils.convertStreamToString(exchange.getRequestBody(), "UTF-8"));
		} catch (Exception e) {
			respon(exchange, ko("message", "JSON no valid: " + e));
			return;
		}
		String token = (String) peticio.get("token");
		if (token == null || !processos.containsKey(token)) {
			respon(exchange, ko("message", "Token no valid: " + token));
			return;
		}
		JSONObject cfg = (JSONObject) peticio.get("applet_cfg");
		String[] noms = String.valueOf(cfg.get("doc_name")).split(";");
		String[] documents = String.valueOf(cfg.get("document_to_sign")).split(";");
		if (noms.length != documents.length) {
			respon(exchange, ko("message", "doc_name i document_to_sign no coincideixen"));
			return;
		}
		byte[] resultat = Base64.decodeBase64(documents[0]);
		String tipus = "CMS";
		if (documents.length > 1) {
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			ZipOutputStream out = new ZipOutputStream(zip);
			for (int i = 0; i < documents.length; i++) {
				out.putNextEntry(new ZipEntry(noms[i]));
				out.write(Base64.decodeBase64(documents[i]));
			}
			out.close();
			resultat = zip.toByteArray();
			tipus = "ZIP";
		}
		JSONObject signatura = ok(token);
		signatura.put("type", tipus);
		if ("false".equals(peticio.get("responseB64"))) {
			descarregues.put(token, resultat);
			signatura.put("signResult", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/signador/descarrega?identificador=" + token);
		} else {
			signatura.put("signResult", Base64.encodeBase64String(resultat));
		}
		processos.put(token, signatura);
		respon(exchange, ok(token));
	}

	private void getSignature(HttpExchange exchange) throws IOException {
		String token = identificador(exchange);
		JSONObject signatura = processos.get(token);
		if (!autoritzat(exchange)) {
			respon(exchange, ko("error", "Autoritzacio incorrecta"));
		} else if (signatura == null || signatura.isEmpty()) {
			respon(exchange, ko("error", "Proces de signatura desconegut: " + token));
		} else {
			respon(exchange, signatura);
		}
	}

	/** Authorization = "SC " + Base64(HmacSHA256(secret, Origin + "_" + Date)). */
	private boolean autoritzat(HttpExchange exchange) throws IOException {
		String origen = exchange.getRequestHeaders().getFirst("Origin");
		String data = exchange.getRequestHeaders().getFirst("Date");
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256"));
			String esperat = "SC " + Base64.encodeBase64String(mac.doFinal((origen + "_" + data).getBytes("UTF-8")));
			return esperat.equals(exchange.getRequestHeaders().getFirst("Authorization"));
		} catch (java.security.GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	private static String identificador(HttpExchange exchange) {
		String query = exchange.getRequestURI().getQuery();
		return query != null && query.startsWith("identificador=") ? query.substring("identificador=".length()) : "";
	}

	@SuppressWarnings("unchecked")
	private static JSONObject ok(String token) {
		JSONObject json = new JSONObject();
		json.put("status", "OK");
		json.put("token", token);
		return json;
	}

	@SuppressWarnings("unchecked")
	private static JSONObject ko(String camp, String missatge) {
		JSONObject json = new JSONObject();
		json.put("status", "KO");
		json.put(camp, missatge);
		return json;
	}

	private static void respon(HttpExchange exchange, JSONObject json) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		respon(exchange, json.toJSONString().getBytes("UTF-8"));
	}

	private static void respon(HttpExchange exchange, byte[] cos) throws IOException {
		if (cos == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, cos.length);
			OutputStream out = exchange.getResponseBody();
			out.write(cos);
			out.close();
		}
		exchange.close();
	}
}
