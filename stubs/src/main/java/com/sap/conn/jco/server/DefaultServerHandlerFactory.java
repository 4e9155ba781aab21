// Stand-in for SAP JCo: ready-made call handler factories.
package com.sap.conn.jco.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds {@link FunctionHandlerFactory}, which gives a handler by function name.
 */
public final class DefaultServerHandlerFactory {

	private DefaultServerHandlerFactory() {
	}

	/**
	 * Gives the handler registered for the function name.
	 */
	public static class FunctionHandlerFactory implements JCoServerFunctionHandlerFactory {

		/** the handlers by function name */
		private final Map<String, JCoServerFunctionHandler> handlers = new ConcurrentHashMap<>();

		public void registerHandler(final String functionName, final JCoServerFunctionHandler handler) {
			handlers.put(functionName, handler);
		}

		@Override
		public JCoServerFunctionHandler getCallHandler(final JCoServerContext serverContext, final String functionName) {
			return handlers.get(functionName);
		}
	}
}
