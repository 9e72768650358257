/*
 * Checked exception whose message holds a key, with an optional separate log message and an array
 * of data values for that message. The two extra fields are set only by the key-based constructors
 * and stay null otherwise.
 */
package cat.gencat.justicia.sig.aoc.compat;

public class ServeiException extends Exception {
	private String logMessage;
	private Object[] dadesMessage;
	
	private static final long serialVersionUID = 1L;

	public ServeiException() {
		super();
	}

	public ServeiException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public ServeiException(String message, Throwable cause) {
		super(message, cause);
	}

	public ServeiException(String message) {
		super(message);
	}

	public ServeiException(Throwable cause) {
		super(cause);
	}
	
	public ServeiException(Throwable cause, String key, String logMessage, Object[] dadesMessage) {
		super(key,cause);
		this.logMessage=logMessage;
		// The array reference is kept as passed and returned as is by getDadesMessage, so later
		// changes by the caller show through.
		this.dadesMessage=dadesMessage;
	}

	public ServeiException(String key, String logMessage, Object[] dadesMessage) {
		super(key);
		this.logMessage=logMessage;
		this.dadesMessage=dadesMessage;
	}

	public String getLogMessage() {
		return logMessage;
	}

	public Object[] getDadesMessage() {
		return dadesMessage;
	}
}
