/*
 * Declares the database configuration options for integrity constraint validation and SHACL
 * target-class handling, each built once as a static ConfigProperty through the
 * MetaProperty.config builder chain. Each public property pairs one private key string with a
 * default value, database scope, access flags, the shared "ICV" category and a user-facing label
 * and description. The class holds no instance state and defines no methods of its own beyond
 * implementing MetaPropertyProvider.
 */
package com.selrobex.drasator.icv;

import com.selrobex.drasator.ContextSets;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.drasator.stark.IRI;

import java.util.Collection;

/**
 * Class to hold options related to Integrity Constraint Validation
 * 
 */
public final class ICVOptions implements MetaPropertyProvider {


    /**
     * Option keys; each names exactly one property below, and the reasoning key is also spliced
     * into the automatic-consistency description, so renaming it changes that text too.
     */
    private static final String OPTION_ICV_ENABLED = "icv.enabled";
    private static final String OPTION_ICV_REASONING_ENABLED = "icv.reasoning.enabled";
    private static final String OPTION_ICV_ACTIVE_GRAPH = "icv.active.graphs";
    private static final String OPTION_ICV_CONSISTENCY = "icv.consistency.automatic";
    private static final String OPTION_ICV_EXPLANATION_LIMIT = "icv.explanation.limit";
    private static final String OPTION_SHACL_TARGET_CLASS = "shacl.targetClass.simple";

    /**
     * Defaults to false; the label carries literal quote characters so it reads as "Guard Mode",
     * matching the wording used in the automatic-consistency description.
     */
    public static final ConfigProperty<Boolean> ICV_ENABLED =
        MetaProperty.config(OPTION_ICV_ENABLED, false)
            .database()
            .readable()
            .writable()
            .creatable()
            .category("ICV")
            .label("\"Guard Mode\"")
            .description("Determines if all database mutations are subject to ICV. When enabled, each commit is inspected to ensure that the contents of the database are valid. Should a transaction attempt to commit invalid data, the commit will fail and the data will not be added/removed.")
            .build();

    /**
     * Defaults to false and has the same flags as Guard Mode.
     */
    public static final ConfigProperty<Boolean> ICV_REASONING_ENABLED =
        MetaProperty.config(OPTION_ICV_REASONING_ENABLED, false)
            .database()
            .readable()
            .writable()
            .creatable()
            .category("ICV")
            .label("Reasoning Enabled")
            .description("Determines if reasoning is used during ICV.")
            .build();

    /**
     * This config overload takes an element class, yielding a collection-valued property
     * defaulting to ContextSets.LOCAL; unlike the other options its chain has no writable or
     * writableWhileOnline call, only readable and creatable.
     */
    public static final ConfigProperty<Collection<IRI>> ICV_ACTIVE_GRAPHS =
        MetaProperty.config(OPTION_ICV_ACTIVE_GRAPH, IRI.class, ContextSets.LOCAL)
            .database()
            .readable()
            .creatable()
            .category("ICV")
            .label("Active Graphs")
            .description("Specifies which part of the database, in terms of named graphs, is checked with IC validation")
            .build();

    /**
     * The link to the reasoning option exists only in the description text; nothing here checks
     * that reasoning is enabled.
     */
    public static final ConfigProperty<Boolean> ICV_CONSISTENCY_AUTOMATIC =
        MetaProperty.config(OPTION_ICV_CONSISTENCY, false)
            .database()
            .readable()
            .creatable()
            .writable()
            .category("ICV")
            .label("Automatic Consistency")
            .description("Enables automatic ICV consistency check as part of transactions. Ensures that both reasoning consistencies and constraint violations are checked during ICV \"Guard Mode\" validation (with each commit). This is only effective when \"" + OPTION_ICV_REASONING_ENABLED + "\" is set to true.")
            .build();

    /**
     * Integer default of 1; it uses writableWhileOnline instead of writable, as does the SHACL
     * option below.
     */
    public static final ConfigProperty<Integer> ICV_EXPLANATION_LIMIT =
        MetaProperty.config(OPTION_ICV_EXPLANATION_LIMIT, 1)
            .database()
            .readable()
            .writableWhileOnline()
            .creatable()
            .category("ICV")
            .label("Explanation Limit")
            .description("The number of violations that will be computed and returned in the error message when guard mode is enabled. If the option is set to 0 no explanations will be computed and transaction failure will only indicate there was a violation without specifying which constraint failed.")
            .build();

    /**
     * Defaults to false, so subclass relations are followed unless this is set to true.
     */
    public static final ConfigProperty<Boolean> SHACL_TARGET_CLASS =
        MetaProperty.config(OPTION_SHACL_TARGET_CLASS, false)
            .database()
            .readable()
            .writableWhileOnline()
            .creatable()
            .category("ICV")
            .label("sh:targetClass semantics")
            .description("If true, sh:targetClass will be evaluated based on rdf:type triples only, without following rdfs:subClassOf relations.")
            .build();
}
