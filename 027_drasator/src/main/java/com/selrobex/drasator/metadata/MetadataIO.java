package com.selrobex.drasator.metadata;

import com.selrobex.common.dataexporter.TextTabularOutput;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteReaders;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.mem.MemoryByteReader;
import com.selrobex.common.openrdf.Graphs;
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

	private static final Set<URI> IGNORED_BUILTINS = ImmutableSet.of(RDF.TYPE, RDFS.LABEL);

	private MetadataIO(){
		throw new AssertionError();
	}

	public static Metadata readProperties(InputStream theStream) throws IOException {
		Metadata theOptions = Metadata.create();

		readProperties(theOptions, theStream);

		return theOptions;
	}

	public static void readProperties(Metadata theOptions, InputStream theStream) throws IOException {
		EnhancedProperties aProps = new EnhancedProperties(theStream);
		for(Object aKey : aProps.keySet()) {
			String aStrKey = aKey.toString();
			String aStrValue = aProps.getProperty(aStrKey);

			read(theOptions, aStrKey, aStrValue);
		}
	}

	public static boolean read(Metadata theOptions, String aStrKey, String aStrValue) {
		MetaProperty<Object> aOption = MetaProperties.get(aStrKey);

		if(aOption == null) {
			LOGGER.warn("Option not recognized " + aStrKey);
			return false;
		}

		TextIO<Object> aTextIO = aOption.getTextIO();

		if(aTextIO == null) {
			LOGGER.warn("Reading option from configuration file not supported " + aStrKey);
			return false;
		}

		try {
			Object aValue = aTextIO.read(aStrValue);
			theOptions.set(aOption, aValue);
			return true;
		} catch (Exception e) {
			LOGGER.warn("Invalid value for option: " + aStrKey + "=" + aStrValue);
		}

		return false;
	}

	public static void writeProperties(Metadata theOptions, OutputStream theStream) throws IOException {
		Properties aProps = new Properties();

        for(MetaProperty<Object> aDrasatorOption : theOptions) {
			Object aValue = theOptions.get(aDrasatorOption);
			TextIO<Object> aTextIO = aDrasatorOption.getTextIO();
			if(aTextIO == null) {
				LOGGER.warn("Writing option to configuration file not supported " + aDrasatorOption);
				continue;
			}
			String aStrValue = aTextIO.write(aValue);

            aProps.setProperty(aDrasatorOption.getName(), aStrValue);
		}

		aProps.store(theStream, null);
	}

	public static Metadata readGraph(Graph theGraph, Resource theResource) {
		Metadata theOptions = Metadata.create();

		readGraph(theOptions, theGraph, theResource);

		return theOptions;
	}

	public static void readGraph(Metadata theOptions, Graph theGraph, Resource theResource){
		Iterator<Statement> i = Graphs.filter(theGraph, theResource, null, null).iterator();
		while(i.hasNext()){
			Statement aStmt = i.next();
			URI aPredicate = aStmt.getPredicate();

			//Ignore built-in properties like RDF type or RDFS label
			if(IGNORED_BUILTINS.contains(aPredicate)) {
				continue;
			}

			String aStrKey = aPredicate.getLocalName();
			Value aRdfValue = aStmt.getObject();

			MetaProperty<Object> aOption = MetaProperties.get(aStrKey);
			if(aOption == null) {
				LOGGER.warn("Skipping unrecognized option " + aStrKey);
				continue;
			}

			@SuppressWarnings("unchecked")
			GraphIO<Object> aTextIO = aOption.getGraphIO();
			if(aTextIO == null) {
				LOGGER.warn("Reading option from RDF not supported: " + aStrKey);
				continue;
			}

			try {
				Object aValue = aTextIO.read(aRdfValue, theGraph);
				theOptions.set(aOption, aValue);
			} catch (Exception e) {
				LOGGER.warn("Invalid value for option: " + aStrKey + "=" + aRdfValue);
			}
		}
	}

	public static void writeGraph(Metadata theOptions, Graph theGraph, Resource theResource, Vocabulary theVocabulary) {
        for (MetaProperty<Object> aDrasatorOption : theOptions) {

			@SuppressWarnings("unchecked")
			GraphIO<Object> aGraphIO = aDrasatorOption.getGraphIO();

			if(aGraphIO == null) {
				LOGGER.warn("Writing option to RDF not supported " + aDrasatorOption);
				continue;
			}

			Object aOptValue = theOptions.get(aDrasatorOption);
			try {
				Value aValue = aGraphIO.write(aOptValue, theGraph);

				theGraph.add(theResource, theVocabulary.term(aDrasatorOption.getName()), aValue);
			} catch (Exception e) {
				LOGGER.warn("Cannot write value for option: " + aDrasatorOption + "=" + aOptValue, e);
			}

		}
	}

	@SuppressWarnings("unchecked")
	public static void writeBytes(Metadata theOptions, ByteWriter theByteWriter) throws IOException {
        for (MetaProperty<Object> aOption : theOptions) {
			Object aValue = theOptions.get(aOption);
			if(aValue != null) {

				ByteIO<Object> aByteIO = aOption.getByteIO();
				if(aByteIO == null) {
					LOGGER.warn("Using generic writer since no byte writer found for option " + aOption);
					aByteIO = ByteIO.getGeneric();
				}

				theByteWriter.writeString(aOption.toString());
				aByteIO.write(aValue, theByteWriter);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public static Metadata readBytes(MemoryByteReader aReader) throws IOException{
		Metadata aOptions = Metadata.create();
		readBytes(aOptions, aReader);
		return aOptions;
	}

	@SuppressWarnings("unchecked")
	public static void readBytes(Metadata aOptions, ByteReader aReader) throws IOException{
		while(!ByteReaders.isConsumed(aReader)) {
			String aOptionName = aReader.readString();

			MetaProperty<Object> aOption = MetaProperties.get(aOptionName);

			//Do not ignore unrecognized options, just generate generic version
			if(aOption == null) {
				LOGGER.warn("Unrecognized option in the metadata: " + aOptionName);
				aOption = MetaProperty.<Object>config(aOptionName, Object.class).build();
			}

			ByteIO<Object> aByteIO = aOption.getByteIO();
			if(aByteIO == null) {
				LOGGER.warn("Using generic reader since no byte reader found for option " + aOption);
				aByteIO = ByteIO.getGeneric();
			}
			Object aVal = aByteIO.read(aReader);

			aOptions.set(aOption, aVal);
		}
	}

	public static void writeTable(Metadata theOptions, OutputStream theStream) {
        String[] aCols = {"Option", "Value"};
        writeTable(theOptions, theStream, MetaProperties.NAME_ORDERING, aCols);
	}

	@SuppressWarnings("unchecked")
	public static void writeTable(Metadata theOptions, OutputStream theStream, Ordering<MetaProperty<?>> theOrdering, String[] theColumnNames){

		TextTabularOutput aOutput = new TextTabularOutput(theStream, theColumnNames);

		Iterable<MetaProperty<Object>> aSortedOptions = (Iterable)theOptions;

		if(theOrdering != null){
			aSortedOptions = theOrdering.sortedCopy((Iterable)theOptions);
        }

        for (MetaProperty<Object> aOption : aSortedOptions) {
			Object aValue = theOptions.get(aOption);
			TextIO<Object> aTextIO = aOption.getTextIO();
			String aStrValue = aTextIO != null ? aTextIO.write(aValue) : String.valueOf(aValue);
			aStrValue = aStrValue.replace('\u0002', ',');
			aStrValue = aStrValue.replace(",", ", ");
			aOutput.addRow(aOption.getName(), aStrValue);
		}

		aOutput.output();

	}
}
