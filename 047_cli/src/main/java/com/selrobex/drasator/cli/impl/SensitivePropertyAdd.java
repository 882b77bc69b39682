/*
 * Adds IRIs to a named or default sensitive property group of a database. The positional arguments
 * mix the database and the properties: connectionString splits them and caches the database name
 * and the property strings. execute then reads the cached properties, so connectionString must run
 * before execute, or execute sees an empty list and fails. Unless --overwrite is given, execute
 * merges the parsed IRIs with the group's current set. It then stores the whole set back and
 * reports how many IRIs were new.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.admin.DefaultSensitivePropertyManager;
import com.selrobex.drasator.api.admin.SensitivePropertyManager;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.util.List;
import java.util.Set;

/**
 * A command to add sensitive properties
 *
 */
@Command(name = "add",
		 description = "Add new sensitive properties.",
		 examples = {"* Define a new additional sensitive property for the database:",
				        "    $ drasator-admin sensitive-property add myDB ex:prop1",
				        "",
				        "* Define two sensitive properties for the database overriding any previous :",
				        "    $ drasator-admin sensitive-property add --overwrite myDB ex:prop1 ex:prop2",
				        "",
				        "* Define a sensitive property for a named group:",
				        "    $ drasator-admin sensitive-property add --group myGroup myDB ex:myProp",
				        ""
				}
	    )
public final class SensitivePropertyAdd extends ConnectionCommand<Void> {

	// The first element is the database name or connection string, and each later element is one
	// property.
	@Arguments(required = true,
	           description = "The name of the database or the full connection string of the database to connect to. " +
	                         "If only the name is provided, the default server URL will be prepended to the name of the database in order to construct the connection string. " +
	                         "Connection parameters such as ';reasoning=true' can be included in the provided database name. " +
	                         "Connection parameters specified like this can be overridden by specific options on the command. " +
	                         "The default server URL will be read from the JVM argument 'drasator.default.cli.server'. " +
	                         "If the JVM argument is not set, the default value 'http://localhost:5820' is used. " +
	                         "If the server URL has no explicit port value, the default port value '5820' is used.  " +
	                         "To use a secure connection, you should specify the full connection string and postfix 's' to the protocol, e.g. https." +
	                         " Subsequent arguments are the sensitive properties to add. The properties can be specified as full IRIs (no angle brackets needed) or as prefixed names using database namespaces.",
	           title = {"database name", "properties"})
	public List<String> mArgs;

	// The empty string stands for the default group and is passed as is to the property manager.
	@Option(name = {"-g", "--group"},
	        title = "group",
	        description = "Name of the sensitive property group. If not provided the properties will be added to the default group.")
	public String mGroup = "";

	@Option(name = "--overwrite",
	        description = "Overwrite existing set of sensitive properties.",
	        arity = 0)
	public boolean isOverwrite = false;

	// Both fields are filled lazily by connectionString; mProperties stays an empty list when only
	// the database is given.
	private String mDbName = null;
	private List<String> mProperties = Lists.newArrayList();


	@Inject
	public SensitivePropertyAdd(PasswordReader theReader) {
		super(theReader);
	}

	@Override
	protected String connectionString() {
		if(mDbName != null) {
			return mDbName;
		}
		// A later call returns the cached name without splitting again. mProperties becomes a view
		// over mArgs, so [myDB, ex:a, ex:b] gives myDB and [ex:a, ex:b].
		if(mArgs != null && ! mArgs.isEmpty()) {
			mDbName = mArgs.get(0);
			if(mArgs.size() > 1) {
				mProperties = mArgs.subList(1, mArgs.size());
			}
		}
		return mDbName;
	}

	@Override
	public void execute(Connection theConn) throws DrasatorException {
		if(mProperties.isEmpty()) {
			throw new CliException("No property specified!");
		}
		Iterable<Namespace> aNamespaces = theConn.namespaces();
		SensitivePropertyManager aMgr = new DefaultSensitivePropertyManager(theConn);
		Set<IRI> aProps = Sets.newHashSet();
		// Without --overwrite the existing group members are kept; with it the set starts empty
		// and replaces the group.
		if(!isOverwrite) {
			aProps.addAll(aMgr.getProperties(mGroup));
		}
		int aSize = aProps.size();
		aProps.addAll(CliUtil.readIRIs(mProperties, aNamespaces));
		// Counts only IRIs that were not already present, because the set ignores duplicates:
		// existing {p1, p2} plus p2 and p3 grows from 2 to 3 and reports 1.
		int aAddedCount = aProps.size() - aSize;
		aMgr.setProperties(mGroup, aProps);
		String aGroupName = "".equals(mGroup)? "default group" : "group " + mGroup;
		System.out.println(aAddedCount + " sensitive properties have been added to the " + aGroupName);
	}
}
