/*
 * Provides one shared named logger and turns a throwable's printed stack trace into a string, for
 * messages that need the full trace as text.
 */
package com.talrazo.cassandra.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Logger;

public class LoggerUtil {

	public static final Logger cassandraLogger = Logger.getLogger("com.talrazo.cassandra");

	public static String getStackTrace(Throwable throwable) {
		StringWriter trace = new StringWriter();
		throwable.printStackTrace(new PrintWriter(trace));
		return trace.toString();
	}
}
