/*
 * Constants naming terms of the DCAT vocabulary as IRI values, each built by Values.iri from the
 * namespace NS and a local name. The one exception is TYPE, which is built from a single full IRI
 * string outside NS. All members are static and final, so the class is used only for its fields.
 */
package com.drasator.catalog;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * Constants for DCAT vocab from: <http://www.w3.org/ns/dcat#>
 */
public class DcatVocabulary {

	public static final String NS = "http://www.w3.org/ns/dcat#";
	public static final IRI CATALOG_CLASS = Values.iri(NS, "Catalog");
	public static final IRI DATA_SERVICE_CLASS = Values.iri(NS,"DataService");
	public static final IRI DATASET_CLASS = Values.iri(NS,"Dataset");

	public static final IRI CATALOG_PROPERTY = Values.iri(NS,"catalog");
	public static final IRI SERVICE = Values.iri(NS,"service");
	public static final IRI DATASET_PROPERTY = Values.iri(NS,"dataset");
	public static final IRI ENDPOINT_DESCRIPTION = Values.iri(NS,"endpointDescription");
	public static final IRI ENDPOINT_URL = Values.iri(NS,"endpointURL");

	/**
	 * The constant name differs from its local name, servesDataset.
	 */
	public static final IRI ENDPOINT_DATASET = Values.iri(NS,"servesDataset");
	public static final IRI IDENTIFIER = Values.iri(NS,"identifier");

	// doesn't come from the DCAT vocab; Dublin Core type
	public static final IRI TYPE = Values.iri("http://purl.org/dc/elements/1.1/type");

}
