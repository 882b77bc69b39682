package com.clarkparsia.pellet.classifier.incremental;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.classifier.HierarchyIO;
import com.clarkparsia.pellet.hierarchy.Hierarchy;
import com.clarkparsia.pellet.modularity.ModuleExtractor;
import com.clarkparsia.pellet.modularity.ModuleExtractorFactory;
import com.selrobex.common.io.UncloseableOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * <p>
 * Class that defines how an {@link com.clarkparsia.pellet.classifier.incremental.IncrementalClassifier} is persisted to an
 * {@link java.io.OutputStream} or loaded from an {@link java.io.InputStream}.
 * </p>
 */
public class IncrementalClassifierIO {

	/**
	 * Name of the entry in the output zip file for the class hierarchy
	 */
	private static final String TAXONOMY_FILE_NAME = "Hierarchy";

	/**
	 * Name of the entry in the output zip file for the {@link java.util.Properties} file
	 */
	private static final String PROPERTIES_FILE_NAME = "Properties";

	/**
	 * Comment that will be included in the {@link java.util.Properties} file
	 */
	private static final String PROPERTIES_FILE_COMMENT = "Properties of the IncrementalClassifier";

	/**
	 * Name of the realized property that get written in the {@link java.util.Properties} file
	 */
	private static final String REALIZED_PROPERTY = "realized";

	/**
	 * Writes the {@link com.clarkparsia.pellet.classifier.incremental.IncrementalClassifier} to an output stream
	 *
	 * @param theClassifier the classifier to write
	 * @param theStream an output stream
	 * @throws IOException if there is a problem while writing
	 */
	public static void write(IncrementalClassifier theClassifier, OutputStream theStream) throws IOException {
		final IncrementalClassifier.PersistedState aState = new IncrementalClassifier.PersistedState(theClassifier);

		final ZipOutputStream aZipOut = new ZipOutputStream(theStream);

		// The module extractor's entries are written first, followed by Hierarchy and then
		// Properties; read expects this same order.
		aState.getModuleExtractor().save(aZipOut);

		ZipEntry aVocabEntry = new ZipEntry(TAXONOMY_FILE_NAME);
		aZipOut.putNextEntry(aVocabEntry);
		// The wrapper keeps aZipOut open if HierarchyIO.write closes its stream, because the
		// properties entry and finish still need it.
		HierarchyIO.write(aState.getTaxonomy(), new UncloseableOutputStream(aZipOut));

		final ZipEntry aPropertiesEntry = new ZipEntry(PROPERTIES_FILE_NAME);
		aZipOut.putNextEntry(aPropertiesEntry);

		final Properties aProperties = new Properties();
		aProperties.setProperty(REALIZED_PROPERTY, String.valueOf(aState.isRealized()));

		aProperties.store(aZipOut, PROPERTIES_FILE_COMMENT);

		// This uses finish rather than close, so the zip data is completed but theStream stays
		// open for the caller to close.
		aZipOut.finish();
	}

	/**
	 * Reads in an {@link com.clarkparsia.pellet.classifier.incremental.IncrementalClassifier} from an {@link java.io.InputStream} that
	 * was created by the {@link #write(com.clarkparsia.pellet.classifier.incremental.IncrementalClassifier, java.io.OutputStream)}
	 * method and attaches the classifier to the passed in {@link KnowledgeBase}. It is assumed that the
	 * ontology passed in is the same as when the classifier was written and persisted
	 *
	 * @param theStream the input stream to load the classifier from
	 * @param theOntology the ontology to attach to the classifier
	 * @return the instance of {@link IncrementalClassifier} that got loaded from the stream
	 * @throws IOException if there is a problem while reading from the stream
	 */
	public static IncrementalClassifier read(InputStream theStream, KnowledgeBase theOntology) throws IOException {
		ModuleExtractor aModuleExtractor = null;
		Hierarchy<NamedClass> aTaxonomy = null;

		ZipInputStream aZipIn = new ZipInputStream(theStream);

		aModuleExtractor = ModuleExtractorFactory.createModuleExtractor();
		// The extractor must consume exactly its own entries so that the next entry read is the
		// hierarchy.
		aModuleExtractor.load(aZipIn);

		ZipEntry aEntry = aZipIn.getNextEntry();
		if (aEntry == null || !TAXONOMY_FILE_NAME.equals(aEntry.getName())) {
			throw new IOException(String.format("Unexpected entry (%s) in ZipInputStream. Expected %s", aEntry == null ? null : aEntry.getName(), TAXONOMY_FILE_NAME));
		}

		aTaxonomy = HierarchyIO.read(aZipIn);

		Properties aProps = new Properties();

		// The properties entry is optional. If it is absent or has another name, aProps stays
		// empty and realized defaults to false.
		aEntry = aZipIn.getNextEntry();

		if (aEntry != null) {
			if (PROPERTIES_FILE_NAME.equals(aEntry.getName())) {
				aProps.load(aZipIn);
			}
		}

		// Any value other than "true", compared case-insensitively, is read as false.
		final boolean aRealized = Boolean.valueOf(aProps.getProperty(REALIZED_PROPERTY, "false"));

		final IncrementalClassifier.PersistedState aState = new IncrementalClassifier.PersistedState(aModuleExtractor, aTaxonomy, aRealized);

		// The ontology is not checked against the persisted state; it must match the one used at
		// write time.
		return new IncrementalClassifier(aState, theOntology);
	}
}
