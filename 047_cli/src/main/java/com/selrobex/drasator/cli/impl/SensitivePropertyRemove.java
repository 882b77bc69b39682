/*
 * Removes chosen IRIs from a sensitive property group, or removes the whole group with --all. As
 * in the add command, connectionString splits the positional arguments into the database name and
 * the property strings and caches them, so it must run before execute for the properties to be
 * seen. execute checks that exactly one of properties or --all was given and loads the group's
 * current set. It then either drops the group or writes back the set minus the parsed IRIs, and
 * prints how many were removed.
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
 * A command to remove sensitive properties
 *
 */
@Command(name = "remove",
		 description = "Remove sensitive properties.",
		 examples = {"* Define a sensitive property in the default group:",
				        "    $ drasator-admin sensitive-property remove myDB ex:prop1",
				        "",
				        "* Remove all the default sensitive properties:",
				        "    $ drasator-admin sensitive-property remove --all myDB ",
				        "",
				        "* Remove a sensitive property from a named group:",
				        "    $ drasator-admin sensitive-property remove --group myGroup myDB ex:myProp",
				        ""
				}
	    )
public final class SensitivePropertyRemove extends ConnectionCommand<Void> {

	// The first element is the database and each later element is a property to remove; with
	// --all, only the database may be given.
	@Arguments(required = true,
	           description = "The name of the database or the full connection string of the database to connect to. " +
	                         "If only the name is provided, the default server URL will be prepended to the name of the database in order to construct the connection string. " +
	                         "Connection parameters such as ';reasoning=true' can be included in the provided database name. " +
	                         "Connection parameters specified like this can be overridden by specific options on the command. " +
	                         "The default server URL will be read from the JVM argument 'drasator.default.cli.server'. " +
	                         "If the JVM argument is not set, the default value 'http://localhost:5820' is used. " +
	                         "If the server URL has no explicit port value, the default port value '5820' is used.  " +
	                         "To use a secure connection, you should specify the full connection string and postfix 's' to the protocol, e.g. https." +
	                         " Subsequent arguments are the sensitive properties to remove. The properties can be specified as full IRIs (no angle brackets needed) or as prefixed names using database namespaces.",
	           title = {"database name", "properties"})
	public List<String> mArgs;

	@Option(name = {"-g", "--group"},
	        title = "group",
	        description = "Name of the sensitive property group. If not provided the properties will be removed from the default group.")
	public String mGroup = "";

	// When true, the group is removed as a whole rather than property by property.
	@Option(name = "--all",
	        description = "Remove all the sensitive properties..",
	        arity = 0)
	public boolean isRemoveAll = false;

	// Filled lazily by connectionString; mProperties stays empty when only the database is given.
	private String mDbName = null;
	private List<String> mProperties = Lists.newArrayList();


	@Inject
	public SensitivePropertyRemove(PasswordReader theReader) {
		super(theReader);
	}

	@Override
	protected String connectionString() {
		if(mDbName != null) {
			return mDbName;
		}
		// For [myDB, ex:a] this sets myDB and [ex:a], and later calls return the cached name.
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
		// Exactly one mode must be chosen: no properties without --all and properties with --all
		// are both rejected before the group is read.
		if(mProperties.isEmpty() && ! isRemoveAll) {
			throw new CliException("No property specified!");
		}

		if(!mProperties.isEmpty() && isRemoveAll) {
			throw new CliException("Property cannot be specified with --all option");
		}

		Iterable<Namespace> aNamespaces = theConn.namespaces();
		SensitivePropertyManager aMgr = new DefaultSensitivePropertyManager(theConn);
		String aGroupName = "".equals(mGroup)? "default group" : "group " + mGroup;
		Set<IRI> aProps = Sets.newHashSet(aMgr.getProperties(mGroup));

		// An empty group is an error in both modes, so removing from a group with no members fails
		// instead of reporting zero.
		if(aProps.isEmpty()) {
			throw new CliException("No sensitive property found in the group " + aGroupName);
		}

		if(isRemoveAll) {
			aMgr.removeGroup(mGroup);
			// The printed count comes from the set that was loaded before the group was removed.
			System.out.println("The " + aGroupName + " with "+ aProps.size() + " properties has been removed");
		}
		else {
			int aSize = aProps.size();
			// Names that are not in the group leave the set unchanged: {p1, p2, p3} minus p2 and
			// p4 goes from 3 to 2 and reports 1.
			aProps.removeAll(CliUtil.readIRIs(mProperties, aNamespaces));
			int aRemovedCount = aSize - aProps.size();
			aMgr.setProperties(mGroup, aProps);
			System.out.println(aRemovedCount + " sensitive properties have been removed from the " + aGroupName);
		}
	}
}
