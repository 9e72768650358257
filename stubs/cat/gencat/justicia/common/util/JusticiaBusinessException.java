package cat.gencat.justicia.common.util;

/**
 * Stand-in de l'excepció de negoci del framework comú de Justícia (no disponible fora de la Generalitat):
 * només el constructor que crida SignaAoc i els detalls que llegeix LogUtilEjcat.
 */
public class JusticiaBusinessException extends Exception {

	private static final long serialVersionUID = 1L;

	private ExceptionDetails exceptionDetails;

	public JusticiaBusinessException(String key, String codi, String logMessage, Object[] dadesMessage) {
		super(key);
		exceptionDetails = new ExceptionDetails(codi, logMessage, dadesMessage);
	}

	public ExceptionDetails getExceptionDetails() {
		return exceptionDetails;
	}
}
