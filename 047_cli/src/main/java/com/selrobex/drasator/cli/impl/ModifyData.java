/*
 * Declares the command-line options shared by commands that change a database's data: a target
 * named graph, an RDF format name, a compression name and a server-side file flag. The airline
 * library fills these public fields from the parsed options, and ModifyDataWithFiles reads them in
 * loadFiles.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.cli.PasswordReader;

import io.airlift.command.Option;

/**
 * Holds only option fields and no command logic; each field stays null, or false for the flag,
 * when its option is absent.
 */
public abstract class ModifyData extends ConnectionCommand<Void> {

	/**
	 * -g <graph> or --named-graph
	 */
	@Option(name = {"-g", "--named-graph" }, description = "Target named graph. If no named graph is specified, the "
	                                         + "default graph will be used. This is the named graph where data will be "
	                                         + "modified. If a graph format that specifies context is used, such as "
	                                         + "TRIG, this will override the context specified in the by the format.", title = "named graph")
	public String mNamedGraph;

	/**
	 * -f <format> or --format
	 */
	@Option(name = {"-f", "--format" }, description = "Data format. The supported formats are NTRIPLES, RDF/XML, "
	                                              + "TURTLE, PRETTY_TURTLE, TRIG, N3, NQUADS, JSONLD. If no format is "
	                                              + "specified, the file name will be used to guess the required format.", title = "rdf format")
	public String mFormat;

	/**
	 * --compression
	 */
	@Option(name = "--compression", description = "Compression format [GZIP, BZ2, ZIP] for the input data.", title = "Compression")
	public String mCompression;

	/**
	 * --server-side
	 */
	@Option(name = "--server-side", description = "Server-side file IO. If this flag is set, it will be assumed that "
	    + "the input files passed reside on the server and the client will just send the file path to the server.")
	public boolean mServerSide;

	/**
	 * The class is abstract, so only subclass constructors reach this one, passing the reader
	 * straight on to ConnectionCommand.
	 */
	public ModifyData(final PasswordReader theReader) {
		super(theReader);
	}
}
