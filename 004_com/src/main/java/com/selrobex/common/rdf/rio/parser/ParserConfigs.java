package com.selrobex.common.rdf.rio.parser;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.common.rdf.rio.ExtParserSettings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;

import javax.xml.XMLConstants;

import org.openrdf.model.Namespace;
import org.openrdf.rio.ParserConfig;
import org.openrdf.rio.RioSetting;
import org.openrdf.rio.helpers.BasicParserSettings;
import org.openrdf.rio.helpers.NTriplesParserSettings;
import org.openrdf.rio.helpers.XMLParserSettings;

/**
 * <p>Manages the various {@link ParserConfig} for the different parsing contexts</p>
 */
public final class ParserConfigs {

	/**
	 * Option for indicating whether or not strict parsing is desired or not.  Defaults to {@code true}
	 */
	public static final Option<Boolean> STRICT_PARSING = Option.create("strict.parsing", true);

	/**
	 * Should the blank node ids from the file be preserved or new ones generated.
	 */
	public static final Option<Boolean> PRESERVE_BNODE_IDS = Option.create("bnodes.preserve.id", true);

    /**
     * Base URI used to resolve relative URIs in a document that lacks a {@code @base}.
     */
    public static final Option<String> BASE_URI = Option.create("base.uri", "http://api.base.example/");

	/**
	 * Namespaces to make available for parsing RDF documents
	 */
	public static final Option<Set<Namespace>> NAMESPACES = Option.create("namespaces", BasicParserSettings.NAMESPACES.getDefaultValue());

	/**
	 * Always throws, so this holder of static helpers cannot be instantiated.
	 */
	private ParserConfigs() {
		throw new AssertionError();
	}

	/**
	 * <p>Creates a "strict" {@link ParserConfig} which enables all strict parsing settings.</p>
	 * 
	 * @return the completed strict {@link ParserConfig instance}
	 */
	public static ParserConfig strict() {
		return create(Options.of(STRICT_PARSING, true));
	}

	/**
	 * <p>Creates a "lax" {@link ParserConfig} which disables all strict parsing settings.</p>
	 *
	 * @return the completed lax {@link ParserConfig}
	 */
	public static ParserConfig lax() {
		return create(Options.of(STRICT_PARSING, false));
	}
	
	public static ParserConfig defaults() {
	    return create(Options.empty());
	}

	/**
	 * <p>Creates a {@link ParserConfig} based upon the given options, returning whether strict or lax validation settings should take
	 * precedence.</p>
	 *
	 * @param theOptions the various options to be added to the {@link ParserConfig config}
	 * @return the completed {@link ParserConfig}
	 */
	public static ParserConfig create(Options theOptions) {
	    final boolean theStrict = theOptions.is(STRICT_PARSING);

	    ParserConfig aParserConfig = new DrasatorParserConfig(theStrict, theOptions);
	    // Datatype values are kept exactly as written rather than rewritten to a canonical form.
	    aParserConfig.set(BasicParserSettings.NORMALIZE_DATATYPE_VALUES, false);

	    // These settings are marked non-fatal, but get() below still answers them with the strict
	    // flag.
	    final Set<RioSetting<?>> aNonFatalErrors = Sets.<RioSetting<?>>newHashSet(BasicParserSettings.FAIL_ON_UNKNOWN_DATATYPES,
	                                            BasicParserSettings.FAIL_ON_UNKNOWN_LANGUAGES);

	    aParserConfig.setNonFatalErrors(aNonFatalErrors);

	    final boolean thePreserveBNodeIds = theOptions.is(PRESERVE_BNODE_IDS);
	    aParserConfig.set(BasicParserSettings.PRESERVE_BNODE_IDS, thePreserveBNodeIds);
	    
	    Set<Namespace> aNamespaces = theOptions.get(NAMESPACES);
	    // Read through an ad hoc option whose default is empty, so a missing entry adds no
	    // namespaces.
	    Set<Namespace> aDbNamespaces = theOptions.get(Option.create("database.namespaces", ImmutableSet.<Namespace>of()));
	    // Sets.union is a view over both sets rather than a copy; a namespace present in both
	    // appears once.
	    aParserConfig.set(BasicParserSettings.NAMESPACES, Sets.union(aNamespaces, aDbNamespaces));
	    
	    aParserConfig.set(ExtParserSettings.BASE_URI, theOptions.get(BASE_URI));

	    // XML secure processing is switched off only when the JVM property disables it or an
	    // entity expansion limit is given as a system property. Otherwise Rio's default stays in
	    // place.
	    if (!SystemUtil.getPropertyAsBoolean(XMLConstants.FEATURE_SECURE_PROCESSING, true)
	        || System.getProperties().containsKey("entityExpansionLimit")
	        || System.getProperties().containsKey("jdk.xml.entityExpansionLimit")) {
	        aParserConfig.set(XMLParserSettings.SECURE_PROCESSING, false);
	    }

	    return aParserConfig;
	}

	/**
	 * <p>Manages a {@link ParserConfig} which will overload the {@link #get(RioSetting)} method so that it will return the expected value
	 * for the different strict validation settings</p>
	 */
	private static final class DrasatorParserConfig extends ParserConfig implements ExtendedParserConfig {

	    private final Options mExtraOptions;

	    /**
		 * Whether strict or lax parsing is desired
		 */
		private final boolean mStrictParsing;

		private DrasatorParserConfig(final boolean theStrictParsing, Options theOptions) {
			super();
            mStrictParsing = theStrictParsing;
            // The options are kept as given so getExtraOptions exposes settings that ParserConfig
            // has no slot for.
            mExtraOptions = theOptions;
		}

		@Override
		public Options getExtraOptions() {
		    return mExtraOptions;
		}
		
        /**
         * For every setting listed here, get() ignores any value stored with set() and returns the
         * strict flag instead.
         */
        private static final ImmutableSet<RioSetting<?>> STRICT_SETTINGS = ImmutableSet.<RioSetting<?>>of(
			BasicParserSettings.FAIL_ON_UNKNOWN_DATATYPES,
			BasicParserSettings.FAIL_ON_UNKNOWN_LANGUAGES,
			BasicParserSettings.VERIFY_DATATYPE_VALUES,
			BasicParserSettings.VERIFY_LANGUAGE_TAGS,
			BasicParserSettings.VERIFY_RELATIVE_URIS,
			XMLParserSettings.FAIL_ON_DUPLICATE_RDF_ID,
			XMLParserSettings.FAIL_ON_INVALID_NCNAME,
			XMLParserSettings.FAIL_ON_INVALID_QNAME,
			XMLParserSettings.FAIL_ON_NON_STANDARD_ATTRIBUTES,
			XMLParserSettings.FAIL_ON_MISMATCHED_TAGS,
			XMLParserSettings.FAIL_ON_SAX_NON_FATAL_ERRORS,
			NTriplesParserSettings.FAIL_ON_NTRIPLES_INVALID_LINES
		);

		/**
		 * {@inheritDoc}
		 */
		@SuppressWarnings("unchecked")
		@Override
		public <T> T get(final RioSetting<T> theKey) {
			if (STRICT_SETTINGS.contains(theKey)) {
				// Every setting in STRICT_SETTINGS is Boolean-valued, so boxing through Object
				// gives the right T.
				return (T) (Object) mStrictParsing;
			}
			else {
				return super.get(theKey);
			}
		}
	}
}
