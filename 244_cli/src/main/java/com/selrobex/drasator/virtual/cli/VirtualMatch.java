/*
 * Reads an RDF file, sends its statements to the server through the virtual graph admin connection
 * to get matching suggestions, and writes those suggestions to standard output. The input format
 * comes from the format option or is worked out with the help of the file name, and the output
 * format defaults to PRETTY_TURTLE.
 */
package com.selrobex.drasator.virtual.cli;

import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.cli.impl.CliUtil;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphAdminConnection;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFParsers;
import com.drasator.stark.io.RDFWriters;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.io.File;
import java.util.Collections;
import java.util.Set;

@Command(name="match", description="Matches one or more tables from a data source with RDF classes .",
         examples = {
        		 "* Creating matching between data source tables(s) and target RDF class(es)",
        		 "    $ drasator-admin virtual match ..."
	    }
)
public class VirtualMatch extends SecureDrasatorAdminCommand<Void> {

	// Path of the RDF file whose statements are sent as the matching input.
	@Arguments(description="input file",title="input file",required=true)
	public final String mInputFile = null;

    // Passed with the input file to CliUtil.getFormat, so a null value leaves the format to be
    // worked out from the file name.
    @Option(name={"-f", "--format"},
            description="Data format for the input file. The supported formats are NTRIPLES, RDF/XML, TURTLE, PRETTY_TURTLE, TRIG, N3, NQUADS, JSONLD." +
            		" If no format is specified, the file name will be used to guess the required format.",
            title = "rdf format")
    public String mFormat;

	@Option(name = { "--output-format"},
    		description = "Output RDF Format for the output mappings. The supported formats are NTRIPLES, RDF/XML, TURTLE, PRETTY_TURTLE, TRIG, N3, NQUADS, JSONLD.",
    		title = "Output Format")
    public String mOutputFormat = RDFFormats.PRETTY_TURTLE.name();

	@Inject
    public VirtualMatch(final PasswordReader theReader) {
        super(theReader);
    }

	// The whole input file is parsed into a set of statements before the request, and the returned
	// set is written in one call with no further processing.
	public void performSecure(AdminConnection theConn) throws Exception {
		File aInputFile = new File(mInputFile);
		RDFFormat aInputFormat = CliUtil.getFormat(mFormat, aInputFile);
		RDFFormat aOutputFormat = CliUtil.getFormat(mOutputFormat);
		Set<Statement> aInput = RDFParsers.read(aInputFile.toPath(), aInputFormat);
		// as() exposes the virtual graph operations on the given admin connection, and
		// getMatchingSuggestions takes the whole parsed set in one request.
		Set<Statement> aOutput = theConn.as(VirtualGraphAdminConnection.class).getMatchingSuggestions(aInput);
		// Adds the "match" prefix to the defaults so suggestion IRIs under tag:drasator:api:match:
		// print abbreviated.
		Iterable<Namespace> aNamespaces =
				Iterables.concat(Namespaces.DEFAULT,
						Collections.singleton(Values.namespace("match",  "tag:drasator:api:match:")));
		// Output goes to standard output, so the suggestions can be redirected to a file by the
		// shell.
		RDFWriters.write(System.out, aOutputFormat, aOutput, aNamespaces);
	}

}
