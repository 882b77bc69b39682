/*
 * Provides helpers the loaders share: masking secrets for logs, converting an SQL-sourced SMS
 * mapping into its query plus a CSV-sourced mapping, Databricks detection and temp-file cleanup,
 * and reading options from arguments or a properties file. maskSecrets works on a copy, so callers
 * keep logging the masked map while using the original. sql2csv edits the caller's line list in
 * place and depends on getBeginningLine to find where the mapping starts.
 */
package com.drasator.spark.loader;

import com.selrobex.common.base.Pair;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMapping;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMappings;
import com.selrobex.common.rdf.query.parser.sparql.ast.Node;
import com.selrobex.common.rdf.query.parser.sparql.ast.ParseException;
import com.selrobex.common.rdf.query.parser.sparql.ast.SyntaxTreeBuilder;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.parser.QueryParseException;
import com.selrobex.drasator.plan.parser.QueryParserImpl;
import com.selrobex.drasator.plan.parser.DatasourceMapping;
import com.drasator.spark.utils.Option;
import com.drasator.spark.utils.Options;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.apache.spark.SparkFiles;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;

public class Utils {

    private static final Logger LOGGER = LoggerFactory.getLogger(Utils.class);

    /**
     * Matched against the lower-cased option name; names not listed here are also treated as
     * secrets by the suffix rules in namesASecret.
     */
    private static final Set<String> SECRET_OPTIONS = Set.of(
        "drasator.password",
        "drasator.token",
        "jdbc.password",
        "password",
        "token",
        "secret");

    /**
     * Case-insensitive: JDBC.Password matches by its .password suffix, while mytoken matches
     * neither an exact name nor a suffix.
     */
    static boolean namesASecret(String optionName) {
        String lower = optionName.toLowerCase(Locale.ROOT);
        return SECRET_OPTIONS.contains(lower)
            || lower.endsWith(".password")
            || lower.endsWith(".secret");
    }

    /**
     * A LinkedHashMap copy keeps the input's iteration order. Values of secret-named keys become
     * ****, and other values containing :// have credentials inside the URL redacted.
     */
    public static Map<String, String> maskSecrets(Map<String, String> theMap) {
        Map<String, String> copy = new LinkedHashMap<>(theMap);
        copy.replaceAll((k, v) -> {
            if (namesASecret(k)) {
                return "****";
            }
            if (v != null && v.contains("://")) {
                return redactUrlCredentials(v);
            }
            return v;
        });
        return copy;
    }

    static String redactUrlCredentials(String url) {
        if (url == null) {
            return null;
        }
        String redacted =
            url.replaceAll("(?i)://([^:/?#]+):([^/?#;&]+)@", "://$1:****@");
        // Masks parameters whose name contains password, pwd, secret, token or credential, in any
        // case, after ?, & or ;. For example ?user=a&password=x becomes ?user=a&password=****.
        redacted = redacted.replaceAll(
            "(?i)([?&;][^&;=]*(?:password|pwd|secret|token|credential)[^&;=]*=)[^&;]*",
            "$1****");
        return redacted;
    }

    /**
     * Returns the begin line of the first mapping node in the parsed text, or -1 when there is
     * none. Parse errors are rethrown as QueryParseException.
     */
    private static int getBeginningLine(String theMappingsString) {
        try {
            SyntaxTreeBuilder stb = new SyntaxTreeBuilder(new StringReader(theMappingsString));
            ASTMappings container = stb.Mappings();

            for (Node node : container.jjtGetChildren()) {
                if (node instanceof ASTMapping) {
                    ASTMapping mapping = (ASTMapping) node;
                    return mapping.getBeginLine();
                }
            }
            return -1;
        }
        catch (ParseException e) {
            throw new QueryParseException(e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    public static Pair<String, String> sql2csv(List<String> lines) throws IOException {
        try {
            List<DatasourceMapping> mappings = new QueryParserImpl().parseDatasourceMappings(
                Joiner.on(System.lineSeparator()).join(lines),
                "tag:drasator:api:"
            ).second();

            Preconditions.checkArgument(mappings.size() == 1, "Multiple mappings prohibited for loading");

            DatasourceMapping mapping = mappings.get(0);

            Preconditions.checkState(mapping.getSourceModel() == DatasourceMapping.Model.SQL, "Only SQL mappings allowed");

            // The text is parsed again here because the mapping objects above expose the source
            // query but not the line where the mapping begins.
            int begin = getBeginningLine(Joiner.on(System.lineSeparator()).join(lines));
            if (begin == -1) {
                LOGGER.error("Unable to parse the mapping");
                throw new RuntimeException("Unable to parse the mapping");
            }
            // end is the number of lines in the source query. Both numbers are used as list
            // indexes, so subList throws if begin is greater than end or end exceeds the list
            // size.
            // The parser pads the source query from the MAPPING line while its block opens on the next line (FROM),
            // so the block's closing line is one further.
            int end = Iterables.size(Splitter.on(System.lineSeparator()).split(mapping.getSourceQuery())) + 1;

            // The lines from begin up to, but not including, end are replaced by a single FROM CSV
            // {} line. The returned pair is the trimmed source query and the rejoined mapping.
            lines.subList(begin, end).clear();
            lines.add(begin, "FROM CSV {}");
            return Pair.create(mapping.getSourceQuery().trim(), Joiner.on(System.lineSeparator()).join(lines));
        }
        catch (RuntimeException e) {
            LOGGER.error(String.format("Provided Mapping = %s\nError in parsing the mapping %s",
                                       Joiner.on(System.lineSeparator()).join(lines),
                                       e.getMessage()));
            throw e;
        }
    }

    /**
     * Detected only by the presence of the environment variable; its value is not read.
     */
    public static boolean isDatabricks() {
        return System.getenv().containsKey("DATABRICKS_RUNTIME_VERSION");
    }

    /**
     * Runs only on Databricks with write.sms set, and throws if the file cannot be deleted.
     */
    public static void deleteTemporaryFile(CLI theCli) {
        if (Utils.isDatabricks() && theCli.containsKey(Options.WRITE_SMS.getName())) {
            String path = theCli.get(Options.WRITE_SMS.getName());
            boolean fileDeleted = new File(path).delete();
            if (!fileDeleted) {
                throw new DrasatorException(String.format("Unable to delete temporary file: %s", path));
            }
        }
    }

    /**
     * A single argument names a properties file; two or more are name=value pairs. The TreeMap
     * sorts names, and a repeated name keeps its last value.
     */
    public static Map<String, String> readOptions(String[] args) {
        if (args.length == 0) {
            throw new IllegalArgumentException("No input parameters provided!");
        }

        Map<String, String> options = new TreeMap<>();
        if (args.length == 1) {
            readOptionsFromFile(options, args[0]);
        }
        else {
            readOptionsFromArgs(options, args);
        }

        validateOptions(options);
        return options;
    }

    private static void readOptionsFromFile(Map<String, String> options, String inputFile) {
        // The name is resolved through SparkFiles.get to a file distributed with the Spark job;
        // any failure, including a missing file, is wrapped in a RuntimeException.
        try (InputStream is = new FileInputStream(SparkFiles.get(inputFile))) {
            Properties props = new Properties();
            props.load(is);
            props.forEach((key, value) -> options.put(key.toString(), value.toString()));
        }
        catch (Exception e) {
            throw new RuntimeException("Error loading parameter file", e);
        }
    }

    private static void readOptionsFromArgs(Map<String, String> options, String[] args) {
        for (String arg : args) {
            if (!arg.contains("=")) {
                throw new IllegalArgumentException(
                    "Invalid parameter definition in \"" + arg + "\" (name=value format expected)");
            }
            // The limit of 2 keeps later = signs in the value, so a=b=c maps a to b=c, and a=
            // gives an empty value.
            String[] pair = arg.split("=", 2);
            options.put(pair[0], pair[1]);
        }
    }

    /**
     * Only prints the masked options and marks names Options does not know; unrecognized names are
     * kept, and nothing is rejected.
     */
    private static void validateOptions(Map<String, String> options) {
        System.out.println("Parameters:");
        maskSecrets(options).forEach((k, v) -> {
            System.out.print(k + "=" + v);
            Option<?> option = Options.get(k);
            if (option == null) {
                System.out.print(" (**Unrecognized parameter**)");
            }
            System.out.println();
        });
    }

}
