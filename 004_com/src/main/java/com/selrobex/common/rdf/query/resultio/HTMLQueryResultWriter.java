/*
 * Writes SELECT query results as an HTML table. The inherited sequence of variables, handle and
 * end builds and then flushes the table, and this class only chooses the exporter. A registered
 * HTML format (media type text/html, extension html) identifies the writer, and a nested factory
 * creates writers for that format.
 */
package com.selrobex.common.rdf.query.resultio;

import com.brsanthu.dataexporter.DataExporter;
import com.brsanthu.dataexporter.output.html.HtmlExportOptions;
import com.brsanthu.dataexporter.output.html.HtmlExporter;
import com.selrobex.common.base.Options;
import com.google.common.collect.ImmutableList;
import com.drasator.stark.Values;
import com.drasator.stark.query.io.QueryResultFormat;
import com.drasator.stark.query.io.QueryResultFormats;
import com.drasator.stark.query.io.QueryResultWriter;
import com.drasator.stark.query.io.QueryResultWriterFactory;

import java.io.OutputStream;

import javax.annotation.Nonnull;

/**
 * <p>A write that produces an html table.</p>
 *
 */
public final class HTMLQueryResultWriter extends AbstractDataExporterQueryResultWriter {

    /**
     * Registered once when the class loads, so the writer and its factory share this same format
     * instance.
     */
    public static final QueryResultFormat FORMAT = QueryResultFormats.register("HTML", Values.iri("urn:drasator:query:io:html"), ImmutableList.of("text/html"), ImmutableList.of("html"));

    public HTMLQueryResultWriter(final OutputStream theOut, final Options theOptions) {
        super(theOut, theOptions, FORMAT);
    }

    @Override
    protected DataExporter createExporter() {
        HtmlExportOptions aOptions = new HtmlExportOptions();
        aOptions.setPrettyPrint(true);

        // Writes to mOut as resolved by the base constructor, so a null stream sends the table to
        // System.out.
        return new HtmlExporter(aOptions, mOut);
    }

    public static final class HTMLQueryResultWriterFactory implements QueryResultWriterFactory {

        @Nonnull
        @Override
        public QueryResultFormat format() {
            return FORMAT;
        }

        @Nonnull
        @Override
        public QueryResultWriter create(@Nonnull final OutputStream theOutputStream, @Nonnull final Options theOptions) {
            // Each call builds a new writer, because a writer keeps per-result state such as its
            // columns and the namespaces it has seen.
            return new HTMLQueryResultWriter(theOutputStream, theOptions);
        }
    }
}
