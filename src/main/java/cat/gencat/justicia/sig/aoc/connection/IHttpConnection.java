/*
 * HTTP operations the signing code needs against the AOC service: posting the start-of-signature
 * JSON, downloading a URL to a file or to memory, and a GET carrying caller-supplied Authorization
 * and Date headers.
 */
package cat.gencat.justicia.sig.aoc.connection;

import cat.gencat.justicia.sig.aoc.utils.DadesConnexioAoc;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

public interface IHttpConnection {
	public String peticioAOCStartProcess(DadesConnexioAoc dadesConnexio, String host, String jsonString) throws MalformedURLException, IOException;
	public byte[] escribirArchivoTemporalUrl(DadesConnexioAoc dadesConnexio,String url,File fitxer) throws MalformedURLException, IOException;
	public String cridaAOCambAuthoritzation(String urlString,String domini, String date,DadesConnexioAoc dadesConnexio,String auth,boolean desconnecta) throws MalformedURLException, IOException;
	
}
