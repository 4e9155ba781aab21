// Stand-in for SAP JCo: global settings (middleware properties, trace).
package com.sap.conn.jco;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Global JCo settings, kept so they can be read back.
 */
public final class JCo {

	/** the middleware properties */
	private static final Map<String, String> MIDDLEWARE_PROPERTIES = new ConcurrentHashMap<>();
	/** the trace level */
	private static volatile int traceLevel;
	/** the trace path */
	private static volatile String tracePath;

	private JCo() {
	}

	public static void setMiddlewareProperty(final String key, final String value) {
		if (value == null) {
			MIDDLEWARE_PROPERTIES.remove(key);
		} else {
			MIDDLEWARE_PROPERTIES.put(key, value);
		}
	}

	public static String getMiddlewareProperty(final String key) {
		return MIDDLEWARE_PROPERTIES.get(key);
	}

	public static void setTrace(final int level, final String path) {
		traceLevel = level;
		tracePath = path;
	}

	public static int getTraceLevel() {
		return traceLevel;
	}

	public static String getTracePath() {
		return tracePath;
	}
}
