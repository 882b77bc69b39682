/*
 * Registers a virtual graph, or replaces one, through the admin connection, using a properties
 * file and an optional mappings file named on the command line. performSecure loads the properties
 * and, when a mappings file is given, stores its mapping syntax under "mappings.syntax". For
 * syntaxes other than SMS2 it also stores the file's RDF format under "mappings.format", then
 * reads the mappings text as UTF-8. The graph is named after the properties file without its
 * extension, and the --overwrite flag chooses updateGraph instead of addGraph; both calls receive
 * the same name, database, properties and mappings.
 */
package com.selrobex.drasator.virtual.cli;

import com.selrobex.common.io.Files2;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.cli.impl.CliUtil;
import com.selrobex.drasator.virtual.api.VirtualGraphMappingSyntax;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphAdminConnection;
import com.google.common.base.Charsets;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.io.MoreFiles;
import com.google.inject.Inject;
import com.drasator.stark.io.RDFFormat;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

@Command (name = "add", description = "Registers a new virtual graph.",
          examples = {
            "* Register a new virtual graph named 'myGraph' with direct mappings",
            "    $ drasator-admin virtual add myGraph.properties",
            "",
            "* Register a new virtual graph with the mappings written in Drasator mappings syntax",
            "    $ drasator-admin virtual add myGraph.properties myGraph.ttl",
            "",
            "* Register a new virtual graph with the mappings written in standard R2RML Turtle syntax",
            "    $ drasator-admin virtual add --format r2rml myGraph.properties myGraph.ttl",
            "",
            "* Update an already registered virtual graph with the given mappings",
            "    $ drasator-admin virtual add --overwrite myGraph.properties myGraph.ttl"
          })
public final class VirtualGraphAdd extends SecureDrasatorAdminCommand<Void> {

	// The value "*" ties a virtual graph to no single database, and it is the default for
	// --database.
	private static final String ALL_DATABASES = "*"; 

	@Inject
	public VirtualGraphAdd(final PasswordReader theReader) {
		super(theReader);
	}

	@Option (name = {"-o", "--overwrite"}, title = "overwrite existing", description = "If the virtual graph being added already exists, overwrite the existing copy with the new version")
    public boolean mOverwrite = false;

	// The string is passed unchanged to VirtualGraphMappingSyntax.get together with the mappings
	// file, so "DEFAULT" is resolved there and not here.
	@Option (name = {"-f", "--format"}, description = "Format of the mappings; one of [DRASATOR, R2RML, SMS2]", title = "Mappings format")
    public String mSyntax = "DEFAULT";
    
	@Option (name = {"-d", "--database"}, title = "db", description = "The database the virtual graph will be associated with. By default, '*' will be used which means the virtual graph can be accessed from any database.")
	public String mDb = ALL_DATABASES;

    // Position 0 is the properties file and position 1 is the optional mappings file;
    // performSecure ignores any later elements.
    @Arguments(required = true,
    		description = "The configuration file for the virtual graph and optionally a mappings file. Name of the configuration file without the extension will be the name of the virtual graph.",
    		title = { "options", "[mappings]" }
    		)
    public final List<String> mArgs = Lists.newArrayList();

    public void performSecure(AdminConnection theConn) throws DrasatorException {
		try {
			VirtualGraphAdminConnection aConn = theConn.as(VirtualGraphAdminConnection.class);
			Path aPropsFile = Paths.get(mArgs.get(0));
			Properties aProps = new Properties();

			// The stream is opened inside try-with-resources, so it is closed even when load fails
			// on a malformed file.
			try (InputStream aIn = Files.newInputStream(aPropsFile)) {
				aProps.load(aIn);
			}

	    // This stays empty when only the properties file is given, and it is sent that way to
	    // addGraph or updateGraph.
	    String aMappings = "";
	    if (mArgs.size() > 1) {
				File aMappingsFile = new File(mArgs.get(1));
	      VirtualGraphMappingSyntax aSyntax = VirtualGraphMappingSyntax.get(mSyntax, aMappingsFile);
				// The syntax is written into the properties that travel with the graph, so the
				// server receives it together with the mappings text.
				aProps.put("mappings.syntax", aSyntax.toString());
				if (aSyntax != VirtualGraphMappingSyntax.SMS2) {
					// CliUtil.getFormat works out the RDF format from the mappings file and stores
					// it by enum name, while SMS2 mappings get no "mappings.format" entry.
					RDFFormat aFormat = CliUtil.getFormat(null, aMappingsFile);
					aProps.put("mappings.format", aFormat.name());
				}
				aMappings = Files2.toString(aMappingsFile.toPath(), Charsets.UTF_8);
			}

      // For example, the argument "conf/myGraph.properties" gives the graph name "myGraph".
      String aName = MoreFiles.getNameWithoutExtension(aPropsFile);

      // Without --overwrite, addGraph is called, so adding a name that is already registered gets
      // whatever addGraph does with duplicates.
      if (mOverwrite) {
				aConn.updateGraph(aName, mDb, aProps, aMappings);
			}
			else {
				aConn.addGraph(aName, mDb, aProps, aMappings);
			}

			System.out.format("Successfully added virtual graph %s%n", aName);
      
    } catch (Exception e) {
			// RuntimeExceptions and DrasatorExceptions are rethrown unchanged. Checked exceptions
			// such as I/O errors are wrapped in a CliException.
			Throwables.propagateIfPossible(e, DrasatorException.class);
			throw new CliException(e);
    }
	}
}
