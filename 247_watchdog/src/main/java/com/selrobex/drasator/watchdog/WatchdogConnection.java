package com.selrobex.drasator.watchdog;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;

import java.util.Map;

/**
 * A connection view that exposes the watchdog's DBMS information (the attributes of the server's DBMS management
 * bean: version, memory, databases and their state) from the server.
 */
public interface WatchdogConnection extends Connection {

	/**
	 * @return the DBMS attributes by name
	 */
	Map<String, Object> getDBMS() throws DrasatorException;
}
