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
		Level FINE = Level.FINE; // System.Logger.Level.DEBUG
		if (log.isLoggable(FINE)) {
			log.log(FINE, toString(strings));
		}
	}

	@Override
	public void info(Object... strings) {
		Level INFO = Level.INFO; // System.Logger.Level.INFO
		if (log.isLoggable(INFO)) {
			log.log(INFO, toString(strings));
		}
	}

	@Override
	public void error(Object... strings) {
		Level SEVERE = Level.SEVERE; // System.Logger.Level.ERROR;
		if (log.isLoggable(SEVERE)) {
			log.log(SEVERE, toString(strings));
		}
	}

	@Override
	public void fatal(Object... strings) {
		Level SEVERE = Level.SEVERE; // System.Logger.Level.ERROR;
		if (log.isLoggable(SEVERE)) {
			log.log(SEVERE, toString(strings));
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

	protected static StringBuilder toString2(Object object) {
		StringBuilder sb = new StringBuilder();
		if (object == null) {
			sb.append("null");
		} else if (object instanceof Throwable) {
			Throwable o2 = (Throwable) object;
			StringWriter stringWriter = new StringWriter();
			o2.printStackTrace(new PrintWriter(stringWriter));
			sb.append(stringWriter.getBuffer());
		} else if (object instanceof Map.Entry) {
			Map.Entry o2 = (Map.Entry) object;
			sb.append(toString2(o2.getKey()));
			sb.append(':');
			sb.append(toString2(o2.getValue()));
		} else if (object instanceof byte[]) {
			byte[] o2 = (byte[]) object;
			sb.append(Arrays.toString(o2));
		} else if (object instanceof Object[]) {
			Object[] o2 = (Object[]) object;
			sb.append('[');
			for (int i = 0; i < o2.length; i++) {
				if (i > 0) {
					sb.append(", ");
				}
				sb.append(toString2(o2[i]));
			}
			sb.append(']');
		} else if (object instanceof Map) {
			Map o2 = (Map) object;
			sb.append('{');
			Iterator iter = o2.entrySet().iterator();
			if (iter.hasNext()) {
				sb.append(toString2(iter.next()));
				while (iter.hasNext()) {
					sb.append(", ");
					sb.append(toString2(iter.next()));
				}
			}
			sb.append('}');
		} else if (object instanceof Collection) {
			Collection o2 = (Collection) object;
			sb.append('(');
			Iterator iter = o2.iterator();
			if (iter.hasNext()) {
				sb.append(toString2(iter.next()));
				while (iter.hasNext()) {
					sb.append(", ");
					sb.append(toString2(iter.next()));
				}
			}
			sb.append(')');
		} else if (object instanceof Enumeration) {
			Enumeration o2 = (Enumeration) object;
			sb.append('(');
			if (o2.hasMoreElements()) {
				sb.append(toString2(o2.nextElement()));
				while (o2.hasMoreElements()) {
					sb.append(", ");
					sb.append(toString2(o2.nextElement()));
				}
			}
			sb.append(')');
		} else if (object instanceof StringWriter) {
			StringWriter o2 = (StringWriter) object;
			sb.append(o2.getBuffer());
		} else {
			sb.append(object.toString());
		}
		return sb;
	}
}
