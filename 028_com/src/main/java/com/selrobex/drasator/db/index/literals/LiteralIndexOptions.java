package com.selrobex.drasator.db.index.literals;

import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.google.common.collect.ImmutableList;
import com.google.inject.Singleton;

import java.util.Collection;

/**
 * A general class for literal index {@link MetaProperty options}.
 *
 */
@Singleton
public class LiteralIndexOptions implements MetaPropertyProvider {

	/**
	 * Name of the option to configure the properties that should be included in the literal index.
	 */
	private static final String OPTION_INDEXED_DATA_PROPERTIES = "index.literals.properties";

	/**
	 * Option name for the cap on the number of indexed literals.
	 */
	private static final String OPTION_LITERAL_INDEX_MAX_SIZE = "index.literals.limit";

	/**
	 * A special property that will include in the literal index all properties with valid data values (e.g. numeric)
	 */
	public static final String INDEX_ALL_LITERALS = "tag:drasator:api:property:all";

	/**
	 * The default value of the properties option. It disables the index and indexes no literal.
	 */
	public static final String INDEX_NO_LITERALS = "tag:drasator:api:property:none";

	/**
	 * Properties that will be included in the literal index. A special value {@link #INDEX_ALL_LITERALS} can be used to
	 * include all properties and a value of {@link #INDEX_NO_LITERALS} will disable the index.
	 */
	public static final ConfigProperty<Collection<String>> INDEXED_DATA_PROPERTIES =
			MetaProperty.config(OPTION_INDEXED_DATA_PROPERTIES,
			                    String.class,
			                    ImmutableList.of(INDEX_NO_LITERALS))
			            .database()
			            .readable()
			            .creatable()
			            .writable()
			            .category("Index")
			            .label("Properties included in the literal index")
			            .description("Values of these properties will be put in a special literal index to support faster range queries. Provide a comma-separated property IRIs or the special IRI 'tag:drasator:api:property:all' to indicate all properties with supported value types should be indexed. The default value is 'tag:drasator:api:property:none' indicating literal index is disabled and no literal will be indexed.")
			            .build();

	/**
	 * Default cap of 10,000,000 literals. Once indexed properties hold more, indexing stops and
	 * the index is not used to answer queries.
	 */
	public static final ConfigProperty<Long> LITERAL_INDEX_MAX_SIZE =
			MetaProperty.config(OPTION_LITERAL_INDEX_MAX_SIZE,
			                    10_000_000L)
			            .database()
			            .readable()
			            .creatable()
			            .writable()
			            .category("Index")
			            .label("The max number of indexed literals")
			            .description("Prevents the literal index from growing above this size. When indexed properties store more literals, the system stops indexing them and the literal index is no longer used for query answering.")
			            .build();

	/**
	 * Default of 100,000 literals added in transactions. Beyond this they are merged into the main
	 * index, which the STALE state describes as needing a rebuild.
	 */
	public static final ConfigProperty<Integer> DIFFERENTIAL_INDEX_MAX_SIZE = MetaProperty.config("index.literals.merge.limit", 100_000)
	                                                                               .database()
	                                                                               .readable()
	                                                                               .creatable()
	                                                                               .writable()
	                                                                               .category("Index")
	                                                                               .label("Size limit for the differential literal index")
	                                                                               .description("When the number of indexed literals added in transactions become greater than this, they will be added to the main index.")
	                                                                               .build();
}
