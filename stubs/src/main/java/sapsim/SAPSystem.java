// Stand-in for an SAP system: the host that JCo destinations (and JCo servers) of the JCo stand-in reach, in the same JVM.
package sapsim;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.server.JCoServerFunctionHandler;
import com.sap.conn.jco.server.JCoServerFunctionHandlerFactory;
import com.sap.conn.jco.server.JCoServerState;
import com.sap.conn.jco.server.JCoServerTIDHandler;

/**
 * A stand-in for an SAP system: the host that JCo destinations reach, in the same JVM. Whoever plays SAP (a test,
 * the README example) creates it under a host name, defines function modules with a handler that computes the
 * answer from the call's inputs, and may call JCo servers registered at it.
 *
 * <pre>
 * SAPSystem sap = new SAPSystem("sap.test");      // registers the host (replacing an earlier system of that name)
 * sap.logon("USER", "secret").language("EN").partner("sap.test", "750");   // all optional
 * Properties props = sap.clientProperties();       // jco.client.ashost/sysnr/client/user/passwd/lang for this host
 *
 * sap.recordType("BAPIRET2").field("TYPE", JCoMetaData.TYPE_CHAR, 1).field("MESSAGE", JCoMetaData.TYPE_CHAR, 220);
 * sap.function("RFC_READ_TABLE")                   // metadata is optional: undeclared parameters, structures,
 *    .importing("QUERY_TABLE", JCoMetaData.TYPE_CHAR, 30).description("table")   // tables and fields are
 *    .importing("ROWCOUNT", JCoMetaData.TYPE_INT, 10).optional("0")              // created on first use
 *    .exporting("RETURN", "BAPIRET2")              // export structure of a record type
 *    .tables("DATA", "TAB512")                     // table parameter of a line type
 *    .parameter('E', "ET_LIST", JCoMetaData.TYPE_TABLE, 0, "BAPIRET2")   // any kind, e.g. an export table
 *    .handler(f -> {
 *        String table = f.getImportParameterList().getString("QUERY_TABLE");
 *        if (!known(table)) throw SAPSystem.abapException("TABLE_NOT_AVAILABLE", "no table " + table);
 *        JCoTable data = f.getTableParameterList().getTable("DATA");
 *        data.appendRow(); data.setValue("WA", "...");
 *    });
 * </pre>
 *
 * <ul>
 * <li>Destinations reach the system whose host is their {@code jco.client.ashost}; an unknown host throws
 * JCoException group 102 (communication). When {@link #logon(String, String)} was set, user (case-insensitive) and
 * password are checked by getRepository, ping, getAttributes and execute: wrong ones throw group 103.</li>
 * <li>{@code JCoRepository.getFunction} gives a new function of a defined module (null for an undefined one);
 * {@code getFunctionInterface} the declared parameters (group 123 when undefined); {@code getRecordMetaData} a
 * record type of {@link #recordType(String)}.</li>
 * <li>{@code execute} copies imports, changing values and tables to a new function, runs the handler on it (on the
 * caller's thread) and copies exports, changing values and tables back (tables go both ways, as in SAP). A handler throws
 * {@link #abapException(String, String)} for an ABAP exception (group 101, with key), {@link #abapMessage} for an
 * ABAP message (group 104, with class, type, number), or any JCoException; a RuntimeException becomes group 104.
 * {@link #session()} is a map kept between calls of one thread on one destination inside
 * {@code JCoContext.begin/end}, fresh for each call otherwise.</li>
 * <li>A JCo server whose {@code jco.server.gwhost} names the system registers at start under its program id
 * (create the system first; a server started without one stays STARTED).
 * {@link #callServer(String, String, String, Consumer)} builds the function from the definition (or an undeclared
 * one), lets the caller fill it, then on a new thread passes it to the server: TID handler checkTID, the handler from
 * the server's call handler factory, commit and confirmTID, or rollback on failure. The returned future completes
 * with the function (exports filled by the handler) or the failure.</li>
 * <li>Fields convert values: CHAR is cut to the declared length and right-trimmed (getCharArray pads to
 * the length; declare record types where callers need fixed widths), NUM digits, DATE and TIME
 * take a Date, "yyyy-MM-dd"/"yyyyMMdd", "HH:mm:ss"/"HHmmss" and give "yyyy-MM-dd"/"HH:mm:ss" (getString, null when
 * initial) or "0000-00-00"/"00:00:00" (toXML when initial); INT, BCD, FLOAT parse text; XSTRING takes byte[] or hex.
 * Text that does not convert throws JCoRuntimeException.</li>
 * <li>{@link #reset()} drops definitions, servers and sessions; {@link #shutdown()} removes the host;
 * {@link #shutdownAll()} removes every host.</li>
 * </ul>
 */
public final class SAPSystem {

	/** the systems by host */
	private static final Map<String, SAPSystem> SYSTEMS = new ConcurrentHashMap<>();
	/** the stateful sessions of the current thread by destination name */
	private static final ThreadLocal<Map<String, Map<String, Object>>> STATEFUL = ThreadLocal.withInitial(HashMap::new);
	/** the session of the call running on the current thread */
	private static final ThreadLocal<Map<String, Object>> CURRENT = new ThreadLocal<>();

	/** the host */
	final String host;
	/** the user (null: any) */
	private volatile String user;
	/** the password */
	private volatile String password;
	/** the logon language */
	volatile String language = "EN";
	/** the partner host */
	volatile String partnerHost;
	/** the partner release */
	volatile String release = "750";
	/** the function modules by name */
	private final Map<String, FunctionModule> modules = new ConcurrentHashMap<>();
	/** the record types by name */
	private final Map<String, RecordMeta> recordTypes = new ConcurrentHashMap<>();
	/** the registered servers by program id */
	private final Map<String, Server> servers = new ConcurrentHashMap<>();

	/** creates the system of a host and registers it, replacing an earlier one */
	public SAPSystem(final String host) {
		this.host = host;
		this.partnerHost = host;
		SYSTEMS.put(key(host), this);
	}

	private static String key(final String host) {
		return host.trim().toLowerCase(Locale.ROOT);
	}

	/** the system of a host, null when there is none */
	public static SAPSystem get(final String host) {
		return host == null ? null : SYSTEMS.get(key(host));
	}

	static SAPSystem reach(final String host) throws JCoException {
		final SAPSystem system = get(host);
		if (system == null) {
			throw new JCoException(JCoException.JCO_ERROR_COMMUNICATION, "Connect to SAP gateway failed: partner '" + host
					+ "' not reached (connection refused)");
		}
		return system;
	}

	/** sets the user and password that logons must give */
	public SAPSystem logon(final String newUser, final String newPassword) {
		this.user = newUser;
		this.password = newPassword;
		return this;
	}

	/** sets the logon language */
	public SAPSystem language(final String newLanguage) {
		this.language = newLanguage;
		return this;
	}

	/** sets the partner host and release that connection attributes tell */
	public SAPSystem partner(final String newPartnerHost, final String newRelease) {
		this.partnerHost = newPartnerHost;
		this.release = newRelease;
		return this;
	}

	/** destination properties reaching this system with its user, password and language */
	public Properties clientProperties() {
		final Properties properties = new Properties();
		properties.setProperty("jco.client.ashost", host);
		properties.setProperty("jco.client.sysnr", "00");
		properties.setProperty("jco.client.client", "100");
		properties.setProperty("jco.client.user", user == null ? "TEST" : user);
		properties.setProperty("jco.client.passwd", password == null ? "test" : password);
		properties.setProperty("jco.client.lang", language);
		return properties;
	}

	void checkLogon(final String logonUser, final String logonPassword) throws JCoException {
		if (user != null && (!user.equalsIgnoreCase(logonUser) || !password.equals(logonPassword))) {
			throw new JCoException(JCoException.JCO_ERROR_LOGON_FAILURE, "LOGON_FAILURE",
					"Name or password is incorrect (repeat logon)");
		}
	}

	/** defines (or redefines) a function module; declare its parameters and handler on the result */
	public FunctionModule function(final String name) {
		final FunctionModule module = new FunctionModule(name);
		modules.put(name, module);
		return module;
	}

	/** defines (or redefines) a record type; declare its fields on the result */
	public RecordMeta recordType(final String name) {
		final RecordMeta type = new RecordMeta(name);
		recordTypes.put(name, type);
		return type;
	}

	FunctionModule module(final String name) {
		return name == null ? null : modules.get(name);
	}

	RecordMeta recordMeta(final String name) {
		return name == null ? null : recordTypes.get(name);
	}

	/** an ABAP exception raised by a function module (group 101) */
	public static JCoException abapException(final String key, final String message) {
		return new JCoException(JCoException.JCO_ERROR_ABAP_EXCEPTION, key, message);
	}

	/** an ABAP message raised by a function module (group 104) */
	public static JCoException abapMessage(final String messageClass, final char type, final String number,
			final String text) {
		return new JCoException(JCoException.JCO_ERROR_SYSTEM_FAILURE, "RFC_ERROR_SYSTEM_FAILURE", text, messageClass,
				type, number);
	}

	/** the session of the running call (kept inside JCoContext.begin/end) */
	public static Map<String, Object> session() {
		final Map<String, Object> session = CURRENT.get();
		return session != null ? session : new HashMap<>();
	}

	/** begins a stateful session of the current thread on a destination */
	public static void beginSession(final String destinationName) {
		STATEFUL.get().computeIfAbsent(destinationName, name -> new HashMap<>());
	}

	/** ends the stateful session of the current thread on a destination */
	public static void endSession(final String destinationName) {
		STATEFUL.get().remove(destinationName);
	}

	/** whether the current thread has a stateful session on a destination */
	public static boolean isSessionActive(final String destinationName) {
		return STATEFUL.get().containsKey(destinationName);
	}

	void execute(final Function client, final String destinationName) throws JCoException {
		final FunctionModule module = module(client.getName());
		if (module == null) {
			throw new JCoException(JCoException.JCO_ERROR_FUNCTION_NOT_FOUND, "FU_NOT_FOUND", "Function module "
					+ client.getName() + " not found");
		}
		final Function call = new Function(this, module);
		copy(client.imports, call.imports);
		copy(client.changing, call.changing);
		copy(client.tables, call.tables);
		final Map<String, Object> stateful = STATEFUL.get().get(destinationName);
		CURRENT.set(stateful != null ? stateful : new HashMap<>());
		try {
			if (module.handler != null) {
				module.handler.handle(call);
			}
		} catch (final RuntimeException e) {
			throw new JCoException(JCoException.JCO_ERROR_SYSTEM_FAILURE, "RFC_ERROR_SYSTEM_FAILURE", String.valueOf(e));
		} finally {
			CURRENT.remove();
		}
		client.exports.clearValues();
		copy(call.exports, client.exports);
		client.changing.clearValues();
		copy(call.changing, client.changing);
		client.tables.clearValues();
		copy(call.tables, client.tables);
	}

	/** copies the set values of one record (all rows of a table) into another, adding undeclared fields */
	static void copy(final Record from, final Record to) {
		if (from instanceof Table) {
			final Table source = (Table) from;
			final Table target = (Table) to;
			final int current = source.getRow();
			target.clear();
			for (int row = 0; row < source.getNumRows(); row++) {
				source.setRow(row);
				target.appendRow();
				copyFields(source, target);
			}
			source.setRow(current);
			target.setRow(target.isEmpty() ? -1 : 0);
		} else {
			copyFields(from, to);
		}
	}

	private static void copyFields(final Record from, final Record to) {
		for (int i = 0; i < from.meta.getFieldCount(); i++) {
			final Object value = from.raw(i);
			if (value != null) {
				final Field field = from.meta.field(i);
				int index = to.meta.indexOf(field.name);
				if (index < 0) {
					index = to.meta.addUndeclared(field.name, field.type, field.length, field.recordTypeName);
					to.meta.field(index).decimals = field.decimals;
				}
				if (value instanceof Record) {
					copy((Record) value, (Record) to.nested(index));
				} else {
					to.store(index, Values.convert(to.meta.field(index), value));
				}
			}
		}
	}

	void register(final Server server) {
		servers.put(server.getProgramID(), server);
	}

	void unregister(final Server server) {
		servers.remove(server.getProgramID(), server);
	}

	/**
	 * Calls a function on the JCo server registered under a program id, as SAP does (transactional when a TID is
	 * given): the filler fills the function's imports and tables on the caller's thread, the server handles it on a
	 * new thread.
	 */
	public CompletableFuture<JCoFunction> callServer(final String programId, final String functionName, final String tid,
			final Consumer<JCoFunction> filler) {
		final FunctionModule module = module(functionName);
		final Function function = new Function(this, module != null ? module : new FunctionModule(functionName));
		filler.accept(function);
		final CompletableFuture<JCoFunction> result = new CompletableFuture<>();
		final Server server = servers.get(programId);
		if (server == null || server.getState() != JCoServerState.ALIVE) {
			result.completeExceptionally(new JCoException(JCoException.JCO_ERROR_COMMUNICATION, "Program " + programId
					+ " is not registered at " + host));
			return result;
		}
		final ServerContext context = new ServerContext(tid, new Attributes(partnerHost, release));
		final Thread thread = new Thread(() -> {
			final JCoServerTIDHandler tidHandler = tid == null ? null : server.getTIDHandler();
			try {
				if (tidHandler != null && !tidHandler.checkTID(context, tid)) {
					result.complete(function);
					return;
				}
				final JCoServerFunctionHandlerFactory factory = server.getCallHandlerFactory();
				final JCoServerFunctionHandler handler = factory == null ? null : factory.getCallHandler(context,
						functionName);
				if (handler == null) {
					throw new JCoException(JCoException.JCO_ERROR_FUNCTION_NOT_FOUND, "FU_NOT_FOUND", "No handler for "
							+ functionName + " on program " + programId);
				}
				handler.handleRequest(context, function);
				if (tidHandler != null) {
					tidHandler.commit(context, tid);
					tidHandler.confirmTID(context, tid);
				}
				result.complete(function);
			} catch (final Throwable e) {
				if (tidHandler != null) {
					tidHandler.rollback(context, tid);
				}
				result.completeExceptionally(e);
			}
		}, "sapsim-" + programId + "-" + tid);
		thread.setDaemon(true);
		thread.start();
		return result;
	}

	/** drops the definitions, registered servers and stateful sessions of the current thread */
	public void reset() {
		modules.clear();
		recordTypes.clear();
		servers.clear();
		STATEFUL.get().clear();
	}

	/** removes this system's host: destinations no longer reach it */
	public void shutdown() {
		reset();
		SYSTEMS.remove(key(host), this);
	}

	/** removes every system */
	public static void shutdownAll() {
		SYSTEMS.values().forEach(SAPSystem::shutdown);
	}

	@Override
	public String toString() {
		return "SAPSystem(" + host + ")";
	}
}
