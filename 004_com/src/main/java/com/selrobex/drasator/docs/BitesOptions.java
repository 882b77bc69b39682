/*
 * Declares the docs.* settings, each built from a key and a default through the same builder chain
 * of database(), readable(), writable(), creatable() and build(). Keys live in private string
 * constants, so the option and the property that share the OpenNLP models key use one spelling.
 */
package com.selrobex.drasator.docs;

import com.selrobex.common.base.Option;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;

import java.io.File;

/**
 * The configuration options for the BITES, all prefixed with {@code docs.}.
 */
public class BitesOptions implements MetaPropertyProvider {
    private static final String PROPERTY_DOCS_PATH = "docs.path";
    private static final String PROPERTY_DOCS_S3_PROTOCOL = "docs.s3.protocol";
    private static final String PROPERTY_DOCS_FILESYSTEM_URI = "docs.filesystem.uri";
    private static final String PROPERTY_DOCS_DEFAULT_RDF_EXTRACTORS = "docs.default.rdf.extractors";
    private static final String PROPERTY_DOCS_DEFAULT_TEXT_EXTRACTORS = "docs.default.text.extractors";
    private static final String PROPERTY_DOCS_NLP_MODELS = "docs.opennlp.models.path";

    /**
     * Typed as File with a null default, unlike DOCS_OPENNLP_MODELS_PATH, which reads the same key
     * as a String.
     */
    public static final Option<File> NLP_MODELS = Option.create(PROPERTY_DOCS_NLP_MODELS, (File) null);

    public static final ConfigProperty<String> DOCS_FILESYSTEM_URI =
        MetaProperty.config(PROPERTY_DOCS_FILESYSTEM_URI, "file:///").database().readable().writable().creatable().build();

    public static final ConfigProperty<String> DOCS_S3_PROTOCOL =
        MetaProperty.config(PROPERTY_DOCS_S3_PROTOCOL, "HTTPS").database().readable().writable().creatable().build();

    public static final ConfigProperty<String> DOCS_PATH =
        MetaProperty.config(PROPERTY_DOCS_PATH, "docs").database().readable().writable().creatable().build();

    /**
     * The RDF and text extractor properties both default to tika.
     */
    public static final ConfigProperty<String> DOCS_DEFAULT_RDF_EXTRACTORS =
        MetaProperty.config(PROPERTY_DOCS_DEFAULT_RDF_EXTRACTORS, "tika").database().readable().writable().creatable().build();

    public static final ConfigProperty<String> DOCS_DEFAULT_TEXT_EXTRACTORS =
        MetaProperty.config(PROPERTY_DOCS_DEFAULT_TEXT_EXTRACTORS, "tika").database().readable().writable().creatable().build();

    /**
     * The only property in this class also marked writableWhileOnline; the other five omit that
     * step of the chain.
     */
    public static final ConfigProperty<String> DOCS_OPENNLP_MODELS_PATH =
        MetaProperty.config(PROPERTY_DOCS_NLP_MODELS, "").database().readable().writable().creatable().writableWhileOnline().build();
}
