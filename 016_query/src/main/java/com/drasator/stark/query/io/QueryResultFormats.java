package com.drasator.stark.query.io;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

import com.google.common.collect.ImmutableList;

import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

/**
 * The known query result formats, and lookups of formats by name, mime type and file name. More formats can be
 * {@link #register registered}.
 */
public final class QueryResultFormats {

    private static final List<QueryResultFormat> FORMATS = new CopyOnWriteArrayList<>();

    /**
     * SPARQL Query Results XML.
     */
    public static final QueryResultFormat XML = register("SPARQL", Values.iri("http://www.w3.org/ns/formats/SPARQL_Results_XML"), true,
                                                         ImmutableList.of("application/sparql-results+xml", "application/xml"), ImmutableList.of("srx", "xml"));

    public static final QueryResultFormat JSON = register("JSON", Values.iri("http://www.w3.org/ns/formats/SPARQL_Results_JSON"), true,
                                                          ImmutableList.of("application/sparql-results+json", "application/json"), ImmutableList.of("srj", "json"));

    public static final QueryResultFormat CSV = register("CSV", Values.iri("http://www.w3.org/ns/formats/SPARQL_Results_CSV"), true,
                                                         ImmutableList.of("text/csv"), ImmutableList.of("csv"));

    public static final QueryResultFormat TSV = register("TSV", Values.iri("http://www.w3.org/ns/formats/SPARQL_Results_TSV"), true,
                                                         ImmutableList.of("text/tab-separated-values"), ImmutableList.of("tsv"));

    public static final QueryResultFormat BINARY = register("BINARY", Values.iri("http://www.openrdf.org/schema/qrf#Binary"), true,
                                                            ImmutableList.of("application/x-binary-rdf-results-table"), ImmutableList.of("brt"));

    /**
     * A text table, for people to read.
     */
    public static final QueryResultFormat TEXT_TABLE = register("TEXT", Values.iri("urn:drasator:query:io:text"), true,
                                                                ImmutableList.of("text/plain"), ImmutableList.of("txt"));

    /**
     * SPARQL Query Results XML of an ASK query.
     */
    public static final QueryResultFormat XML_BOOLEAN = register("SPARQL/BOOLEAN", Values.iri("http://www.w3.org/ns/formats/SPARQL_Results_XML"), false,
                                                                 ImmutableList.of("application/sparql-results+xml", "application/xml"),
                                                                 ImmutableList.of("srx", "xml"));

    public static final QueryResultFormat JSON_BOOLEAN = register("JSON/BOOLEAN", Values.iri("http://www.w3.org/ns/formats/SPARQL_Results_JSON"), false,
                                                                  ImmutableList.of("application/sparql-results+json", "application/json"),
                                                                  ImmutableList.of("srj", "json"));

    public static final QueryResultFormat TEXT_BOOLEAN = register("TEXT/BOOLEAN", Values.iri("http://www.openrdf.org/schema/qrf#Boolean_Text"), false,
                                                                  ImmutableList.of("text/boolean"), ImmutableList.of("txt"));

    private QueryResultFormats() {
        throw new AssertionError();
    }

    /**
     * Register a SELECT results format, or return the one already registered under the name.
     */
    @Nonnull
    public static QueryResultFormat register(@Nonnull final String theName, @Nonnull final IRI theIRI, @Nonnull final List<String> theMimeTypes,
                                             @Nonnull final List<String> theExtensions) {
        return register(theName, theIRI, true, theMimeTypes, theExtensions);
    }

    /**
     * Register an ASK results format, or return the one already registered under the name.
     */
    @Nonnull
    public static QueryResultFormat registerBoolean(@Nonnull final String theName, @Nonnull final IRI theIRI, @Nonnull final List<String> theMimeTypes,
                                                    @Nonnull final List<String> theExtensions) {
        return register(theName, theIRI, false, theMimeTypes, theExtensions);
    }

    private static synchronized QueryResultFormat register(final String theName, final IRI theIRI, final boolean theSelect,
                                                           final List<String> theMimeTypes, final List<String> theExtensions) {
        for (QueryResultFormat aFormat : FORMATS) {
            if (aFormat.name().equals(theName)) {
                return aFormat;
            }
        }
        final QueryResultFormat aFormat = new BasicFormat(theName, theIRI, theSelect, theMimeTypes, theExtensions);
        FORMATS.add(aFormat);
        return aFormat;
    }

    /**
     * The SELECT results formats.
     */
    @Nonnull
    public static Formats selectFormats() {
        return new Formats(() -> FORMATS.stream().filter(QueryResultFormat::isSelect));
    }

    /**
     * The ASK results formats.
     */
    @Nonnull
    public static Formats booleanFormats() {
        return new Formats(() -> FORMATS.stream().filter(aFormat -> !aFormat.isSelect()));
    }

    /**
     * The SELECT results format with the mime type.
     */
    @Nonnull
    public static Optional<QueryResultFormat> forMime(final String theMimeType) {
        return selectFormats().forMime(theMimeType);
    }

    /**
     * The ASK results format with the mime type.
     */
    @Nonnull
    public static Optional<QueryResultFormat> forMimeBoolean(final String theMimeType) {
        return booleanFormats().forMime(theMimeType);
    }

    /**
     * The format with the name (ignoring case).
     */
    @Nonnull
    public static Optional<QueryResultFormat> forName(final String theName) {
        return FORMATS.stream().filter(aFormat -> aFormat.name().equalsIgnoreCase(theName)).findFirst();
    }

    /**
     * A group of formats, with lookups by mime type, name and file name.
     */
    public static final class Formats implements Iterable<QueryResultFormat> {

        private final Supplier<Stream<QueryResultFormat>> mFormats;

        Formats(final Supplier<Stream<QueryResultFormat>> theFormats) {
            mFormats = theFormats;
        }

        @Nonnull
        public Stream<QueryResultFormat> stream() {
            return mFormats.get();
        }

        @Nonnull
        @Override
        public Iterator<QueryResultFormat> iterator() {
            return stream().iterator();
        }

        /**
         * The format with the mime type; parameters such as ";charset=UTF-8" are ignored.
         */
        @Nonnull
        public Optional<QueryResultFormat> forMime(final String theMimeType) {
            if (theMimeType == null) {
                return Optional.empty();
            }
            final int aIdx = theMimeType.indexOf(';');
            final String aMime = (aIdx < 0 ? theMimeType : theMimeType.substring(0, aIdx)).trim();
            return stream().filter(aFormat -> aFormat.mimeTypes().anyMatch(aMime::equalsIgnoreCase)).findFirst();
        }

        @Nonnull
        public Optional<QueryResultFormat> forName(final String theName) {
            return stream().filter(aFormat -> aFormat.name().equalsIgnoreCase(theName)).findFirst();
        }

        /**
         * The format of a file, by its extension.
         */
        @Nonnull
        public Optional<QueryResultFormat> forFile(final String theFileName) {
            if (theFileName == null || theFileName.lastIndexOf('.') < 0) {
                return Optional.empty();
            }
            final String aExt = theFileName.substring(theFileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            return stream().filter(aFormat -> aFormat.extensions().anyMatch(aExt::equals)).findFirst();
        }

        @Nonnull
        public Optional<QueryResultFormat> forFile(final Path theFile) {
            return theFile == null || theFile.getFileName() == null ? Optional.empty() : forFile(theFile.getFileName().toString());
        }
    }

    private static final class BasicFormat implements QueryResultFormat {

        private final String mName;

        private final IRI mIRI;

        private final boolean mSelect;

        private final List<String> mMimeTypes;

        private final List<String> mExtensions;

        BasicFormat(final String theName, final IRI theIRI, final boolean theSelect, final List<String> theMimeTypes, final List<String> theExtensions) {
            mName = Objects.requireNonNull(theName);
            mIRI = theIRI;
            mSelect = theSelect;
            mMimeTypes = ImmutableList.copyOf(theMimeTypes);
            mExtensions = ImmutableList.copyOf(theExtensions);
        }

        @Nonnull
        @Override
        public IRI iri() {
            return mIRI;
        }

        @Override
        public boolean isSelect() {
            return mSelect;
        }

        @Nonnull
        @Override
        public String name() {
            return mName;
        }

        @Nonnull
        @Override
        public String defaultExtension() {
            return mExtensions.isEmpty() ? "" : mExtensions.get(0);
        }

        @Nonnull
        @Override
        public String defaultMimeType() {
            return mMimeTypes.isEmpty() ? "application/octet-stream" : mMimeTypes.get(0);
        }

        @Nonnull
        @Override
        public Stream<String> extensions() {
            return mExtensions.stream();
        }

        @Nonnull
        @Override
        public Stream<String> mimeTypes() {
            return mMimeTypes.stream();
        }

        @Override
        public String toString() {
            return mName;
        }
    }
}
