/*
 * Logs through java.util.logging under the runtime class's canonical name, mapping debug to FINE,
 * info to INFO, and both error and fatal to SEVERE. Its static toString and toString2 also render
 * the message parts for the Commons and Log4J adapters. The parts are concatenated with no
 * separator, so toString("id=", 5) yields "id=5".
 */
package cat.gencat.justicia.sig.aoc.compat;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogUtilJava implements ILogUtil {
	private Logger log = Logger.getLogger(getClass().getCanonicalName());

	@Override
	public void debug(Object... strings) {
		// Checking isLoggable first avoids rendering the parts when FINE is disabled.
		if (log.isLoggable(Level.FINE)) { // System.Logger.Level.DEBUG
			log.log(Level.FINE, toString(strings));
		}
	}

	@Override
	public void info(Object... strings) {
		if (log.isLoggable(Level.INFO)) { // System.Logger.Level.INFO
			log.log(Level.INFO, toString(strings));
		}
	}

	@Override
	public void error(Object... strings) {
		if (log.isLoggable(Level.SEVERE)) { // System.Logger.Level.ERROR;
			log.log(Level.SEVERE, toString(strings));
		}
	}

	@Override
	public void fatal(Object... strings) {
		if (log.isLoggable(Level.SEVERE)) { // System.Logger.Level.ERROR;
			log.log(Level.SEVERE, toString(strings));
		}
	}

	@Override
	public void printaException(Throwable exception) {
		error(exception);
	}	

	public static final String toString(Object... objects) {
		StringBuilder sb = new StringBuilder();
		for (Object object : objects) {
			sb.append(toString2(object));
		}
		return sb.toString();
	}

	/**
	 * Renders one value recursively: null as null, throwables as their full stack trace, and map
	 * entries as key:value. Byte arrays go through Arrays.toString, object arrays appear in square
	 * brackets, maps in braces, and collections and enumerations in parentheses, with a comma and
	 * space between elements. For example, a map holding a mapped to the list [1, 2] renders as
	 * {a:(1, 2)}.
	 */
	protected static StringBuilder toString2(Object object) {
		StringBuilder sb = new StringBuilder();
		if (object == null) {
			sb.append("null");
		} else if (object instanceof Throwable) {
			StringWriter stringWriter = new StringWriter();
			((Throwable) object).printStackTrace(new PrintWriter(stringWriter));
			sb.append(stringWriter.getBuffer());
		} else if (object instanceof Map.Entry) {
			Map.Entry entry = (Map.Entry) object;
			sb.append(toString2(entry.getKey()));
			sb.append(':');
			sb.append(toString2(entry.getValue()));
		} else if (object instanceof byte[]) {
			sb.append(Arrays.toString((byte[]) object));
		} else if (object instanceof Object[]) {
			Object[] array = (Object[]) object;
			sb.append('[');
			for (int i = 0; i < array.length; i++) {
				if (i > 0) {
					sb.append(", ");
				}
				sb.append(toString2(array[i]));
			}
			sb.append(']');
		} else if (object instanceof Map) {
			sb.append('{');
			// Only the first element is appended without a leading separator, so an empty map
			// gives {}.
			Iterator iter = ((Map) object).entrySet().iterator();
			if (iter.hasNext()) {
				sb.append(toString2(iter.next()));
				while (iter.hasNext()) {
					sb.append(", ");
					sb.append(toString2(iter.next()));
				}
			}
			sb.append('}');
		} else if (object instanceof Collection) {
			sb.append('(');
			Iterator iter = ((Collection) object).iterator();
			if (iter.hasNext()) {
				sb.append(toString2(iter.next()));
				while (iter.hasNext()) {
					sb.append(", ");
					sb.append(toString2(iter.next()));
				}
			}
			sb.append(')');
		} else if (object instanceof Enumeration) {
			// Rendering consumes the enumeration, so the caller cannot iterate it again after
			// logging it.
			Enumeration enumeration = (Enumeration) object;
			sb.append('(');
			if (enumeration.hasMoreElements()) {
				sb.append(toString2(enumeration.nextElement()));
				while (enumeration.hasMoreElements()) {
					sb.append(", ");
					sb.append(toString2(enumeration.nextElement()));
				}
			}
			sb.append(')');
		} else if (object instanceof StringWriter) {
			sb.append(((StringWriter) object).getBuffer());
		} else {
			sb.append(object.toString());
		}
		return sb;
	}
}
