/*
 * Routes log calls to the static LogUtil methods, passing itself as the source object. For fatal
 * and printaException it first looks up the target method by reflection and falls back when that
 * method is not present at runtime. A missing fatal becomes an error entry. A missing
 * printaException is replaced by the local printaExceptionInternal.
 */
package cat.gencat.justicia.sig.aoc.compat;

import cat.gencat.justicia.common.util.JusticiaBusinessException;
import cat.gencat.justicia.common.util.JusticiaSystemException;

import es.tsystems.common.model.util.LogUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Mètodes de log amb LogUtil.
 */
public class LogUtilEjcat implements ILogUtil {

	@Override
	public void debug(Object... strings) {
		LogUtil.debug(this, strings);
	}

	@Override
	public void info(Object... strings) {
		LogUtil.info(this, strings);
	}

	@Override
	public void error(Object... strings) {
		LogUtil.error(this, strings);
	}

	@Override
	public void fatal(Object... strings) {
        try {
			// getMethod throws NoSuchMethodException when LogUtil has no fatal(Object, Object[]),
			// and the catch then sends the same message to error instead.
			LogUtil.class.getMethod("fatal", Object.class, Object[].class);
	        LogUtil.fatal(this, strings);
		} catch (NoSuchMethodException e) {		
			LogUtil.error(this, strings);
		}
	}

	@Override
	public void printaException(Throwable e) {
		try {
			LogUtil.class.getMethod("printaException", Throwable.class);
			LogUtil.printaException(e);
		} catch (NoSuchMethodException nme) {	
			printaExceptionInternal(e);
		}	
	}
	
	/**
	 * First logs the missatge property of a JusticiaSystemException or JusticiaBusinessException,
	 * followed by a newline, then writes one entry that describes the cause chain. For example, a
	 * business exception wrapping an SQLException gives the business class name with its top three
	 * frames, followed by the full SQLException stack trace. A null argument logs nothing.
	 */
	private void printaExceptionInternal(Throwable e) {
		StringBuilder strBuilder = new StringBuilder();
		Throwable causa = e;
		if (e instanceof JusticiaSystemException
				&& ((JusticiaSystemException) e).getExceptionDetails() != null
				&& ((JusticiaSystemException) e).getExceptionDetails()
						.getProperties() != null
				&& ((JusticiaSystemException) e).getExceptionDetails()
						.getProperties().get("missatge") != null) {
			LogUtil.error(null,
					((String) ((JusticiaSystemException) e)
							.getExceptionDetails().getProperties().get(
									"missatge"))
							+ "\n");
		}
		if (e instanceof JusticiaBusinessException
				&& ((JusticiaBusinessException) e).getExceptionDetails() != null
				&& ((JusticiaBusinessException) e).getExceptionDetails()
						.getProperties() != null
				&& ((JusticiaBusinessException) e).getExceptionDetails()
						.getProperties().get("missatge") != null) {

			LogUtil.error(null,
					((String) ((JusticiaBusinessException) e)
							.getExceptionDetails().getProperties().get(
									"missatge"))
							+ "\n");
		}
		boolean origen = false;
		// Each Justicia exception in the chain contributes only its class and its first three
		// frames. The walk stops at the first cause of any other type, or at null.
		while (!origen) {
			if (causa instanceof JusticiaSystemException
					|| causa instanceof JusticiaBusinessException) {
				strBuilder.append(causa.getClass().toString()).append('\n');
				for (int i = 0; i < 3; i++) {
					strBuilder.append("        at ").append(
							causa.getStackTrace()[i].toString()).append('\n');
				}
				causa = causa.getCause();
			} else {
				origen = true;
			}
		}
		if (causa != null) {
			Writer result = new StringWriter();
			PrintWriter printWriter = new PrintWriter(result);
			causa.printStackTrace(printWriter);
			strBuilder.append(result.toString());
		}
		if (strBuilder.length() > 0) {
			LogUtil.error(null, strBuilder.toString());
		}
	}

}
