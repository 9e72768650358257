package es.tsystems.common.model.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in del LogUtil estàtic del framework eJCAT (no disponible fora de la Generalitat):
 * només els mètodes que crida LogUtilEjcat, escrivint de debò amb java.util.logging,
 * al logger de la classe d'origen (o "LogUtil" si l'origen és null).
 */
public class LogUtil {

	public static void debug(Object origen, Object... missatges) {
		log(Level.FINE, origen, missatges);
	}

	public static void info(Object origen, Object... missatges) {
		log(Level.INFO, origen, missatges);
	}

	public static void error(Object origen, Object... missatges) {
		log(Level.SEVERE, origen, missatges);
	}

	public static void fatal(Object origen, Object... missatges) {
		log(Level.SEVERE, origen, missatges);
	}

	public static void printaException(Throwable e) {
		Logger.getLogger(LogUtil.class.getName()).log(Level.SEVERE, e.toString(), e);
	}

	private static void log(Level nivell, Object origen, Object... missatges) {
		Logger logger = Logger.getLogger(origen == null ? LogUtil.class.getName() : origen.getClass().getName());
		if (logger.isLoggable(nivell)) {
			StringBuilder sb = new StringBuilder();
			for (Object missatge : missatges) {
				sb.append(missatge);
			}
			logger.log(nivell, sb.toString());
		}
	}
}
