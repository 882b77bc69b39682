/*
 * Declares String-typed descriptors for host and server facts (operating system, architecture,
 * home directory and version), each keyed by a dbms.* name.
 */
package com.selrobex.drasator;

import com.selrobex.drasator.metadata.InfoProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;

public class SystemStatusOptions implements MetaPropertyProvider {

	/**
	 * Each of these descriptors is built with readable() and no other flag.
	 */
	public static final InfoProperty<String> DBMS_SYSTEM_OS = MetaProperty.info("dbms.os", String.class).readable().build();
	public static final InfoProperty<String> DBMS_SYSTEM_ARCH = MetaProperty.info("dbms.arch", String.class).readable().build();
	public static final InfoProperty<String> DBMS_HOME = MetaProperty.info("dbms.home", String.class).readable().build();
	public static final InfoProperty<String> DBMS_VERSION = MetaProperty.info("dbms.version", String.class).readable().build();

}
