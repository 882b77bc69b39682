package com.selrobex.drasator.protocols;

import com.selrobex.common.base.Option;

import java.util.Map;
import java.util.UUID;

/**
 * Option keys used by SPECMessageContext and its builder. SEARCHABLE, REASONING_ALLOWED and
 * REASONING_ENABLED carry defaults; DATABASE, TX and FILE_NAME have none.
 */
public interface SPECProtocol {
	int DEFAULT_PORT = 5820;

	/**
	 * Should a database be searchable
	 */
	Option<Boolean> SEARCHABLE = Option.create("search.enabled", false);

	/**
	 * The name of the database to use
	 */
	Option<String> DATABASE = Option.create("database");

	/**
	 * The current transaction, if one is active
	 */
	Option<UUID> TX = Option.create("tx");

	/**
	 * Is reasoning allowed on the database connection
	 */
	Option<Boolean> REASONING_ALLOWED = Option.create("reasoning.allowed", true);

	/**
	 * Should reasoning be used when querying the database
	 */
	Option<Boolean> REASONING_ENABLED = Option.create("reasoning", false);

	/** The reasoning flag of a connection context (the same option as {@link #REASONING_ENABLED}). */
	Option<Boolean> REASONING = REASONING_ENABLED;

	/** The connection's properties, sent with it (SNARL: the props extension). */
	Option<Map<String, String>> PROPS = Option.create("props");

	/**
	 * The name of the file
	 */
	Option<String> FILE_NAME = Option.create("file.name");
}
