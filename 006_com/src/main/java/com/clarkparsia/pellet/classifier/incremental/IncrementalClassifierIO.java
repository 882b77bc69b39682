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
 * IO for {@link IncrementalClassifier}
 */
public class IncrementalClassifierIO {
    private static final String TAXONOMY_FILE_NAME = "Hierarchy";

    private static final String PROPERTIES_FILE_NAME = "Properties";

    private static final String PROPERTIES_FILE_COMMENT = "Properties of the IncrementalClassifier";

    private static final String REALIZED_PROPERTY = "realized";

    /**
     * The zip entries are written in a fixed order: the module extractor's entries first, then
     * "Hierarchy", then "Properties". read consumes them in that same order.
     */
    public static void write(final IncrementalClassifier theClassifier, final OutputStream theOutputStream) throws IOException {
        final IncrementalClassifier.PersistedState aState = new IncrementalClassifier.PersistedState(theClassifier);

        ZipOutputStream aZipOutputStream = new ZipOutputStream(theOutputStream);

        // Save module extractor for incremental classifiers
        aState.getModuleExtractor().save(aZipOutputStream);

        // Write the taxonomy.
        ZipEntry aTaxonomyEntry = new ZipEntry(TAXONOMY_FILE_NAME);
        // Starting a new entry closes the previous one, so the extractor's last entry ends here.
        aZipOutputStream.putNextEntry(aTaxonomyEntry);

        // The wrapper keeps a close inside HierarchyIO.write from ending the zip stream, which
        // still needs the properties entry.
        HierarchyIO.write(aState.getTaxonomy(), new UncloseableOutputStream(aZipOutputStream));

        // Write the properties
        ZipEntry aPropertiesEntry = new ZipEntry(PROPERTIES_FILE_NAME);
        aZipOutputStream.putNextEntry(aPropertiesEntry);
        Properties aProperties = new Properties();
        // Stored as the text "true" or "false" and parsed back with Boolean.valueOf on load.
        aProperties.setProperty(REALIZED_PROPERTY, String.valueOf(aState.isRealized()));
        // Properties.store flushes but leaves the stream open, so finish below can still complete
        // the archive.
        aProperties.store(aZipOutputStream, PROPERTIES_FILE_COMMENT);

        // finish writes the zip trailer without closing theOutputStream, which stays with the
        // caller.
        aZipOutputStream.finish();
    }

    /**
     * Load the incremental classifier from the given stream. This method will create a new 
     * KnowledgeBase from scratch, that will correspond to the module. Note that in case an already initialized KnowledgeBase
     * is at hand corresponding to the module for the classifier (for instance, if this is going to be used in conjunction
     * to an incremental reasoner as well), then it is better to use the {@link #read(InputStream, KnowledgeBase)} version
     * of this method. 
     * 
     * @param theInputStream the stream to read the classifier from
     * @return a new incremental classifier
     */
    public static IncrementalClassifier write(final InputStream theInputStream) throws IOException {
        return read(theInputStream, null);
    }
    
    /**
     * Load the incremental classifier from the given stream. This method will use the knowledge base that
     * is provided as a parameter as the root KnowledgeBase for the classifier to be loaded. Notice that this kb has to correspond to the
     * same extracted module and has to be consistent with the output of the classifier which has been saved.
     * 
     * @param theInputStream the stream to read the classifier from
     * @param theOntology the ontology supporting the classifier
     * @return a new incremental classifier
     */
    public static IncrementalClassifier read(final InputStream theInputStream,final KnowledgeBase theOntology) throws IOException {
        ModuleExtractor aModuleExtractor = null;
        Hierarchy<NamedClass> aTaxonomy = null;

        // The zip stream is never closed here, so the caller's stream is left open.
        ZipInputStream aZipInputStream = new ZipInputStream(theInputStream);
        ZipEntry aCurrentEntry = null;

        // Load the module extractor
        aModuleExtractor = ModuleExtractorFactory.createModuleExtractor();
        // The extractor must read exactly the entries its save wrote, which leaves the stream
        // positioned at the taxonomy entry.
        aModuleExtractor.load(aZipInputStream);

        // Read the taxonomy
        aCurrentEntry = aZipInputStream.getNextEntry();
        // Any entry name other than the expected one aborts the load.
        if (!TAXONOMY_FILE_NAME.equals(aCurrentEntry.getName())) {
            throw new IOException(String.format("Unexpected entry (%s) in ZipInputStream. Expected %s", 
                                                aCurrentEntry.getName(),
                                                TAXONOMY_FILE_NAME));
        }

        aTaxonomy = HierarchyIO.read(aZipInputStream);

        // Read the properties
        Properties aProperties = new Properties();
        aCurrentEntry = aZipInputStream.getNextEntry();
        // The properties entry is optional. Without it, or without the key, realized defaults to
        // false.
        if (aCurrentEntry != null && PROPERTIES_FILE_NAME.equals(aCurrentEntry.getName())) {
            aProperties.load(aZipInputStream);
        }

        // Boolean.valueOf is true only for "true", ignoring case. Any other text gives false.
        final boolean aRealized = Boolean.valueOf(aProperties.getProperty(REALIZED_PROPERTY, "false"));

        final IncrementalClassifier.PersistedState aPersistedState = new IncrementalClassifier.PersistedState(aModuleExtractor,
                                                                                                             aTaxonomy,
                                                                                                             aRealized);

        return new IncrementalClassifier(aPersistedState, theOntology);
    }
}
