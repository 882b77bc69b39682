/*
 * Declares three database-level configuration properties for the literal index: the properties
 * whose values get indexed, a cap on the total indexed literals, and a threshold for merging the
 * differential index into the main one. Each is built the same way, readable, creatable and
 * writable, and filed under the INDEX category, so all can be shown, set at creation and changed
 * later.
 */
package com.selrobex.drasator.db.index.literals;

import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.selrobex.drasator.metadata.OptionsCategory;
import com.google.common.collect.ImmutableList;
import com.google.inject.Singleton;

import java.util.Collection;

@Singleton
public class LiteralIndexOptions implements MetaPropertyProvider {

	/**
	 * Key for INDEXED_DATA_PROPERTIES; it stays private, so callers use the ConfigProperty rather
	 * than the raw string.
	 */
	private static final String OPTION_INDEXED_DATA_PROPERTIES = "index.literals.properties";

	private static final String OPTION_LITERAL_INDEX_MAX_SIZE = "index.literals.limit";

	/**
	 * Special value for the indexed-properties list meaning every property with a supported value
	 * type is indexed.
	 */
	public static final String INDEX_ALL_LITERALS = "tag:drasator:api:property:all";

	public static final String INDEX_NO_LITERALS = "tag:drasator:api:property:none";

	/**
	 * The default is a one-element list holding only INDEX_NO_LITERALS, so the literal index stays
	 * off until a user sets it. The description string embeds both special IRIs, so renaming those
	 * constants also changes the help text.
	 */
	public static final ConfigProperty<Collection<String>> INDEXED_DATA_PROPERTIES = MetaProperty.config(OPTION_INDEXED_DATA_PROPERTIES, String.class, ImmutableList.of(INDEX_NO_LITERALS))
	                                                                                             .database().readable().creatable().writable()
	                                                                                             .category(OptionsCategory.INDEX)
	                                                                                             .label("Properties included in the literal index")
	                                                                                             .description("Values of these properties will be put in a special literal index to support faster range queries. " +
	                                                                                                          "Provide a comma-separated property IRIs or the special IRI '" + INDEX_ALL_LITERALS + "' to indicate all properties with supported value types should be indexed. " +
	                                                                                                          "The default value is '" + INDEX_NO_LITERALS + "' indicating literal index is disabled and no literal will be indexed.").build();

	/**
	 * The Long type comes from the 10000000L default, so the limit is ten million literals.
	 */
	public static final ConfigProperty<Long> LITERAL_INDEX_MAX_SIZE = MetaProperty.config(OPTION_LITERAL_INDEX_MAX_SIZE, 10000000L)
	                                                               .database().readable().creatable().writable()
	                                                               .category(OptionsCategory.INDEX)
	                                                               .label("The max number of indexed literals")
	                                                               .description("Prevents the literal index from growing above this size. When indexed properties store more literals, " +
	                                                                            "the system stops indexing them and the literal index is no longer used for query answering.")
	                                                               .build();

	/**
	 * The key is written inline rather than as a constant. The int default of 100,000 makes this a
	 * ConfigProperty of Integer, one hundredth of the default main index limit.
	 */
	public static final ConfigProperty<Integer> DIFFERENTIAL_INDEX_MAX_SIZE = MetaProperty.config("index.literals.merge.limit", 100000)
	                                                                    .database().readable().creatable().writable()
	                                                                    .category(OptionsCategory.INDEX)
	                                                                    .label("Size limit for the differential literal index")
	                                                                    .description("When the number of indexed literals added in transactions become greater than this, they will be added to the main index.")
	                                                                    .build();
}
