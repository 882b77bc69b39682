/*
 * Declares the SQL server's settings. Server-level values such as enablement, port and buffer size
 * are plain Options with defaults. Schema settings are ConfigProperty entries built through
 * MetaProperty's builder: each is scoped to a database, marked readable, writable and creatable,
 * and grouped under the SQL category with a label and a description. The class implements
 * MetaPropertyProvider, and SerfCliModule registers it with MetaProperties.
 */
package com.selrobex.drasator.serf.db;

import com.selrobex.common.base.Option;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.drasator.model.DataModelFormat;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * Options recognized by the Serf service
 */
public class SerfOptions implements MetaPropertyProvider {

	/// SQL Options

	public static final Option<Boolean> ENABLED = Option.create("sql.server.enabled", false);
	/**
	 * Falls back to 5806 when the option is not set.
	 */
	public static final Option<Integer> PORT = Option.create("sql.server.port", 5806);
	public static final Option<Boolean> COMMIT_INVALIDS_SCHEMA = Option.create("sql.server.commit.invalidates.schema", true);
	/**
	 * Defaults to 8192; the unit is not fixed by this declaration.
	 */
	public static final Option<Integer> COMMAND_BUFFER_SIZE = Option.create("sql.server.command.buffer.size", 8192);

	/**
	 * Defaults to true, so a database without a schema gets one generated unless this is turned
	 * off; AUTO_SCHEMA_FORMAT picks what it is generated from.
	 */
	public static final ConfigProperty<Boolean> AUTO_SCHEMA =
		MetaProperty.config("sql.schema.auto", true)
			.database()
			.readable()
			.writable()
			.creatable()
			.category("SQL")
			.label("Auto-generate Schema")
			.description("Enables automatic SQL schema generation when one does not exist in the database.")
			.build();

	/**
	 * Defaults to OWL and advertises DataModelFormat.INPUTS as the possible values.
	 */
	public static final ConfigProperty<DataModelFormat> AUTO_SCHEMA_FORMAT =
		MetaProperty.config("sql.schema.auto.source", DataModelFormat.OWL)
			.database()
			.readable()
			.writable()
			.creatable()
			.category("SQL")
			.label("Auto-generated Schema Source")
			.description("Specifies the input source to use for generating the SQL schema automatically when one does not exist in the database.")
			.possibleValues(DataModelFormat.INPUTS)
			.build();

	/**
	 * The default graph IRI uses the same tag:drasator:api:sql: namespace as the
	 * TableMappingDataModelWriter vocabulary, so it starts with that namespace's prefix.
	 */
	public static final ConfigProperty<IRI> SCHEMA_GRAPH =
		MetaProperty.config("sql.schema.graph", IRI.class, Values.iri("tag:drasator:api:sql:schema"))
			.database()
			.readable()
			.writable()
			.creatable()
			.category("SQL")
			.label("Schema Graph")
			.description("Specifies which named graph in the database is used to read SQL schema mapping.")
			.build();

}
