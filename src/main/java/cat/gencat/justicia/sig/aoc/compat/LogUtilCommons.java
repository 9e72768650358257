/*
 * Sends log messages through Apache Commons Logging, under a logger named after the runtime class.
 * Each message part is rendered by the shared formatter in LogUtilJava, and the parts are
 * concatenated into one entry.
 */
package cat.gencat.justicia.sig.aoc.compat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogUtilCommons implements ILogUtil {
	private Log log = LogFactory.getLog(getClass());

	@Override
	public void debug(Object... messages) {
		// The guard skips rendering the parts, which may include whole stack traces, when debug
		// output is off; error and fatal have no such guard.
		if (log.isDebugEnabled()) {
			log.debug(toString(messages));
		}			
	}

	@Override
	public void info(Object... messages) {
		if (log.isInfoEnabled()) {
			log.info(toString(messages));
		}			
	}

	@Override
	public void error(Object... messages) {
		log.error(toString(messages));
	}

	@Override
	public void fatal(Object... messages) {
		log.fatal(toString(messages));
	}

	public final String toString(Object... objects) {
		StringBuilder sb = new StringBuilder();
		for (Object object : objects) {
			sb.append(LogUtilJava.toString2(object));
		}
		return sb.toString();
	}

	@Override
	public void printaException(Throwable exception) {
        error(exception);
	}
}
