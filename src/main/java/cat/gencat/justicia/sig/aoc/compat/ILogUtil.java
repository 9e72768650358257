/*
 * Logging contract with four severity levels taking varargs message parts, plus one method for
 * logging a throwable.
 */
package cat.gencat.justicia.sig.aoc.compat;

public interface ILogUtil {
	void debug(Object... strings);
	void info(Object... strings);
	void error(Object... strings);
	void fatal(Object... strings);
	void printaException(Throwable e);
}
