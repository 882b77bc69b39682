package com.selrobex.drasator.metadata;

import com.selrobex.common.dataexporter.TextTabularOutput;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteReaders;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.ByteWriters;
import com.selrobex.common.util.EnhancedProperties;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Ordering;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;

import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Statements;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.RDFS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Load and save Options from/to:
 * 
 * <ul>
 * <li>Drasator configured Java style properties
 * <li>RDF Graph
 * <li>Bytes ByteWriter
 * <li>Text table
 * </ul>
 * 
 */
public final class MetadataIO {
	private static final Logger LOGGER = LoggerFactory.getLogger(MetadataIO.class);

	/**
	 * Built-in predicates of the options node (which we will ignore)
	 * 
	 */
	private static final Set<IRI> IGNORED_BUILTINS = ImmutableSet.of(RDF.TYPE, RDFS.LABEL);

	/**
	 * Constructor 
	 */
	private MetadataIO() {
		throw new AssertionError();
	}

	/**
	 * Read properties from a standard Java style properties.
	 * 
	 * @param theStream
	 * @return
	 * @throws IOException
	 */
	public static Metadata readProperties(InputStream theStream) throws IOException {
		Metadata theOptions = Metadata.create();
		readProperties(theOptions, theStream);
		return theOptions;
	}

	/**
	 * Read properties from a standard Java style properties.
	 * 
	 * @param theOptions
	 * @param theStream
	 * @throws IOException
	 */
	public static void readProperties(Metadata theOptions, InputStream theStream) throws IOException {
		EnhancedProperties aProps = new EnhancedProperties(theStream);

		for (Object aKey : aProps.keySet()) {
			String aStrKey = aKey.toString();
			String aStrValue = aProps.getProperty(aStrKey);

			read(theOptions, aStrKey, aStrValue);
		}
	}

	public static boolean read(Metadata theOptions, String aStrKey, String aStrValue) {
		MetaProperty<Object> aOption = MetaProperties.get(aStrKey);
		if (aOption == null) {
			LOGGER.warn("Option not recognized " + aStrKey);
			return false;
		}

		TextIO<Object> aTextIO = aOption.getTextIO();
		if (aTextIO == null) {
			LOGGER.warn("Reading option from configuration file not supported " + aStrKey);
			return false;
		}

		try {
			Object aValue = aTextIO.read(aStrValue);

			theOptions.set(aOption, aValue);

			return true;
		}
		catch (Exception e) {
			LOGGER.warn("Invalid value for option: " + aStrKey + "=" + aStrValue);
			return false;
		}
	}

	/**
	 * Write a set of Options out to a Java Properties file.
	 * 
	 * Values will be serialized using the TextIO.write() method.
	 * 
	 * @param theOptions The Options to save
	 * @param theStream The OutputStream to write to
	 */
	public static void writeProperties(Metadata theOptions, OutputStream theStream) throws IOException {
		Properties aProps = new Properties();

		for (MetaProperty<Object> aDrasatorOption : theOptions) {
			if (aDrasatorOption.getTextIO() == null) {
				LOGGER.warn("Writing option to configuration file not supported " + aDrasatorOption.getName());
				continue;
			}
			Object aValue = theOptions.get(aDrasatorOption);
			String aStrValue = aDrasatorOption.getTextIO().write(aValue);
			aProps.setProperty(aDrasatorOption.getName(), aStrValue);
		}

		aProps.store(theStream, null);
	}

	/**
	 * Read options from an RDF graph, starting from the options resource.
	 * 
	 * @param theGraph
	 * @param theResource Options' resource node
	 */
	public static Metadata readGraph(Set<Statement> theGraph, Resource theResource) {
		Metadata theOptions = Metadata.create();
		readGraph(theOptions, theGraph, theResource);
		return theOptions;
	}

	/**
	 * Read options from an RDF graph, starting from the options resource.
	 * 
	 * @param theOptions
	 * @param theGraph
	 * @param theResource Options' resource node
	 */
	public static void readGraph(Metadata theOptions,
	                             Set<Statement> theGraph,
	                             Resource theResource) {

		final Iterator<Statement> i = theGraph.stream()
		                                      .filter(Statements.matches(theResource, null, null))
		                                      .iterator();

		while (i.hasNext()) {
			Statement aStmt = i.next();
			IRI aPredicate = aStmt.predicate();

			if (IGNORED_BUILTINS.contains(aPredicate)) {
				continue;
			}

			String aStrKey = aPredicate.localName();
			Value aRdfValue = aStmt.object();

			MetaProperty<Object> aOption = MetaProperties.get(aStrKey);
			if (aOption == null) {
				LOGGER.debug("Skipping unrecognized option " + aStrKey);
				continue;
			}

			GraphIO<Object> aTextIO = aOption.getGraphIO();
			if (aTextIO == null) {
				LOGGER.warn("Reading option from RDF not supported: " + aStrKey);
				continue;
			}

			try {
				Object aValue = aTextIO.read(aRdfValue, theGraph);
				theOptions.set(aOption, aValue);
			}
			catch (Exception e) {
				LOGGER.warn("Invalid value for option: " + aStrKey + "=" + aRdfValue);
			}
		}
	}

	/**
	 * Write an options object out to an RDF graph.
	 * 
	 * @param theOptions The Options to save
	 * @param theGraph The graph to write to
	 * @param theResource Resource under which options should be stored
	 * @param theVocabulary Vocabulary to use for properties.
	 */
	public static void writeGraph(Metadata theOptions,
	                              Set<Statement> theGraph,
	                              IRI theResource,
	                              Function<String, IRI> theVocabulary) {

		for (MetaProperty<Object> aDrasatorOption : theOptions) {
			// Skip temporary options
			if (aDrasatorOption.isTemporary()) {
				continue;
			}

			GraphIO<Object> aGraphIO = aDrasatorOption.getGraphIO();
			if (aGraphIO == null) {
				// ERROR: Can't serialize this value to an RDF graph
				LOGGER.warn("Writing option to RDF not supported " + aDrasatorOption);
				continue;
			}

			Object aOptValue = theOptions.get(aDrasatorOption);

			try {
				String aOptionName = aDrasatorOption.getName();

				Value aValue = aGraphIO.write(aOptValue,
				                              theGraph,
				                              theResource.toString() + "_" + aOptionName);
				theGraph.add(Values.statement(theResource, theVocabulary.apply(aOptionName), aValue));
			}
			catch (Exception e) {
				LOGGER.warn("Cannot write value for option: " + aDrasatorOption + "=" + aOptValue, e);
			}
		}
	}

	/**
	 * Write the Options object (compacted) to a byte stream.
	 * 
	 * @param theOptions Options to write
	 * @param theByteWriter Output stream to write to
	 */
	public static void writeBytes(Metadata theOptions, ByteWriter theByteWriter) throws IOException {

		for (MetaProperty<Object> aOption : theOptions) {
			// filter out options that are "temporary"
			if (aOption.isTemporary()) {
				continue;
			}

			Object aValue = theOptions.get(aOption);
			if (aValue == null) {
				continue;
			}

			ByteIO<Object> aByteIO = aOption.getByteIO();
			if (aByteIO == null) {
				// no specific byte writer for this option
				LOGGER.warn("Using generic writer since no byte writer found for option " + aOption);
				aByteIO = ByteIO.getGeneric();
			}

			theByteWriter.writeString(aOption.toString());

			aByteIO.write(aValue, theByteWriter);
		}
	}

	/**
	 * The number of bytes {@link #writeBytes} writes for the options.
	 */
	public static int sizeInBytes(Metadata theOptions) throws IOException {
		CalculateByteWriter aWriter = new CalculateByteWriter();
		writeBytes(theOptions, aWriter);
		return aWriter.bytesCount();
	}

	/**
	 * Write the options (compacted, as {@link #writeBytes}) to a file, replacing its contents.
	 */
	public static void write(Metadata theOptions, Path theFile) throws IOException {
		try (OutputStream aStream = Files.newOutputStream(theFile)) {
			writeBytes(theOptions, ByteWriters.asByteWriter(aStream));
		}
	}

	/**
	 * Read the options of a file written by {@link #write(Metadata, Path)}.
	 */
	public static Metadata read(Path theFile) throws IOException {
		try (InputStream aStream = Files.newInputStream(theFile)) {
			return readBytes(ByteReaders.of(aStream, Files.size(theFile)));
		}
	}

	/**
	 * Read compacted options from a ByteReader.
	 * 
	 * @param aReader The ByeReader to read from
	 * @return a fully hydrated Options object
	 * @throws IOException
	 */
	public static Metadata readBytes(ByteReader aReader) throws IOException {
		Metadata aOptions = Metadata.create();
		readBytes(aOptions, aReader);
		return aOptions;
	}

	/**
	 * Read compacted options from a ByteReader.
	 * 
	 * @param aOptions The metadata to populate
	 * @param aReader The ByeReader to read from
	 * @throws IOException
	 */
	public static void readBytes(Metadata aOptions, ByteReader aReader) throws IOException {

		while (!ByteReaders.isConsumed(aReader)) {
			String aOptionName = aReader.readString();

			MetaProperty<Object> aOption = MetaProperties.get(aOptionName);
			if (aOption == null) {
				// ERROR: unknown option name (not defined in MetaProperties)
				LOGGER.warn("Unrecognized option in the metadata: " + aOptionName);
				//create an empty Object-typed option.          
				//We need a MetaProperty to properly read the value, reading without MetaProperty might cause errors
				aOption = MetaProperty.config(aOptionName, Object.class).build();
			}

			ByteIO<Object> aByteIO = aOption.getByteIO();
			if (aByteIO == null) {
				// no specific byte reader for this option
				LOGGER.warn("Using generic reader since no byte reader found for option " + aOption);
				aByteIO = ByteIO.getGeneric();
			}

			Object aVal = aByteIO.read(aReader);

			aOptions.set(aOption, aVal);
		}
	}

	public static void writeTable(Metadata theOptions, OutputStream theStream) {
		String[] aCols = new String[] { "Option", "Value" };

		writeTable(theOptions, theStream, MetaProperties.NAME_ORDERING, aCols);
	}

	/**
	 * Write options to a text table.  Options are sorted by the given ordering, if any.
	 * 
	 * @param theOptions
	 * @param theStream
	 * @param theOrdering
	 * @param theColumnNames
	 */
	public static void writeTable(Metadata theOptions,
	                              OutputStream theStream,
	                              Ordering<MetaProperty<?>> theOrdering,
	                              String[] theColumnNames) {

		TextTabularOutput aOutput = new TextTabularOutput(theStream, theColumnNames);

		final Iterable<MetaProperty<Object>> aSortedOptions =
				theOrdering == null ? theOptions : theOrdering.sortedCopy(theOptions);

		for (MetaProperty<Object> aOption : aSortedOptions) {
			if (aOption.getTextIO() == null) {
				LOGGER.warn("Writing option to text table not supported " + aOption.getName());
				continue;
			}
			Object aValue = theOptions.get(aOption);
			String aStrValue = aOption.getTextIO().write(aValue);

			// Turn ASCII STX separators into commas
			aStrValue = aStrValue.replace('\u0002', ',');

			// Insert spaces for readability
			aStrValue = aStrValue.replace(",", ", ");

			aOutput.addRow(aOption.getName(), aStrValue);
		}

		aOutput.output();
	}
}
