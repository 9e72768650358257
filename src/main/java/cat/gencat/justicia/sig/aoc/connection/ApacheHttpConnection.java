/*
 * Performs the HTTP calls to the AOC signing service with Apache HttpClient. Each of the three
 * methods builds a request config with 60-second connect and socket timeouts and adds an optional
 * proxy with credentials from the connection data. It then builds a client on the one static
 * connection pool, executes the request, rejects any status outside 200 to 299 with
 * ClientProtocolException, reads the body and closes the response. Instances share that pool, so
 * its limits apply to all of them, and every constructor call sets them again. Log output goes to
 * the ILogUtil passed in.
 */
package cat.gencat.justicia.sig.aoc.connection;

import cat.gencat.justicia.sig.aoc.compat.ILogUtil;
import cat.gencat.justicia.sig.aoc.utils.DadesConnexioAoc;
import cat.gencat.justicia.sig.aoc.utils.SignaUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

@SuppressWarnings({"deprecation", "removal"})
public class ApacheHttpConnection implements IHttpConnection{

	public static final String ENCODING_UTF_8 = "UTF-8";
	public static final String ENCODING_ISO_8859_1 = "ISO-8859-1";
	// Used for both the connect timeout and the socket read timeout, in milliseconds: 60000 is one
	// minute.
	protected static final int TCP_TIMEOUT_MILLIS =  60000;
	
	// single shared thread-safe connection pool
	private static final PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
	
	// Receives the proxy notices, the entry and exit debug markers, and errors from the optional
	// JSON dump.
	protected ILogUtil log;
	
	
/**
 * @param log
 */
public ApacheHttpConnection(ILogUtil log) {
	this.log = log;
	// limit maximum number of connection
	cm.setMaxTotal(50);
	// limit maximum number of connection per route
	cm.setDefaultMaxPerRoute(50);
}

/**
 * Fer crida POST a l'adreça d'inici de signatura amb el JSON indicat.
 * @param dadesConnexio dades de connexió a l'AOC
 * @param host host d'origen de la petició
 * @param jsonString cos JSON de la petició
 * @return resposta rebuda
 * @throws IOException
 */
public String peticioAOCStartProcess(DadesConnexioAoc dadesConnexio,String host, String jsonString) throws IOException {

		String domini="https://"+host;
		RequestConfig.Builder requestBuilder = RequestConfig.custom()
		        .setConnectTimeout(TCP_TIMEOUT_MILLIS)
		        .setSocketTimeout(TCP_TIMEOUT_MILLIS);

		HttpClientBuilder clientBuilder = HttpClients.custom().setConnectionManager(cm);
		
		// The proxy map must hold serverName and serverPort. The port is parsed with
		// Integer.parseInt, so a missing or non-numeric value throws NumberFormatException before
		// any request is sent.
		if (dadesConnexio.getProxy()!=null) {
			Map<String, String> proxyInfo = dadesConnexio.getProxy();
			String proxy_server = proxyInfo.get("serverName");
			String proxy_port = proxyInfo.get("serverPort");
			HttpHost proxy = new HttpHost(proxy_server, Integer.parseInt(proxy_port));
			requestBuilder.setProxy(proxy);
			// Credentials are added only when a username key exists, and they are scoped to the
			// proxy's host and port.
			if (proxyInfo.containsKey("username")) {
				CredentialsProvider credsProvider = new BasicCredentialsProvider();
				credsProvider.setCredentials(new AuthScope(proxy_server, Integer.parseInt(proxy_port)),
						new UsernamePasswordCredentials(proxyInfo.get("username"), proxyInfo.get("password")));
				clientBuilder = clientBuilder.setDefaultCredentialsProvider(credsProvider);
			}
			log.info(" Usamos el proxy: " + proxy_server + ":" + proxy_port);
		}
		
		// Etapa debug: escribe el json que manda
		if (StringUtils.isNotEmpty(dadesConnexio.getAocDebugDir())) {
        	// The dump file is named after the token field of the request JSON. The debug
        	// directory is joined by plain concatenation, so it needs its own trailing separator:
        	// for example, /tmp/aoc/ plus abc gives /tmp/aoc/abc.json.
        	String token;
        	JSONParser parser = new JSONParser();
        	try {
        	    Map<String,String> map = (Map<String,String>) parser.parse(jsonString);
        	    token= map.get("token");
			} catch (ParseException ex) {
				log.error("Excepci\u00f3 capturada parsejant en mode debug: ",jsonString);
				log.printaException(ex);
				// On a parse failure a timestamp-based name is used instead, so the dump is still
				// written.
				token="error"+System.currentTimeMillis()+".json";
			}
        	String pathname=dadesConnexio.getAocDebugDir()+token+".json";
            File sFichero=new File(pathname);
            ByteArrayInputStream input=new ByteArrayInputStream(jsonString.getBytes(ENCODING_UTF_8));
            // A failure to write the dump is logged and swallowed, so the request is still sent.
            try {
            	SignaUtils.escribirArchivo(log,input, sFichero);
			} catch (IOException ex) {
				log.error("Excepci\u00f3 capturada desant el fitxer en mode debug: ",pathname);
				log.printaException(ex);
			}
	    	finally {
	    		// The in-memory stream is closed whether or not the write succeeded.
	    		input.close();
			}
        }
		
		RequestConfig requestConfig = requestBuilder.build();
		CloseableHttpClient httpClient = clientBuilder.build();
		
	    // Accept and Content-Type declare JSON, and the body is encoded as UTF-8 to match.
	    HttpUriRequest request = RequestBuilder
	    		.post().setUri(dadesConnexio.getAocAdrStartSign())
	    		.setHeader("Accept","application/json")
	    		.setHeader("Content-Type","application/json")
	    		.setHeader("Origin", domini)
	    		.setEntity(new StringEntity(jsonString, ENCODING_UTF_8))
	    		.setConfig(requestConfig).build();

	    log.debug("-->peticioAOCStartProcess");
	    
	    // The response is closed in the finally block, so its pooled connection is released even
	    // when the status check throws.
	    CloseableHttpResponse response = httpClient.execute(request);
	    
	    String result;
	    try {

	        final int status = response.getStatusLine().getStatusCode();

	        // Any status below 200, or 300 and above, ends the call with ClientProtocolException:
	        // for example, 204 passes, while 302 and 404 both throw.
	        if (status < 200 || status >= 300) {
	            throw new ClientProtocolException("Unexpected response status: " + status);
	        }

	        final HttpEntity entity = response.getEntity();

	        // The body is decoded as UTF-8 whatever charset the response declares, and consume
	        // drains the entity so the pooled connection can be reused.
	        result = SignaUtils.convertStreamToString(entity.getContent(), ENCODING_UTF_8);
	        EntityUtils.consume(entity);
	        
	    } finally {
	        response.close();
	    }
	    log.debug("<--peticioAOCStartProcess");
	    return result;
	}


/**
 * Baixa el contingut d'una URL.
 * @param dadesConnexio dades de connexió a l'AOC
 * @param url adreça a baixar
 * @param fitxer fitxer on desar el contingut; si és null es retornen els bytes
 * @return contingut baixat, o null si s'ha desat al fitxer
 * @throws IOException
 */
public byte[] escribirArchivoTemporalUrl(DadesConnexioAoc dadesConnexio,String url,File fitxer) throws IOException {

    // Same timeout and proxy setup as the start request, but with no debug dump and no custom
    // headers.
    RequestConfig.Builder requestBuilder = RequestConfig.custom()
	        .setConnectTimeout(TCP_TIMEOUT_MILLIS)
	        .setSocketTimeout(TCP_TIMEOUT_MILLIS);

	HttpClientBuilder clientBuilder = HttpClients.custom().setConnectionManager(cm);
	
    if (dadesConnexio.getProxy()!=null) {
		Map<String, String> proxyInfo = dadesConnexio.getProxy();
		String proxy_server = proxyInfo.get("serverName");
		String proxy_port = proxyInfo.get("serverPort");
		HttpHost proxy = new HttpHost(proxy_server, Integer.parseInt(proxy_port));
		requestBuilder.setProxy(proxy);
		if (proxyInfo.containsKey("username")) {
			CredentialsProvider credsProvider = new BasicCredentialsProvider();
			credsProvider.setCredentials(new AuthScope(proxy_server, Integer.parseInt(proxy_port)),
					new UsernamePasswordCredentials(proxyInfo.get("username"), proxyInfo.get("password")));
			clientBuilder = clientBuilder.setDefaultCredentialsProvider(credsProvider);
		}
		log.info(" Usamos el proxy: " + proxy_server + ":" + proxy_port);
	}

	RequestConfig requestConfig = requestBuilder.build();
	CloseableHttpClient httpClient = clientBuilder.build();
	
    HttpUriRequest request = RequestBuilder
    		.get().setUri(url).setConfig(requestConfig).build();

    log.debug("-->escribirArchivoTemporalUrl");
    
    CloseableHttpResponse response = httpClient.execute(request);
 
    byte[] res=null;
    try {

        final int status = response.getStatusLine().getStatusCode();

        if (status < 200 || status >= 300) {
            throw new ClientProtocolException("Unexpected response status: " + status);
        }

        final HttpEntity entity = response.getEntity();

        log.debug("AOC-Resposta rebuda. fitxer:", Boolean.toString(fitxer != null));
		// With a target file, the body is streamed to it and null is returned; otherwise the byte
		// array is the result.
		if (fitxer != null) {
			SignaUtils.escribirArchivo(log, entity.getContent(), fitxer);
		}
		else {// carrega tot el contingut en memòria
			res=SignaUtils.streamToArrayBytes(entity.getContent());
		}

        // Draining the entity after the copy lets the pooled connection be reused.
        EntityUtils.consume(entity);
    }finally {
        response.close();
    }   

    return res;
}

// GETs urlString with the Authorization, Origin and Date values set as headers exactly as given.
// It uses the same timeout, proxy and status handling as the other calls, and returns the body
// decoded as UTF-8.
public String cridaAOCambAuthoritzation(String urlString,String domini, String date,DadesConnexioAoc dadesConnexio,String auth,boolean desconnecta) throws IOException  {

	    String result;
	    RequestConfig.Builder requestBuilder = RequestConfig.custom()
		        .setConnectTimeout(TCP_TIMEOUT_MILLIS)
		        .setSocketTimeout(TCP_TIMEOUT_MILLIS);

		HttpClientBuilder clientBuilder = HttpClients.custom().setConnectionManager(cm);
	    if (dadesConnexio.getProxy()!=null) {
			Map<String, String> proxyInfo = dadesConnexio.getProxy();
			String proxy_server = proxyInfo.get("serverName");
			String proxy_port = proxyInfo.get("serverPort");
			HttpHost proxy = new HttpHost(proxy_server, Integer.parseInt(proxy_port));
			requestBuilder.setProxy(proxy);
			if (proxyInfo.containsKey("username")) {
				CredentialsProvider credsProvider = new BasicCredentialsProvider();
				credsProvider.setCredentials(new AuthScope(proxy_server, Integer.parseInt(proxy_port)),
						new UsernamePasswordCredentials(proxyInfo.get("username"), proxyInfo.get("password")));
				clientBuilder = clientBuilder.setDefaultCredentialsProvider(credsProvider);
			}
			log.info(" Usamos el proxy: " + proxy_server + ":" + proxy_port);
		}

		RequestConfig requestConfig = requestBuilder.build();
		
	    HttpUriRequest request = RequestBuilder
	    		.get().setUri(urlString).setHeader("Authorization", auth)
	    		.setHeader("Origin", domini)
	    		.setHeader("Date", date).setConfig(requestConfig).build();
	    log.debug("-->cridaAOCambAuthoritzation");

	    // Here the client is built after the request; the order does not matter, because the
	    // request already carries its own config.
	    CloseableHttpClient httpClient = clientBuilder.build();
		
        CloseableHttpResponse response = httpClient.execute(request);
	    
		try {

			final int status = response.getStatusLine().getStatusCode();

			// Non-2xx statuses throw before the body is read, and the finally block still closes
			// the response.
			if (status < 200 || status >= 300) {
				throw new ClientProtocolException("Unexpected response status: " + status);
			}

			final HttpEntity entity = response.getEntity();

			result = SignaUtils.convertStreamToString(entity.getContent(), ENCODING_UTF_8);

			EntityUtils.consume(entity);
			
	    } finally {
			response.close();	
	    }
		log.debug("<--cridaAOCambAuthoritzation");
		return result;

	}

}
