package cat.gencat.justicia.sig.aoc.connection;

import cat.gencat.justicia.sig.aoc.compat.ILogUtil;
import cat.gencat.justicia.sig.aoc.utils.DadesConnexioAoc;
import cat.gencat.justicia.sig.aoc.utils.SignaUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * HTTP client built on HttpURLConnection. Each call opens its own connection, going through an
 * HTTP proxy whenever the connection data holds a proxy map.
 */
public class JavaHttpConnection implements IHttpConnection {
	
    public static final int DEFAULT_BUFFER_SIZE = 4096;
    public static final String ENCODING_UTF_8 = "UTF-8";
    public static final String ENCODING_ISO_8859_1 = "ISO-8859-1";
    /**
     * The read timeout is 60 000 ms and the connect timeout is 15 000 ms. All three requests use
     * both.
     */
    protected static final int TCP_TIMEOUT_MILLIS = 60*1000;
	protected static final int TCP_TIMEOUT_MILLIS_CONNECT = 15*1000;
	
	protected ILogUtil log;
	
	public JavaHttpConnection (ILogUtil log) {
		this.log = log;
	}
	
    /**
     * Envia el JSON a l'adreça de start sign de l'AOC i retorna la resposta.
     * En mode debug desa el JSON enviat al directori de debug.
     * 
     * @param dadesConnexio Dades connexió a l'aoc
     * @param host Host origen, s'utilitza com a Origin
     * @param jsonString JSON a enviar
     * @return Resposta de l'AOC
     * @throws MalformedURLException
     * @throws IOException
     */
	@Override
	public String peticioAOCStartProcess (DadesConnexioAoc dadesConnexio, String host, String jsonString) throws MalformedURLException, IOException {
		String domini = "https://" + host;
		URL url = new URL (dadesConnexio.getAocAdrStartSign());
	    
		// Obrim la connexió, via proxy si cal.
		HttpURLConnection httpConn;
		Map<String, String> proxy = dadesConnexio.getProxy();
		// Si no tenim dades del proxy obrim la connexió sense proxy.
		if (proxy == null) {
		    httpConn = (HttpURLConnection) url.openConnection();
		} else {
		    String proxy_server = proxy.get("serverName");
		    String proxy_port = proxy.get("serverPort");

		    // The proxy map must hold serverName and serverPort. A missing or non-numeric port
		    // throws NumberFormatException from parseInt before any connection is opened.
		    Proxy proxyPsis = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getByName(proxy_server), Integer.parseInt(proxy_port)));
		    httpConn = (HttpURLConnection) url.openConnection(proxyPsis);

		    // Proxy credentials are sent up front as a Basic header in ISO-8859-1. Only the
		    // username key decides this, so the password entry has to be present alongside it.
		    if (proxy.containsKey("username")) {
		    	String encb64 = new String(Base64.encodeBase64((proxy.get("username") + ":" + proxy.get("password")).getBytes(ENCODING_ISO_8859_1)), ENCODING_ISO_8859_1);
		    	httpConn.setRequestProperty("Proxy-Authorization", "Basic " + encb64);
		    }
		}
	    httpConn.setDoOutput(true);
	    httpConn.setDoInput(true);
	    httpConn.setUseCaches(false);
	    httpConn.setRequestMethod("POST");
	    // Dades generals http
	    // Content type
	    httpConn.setRequestProperty("Content-Type", "application/json");
	    // Tipus de resposta acceptada
	    httpConn.setRequestProperty("Accept", "application/json");
	    // Domini des del qual es fa la petició
	    httpConn.setRequestProperty("Origin", domini);

	    httpConn.setConnectTimeout(TCP_TIMEOUT_MILLIS_CONNECT);
	    httpConn.setReadTimeout(TCP_TIMEOUT_MILLIS);
		
    	// Parsegem el token i el guardem en fitxer si estem en mode debug.
    	if (StringUtils.isNotEmpty(dadesConnexio.getAocDebugDir())) {
			
    		JSONParser parser = new JSONParser();
			String token;
			// Obtenim el token
			try {
				// Only ParseException is handled. JSON that parses to an array or a scalar fails
				// this cast and leaves the method.
				Map<String, String> map = (Map<String, String>) parser.parse(jsonString);
				token = map.get("token");
			} catch (ParseException e) {
				log.error("Excepció capturada parsejant en mode debug: ", jsonString);
				log.printaException(e);
				// Obtenim error amb un timestamp.
				token = "error" + System.currentTimeMillis() + ".json";
			}
			// El token ha de ser un nom de fitxer simple dins del directori de debug.
			if (token != null && !new File(token).getName().equals(token)) {
				log.error("Token no vàlid com a nom de fitxer en mode debug: ", token);
				token = "error" + System.currentTimeMillis() + ".json";
			}
    		// The debug directory is prefixed as given, so it needs a trailing separator. For
    		// example, "/tmp/dbg/" with token "abc" gives "/tmp/dbg/abc.json". A missing token
    		// gives "null.json", and the error fallback ends in ".json.json".
    		String pathname = dadesConnexio.getAocDebugDir() + token + ".json";
    		File sFichero = new File(pathname);
    		ByteArrayInputStream input = new ByteArrayInputStream(jsonString.getBytes(ENCODING_UTF_8));
        	// A failed debug write is only logged, so the request is still sent.
        	try {
    			SignaUtils.escribirArchivo(log, input, sFichero);
    		} catch (IOException e) {
    			log.error("Excepció capturada desant el fitxer en mode debug: ", pathname);
    			log.printaException(e);
    		} finally {
    			input.close();
    		}
    	}

        OutputStream out = null;
        InputStream inStream = null;
        
        log.debug("-->peticioAOCStartProcess");
        String result;
        try {
        	// getInputStream throws IOException on an HTTP error status, so no result is returned
        	// in that case.
        	httpConn.connect();
            // Enviem la petició
            out = httpConn.getOutputStream();
            out.write(jsonString.getBytes(ENCODING_UTF_8));
            // Obtenim el resultat.
            inStream = httpConn.getInputStream();
            result = SignaUtils.convertStreamToString(inStream, ENCODING_UTF_8);
        } finally {
    		if (out != null) {
    			out.close();
        	}
    		if (inStream != null) {
    			inStream.close();
    		}
	    	// The connection is always dropped after the call, so the socket is never kept for
	    	// reuse.
	    	httpConn.disconnect();
        }
        log.debug("<--peticioAOCStartProcess");
        return result;
	}
    
    /**
     * When fitxer is not null, the body is written to that file and null is returned. Otherwise
     * the whole body is returned in memory.
     */
    @Override
    public byte[] escribirArchivoTemporalUrl(DadesConnexioAoc dadesConnexio, String url, File fitxer) throws MalformedURLException, IOException {
	    URL httpUrl = new URL(url);
		HttpURLConnection httpConn;
	    // Obrim la connexió, via proxy si cal.
		Map<String, String> proxy = dadesConnexio.getProxy();
	    if (proxy == null) {
	    	log.debug("AOC-Obrint connexió");
	    	httpConn = (HttpURLConnection) httpUrl.openConnection();
	    } else {
	    	String proxy_server = proxy.get("serverName");
	    	String proxy_port = proxy.get("serverPort");
	    	
	    	Proxy proxyPsis = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getByName(proxy_server), Integer.parseInt(proxy_port)));
	    	log.info(" Usamos el proxy: " + proxy_server + ":" + proxy_port);
	    	httpConn = (HttpURLConnection) httpUrl.openConnection(proxyPsis);
	    	// Si hay que autenticar con el proxy añadimos el usuario y la contraseña a la conexón.
	    	if (proxy.containsKey("username")) {
	    		String encb64 = new String(Base64.encodeBase64((proxy.get("username") + ":" + proxy.get("password")).getBytes(ENCODING_ISO_8859_1)), ENCODING_ISO_8859_1);
	    		httpConn.setRequestProperty("Proxy-Authorization", "Basic " + encb64);
	    		log.info(" Añadimos usuario y password a la conexión");
	    	}
	    }
	    log.debug("AOC-URLConnection obtinguda");
		// Llegim el fitxer de la URL:
	    httpConn.setDoInput(true);
	    httpConn.setRequestMethod("GET");
	    httpConn.setConnectTimeout(TCP_TIMEOUT_MILLIS_CONNECT);
	    httpConn.setReadTimeout(TCP_TIMEOUT_MILLIS);
		
	    log.debug("AOC-Obtenint la fitxer via URL");

        InputStream inputStream = null;
        
        log.debug("-->escribirArchivoTemporalUrl");
        try {

        	httpConn.connect();
        	inputStream = httpConn.getInputStream();
        	log.debug("AOC-Resposta rebuda. fitxer:", Boolean.toString(fitxer != null));
		    // Escribir archivo en disco.
        	if (fitxer!=null) {
        		SignaUtils.escribirArchivo(log, inputStream, fitxer);
				return null;
		     } else {
		    	 // Retornem el contingut en memòria.
		         return SignaUtils.streamToArrayBytes(inputStream);
		     }
	    } finally {
	    	// Tanquem els streams de comunicació.
	    	if (inputStream != null) {
	    		inputStream.close();
	    	}
	    	httpConn.disconnect();
	    }
	}
	
    /**
     * Authorization, Origin and Date are sent exactly as the caller gives them. The read body is
     * decoded as UTF-8.
     */
    @Override
    public String cridaAOCambAuthoritzation(String urlString, String domini, String date, DadesConnexioAoc dadesConnexio, String auth, boolean desconnecta) throws MalformedURLException, IOException {
	    URL url = new URL(urlString);
	    // Obrim la connexió, via proxy si cal.
	    HttpURLConnection httpConn;
	    if (dadesConnexio.getProxy()==null){
	    	log.debug("AOC-Obrint connexió");
	    	httpConn = (HttpURLConnection) url.openConnection();
	    } else {
	    	Map<String, String> proxy = dadesConnexio.getProxy();
	    	String proxy_server = proxy.get("serverName");
	    	String proxy_port = proxy.get("serverPort");

	    	Proxy proxyPsis = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getByName(proxy_server), Integer.parseInt(proxy_port)));
	    	log.info(" Usamos el proxy: " + proxy_server + ":" + proxy_port);
	    	httpConn = (HttpURLConnection) url.openConnection(proxyPsis);
	    	// Si hay que autenticar con el proxy añadimos el usuario y la contraseña a la conexón.
	    	if (proxy.containsKey("username")) {
	    		String encb64 = new String(Base64.encodeBase64((proxy.get("username") + ":" + proxy.get("password")).getBytes(ENCODING_ISO_8859_1)), ENCODING_ISO_8859_1);
	    		httpConn.setRequestProperty("Proxy-Authorization", "Basic " + encb64);
	    		log.info(" Añadimos usuario y password a la conexión");
	    	}
	    }
	    httpConn.setDoInput(true);
	    httpConn.setUseCaches(false);
	    httpConn.setRequestMethod("GET");
	    httpConn.setRequestProperty("Authorization", auth);
	    httpConn.setRequestProperty("Origin", domini);
	    httpConn.setRequestProperty("Date", date);
	    httpConn.setConnectTimeout(TCP_TIMEOUT_MILLIS_CONNECT);
	    httpConn.setReadTimeout(TCP_TIMEOUT_MILLIS);
		
        // Obtenim el resultat.
        InputStream inStream = null;
        
        log.debug("-->cridaAOCambAuthoritzation");
        String result;
        try {
        	httpConn.connect();
        	inStream = httpConn.getInputStream();
        	result = SignaUtils.convertStreamToString(inStream, ENCODING_UTF_8);
        } finally {
    		if (inStream != null) {
    			inStream.close();
    		}
    		// When desconnecta is false, only the stream is closed, which leaves the socket
    		// available for keep-alive reuse.
    		if (desconnecta) {
    			httpConn.disconnect();
    		}
        }
        log.debug("<--cridaAOCambAuthoritzation");
        return result;
	}

}
