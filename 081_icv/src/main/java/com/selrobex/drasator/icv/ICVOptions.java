package com.selrobex.drasator.icv;

import com.selrobex.drasator.ContextSets;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.selrobex.drasator.metadata.OptionsCategory;
import com.drasator.stark.IRI;

import java.util.Collection;

/**
 * <p>Options for configuring Integrity Constraint Validation</p>
 */
public final class ICVOptions implements MetaPropertyProvider {
	/**
	 * Enable ICV, defaulting to false
	 */
	private static final String OPTION_ICV_ENABLED = "icv.enabled";

	/**
	 * Enable reasoning when validating ICV, defaults to false
	 */
	private static final String OPTION_ICV_REASONING_ENABLED = "icv.reasoning.enabled";

	/**
	 * The named graphs used in ICV validation, defaults to the local graphs
	 */
	private static final String OPTION_ICV_ACTIVE_GRAPH = "icv.active.graphs";

	/**
	 * Check consistency automatically when validating ICV
	 */
	private static final String OPTION_ICV_CONSISTENCY = "icv.consistency.automatic";

	/**
	 * The maximum number of ICV explanations to generate
	 */
	private static final String OPTION_ICV_EXPLANATION_LIMIT = "icv.explanation.limit";

    /**
     * Key for SHACL_TARGET_CLASS. Like the other keys here, this string is the name under which
     * the option is stored and looked up, so renaming it changes which setting existing databases
     * resolve to.
     */
    private static final String OPTION_SHACL_TARGET_CLASS = "shacl.targetClass.simple";

	/**
	 * Key for SHACL_VIOLATION_LIMIT_PER_SHAPE.
	 */
	private static final String OPTION_SHACL_VIOLATION_LIMIT_PER_SHAPE = "shacl.violation.limit.shape";
	
	/**
	 * Key for SHACL_SHAPE_GRAPHS. Like ICV_ACTIVE_GRAPHS, that option holds a collection of graph
	 * IRIs and defaults to ContextSets.LOCAL.
	 */
	private static final String OPTION_SHACL_SHAPE_GRAPHS = "shacl.shape.graphs";

	// Guard Mode Option: Flag by which ICV is enabled.
	public static final ConfigProperty<Boolean> ICV_ENABLED = MetaProperty.config(OPTION_ICV_ENABLED, false).database().readable().writable().creatable().category(OptionsCategory.ICV).label("\"Guard Mode\"").description("Determines if all database mutations are subject to ICV. When enabled, each commit is inspected to ensure that the contents of the database are valid. Should a transaction attempt to commit invalid data, the commit will fail and the data will not be added/removed.").build();

	// Flag by which reasoning is used during ICV validation.
	public static final ConfigProperty<Boolean> ICV_REASONING_ENABLED = MetaProperty.config(OPTION_ICV_REASONING_ENABLED, false).database().readable().writable().creatable().category(OptionsCategory.ICV).label("Reasoning Enabled").description("Determines if reasoning is used during ICV.").build();

	// Option detailing which part of the database, in terms of named graphs, is checked with IC validation.
	public static final ConfigProperty<Collection<IRI>> ICV_ACTIVE_GRAPHS = MetaProperty.config(OPTION_ICV_ACTIVE_GRAPH, IRI.class, ContextSets.LOCAL).database().readable().creatable().category(OptionsCategory.ICV).label("Active Graphs").description("Specifies which part of the database, in terms of named graphs, is checked with IC validation").build();

	// Option by which ICV consistency checks are automated.
	public static final ConfigProperty<Boolean> ICV_CONSISTENCY_AUTOMATIC = MetaProperty.config(OPTION_ICV_CONSISTENCY, false).database().readable().creatable().writable().category(OptionsCategory.ICV).label("Automatic Consistency").description("Enables automatic ICV consistency check as part of transactions. Ensures that both reasoning consistencies and constraint violations are checked during ICV \"Guard Mode\" validation (with each commit). This is only effective when \"icv.reasoning.enabled\" is set to true.").build();

	// Number of explanations computed on ICV failure.
	public static final ConfigProperty<Integer> ICV_EXPLANATION_LIMIT = MetaProperty.config(OPTION_ICV_EXPLANATION_LIMIT, 1).database().readable().writableWhileOnline().creatable().category(OptionsCategory.ICV).label("Explanation Limit").description("The number of violations that will be computed and returned in the error message when guard mode is enabled. If the option is set to 0 no explanations will be computed and transaction failure will only indicate there was a violation without specifying which constraint failed.").build();

	/**
	 * With the default false, sh:targetClass also follows rdfs:subClassOf. Setting it to true
	 * restricts targets to nodes with a direct rdf:type triple for that class.
	 */
	public static final ConfigProperty<Boolean> SHACL_TARGET_CLASS = MetaProperty.config(OPTION_SHACL_TARGET_CLASS, false).database().readable().writableWhileOnline().creatable().category(OptionsCategory.ICV).label("sh:targetClass semantics").description("If true, sh:targetClass will be evaluated based on rdf:type triples only, without following rdfs:subClassOf relations.").build();

	/**
	 * Read only once, when SHACL_VIOLATION_LIMIT_PER_SHAPE below is built, so reassigning it later
	 * does not change that property's default. It must stay declared above that property, because
	 * Java rejects a simple-name forward reference in a static initializer.
	 */
	public static int DEFAULT_VIOLATION_LIMIT_PER_SHAPE = -1;

	/**
	 * Defaults to DEFAULT_VIOLATION_LIMIT_PER_SHAPE, which is -1. It is declared writable() rather
	 * than writableWhileOnline(), unlike the target-class option and the explanation limit.
	 */
	public static final ConfigProperty<Integer> SHACL_VIOLATION_LIMIT_PER_SHAPE = MetaProperty.config(OPTION_SHACL_VIOLATION_LIMIT_PER_SHAPE, DEFAULT_VIOLATION_LIMIT_PER_SHAPE).database().readable().writable().creatable().category(OptionsCategory.ICV).label("The number of violation per shape limit.").description("Limits the number of violation per shape. The default value is -1. This option is introduced for ease of readability of the report on the types of different violations.").build();

	// Option detailing the graphs which should be used as shapes graphs for ICV validation.
	public static final ConfigProperty<Collection<IRI>> SHACL_SHAPE_GRAPHS = MetaProperty.config(OPTION_SHACL_SHAPE_GRAPHS, IRI.class, ContextSets.LOCAL).database().readable().writable().creatable().category(OptionsCategory.ICV).label("Shape Graphs").description("The set of named graphs from which to read the SHACL shapes for validation. Only the shapes that are defined within these names graphs will be validated. By default the shapes in all the local named graphs will be used.").build();

}
