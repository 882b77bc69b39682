/*
 * Reads a properties file, opens a plain JDBC connection from it and prints database metadata to
 * standard output, without connecting to a Drasator server. call chooses what to print from the
 * number of positional arguments. With one argument it prints driver, catalog and schema details.
 * With two it prints the tables of a schema, and with three it prints the columns, indexes,
 * primary keys and imported keys of a table. The catalog option is kept in a field that every
 * query and header reads, and openConnection fills the properties field that getDriverPath later
 * reads, so a connection must be opened first.
 */
package com.selrobex.drasator.virtual.cli;

import com.selrobex.common.base.PropertiesBuilder;
import com.selrobex.common.util.EnhancedProperties;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.impl.BaseDrasatorCommand;
import com.selrobex.drasator.virtual.api.JdbcOptions;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

/**
 * <p>Queries JDBC metadata for a source database.</p>
 */
@Command (name = "source_metadata",
          description = "Query source database metadata used by virtual graphs. " +
                        "Useful for troubleshooting virtual graph behavior. " +
                        "JDBC driver must be present in client folder of Drasator installation.",
          examples = { "* Query JDBC metadata for available schemas and catalogs",
                       "    $ drasator-admin virtual source_metadata source.properties",
                       "",
                       "* Query JDBC metadata for tables in the given schema",
                       "    $ drasator-admin virtual source_metadata source.properties source_schema",
                       "",
                       "* Query JDBC metadata for tables in the given catalog and schema",
                       "    $ drasator-admin virtual source_metadata --catalog source_catalog source.properties source_schema",
                       "",
                       "* Query JDBC metadata for fields and constraints in the given schema-qualified table",
                       "    $ drasator-admin virtual source_metadata source.properties source_schema source_table",
                       "",
                       "* Query JDBC metadata for fields and constraints in the given catalog-and-schema-qualified table",
                       "    $ drasator-admin virtual source_metadata -c source_catalog source.properties source_schema source_table"
          }
)
public class VirtualGraphSourceMetadata extends BaseDrasatorCommand<Void> {

	// The first element is the properties file path, the second a schema name and the third a
	// table name; with more than three elements call opens the connection but prints nothing.
	@Arguments(description = "The configuration file for the virtual graph, a schema name " +
	"and optionally a table name.",
			required=true,title = { "options", "[schema name]", "[table name]"})
	public final List<String> mArgs = Lists.newArrayList();

	// When null, JDBC calls get a null catalog, so the catalog does not narrow the search; when
	// set, one-argument mode also skips the driver and catalog sections.
	@Option(name= {"-c", "--catalog"}, description = "Catalog name for systems with 3-level table namespaces", title = "catalog name")
	public String mCatalogName = null;

	// Stays null until openConnection has run; getDriverPath depends on it.
	private Properties mDrasatorProps;

	@Inject
	public VirtualGraphSourceMetadata(final PasswordReader theReader) {
		super(theReader);
	}

	// Driver properties from the file take precedence, and jdbc.username and jdbc.password only
	// fill user and password when no key of that name exists in any letter case, defaulting to an
	// empty string. Loading the jdbc.driver class lets drivers that register themselves on class
	// load become visible to DriverManager. A missing driver class becomes a RuntimeException that
	// says where the jar belongs.
	private Connection openConnection(String filename) throws Exception {
		mDrasatorProps = PropertiesBuilder.propertiesFromFile(Paths.get(filename).toFile());
		Properties jdbcProps = JdbcOptions.getDriverProperties(mDrasatorProps);
		if (! EnhancedProperties.containsKeyIgnoreCase(jdbcProps, "user")) {
			jdbcProps.setProperty("user", mDrasatorProps.getProperty("jdbc.username", ""));
		}
		if (! EnhancedProperties.containsKeyIgnoreCase(jdbcProps, "password")) {
			jdbcProps.setProperty("password", mDrasatorProps.getProperty("jdbc.password", ""));
		}
		if (mDrasatorProps.containsKey("jdbc.driver")) {
			String driverClass = mDrasatorProps.getProperty("jdbc.driver");
			System.out.println("Loading driver: "+driverClass);
			try {
				Class.forName(driverClass);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException("Unable to load class: "+driverClass+
						"\n\nMake sure jar file for JDBC driver is present in the client folder of the Drasator install");
			}
		}
		return DriverManager.getConnection(mDrasatorProps.getProperty("jdbc.url"), jdbcProps);
	}

	static void header(String name) {
		System.out.println("==================== " + name + " ====================");
	}

	// JDBC columns are 1-based, hence col + 1; for example, a row with three columns prints labels
	// 1 to 3 under a "== Row n" line, with n counting from 1. The result set is closed once it has
	// been fully read.
	public static void printResultSet(ResultSet rs) throws SQLException {
		final ResultSetMetaData rsmd = rs.getMetaData();
		int results = 0;
		while (rs.next()) {
			System.out.println("== Row " + ++results);
			for (int col = 0; col < rsmd.getColumnCount(); col++) {
				System.out.println(rsmd.getColumnLabel(col + 1) + ": " + rs.getString(col + 1));
			}
		}
		if (results == 0) {
			System.out.println("<no results>");
		}
		rs.close();
	}

	// The SQLException is caught here, so a driver that fails these calls still lets catalog and
	// schema output follow.
	private void driverInfo(DatabaseMetaData dbmd) {
		header("Driver Information");
		try {
			System.out.println("DatabaseMetaData.getDatabaseProductName(): " + dbmd.getDatabaseProductName());
			System.out.println("DatabaseMetaData.getDatabaseProductVersion(): " + dbmd.getDatabaseProductVersion());
			System.out.println("DatabaseMetaData.getDatabaseMajorVersion(): "+dbmd.getDatabaseMajorVersion());
			System.out.println("DatabaseMetaData.getDatabaseMinorVersion(): "+dbmd.getDatabaseMinorVersion());
			System.out.println("DatabaseMetaData.getDriverName(): "+dbmd.getDriverName());
			System.out.println("DatabaseMetaData.getDatabaseProductName(): "+ dbmd.getDatabaseProductName());

			String driverPath = getDriverPath(dbmd);
			if (driverPath != null) {
				System.out.println("Driver path: " + driverPath);
			}
		} catch (SQLException e) {
			System.out.println("Error reading driver info: " + e);
		}
	}

	// Prefers the class named by jdbc.driver, otherwise the runtime class of the metadata object,
	// and returns the file part of that class's code source location. Any failure, including a
	// null code source, is caught, and the method returns null, which driverInfo then skips.
	private String getDriverPath(DatabaseMetaData dbmd) {
		String driverClass = (String) mDrasatorProps.get("jdbc.driver");
		Class<?> clazz = dbmd.getClass();
		if (driverClass != null) {
			try {
				clazz = Class.forName(driverClass);
			} catch (ClassNotFoundException e) {
				System.out.println("Error loading driver class "+driverClass+": "+e);
			}
		}
		try {
			return clazz.getProtectionDomain().getCodeSource().getLocation().getFile();
		} catch (Throwable t) {
			System.out.println("Error locating path for class "+clazz.getCanonicalName());
		}
		return null;
	}

	static void catalogInfo(Connection conn, DatabaseMetaData dbmd) throws SQLException {
		header("Catalog Information");
		System.out.println("Connection.getCatalog(): " + conn.getCatalog());

		System.out.println("DatabaseMetaData.getCatalogs():");
		printResultSet(dbmd.getCatalogs());
	}

	void schemaInfo(Connection conn, DatabaseMetaData dbmd) throws SQLException {
		header("Schema Information");
		try {
			System.out.println("Connection.getSchema(): " + conn.getSchema());
		} catch (AbstractMethodError e) {
			System.out.println("Connection.getSchema() is not implemented");
		}

		if (mCatalogName == null) {
			System.out.println("DatabaseMetaData.getSchemas():");
			printResultSet(dbmd.getSchemas());
		} else {
			System.out.println("DatabaseMetaData.getSchemas(" + mCatalogName + ", null):");
			// A null schema pattern lists every schema of the given catalog.
			printResultSet(dbmd.getSchemas(mCatalogName, null));
		}
	}

	void inspectSchema(DatabaseMetaData dbmd, String schemaName) throws SQLException {
		header("DatabaseMetaData.getTables(" + formatCatalogSchema(schemaName) + ", null, null)");
		// Null table name pattern and null types mean all tables of every type in the schema.
		printResultSet(dbmd.getTables(mCatalogName, schemaName, null, null));
	}

	void inspectTable(DatabaseMetaData dbmd, String schemaName, String tableName) throws SQLException {
		final String catalogSchema = formatCatalogSchema(schemaName);
		header("DatabaseMetaData.getColumns(" + catalogSchema + ", " + tableName + ", null)");
		printResultSet(dbmd.getColumns(mCatalogName, schemaName, tableName, null));

		header("DatabaseMetaData.getIndexInfo(" + catalogSchema + ", " + tableName + ", false, true)");
		// unique=false returns all indexes, not only unique ones, and approximate=true lets the
		// driver return approximate statistics.
		printResultSet(dbmd.getIndexInfo(mCatalogName, schemaName, tableName, false, true));

		header("DatabaseMetaData.getPrimaryKeys(" + catalogSchema + ", " + tableName + ")");
		printResultSet(dbmd.getPrimaryKeys(mCatalogName, schemaName, tableName));

		header("DatabaseMetaData.getImportedKeys(" + catalogSchema + ", " + tableName + ")");
		printResultSet(dbmd.getImportedKeys(mCatalogName, schemaName, tableName));
	}

	// For example, a schema "public" gives "null, public" without a catalog and "db1, public" with
	// catalog db1, which matches the arguments passed to the JDBC calls.
	String formatCatalogSchema(String schemaName) {
		return (mCatalogName == null ? "null" : mCatalogName) + ", " + schemaName;
	}

	@Override
	public Void call() throws Exception {
		// Guards against an empty argument list, because mArgs.get(0) below needs the properties
		// file.
		if (mArgs.isEmpty()) {
			throw new IllegalArgumentException("Connection properties must be provided");
		}

		// no real Drasator connection needed, just read directly from JDBC data source
		try (Connection conn = openConnection(mArgs.get(0))) {
			// The try-with-resources closes the connection once the chosen branch finishes or
			// throws.
			final DatabaseMetaData dbmd = conn.getMetaData();

			// Drasator properties only, list schemas & driver stuff
			if (mArgs.size() == 1) {
				// With a catalog option set, only the schemas of that catalog are shown.
				if (mCatalogName == null) {
					driverInfo(dbmd);
					catalogInfo(conn, dbmd);
				}
				schemaInfo(conn, dbmd);
			}

			// With Schema, list available tables
			else if (mArgs.size() == 2) {
				inspectSchema(dbmd, mArgs.get(1));
			}

			// With Schema & table,  get more info about the table
			else if (mArgs.size() == 3) {
				inspectTable(dbmd, mArgs.get(1), mArgs.get(2));
			}
		}
		return null;
	}
}
