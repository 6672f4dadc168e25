// Stand-in for the maker's logging library: hands out loggers.
package org.ow2.util.log;

public class LogFactory {

	public static Log getLog(Class<?> type) { return new Log() {}; }
}
