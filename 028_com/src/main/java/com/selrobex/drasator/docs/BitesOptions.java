/*
 * Declares the configuration settings that control where documents are stored and how they are
 * processed. Private string constants hold the property keys. Each public ConfigProperty is built
 * through the same MetaProperty.config chain: a default value; the database, readable, writable
 * and creatable flags; category "BITES"; a label and description; then build(). One key, the
 * OpenNLP models path, is shared by an Option<File> and a ConfigProperty<String>, so both refer to
 * the same setting name with different types and defaults.
 */
package com.selrobex.drasator.docs;

import com.selrobex.common.base.Option;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;

import java.io.File;

/**
 * All settings are public static final fields, so callers read them directly and no instance state
 * exists.
 */
public class BitesOptions implements MetaPropertyProvider {

	/**
	 * Key for DOCS_PATH; renaming it changes which stored setting is looked up.
	 */
	private static final String PROPERTY_DOCS_PATH = "docs.path";

	/**
	 * Key for DOCS_S3_PROTOCOL.
	 */
	private static final String PROPERTY_DOCS_S3_PROTOCOL = "docs.s3.protocol";

	/**
	 * Key for DOCS_FILESYSTEM_URI.
	 */
	private static final String PROPERTY_DOCS_FILESYSTEM_URI = "docs.filesystem.uri";

	/**
	 * Key for DOCS_DEFAULT_RDF_EXTRACTORS.
	 */
	private static final String PROPERTY_DOCS_DEFAULT_RDF_EXTRACTORS = "docs.default.rdf.extractors";

	/**
	 * Key for DOCS_DEFAULT_TEXT_EXTRACTORS.
	 */
	private static final String PROPERTY_DOCS_DEFAULT_TEXT_EXTRACTORS = "docs.default.text.extractors";

	/**
	 * Used by both NLP_MODELS and DOCS_OPENNLP_MODELS_PATH, so editing it moves both to a new
	 * setting name.
	 */
	private static final String PROPERTY_DOCS_NLP_MODELS = "docs.opennlp.models.path";

	/**
	 * The (File) null cast fixes the option's type to File, and the null default means no models
	 * directory is set unless it is configured.
	 */
	public static final Option<File> NLP_MODELS = Option.create(PROPERTY_DOCS_NLP_MODELS, (File) null);

	public static final ConfigProperty<String> DOCS_FILESYSTEM_URI = MetaProperty.config(PROPERTY_DOCS_FILESYSTEM_URI, "file:///")
	                                                                             .database()
	                                                                             .readable()
	                                                                             .writable()
	                                                                             .creatable()
	                                                                             .category("BITES")
	                                                                             .label("Filesystem URI")
	                                                                             .description("A URI indicating which FileSystem provider to use for document storage. In addition to local storage (file:///), documents can be stored on Amazon S3 (s3:///) or document storage can be disabled altogether (none)")
	                                                                             .build();

	/**
	 * Defaults to "HTTPS". The description says that setting "HTTP" turns off TLS for
	 * S3-compatible stores, so the value matters only when the filesystem URI points at S3.
	 */
	public static final ConfigProperty<String> DOCS_S3_PROTOCOL = MetaProperty.config(PROPERTY_DOCS_S3_PROTOCOL, "HTTPS")
	                                                                          .database()
	                                                                          .readable()
	                                                                          .writable()
	                                                                          .creatable()
	                                                                          .category("BITES")
	                                                                          .label("S3 Protocol")
	                                                                          .description("Protocol used when storing unstructured text documents on S3 (and compatible) stores. Can be set to HTTP to disable TLS/SSL")
	                                                                          .build();

	/**
	 * The default "docs" is relative, so the description says it resolves under the database
	 * directory. For S3 the path should be absolute and start with the bucket, as in
	 * "/bucket/docs".
	 */
	public static final ConfigProperty<String> DOCS_PATH = MetaProperty.config(PROPERTY_DOCS_PATH, "docs")
	                                                                   .database()
	                                                                   .readable()
	                                                                   .writable()
	                                                                   .creatable()
	                                                                   .category("BITES")
	                                                                   .label("Path")
	                                                                   .description("The path under which documents will be stored. A relative path is relative to the database directory. S3 storage should specify an absolute path with the bucket name as the first part of the path")
	                                                                   .build();

	/**
	 * The default "tika" is a one-item list. A value such as "tika,entities" is split on commas
	 * and applies only when a request names no RDF extractors.
	 */
	public static final ConfigProperty<String> DOCS_DEFAULT_RDF_EXTRACTORS= MetaProperty.config(PROPERTY_DOCS_DEFAULT_RDF_EXTRACTORS, "tika")
	                                                                                    .database()
	                                                                                    .readable()
	                                                                                    .writable()
	                                                                                    .creatable()
	                                                                                    .category("BITES")
	                                                                                    .label("RDF Extractors")
	                                                                                    .description("Comma-separated list of names of RDF extractors to use when processing documents when no RDF extractor names are given. Built-in extractors include tika, text, entities, linked and dictionary. See the docs for instructions to create your own.")
	                                                                                    .build();

	/**
	 * Works like the RDF extractor default, with a comma-separated list of names that applies only
	 * when no text extractor names are given.
	 */
	public static final ConfigProperty<String> DOCS_DEFAULT_TEXT_EXTRACTORS = MetaProperty.config(PROPERTY_DOCS_DEFAULT_TEXT_EXTRACTORS, "tika")
	                                                                                      .database()
	                                                                                      .readable()
	                                                                                      .writable()
	                                                                                      .creatable()
	                                                                                      .category("BITES")
	                                                                                      .label("Text Extractors")
	                                                                                      .description("Comma-separated list of names of text extractors to use when processing documents when no text extractor names are given. See the docs to create your own.")
	                                                                                      .build();

	/**
	 * The default is an empty string, whereas NLP_MODELS defaults to null for the same key. This
	 * is also the only setting here flagged writableWhileOnline.
	 */
	public static final ConfigProperty<String> DOCS_OPENNLP_MODELS_PATH = MetaProperty.config(PROPERTY_DOCS_NLP_MODELS, "")
	                                                                                  .database()
	                                                                                  .readable()
	                                                                                  .writable()
	                                                                                  .creatable()
	                                                                                  .writableWhileOnline()
	                                                                                  .category("BITES")
	                                                                                  .label("OpenNLP Models Path")
	                                                                                  .description("The directory where OpenNLP models are located")
	                                                                                  .build();
}
