/*
 * Reads CSV records with Apache Commons CSV and turns each one into RDF statements through an
 * RDFGenerator built from the mapping template. Template variables become column indexes through a
 * lookup function. That function uses header names when a header row is read, and column letters
 * or numbers otherwise. One reused wrapper shows each record to the generator as a column-index
 * function. The handler is ended and the parser closed whether generation finishes or fails.
 */
package com.selrobex.drasator.virtual.api;

import com.selrobex.drasator.DrasatorException;
import com.drasator.stark.io.RDFHandler;

import java.io.IOException;
import java.io.Reader;
import java.util.Map;
import java.util.function.Function;
import java.util.function.IntFunction;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Apply a mapping to a CSV file.
 */
public class CSVMapper {

    /**
     * When true, the first CSV row supplies column names and template variables are resolved by
     * name; when false, they are resolved by column letter or number.
     */
    private boolean header = true;

    /**
     * When true, empty cells read as null, so any term using them, and the statement holding that
     * term, is skipped for that row.
     */
    private boolean skipEmpty = true;

    private CSVFormat format = CSVFormat.DEFAULT;

    private RDFGenerator.HashAlgorithm hashAlgorithm = RDFGenerator.HashAlgorithm.SHA1;

    public boolean isHeader() {
        return header;
    }

    public void setHeader(boolean theHeader) {
        header = theHeader;
    }

    public char getSeparator() {
        return format.getDelimiter();
    }

    public void setSeparator(char theSeparator) {
        format = format.withDelimiter(theSeparator);
    }

    public char getQuote() {
        return format.getQuoteCharacter();
    }

    public void setQuote(char theQuote) {
        format = format.withQuote(theQuote);
    }

    public Character getEscape() {
        return format.getEscapeCharacter();
    }

    public void setEscape(Character theEscape) {
        format = format.withEscape(theEscape);
    }

    public boolean isSkipEmpty() {
        return skipEmpty;
    }

    public void setSkipEmpty(boolean theSkipEmpty) {
        skipEmpty = theSkipEmpty;
    }

    /**
     * Matched case-insensitively, so "xxhash" selects XXHASH; an unknown name makes valueOf throw
     * IllegalArgumentException.
     */
    public void setHashAlgorithm(String theHashAlgorithm) {
        this.hashAlgorithm = RDFGenerator.HashAlgorithm.valueOf(theHashAlgorithm.toUpperCase());
    }

    public void map(Reader theReader, String theMappings, RDFHandler theHandler) throws IOException {
        if (header) {
            // let the CSVParser read and parse in the headers the first row!
            format = format.withHeader();
        }

        CSVParser aParser = format.parse(theReader);
        Map<String, Integer> cols = aParser.getHeaderMap();;

        Function<String, Integer> columnMap = column -> header? cols.get(column) : Integer.valueOf(columnIndex(column));

        RDFGenerator template;
        try {
            template = new RDFGenerator(columnMap, theMappings, theHandler, hashAlgorithm);
        }
        catch (RuntimeException e) {
            // The generator has already started the handler while parsing the template, so it is
            // ended here before the exception is rethrown.
            theHandler.end();
            aParser.close();
            throw e;
        }

        // One-based record count, used only in the error message; a failure in the third data
        // record reports record 3.
        int i = 1;
        try {
            CSVMapper.CSVRecordWrapper wrapper = new CSVMapper.CSVRecordWrapper();
            for (CSVRecord aRecord : aParser) {
                wrapper.setRecord(aRecord);
                template.generate(wrapper);
                i++;
            }
        }
        catch (RuntimeException e) {
            throw new DrasatorException(e.getClass().getSimpleName() + " occurred processing record " + i + ": " + e.getMessage());
        }
        finally {
            theHandler.end();
            aParser.close();
        }
    }

    /**
     * A single non-digit character gives its alphabet position, case-insensitively ("c" gives 2);
     * anything else must parse as an integer, so "7" gives 7.
     */
    private static int columnIndex(String columnName) {
        char ch = columnName.charAt(0);
        return columnName.length() == 1 && !Character.isDigit(ch) ?
                Character.toUpperCase(ch) - 'A' :
                Integer.parseInt(columnName);
    }

    private class CSVRecordWrapper implements IntFunction<String> {
        private CSVRecord record;

        public void setRecord(CSVRecord theRecord) {
            record = theRecord;
        }
        @Override
        public String apply(int column) {
            String result = record.get(column);
            return skipEmpty && result.length() == 0 ? null : result;
        }
    }
}
