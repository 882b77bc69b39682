/*
 * Converts Metadata to and from four external forms: a properties stream, RDF statements about one
 * resource, a byte stream of name-value pairs and a two-column text table. Each route finds a
 * MetaProperty by name through MetaProperties and uses the converter the property supplies for
 * that form (TextIO, GraphIO or ByteIO). Reading skips names that are unknown or have no converter
 * and logs a warning. The byte form differs: it creates a property for an unknown name and falls
 * back to a generic ByteIO. Failures on single entries when reading properties, and in both RDF
 * directions, are logged and do not stop the remaining entries.
 */
package com.selrobex.drasator.metadata;

import com.selrobex.common.dataexporter.TextTabularOutput;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteReaders;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.openrdf.model.Graphs;
import com.selrobex.common.openrdf.vocabulary.Vocabulary;
import com.selrobex.common.util.EnhancedProperties;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Ordering;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.RDFS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MetadataIO {

	private static final Logger LOGGER = LoggerFactory.getLogger(MetadataIO.class);
	/**
	 * These predicates on the resource are not options, so readGraph skips them before it looks up
	 * a property.
	 */
	private static final Set<URI> IGNORED_BUILTINS = ImmutableSet.<URI>of(RDF.TYPE, RDFS.LABEL);

	private MetadataIO() {
		// Utility class with only static methods; the constructor throws so that it cannot be
		// instantiated, even by reflection.
		throw new AssertionError();
	}

	public static Metadata readProperties(InputStream theStream) throws IOException {
		Metadata theOptions = Metadata.create();
		readProperties(theOptions, theStream);
		return theOptions;
	}

	/**
	 * Adds to theOptions and overwrites entries whose names appear in the stream; bad entries are
	 * skipped one at a time.
	 */
	public static void readProperties(Metadata theOptions, InputStream theStream) throws IOException {
		EnhancedProperties aProps = new EnhancedProperties(theStream);
		for (Object aKey : aProps.keySet()) {
			String aStrKey = aKey.toString();
			String aStrValue = aProps.getProperty(aStrKey);
			read(theOptions, aStrKey, aStrValue);
		}
	}

	/**
	 * Returns true only when the name is known, the property has a TextIO and the text parses; on
	 * every failure theOptions is left unchanged.
	 */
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
		} catch (Exception e) {
			LOGGER.warn("Invalid value for option: " + aStrKey + "=" + aStrValue);
			return false;
		}
	}

	public static void writeProperties(Metadata theOptions, OutputStream theStream) throws IOException {
		Properties aProps = new Properties();
		// Iterates the keys actually stored, though get may still return the property default for
		// a key mapped to null.
		for (MetaProperty<Object> aOption : theOptions) {
			Object aValue = theOptions.get(aOption);
			TextIO<Object> aTextIO = aOption.getTextIO();
			if (aTextIO == null) {
				LOGGER.warn("Writing option to configuration file not supported " + aOption);
				continue;
			}
			String aStrValue = aTextIO.write(aValue);
			aProps.setProperty(aOption.getName(), aStrValue);
		}
		aProps.store(theStream, null);
	}

	public static Metadata readGraph(Graph theGraph, Resource theResource) {
		Metadata theOptions = Metadata.create();
		readGraph(theOptions, theGraph, theResource);
		return theOptions;
	}

	/**
	 * Reads every statement that has theResource as subject. The option name is the predicate's
	 * local name and the namespace is ignored, so ex:timeout and other:timeout both map to the
	 * option named timeout.
	 */
	public static void readGraph(Metadata theOptions, Graph theGraph, Resource theResource)  {
		Iterator<Statement> i = Graphs.filter(theGraph, theResource, null, null).iterator();
		while (i.hasNext()) {
			Statement aStmt = i.next();
			final URI aPredicate = aStmt.getPredicate();
			
			if (IGNORED_BUILTINS.contains(aPredicate)) {
				continue;
			}

			String aStrKey = aPredicate.getLocalName();
			Value aRdfValue = aStmt.getObject();
			MetaProperty<Object> aOption = MetaProperties.get(aStrKey);
			if (aOption == null) {
				LOGGER.warn("Skipping unrecognized option " + aStrKey);
				continue;
			}
			GraphIO<Object> aGraphIO = aOption.getGraphIO();
			if (aGraphIO == null) {
				LOGGER.warn("Reading option from RDF not supported: " + aStrKey);
				continue;
			}
			try {
				// A predicate with several objects sets the option once per statement, so the last
				// one read wins.
				Object aValue = aGraphIO.read(aRdfValue, theGraph);
				theOptions.set(aOption, aValue);
			} catch (Exception e) {
				LOGGER.warn("Invalid value for option: " + aStrKey + "=" + aRdfValue);
			}
		}
	}

	/**
	 * Inverse of readGraph: each option becomes one statement whose predicate is built from
	 * theVocabulary and the option name, and whose object may link extra statements that
	 * GraphIO.write added. A failed write skips only that option.
	 */
	public static void writeGraph(Metadata theOptions, Graph theGraph, Resource theResource, Vocabulary theVocabulary) {
		for (MetaProperty<Object> aOption : theOptions) {
			GraphIO<Object> aGraphIO = aOption.getGraphIO();
			if (aGraphIO == null) {
				LOGGER.warn("Writing option to RDF not supported " + aOption);
				continue;
			}
			Object aOptValue = theOptions.get(aOption);
			try {
				Value aValue = aGraphIO.write(aOptValue, theGraph);
				theGraph.add(theResource, theVocabulary.term(aOption.getName()), aValue);
			} catch (Exception e) {
				LOGGER.warn("Cannot write value for option: " + aOption + "=" + aOptValue, e);
			}
		}
	}

	/**
	 * <p>Serializes <var>theOptions</var> with <var>theByteWriter</var></p>
	 *
	 * @param theOptions the Metadata options
	 * @param theByteWriter the writer
	 * @throws IOException
	 */
	public static void writeBytes(Metadata theOptions, ByteWriter theByteWriter) throws IOException {
		// Each entry is the option's toString followed by its value; readBytes passes that string
		// back to MetaProperties.get, so the written form must be the name it looks up.
		for (MetaProperty<Object> aOption : theOptions) {
			Object aValue = theOptions.get(aOption);
			// Null values are left out, so after a round trip the key is absent and get returns
			// the default.
			if (aValue == null) {
				continue;
			}

			ByteIO<Object> aByteIO = aOption.getByteIO();
			if (aByteIO == null) {
				LOGGER.warn("Using generic writer since no byte writer found for option " + aOption);
				aByteIO = ByteIO.getGeneric();
			}

			theByteWriter.writeString(aOption.toString());
			aByteIO.write(aValue, theByteWriter);
		}
	}

	public static Metadata readBytes(ByteReader aReader) throws IOException {
		Metadata aOptions = Metadata.create();
		readBytes(aOptions, aReader);
		return aOptions;
	}
	
	public static void readBytes(Metadata aOptions, ByteReader aReader) throws IOException {
		// Reads name-value pairs until the reader is consumed; there is no count, so the stream
		// must hold nothing after the last pair.
		while (!ByteReaders.isConsumed(aReader)) {
			String aOptionName = aReader.readString();
			MetaProperty<Object> aOption = MetaProperties.get(aOptionName);
			// An unknown name gets a new Object-typed property, so its value is still read and
			// kept, and the reader stays aligned for the next pair.
			if (aOption == null) {
				LOGGER.warn("Unrecognized option in the metadata: " + aOptionName);
				// create it
				aOption = MetaProperty.config(aOptionName, Object.class).build();
			}

			ByteIO<Object> aByteIO = aOption.getByteIO();
			if (aByteIO == null) {
				LOGGER.warn("Using generic reader since no byte reader found for option " + aOption);
				aByteIO = ByteIO.getGeneric();
			}

			// A value must be read with the same ByteIO that wrote it; the generic fallback on
			// both sides keeps that pairing for properties without their own ByteIO.
			Object aVal = aByteIO.read(aReader);
			aOptions.set(aOption, aVal);
		}
	}

	public static void writeTable(Metadata theOptions, OutputStream theStream) {
		String[] aCols = new String[]{"Option", "Value"};
		// Rows are sorted by property name under NAME_ORDERING.
		writeTable(theOptions, theStream, MetaProperties.NAME_ORDERING, aCols);
	}

	public static void writeTable(Metadata theOptions,
										OutputStream theStream,
										Ordering<MetaProperty<?>> theOrdering,
										String[] theColumnNames) {
		TextTabularOutput aOutput = new TextTabularOutput(theStream, theColumnNames);
		// A null ordering keeps the map's own iteration order.
		Iterable<MetaProperty<Object>> aSortedOptions = theOrdering == null ?
														theOptions :
														theOrdering.sortedCopy(theOptions);
		for (MetaProperty<Object> aOption : aSortedOptions) {
			Object aValue = theOptions.get(aOption);
			// Values are shown in the property's TextIO form, the same text that writeProperties
			// stores.
			String aStrValue = aOption.getTextIO().write(aValue);
			// Characters with code 2 become commas, and every comma then gets a following space,
			// so "a,b" is shown as "a, b".
			aStrValue = aStrValue.replace((char) 0x2, ',');
			aStrValue = aStrValue.replace(",", ", ");
			aOutput.addRow(aOption.getName(), aStrValue);
		}
		aOutput.output();
	}
}
