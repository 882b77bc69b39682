/*
 * Declares security settings as static constants; the class is never instantiated. The Option
 * fields pair a plain key with a default: realms default to SecurityConstants.REALM, and both
 * named-graph flags default to false. The ConfigProperty fields are built through
 * MetaProperty.config chains. Each chain scopes its setting to a database, marks it readable,
 * creatable and writable while online, files it under the SECURITY category and attaches a label
 * and description. Static fields initialize in textual order. SENSITIVE_PROPERTY_GROUPS must stay
 * below SENSITIVE_PROPERTIES, because its description embeds that field's string form. The groups
 * property also gets explicit text, graph and byte converters built from SensitiveProperty's own
 * TEXT_IO, GRAPH_IO and BYTE_IO, wrapped for collections.
 */
package com.selrobex.drasator.security;

import com.selrobex.common.base.Option;
import com.selrobex.drasator.metadata.ByteIO;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.GraphIO;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.selrobex.drasator.metadata.OptionsCategory;
import com.selrobex.drasator.metadata.TextIO;
import com.google.common.annotations.Beta;
import com.drasator.stark.IRI;

import java.util.Collection;
import java.util.Collections;

/**
 * <p>
 * Various options for configuring a security providers in Drasator.
 * </p>
 */
public final class SecurityOptions implements MetaPropertyProvider {

	/**
	 * Key for the beta flag that sets what an empty named-graph list means for access; its Option
	 * defaults to false.
	 */
	private static final String PROP_NAMED_GRAPH_SECURITY_EMPTY_ALLOWS_ACCESS = "security.named.graphs.empty.allows.access";
	/**
	 * One key shared by two definitions: the NAMED_GRAPH_SECURITY Option and the database-level
	 * NAMED_GRAPH_SECURITY_ENABLED property. Both use this string and both default to false, so
	 * changing the key affects both.
	 */
	private static final String PROP_NAMED_GRAPH_SECURITY = "security.named.graphs";
	/**
	 * Key for the realms Option, whose default is SecurityConstants.REALM, the string "drasator".
	 */
	private static final String PROP_REALMS = "security.realms";
	/**
	 * Key for the set of sensitive property IRIs, which defaults to an empty set. Unlike the
	 * named-graph property, its builder chain calls writableWhileOnline() but not writable().
	 */
	private static final String PROP_SENSITIVE_PROPERTIES = "security.properties.sensitive";
	/**
	 * Key for the (group, IRI) pairs. In text form each entry is group=IRI, decoded by
	 * SensitiveProperty.TEXT_IO inside a CollectionIO. In binary form the pairs are written as a
	 * set through ByteIO.set.
	 */
	private static final String PROP_SENSITIVE_PROPERTY_GROUPS = "security.properties.sensitive.groups";
	/**
	 * Key for the masking function. Its default value carries its own double quotes, so it is a
	 * SPARQL string literal that contains no variable to replace.
	 */
	private static final String PROP_MASKING_FUNCTION = "security.masking.function";

	/**
	 * Throwing AssertionError blocks instantiation even through reflection; the class exists only
	 * to hold static constants.
	 */
	private SecurityOptions() {
		throw new AssertionError();
	}

	/**
	 * <p>
	 * A static singleton for configuring the security realms in Drasator (optional).
	 * </p>
	 */
	public static final Option<String> REALMS = Option.create(PROP_REALMS, SecurityConstants.REALM);

	/**
	 * <p>
	 * Value representing if someone wants explicit read/write on NGs, or default allow.
	 * </p>
	 */
	public static final Option<Boolean> NAMED_GRAPH_SECURITY = Option.create(PROP_NAMED_GRAPH_SECURITY, false);

	/**
	 * Value indicating the semantics of empty list of named graphs and if an empty list will allow access to everything or not.
	 */
	@Beta
	public static final Option<Boolean> NAMED_GRAPH_SECURITY_EMPTY_ALLOWS_ACCESS = Option.create(PROP_NAMED_GRAPH_SECURITY_EMPTY_ALLOWS_ACCESS, false);

	/**
	 * (de)activates Named Graph Security at the database level
	 */
	public static final ConfigProperty<Boolean> NAMED_GRAPH_SECURITY_ENABLED = MetaProperty.config(PROP_NAMED_GRAPH_SECURITY, false).database()
	                                                                                                                   .readable()
	                                                                                                                   .writable()
	                                                                                                                   .writableWhileOnline()
	                                                                                                                   .creatable()
	                                                                                                                   .category(OptionsCategory.SECURITY)
	                                                                                                                   .label("Named Graph Security")
	                                                                                                                   .description("If enabled, named graphs are an explicit resource type in Drasator’s security model.")
	                                                                                                                   .build();


	/**
	 * <p>
	 * Set of IRIs enlisting sensitive properties which access is non-default.
	 * </p>
	 */
	public static final ConfigProperty<Collection<IRI>> SENSITIVE_PROPERTIES = MetaProperty.config(PROP_SENSITIVE_PROPERTIES, IRI.class, (Collection<IRI>) Collections.<IRI>emptySet()).database()
	                                                                                                                                                                   .creatable()
	                                                                                                                                                                   .writableWhileOnline()
	                                                                                                                                                                   .readable()
	                                                                                                                                                                   .category(OptionsCategory.SECURITY)
	                                                                                                                                                                   .label("Sensitive properties")
	                                                                                                                                                                   .description("Comma-separated set of property IRIs to which access is granted explicitly")
	                                                                                                                                                                   .build();

    /**
     * <p>
     * Sensitive property (IRI) groups.
     * </p>
     */
	public static final ConfigProperty<Collection<SensitiveProperty>> SENSITIVE_PROPERTY_GROUPS = MetaProperty.config(PROP_SENSITIVE_PROPERTY_GROUPS, SensitiveProperty.class, (Collection<SensitiveProperty>) Collections.<SensitiveProperty>emptySet()).database()
	                                                                                                                                                                                                                              .creatable()
	                                                                                                                                                                                                                              .writableWhileOnline()
	                                                                                                                                                                                                                              .readable()
	                                                                                                                                                                                                                              .category(OptionsCategory.SECURITY)
	                                                                                                                                                                                                                              .label("Sensitive Property Groups")
	                                                                                                                                                                                                                              .description("Option to specify the sensitive property groups. The value is a collection of (group name, property IRI) pairs. A property that appears in at least one group is considered sensitive and requires explicit permission to be granted for read access. The "
	                                                                                                                                                                                                                                           + " property IRIs in the default group should be defined with the option "
	                                                                                                                                                                                                                                           + SENSITIVE_PROPERTIES
	                                                                                                                                                                                                                                           + ".")
	                                                                                                                                                                                                                              .textIO(new TextIO.CollectionIO<SensitiveProperty>(SensitiveProperty.TEXT_IO, false, false))
	                                                                                                                                                                                                                              .graphIO(new GraphIO.CollectionIO<SensitiveProperty>(SensitiveProperty.GRAPH_IO, false))
	                                                                                                                                                                                                                              .byteIO(ByteIO.<SensitiveProperty>set(SensitiveProperty.BYTE_IO))
	                                                                                                                                                                                                                              .build();

	/**
	 * <p>
	 * SPARQL function to mask values of sensitive properties. There should be just one variable in there which will be
	 * replaced by actual sensitive nodes at query runtime.
	 * </p>
	 */
	public static final ConfigProperty<String> MASKING_FUNCTION = MetaProperty.config(PROP_MASKING_FUNCTION, "\"Insufficient privileges to view this value\"").database()
	                                                                                                                                            .creatable()
	                                                                                                                                            .writableWhileOnline()
	                                                                                                                                            .readable()
	                                                                                                                                            .category(OptionsCategory.SECURITY)
	                                                                                                                                            .label("Masking function")
	                                                                                                                                            .description("SPARQL function to mask values of sensitive properties. There should be just one variable in there which will be replaced by actual sensitive nodes at query runtime.")
	                                                                                                                                            .build();
}
