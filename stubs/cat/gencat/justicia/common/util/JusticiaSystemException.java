package cat.gencat.justicia.common.util;

/**
 * Stand-in de l'excepció de sistema del framework comú de Justícia (no disponible fora de la Generalitat):
 * només els constructors que crida SignaAoc i els detalls que llegeix LogUtilEjcat.
 */
public class JusticiaSystemException extends Exception {

	private static final long serialVersionUID = 1L;

	private ExceptionDetails exceptionDetails;

	public JusticiaSystemException(Throwable cause) {
		super(cause);
	}

	public JusticiaSystemException(Throwable cause, String key, String codi, String logMessage, Object[] dadesMessage) {
		super(key, cause);
		exceptionDetails = new ExceptionDetails(codi, logMessage, dadesMessage);
	}

	public ExceptionDetails getExceptionDetails() {
		return exceptionDetails;
	}
}
