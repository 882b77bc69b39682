package com.selrobex.drasator.cli.impl;

import com.selrobex.common.base.FormattingResourceBundle;
import com.selrobex.common.base.Strings2;
import com.selrobex.common.io.Files2;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.StoredQuery;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.Query;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metadata.MetadataIO;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.Files;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.impl.NamespacesImpl;
import com.drasator.stark.io.InvalidRDF;
import com.drasator.stark.io.ParserOptions;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFParsers;
import com.drasator.stark.io.RDFWriters;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class CliUtil {

    private static final FormattingResourceBundle mResourceBundle = new FormattingResourceBundle("com.selrobex.drasator.cli.impl.CLI");

    private CliUtil() {
        // Blocks instantiation, including through reflection.
        throw new AssertionError();
	}

    /**
     * Returns the RDFFormat object with the given name, or <code>null</code> if
     * no such Format can be found.
     *
     * @param theFormat The name of the format, e.g. 'turtle' or 'rdf/xml'
     * @return The matching RDFFormat, or <code>null</code> if none was found
     */
    public static RDFFormat getFormat(final String theFormat) {
        return RDFFormats.forName(theFormat).orElse(null);
    }

    /**
     * Returns the RDFFormat object. If a format name is given, the format is looked up by that name;
     * otherwise, if a file is given, the format is looked up by the file extension of that file.
     * If neither is given, then {@code null} is returned.
     *
     * @param theFormatName name of the format, may be {@code null}
     * @param theFile the file
     * @return RDF format corresponding to the given format name or file extension
     * @throws IllegalArgumentException if the given format name and file extensions are invalid
     */
    public static RDFFormat getFormat(final String theFormatName, final File theFile) {
        RDFFormat aFormat = null;

        // A format name wins over the file extension, and an empty name counts as absent. When
        // neither a name nor a file is given, null is returned.
        if (!Strings.isNullOrEmpty(theFormatName)) {
            aFormat = getFormat(theFormatName);
            if (aFormat == null) {
                throw new IllegalArgumentException(theFormatName);
            }
        }
        else if (theFile != null) {
            // A null fallback makes an unknown extension yield null, which is reported below.
            aFormat = RDFFormats.forFile(theFile.getName(), null);
            if (aFormat == null) {
                throw new IllegalArgumentException("'" + Files.getFileExtension(theFile.getName()) + "' is not a known RDF format file extension.");
            }
        }

        return aFormat;
    }

    protected static char[] readPassword(final PasswordReader thePWReader, final String thePrompt) throws CliException {
        // Fails before prompting when there is no reader or it cannot read, e.g. with no console.
        if (thePWReader == null || !thePWReader.canRead()) {
            throw new CliException(mResourceBundle.get("auth.no.console.no.password"));
        }

        try {
            return thePWReader.readPassword(thePrompt);
        } catch (IOException e) {
            throw new CliException(mResourceBundle.get("auth.password.cannot.read"));
        }
    }

    /**
     * Read the name=value options list and populate and return the result.
     */
    protected static Metadata readOptions(final Iterable<String> mOptions) {
        Metadata aOptions = Metadata.create();

        readOptions(mOptions, aOptions);

        return aOptions;
    }

    /**
     * Read the name=value options list and populate the Metadata object
     */
    protected static void readOptions(final Iterable<String> mOptions, final Metadata aOptions) {
        final Map<String, String> aNvPairs = readNameValuePairs(mOptions);

        for (Map.Entry<String, String> entry : aNvPairs.entrySet()) {
            // The name is checked before the value is parsed, so an unknown option and a bad value
            // produce different messages.
            if (!MetaProperties.contains(entry.getKey())) {
                throw new CliException(String.format("Invalid option: %s.", entry.getKey()));
            }

            boolean aOptionSet = MetadataIO.read(aOptions, entry.getKey(), entry.getValue());

            if (!aOptionSet) {
                throw new CliException(String.format("Invalid option value for %s: %s.", entry.getKey(), entry.getValue()));
            }
        }
    }

    /**
     * Reads a list of name=value strings into maps of name to value.
     */
    protected static Map<String, String> readNameValuePairs(final Iterable<String> mOptions) {
        final Map<String, String> aNvPairs = new HashMap<>();

        for (String aKeyValue : mOptions) {
            // Limit 2 keeps any further '=' in the value: "a=b=c" gives name "a" and value "b=c".
            // Input without '=' is rejected, and a repeated name keeps its last value.
            String[] aKeyValuePair = aKeyValue.split("=", 2);
            if (aKeyValuePair.length != 2) {
                throw new CliException(String.format("Invalid option argument: %s.", aKeyValue));
            }

            aNvPairs.put(aKeyValuePair[0], aKeyValuePair[1]);
        }

        return aNvPairs;
    }

    /**
     * Cleans up (whitespace and quotes) a query String
     */
    public static String cleanQuery(String theQueryStr) {

        String aQueryStr = theQueryStr;
        aQueryStr = aQueryStr.trim();               // remove any leading and trailing whitespace
        aQueryStr = Strings2.withoutQuotes(aQueryStr);  // remove any surrounding quotes
        // Trimmed again because quotes may enclose whitespace, e.g. "' select * '" becomes "select
        // *".
        aQueryStr = aQueryStr.trim();               // remove any leading and trailing whitespace (again)

        return aQueryStr;
    }

    /**
     * Convert an RDF Term's string representation into an RDF term
     */
    public static IRI readIRI(final String theInput, final Iterable<Namespace> theNamespaces) {
        // The singleton input yields exactly one IRI, so next() always has an element.
        return readIRIs(Collections.singleton(theInput), theNamespaces).iterator().next();
    }

    /**
     * Convert an Iterable of RDF Term's string representation into a Collection of RDF terms
     */
    public static Set<IRI> readIRIs(final Iterable<String> theInput, final Iterable<Namespace> theNamespaces) {
        final Namespaces aNS = new NamespacesImpl(theNamespaces);
        final Set<IRI> aResult = Sets.newHashSet();
        for (String aStr : theInput) {
            try {
                // A prefixed name such as "foaf:Person" is expanded through the given namespaces;
                // a string no prefix matches is used as a full IRI. Any failure is reported with
                // the offending input.
                aResult.add(Values.iri(aNS.map(aStr).orElse(aStr)));
            }
            catch (final Exception e) {
                throw new CliException("Invalid IRI: " + aStr + "\n" + e.getMessage());
            }
        }

        return aResult;
    }

    /**
     * Read a graph from the given input parameter.  If the input is a filesystem file, read from that, else attempt to read the
     * input as a String using the RDF format specified.
     */
    public static Set<Statement> readGraph(String theInput, final String theFormatName, final Iterable<Namespace> theNamespaces) throws InvalidRDF, IOException {
        // Null input gives null, not an empty set.
        if (theInput == null) {
            return null;
        }

        // see if the string is a file, and if so parse from that
        final Path aFile = Paths.get(theInput);
        // Input naming an existing path is parsed as a file, with the format taken from the name
        // or the file extension; otherwise the string itself is the RDF text.
        if (java.nio.file.Files.exists(aFile)) {
            final RDFFormat aFormat = getFormat(theFormatName, aFile.toFile());
            try (java.io.InputStream aIn = java.nio.file.Files.newInputStream(aFile)) {
                return RDFParsers.read(aIn, aFormat);
            }
        }

        RDFFormat aFormat = getFormat(theFormatName, null);

        // With no format name, inline text is assumed to be Turtle.
        if (aFormat == null) {
            aFormat = RDFFormats.TURTLE;
        }


        // Only Turtle and TriG accept @prefix directives, so namespaces are prepended for those
        // formats alone; other formats are parsed as given.
        if (aFormat.equals(RDFFormats.TURTLE) || aFormat.equals(RDFFormats.TRIG)) {
            
            final StringBuilder sb = new StringBuilder();
            for (final Namespace aNS : theNamespaces) {
                sb.append("@prefix ").append(aNS.prefix()).append(": <").append(aNS.iri()).append(">.\n");
            }
            
            sb.append(theInput.trim());
            
            // A missing final '.' is added so a single triple typed without one still parses;
            // input already ending in '.' is left as is.
            if (sb.charAt(sb.length() - 1) != '.') {
                sb.append('.');
            }
            
            theInput = sb.toString();
            
        }

        // The base IRI is the absolute file URI the input would have as a path, so relative IRIs
        // in inline text resolve against the current directory.
        return RDFParsers.read(new ByteArrayInputStream(theInput.getBytes()), aFormat,
                               ParserOptions.baseIRI(aFile.toUri().toString()));
    }

    public static long writeGraph(final java.lang.Iterable<Statement> theStmts, final RDFFormat theFormat,
                                  final Iterable<Namespace> theNamespaces, final OutputStream theOutput) throws DrasatorException {
        return RDFWriters.write(theOutput, theFormat, theStmts, new NamespacesImpl(theNamespaces));
    }

    public static long writeGraph(final Iterator<Statement> theStmts, final RDFFormat theFormat,
                                  final Iterable<Namespace> theNamespaces, final OutputStream theOutput) throws DrasatorException {
        // The lambda returns the same iterator every time, so the statements can be traversed only
        // once.
        return RDFWriters.write(theOutput, theFormat, () -> theStmts, new NamespacesImpl(theNamespaces));
    }

    /**
     * Attempt to retrieve the namespaces from the database.  If not permitted to retrieve them, return the default namespaces
     */
    public static Namespaces namespaces(final Connection theConn) throws DrasatorException {
        // Only an authorization failure falls back to the default namespaces; other errors
        // propagate.
        Namespaces aNamespaces = Namespaces.DEFAULT;
        try {
            aNamespaces = theConn.namespaces();
        }
        catch (DrasatorAuthorizationException e) {
            // the user does not have permission to retrieve the current namespaces, so we will operate without them
            System.out.println("Could not retrieve namespaces from database, proceeding without them.");
        }

        return aNamespaces;
    }

    public static String storedQueryString(final String query, final Connection theConn) throws DrasatorException {
        String storedQueryString = query;
        // Only strings that are valid stored-query names are looked up; anything else is taken as
        // query text. Any lookup failure, including an absent name, is reported as not found.
        if (StoredQuery.isValidName(query)) {
            try {
                storedQueryString = theConn.admin().getStoredQueries().get(query).getQuery();
            } catch (Exception e) {
                throw new DrasatorException("Stored query not found: " + query);
            }
        }
        return storedQueryString;
    }

    /**
     * Construct a (correct type of) query from the given string
     */
    public static Query<?> query(String aQueryStr, final Connection theConn) throws DrasatorException {
        // a stored query goes to the server by its name, which keeps it to its database and reasoning schema
        switch (SPARQLUtil.getType(storedQueryString(aQueryStr, theConn))) {
            case SELECT:
                return theConn.select(aQueryStr);
            case PATH:
                return theConn.paths(aQueryStr);
            case GRAPH:
                return theConn.graph(aQueryStr);
            case ASK:
                return theConn.ask(aQueryStr);
            case UPDATE:
                return theConn.update(aQueryStr);
            case PLAN:
                return theConn.selectPlan(aQueryStr);
            default:
                // An unrecognised query type gives null, so callers must check for it.
                return null;
        }
    }

    public static String getUserMessage(final Throwable e) {
        String aMsg;
        String aOriginalMsg;

        aOriginalMsg = e.getMessage();
        aMsg = aOriginalMsg;

        // try strip off any known prefix
        while (aMsg != null && aMsg.matches("^(([a-zA-Z0-9]*\\.){1,}[a-zA-Z0-9]{1,}:).*")) {
            aMsg = aMsg.substring(aMsg.indexOf(":") + 1).trim();
        }

        // Fallback order is stripped message, then original message, then class name; "a.b:"
        // strips to empty, so the original "a.b:" is shown.
        return (!Strings.isNullOrEmpty(aMsg))
                ? aMsg
                : (!Strings.isNullOrEmpty(aOriginalMsg))
                    ? aOriginalMsg
                    : e.getClass().toString();
    }

    /**
     * Print server is started by writing to the file specified by SERVER_START_LOG env variable
     */
    public static void printServerStarted() {
        final String serverStartLogFileName = System.getenv().get("SERVER_START_LOG");

        // Does nothing when the variable is unset. The file must already exist, and a write
        // failure is only reported on stderr.
        if (serverStartLogFileName != null) {
            final File serverStartLogFile = new File(serverStartLogFileName);

            // check whether log file exists or not
            if (!serverStartLogFile.exists()) {
                throw new CliException("File not found " + serverStartLogFileName);
            }

            try {
                Files2.writeString(serverStartLogFile.toPath(), "STARTED");
            } catch (IOException e) {
                System.err.println("Cannot write to file: " + serverStartLogFileName);
                e.printStackTrace();
            }
        }
    }

    /**
     * Gets a map of files and graphs where each file will be imported into its associated graph. Files
     * for the default graph will be mapped to {@code null}. It is an error if a file is specified
     * for multiple graphs or no files are specified for a graph. If no files are given, {@code null}
     * is returned.
     *
     * @param theFiles the files to import
     * @return a map of file paths to graphs
     */
    public static Map<Path, Resource> getFilesAndGraphs(final List<String> theFiles) {
        // No file arguments give null, not an empty map, so callers must check for null before
        // iterating.
        if (theFiles == null || theFiles.isEmpty()) {
            return null;
        }
        
        final Map<Path, Resource> aMap = Maps.newHashMap();

        // the current graph that files will be imported into, null for the default graph
        // start with the default graph into which files are imported if there're any in the beginning
        Resource aGraph = null;

        // flag so we know if the current graph has files associated with it
        boolean aGraphArg = false;

        // iterate through each argument of the {files} and collect the graphs and paths
        // each time a valid graph is discovered, its flag is set, and when a file is
        // discovered, the flag is reset to false. At the end if a graph's flag is true
        // then no files were specified for that graph, which isn't allowed

        for (String aFile : theFiles) {

            // A leading "@" starts a graph argument only when no file of that exact name exists,
            // so a real file named "@data.ttl" is still imported as data; a bare "@" is always a
            // graph argument.
            if (aFile.startsWith("@") && (aFile.length() == 1 || !new File(aFile).exists())) {

                // Two graph arguments in a row mean the earlier graph got no files.
                if (aGraphArg) {
                    throw new CliException("No files specified for the named graph " + aGraph);
                }

                aGraphArg = true;

                // A bare "@" switches back to the default graph (null); "@urn:g" selects the graph
                // IRI "urn:g" for the files that follow.
                aGraph = aFile.length() == 1 ? null : Values.iri(aFile.substring(1));

                continue;
            }

            final Path aPath = Paths.get(aFile);

            // the current graph now has a file associated with it
            aGraphArg = false;

            // Listing the same path twice is accepted only under the same graph; Objects.equals
            // lets two default-graph (null) entries match.
            if (aMap.containsKey(aPath) && !Objects.equals(aGraph, aMap.get(aPath))) {
                throw new CliException("Multiple named graphs specified for file " + aPath);
            }

            aMap.put(aPath, aGraph);
        }

        // A trailing graph argument with no files after it is only detectable once the loop ends.
        if (aGraphArg) {
            throw new CliException("No files specified for the named graph " + aGraph);
        }

        return aMap;
    }
}
