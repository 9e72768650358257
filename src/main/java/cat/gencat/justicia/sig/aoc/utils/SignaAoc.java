package cat.gencat.justicia.sig.aoc.utils;

import cat.gencat.justicia.common.util.JusticiaBusinessException;
import cat.gencat.justicia.common.util.JusticiaSystemException;
import cat.gencat.justicia.sig.aoc.compat.ILogUtil;
import cat.gencat.justicia.sig.aoc.compat.LogUtilEjcat;
import cat.gencat.justicia.sig.aoc.compat.ServeiException;
import cat.gencat.justicia.sig.aoc.connection.ApacheHttpConnection;
import cat.gencat.justicia.sig.aoc.connection.IHttpConnection;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Map;

import org.json.simple.parser.ParseException;

/**
 * Classe per a signar documents a l'AOC.
 * Tradueix les excepcions de la implementació compatible a excepcions de Justícia.
 */

public class SignaAoc extends SignaAocCompatible{

	/**
	 * This constructor uses the Apache-based connection, with its own LogUtilEjcat instance
	 * separate from the one given to this class.
	 */
	public SignaAoc() {
		this(new LogUtilEjcat(), new ApacheHttpConnection(new LogUtilEjcat()));
	}
	
	/**
	 * Constructor
	 * 
	 * @param log Implementació del log
	 * @param conn Implementació de la connexió http
	 */
	public SignaAoc (ILogUtil log, IHttpConnection conn) {
		super (log, conn);
	}
	
	
    /**
     * 
     * Composta. 
	 * 
	 * @param dadesConnexio Dades connexió a l'aoc
	 * @param host IP maquina orígen
     * @param jsonStringIn Missatge a enviar
     * @return iniciaAOCCompostaCompatible
     * @throws JusticiaSystemException 
     * @throws JusticiaBusinessException 
     */
	public String iniciaAOCComposta (DadesConnexioAoc dadesConnexio, String host, String jsonStringIn) throws JusticiaSystemException, JusticiaBusinessException{
		// Parse, I/O and security failures become system exceptions. A ServeiException without a
		// cause is a business error, while one with a cause is a system error. Both use code "2"
		// and keep the log and data messages.
		try {
			return super.iniciaAOCCompostaCompatible(dadesConnexio, host, jsonStringIn);
		} catch (ParseException e) {
			throw new JusticiaSystemException(e);
		} catch (IOException e) {
			throw new JusticiaSystemException(e);
		} catch (GeneralSecurityException e) {
			throw new JusticiaSystemException(e);
		} catch (ServeiException e) {
			if (e.getCause() == null) {
				throw new JusticiaBusinessException (e.getMessage(), "2", e.getLogMessage(), e.getDadesMessage());
			} else {
				throw new JusticiaSystemException (e, e.getMessage(), "2", e.getLogMessage(), e.getDadesMessage());
			}
		}
	}
	
	
    /**
     * Realitza la crida d'inici de procés a l'AOC.
	 * 
     * @param host IP maquina orígen
	 * @param dadesConnexio Dades connexió a l'aoc
     * @return Resposta de l'AOC
     */
	public String peticioAOCInitProcess (DadesConnexioAoc dadesConnexio, String host) throws JusticiaSystemException, JusticiaBusinessException {
		// This call uses the same mapping as iniciaAOCComposta, except that there is no parse step
		// to translate.
		try {
			return super.peticioAOCInitProcessCompatible(dadesConnexio, host);
		} catch (GeneralSecurityException e) {
			throw new JusticiaSystemException(e);
		} catch (IOException e) {
			throw new JusticiaSystemException(e);
		} catch (ServeiException e) {
			if (e.getCause() == null) {
				throw new JusticiaBusinessException (e.getMessage(), "2", e.getLogMessage(), e.getDadesMessage());
			} else {
				throw new JusticiaSystemException (e, e.getMessage(), "2", e.getLogMessage(), e.getDadesMessage());
			}
		}
	}

    /**
	 * 
     * @param dadesConnexio Dades connexió a l'aoc
     * @param host IP maquina orígen
     * @param token Token distribució
     * @return Retorna les signatures en bytes
     * @throws JusticiaBusinessException
     * @throws JusticiaSystemException 
     */
		public Map <String, byte[]> peticioAOCObteSignaturaBytes (DadesConnexioAoc dadesConnexio, String host, String token) throws JusticiaSystemException, JusticiaBusinessException {
			// There is no ServeiException branch here, so this call has no business-error path.
			// Security and I/O failures become system exceptions.
			try {
				return super.peticioAOCObteSignaturaBytesCompatible(dadesConnexio, host, token);
			} catch (GeneralSecurityException e) {
				throw new JusticiaSystemException(e);
			} catch (IOException e) {
				throw new JusticiaSystemException(e);
			}
	}
	
	/**
	 * 
     * @param dadesConnexio Dades connexió a l'aoc
     * @param host IP maquina orígen
     * @param directoriTemp Directori temporal
     * @param token Token distribució
     * @return Retorna les signatures com a fitxers
     * @throws JusticiaSystemException 
     * @throws JusticiaBusinessException 
     */
	public Map <String, File> peticioAOCObteSignaturaFile (DadesConnexioAoc dadesConnexio, String host, String directoriTemp, String token) throws JusticiaSystemException, JusticiaBusinessException {
		// This call translates exceptions the same way as peticioAOCObteSignaturaBytes. Only the
		// return type differs: files in directoriTemp instead of byte arrays.
		try {
			return super.peticioAOCObteSignaturaFileCompatible(dadesConnexio, host, directoriTemp, token);
		} catch (GeneralSecurityException e) {
			throw new JusticiaSystemException(e);
		} catch (IOException e) {
			throw new JusticiaSystemException(e);
		}
	}
}
