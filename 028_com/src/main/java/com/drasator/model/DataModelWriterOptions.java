/*
 * Option keys with defaults for model writers: names default to their local part, namespaces to
 * the default set, and RDF serialization to pretty Turtle. The text writer reads only NAMESPACES.
 */
package com.drasator.model;

import com.selrobex.common.base.Option;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.io.FileFormat;
import com.drasator.stark.io.RDFFormats;

import java.util.function.Function;

public class DataModelWriterOptions {

    public static final Option<Function<String, String>> NAME_FORMATTER
        = Option.create("name.formatter", NameFormatters.localname());

    public static final Option<Iterable<Namespace>> NAMESPACES
            = Option.create("namespaces", Namespaces.DEFAULT);

    public static final Option<FileFormat> SERIALIZATION_FORMAT
            = Option.create("serialization.format", RDFFormats.PRETTY_TURTLE);

}
