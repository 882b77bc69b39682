package com.selrobex.drasator.icv;

import com.selrobex.drasator.ContextSets;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.drasator.stark.IRI;

import java.util.Collection;

/**
 * The possible options for IC validation
 *
 */
public final class ICVOptions implements MetaPropertyProvider {

    /**
     * The name of the option to enable IC Validation
     */
    private static final String OPTION_ICV_ENABLED = "icv.enabled";

    /**
     * The name of the option to include reasoning in IC validation
     */
    private static final String OPTION_ICV_REASONING_ENABLED = "icv.reasoning.enabled";

    /**
     * The name of the option to determine which graphs participate in IC validation
     */
    private static final String OPTION_ICV_ACTIVE_GRAPH = "icv.active.graphs";

    /**
     * The name of the option to determine whether automatic consistency checks should be performed
     */
    private static final String OPTION_ICV_CONSISTENCY = "icv.consistency.automatic";

    /**
     * The name of the option to determine the limit of the Explain Inconsistency query
     */
    private static final String OPTION_ICV_EXPLANATION_LIMIT = "icv.explanation.limit";

    /**
     * Enable integrity constraint validation for the database.
     */
    public static final ConfigProperty<Boolean> ICV_ENABLED = MetaProperty.config(OPTION_ICV_ENABLED, false)
                                                                          .database()
                                                                          .readable()
                                                                          .writable()
                                                                          .creatable()
                                                                          .build();

    /**
     * Enable reasoning for ICV constraint validation for the database.
     */
    public static final ConfigProperty<Boolean> ICV_REASONING_ENABLED = MetaProperty.config(OPTION_ICV_REASONING_ENABLED, false)
                                                                                    .database()
                                                                                    .readable()
                                                                                    .writable()
                                                                                    .creatable()
                                                                                    .build();

    /**
     * The graphs which participate in IC validation
     */
    public static final ConfigProperty<Collection<IRI>> ICV_ACTIVE_GRAPHS = MetaProperty.config(OPTION_ICV_ACTIVE_GRAPH, IRI.class, ContextSets.ALL)
                                                                                    .database()
                                                                                    .readable()
                                                                                    .creatable()
                                                                                    .build();
    /**
     * Sets if automatic consistency checks should be performed.
     */
    public static final ConfigProperty<Boolean> ICV_CONSISTENCY_AUTOMATIC = MetaProperty.config(OPTION_ICV_CONSISTENCY, false)
                                                                                        .database()
                                                                                        .readable()
                                                                                        .creatable()
                                                                                        .writable()
                                                                                        .build();

    /**
     * Sets the limit of the query used for Explain Inconsistency
     */
    public static final ConfigProperty<Integer> ICV_EXPLANATION_LIMIT = MetaProperty.config(OPTION_ICV_EXPLANATION_LIMIT, 1)
                                                                            .database()
                                                                            .readable()
                                                                            .writableWhileOnline()
            .creatable()
                                                   .build();
}
