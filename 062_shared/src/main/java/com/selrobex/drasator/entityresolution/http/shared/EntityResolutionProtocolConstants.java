/*
 * Defines the string keys of the entity resolution protocol and inherits the HTTP protocol
 * constants. Eleven of the sixteen keys here share the drasator.er prefix.
 */
package com.selrobex.drasator.entityresolution.http.shared;

import com.selrobex.drasator.protocols.http.HTTPProtocolConsts;

/**
 * Constants used by the entity resolution protocol.
 *
 */
public interface EntityResolutionProtocolConstants extends HTTPProtocolConsts {

    public static final String ENTITY_RESOLUTION = "entityresolution";

    /**
     * Unlike the option keys, this one has no drasator prefix.
     */
    public static final String NAME = "er.name";

    public static final String OPTION_ER_DATABASE = "drasator.er.db.name";

    public static final String ER_TARGET_NAMED_GRAPH = "drasator.er.target.named.graph";

    public static final String OPTION_ER_TYPE = "drasator.er.provider.type";

    public static final String OPTION_ER_QUERY = "drasator.er.query";

    /**
     * This key and the compute props and platform keys use the drasator.external.compute prefix,
     * not drasator.er, so renaming one group does not cover the other.
     */
    public static final String OPTION_ER_COMPUTE = "drasator.external.compute.name";

    public static final String OPTION_ER_COMPUTE_PROPS = "drasator.external.compute.props";

    public static final String OPTION_ER_EDGE = "drasator.er.edge.label";

    /**
     * getOptionsOptions expects a JSON object under this key. It reads each member value as a
     * string and writes the object out in java.util.Properties text form. If the key is absent, it
     * returns an empty string.
     */
    public static final String OPTION_ER_CONFIG = "drasator.er.config";

    public static final String OPTION_ER_INCLUDE_SCORE = "drasator.er.include.score";

    public static final String OPTION_ER_IRI_FIELD_NAME = "drasator.er.iri.field.name";

    public static final String OPTION_ER_THRESHOLD = "drasator.er.similarity.threshold";

    public static final String OPTION_ER_IN_MEMORY_TRIPLES_LIMIT = "drasator.er.in.memory.limit";

    /**
     * Like the threshold and in-memory limit, this value is stored as a string key.
     */
    public static final String OPTION_ER_RESULTS_BATCH_SIZE = "drasator.er.results.batch.size";

    public static final String ER_EXTERNAL_COMPUTE_PLATFORM = "drasator.external.compute.platform";

}
