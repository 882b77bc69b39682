/*
 * Constant IRIs and string prefixes under one tag namespace, used to describe models and data
 * services. The data-service type prefix nests inside the data-service prefix, which nests inside
 * NS.
 */
package com.drasator.model;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

public class DataModelVocabulary {

    public static final String NS = "tag:drasator:api:model:";

    public static final String DATA_SERVICE_PREFIX = NS + "dataService:";

    public static final String DATA_SERVICE_TYPE_PREFIX = DATA_SERVICE_PREFIX + "type:";

    public static final IRI VIRTUAL_GRAPH = Values.iri(NS + "VirtualGraph");

    public static final IRI SOURCE = Values.iri(NS + "source");

    public static final IRI NAME = Values.iri(NS + "name");

    public static final IRI LOCATION = Values.iri(NS + "location");

    public static final IRI CURRENT_VERSION = Values.iri(NS + "currentVersion");
}
