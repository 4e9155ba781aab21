// Stand-in for the SAP HANA JDBC driver: records every statement it is given, runs none.
package hanasim;

import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * HANA's own statements (EXPORT ... AS CSV, IMPORT FROM CSV, CREATE COLUMN/ROW TABLE) run on no
 * served database. This driver answers URLs starting with {@value #URL_PREFIX}: its connections and
 * statements accept every SQL text handed to execute, executeUpdate, executeQuery, addBatch or
 * prepareStatement, record it in order, and answer with no rows and no update count.
 */
public class HanaSim implements Driver {

	/** the URL prefix this driver accepts */
	public static final String URL_PREFIX = "jdbc:hanasim:";

	/** the statements given to any connection of this driver, in order */
	private static final List<String> STATEMENTS = Collections.synchronizedList(new ArrayList<>());

	static {
		try {
			DriverManager.registerDriver(new HanaSim());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * @return a copy of the statements recorded so far
	 */
	public static List<String> getStatements() {
		synchronized (STATEMENTS) {
			return new ArrayList<>(STATEMENTS);
		}
	}

	/** forgets the recorded statements */
	public static void clear() {
		STATEMENTS.clear();
	}

	/**
	 * @return a recording connection, as the driver hands out
	 */
	public static Connection connect() {
		return (Connection) recorder(Connection.class);
	}

	private static Object recorder(final Class<?> type) {
		final boolean[] closed = { false };
		return Proxy.newProxyInstance(HanaSim.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			final String name = method.getName();
			if (args != null && args.length > 0 && args[0] instanceof String
					&& (name.startsWith("execute") || name.equals("addBatch") || name.startsWith("prepare"))) {
				STATEMENTS.add((String) args[0]);
			}
			switch (name) {
			case "close":
				closed[0] = true;
				return null;
			case "isClosed":
				return closed[0];
			case "isValid":
				return !closed[0];
			case "equals":
				return proxy == args[0];
			case "hashCode":
				return System.identityHashCode(proxy);
			case "toString":
				return "hanasim " + type.getSimpleName();
			case "unwrap":
				return proxy;
			default:
				break;
			}
			final Class<?> result = method.getReturnType();
			if (result == Statement.class || result == PreparedStatement.class || result == CallableStatement.class
					|| result == ResultSet.class) {
				return recorder(result);
			}
			if (result == boolean.class) {
				return false;
			}
			if (result == int.class) {
				return name.equals("getUpdateCount") ? -1 : 0;
			}
			if (result == long.class) {
				return 0L;
			}
			if (result == int[].class) {
				return new int[0];
			}
			return null;
		});
	}

	@Override
	public Connection connect(final String url, final Properties info) {
		return acceptsURL(url) ? connect() : null;
	}

	@Override
	public boolean acceptsURL(final String url) {
		return url != null && url.startsWith(URL_PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(final String url, final Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
