/*
 * Maps a file name to a MIME type. Fixed answers come first for .html, .js and .css, then the
 * default MIME type of any RDF format Rio links to the name, then the javax.activation file type
 * map.
 */
package com.selrobex.drasator.protocols.http.server;

import info.aduna.lang.FileFormat;

import java.io.File;

import javax.activation.MimetypesFileTypeMap;

import org.openrdf.rio.Rio;

public final class MimeTypes {
    private static final MimetypesFileTypeMap FILE_TYPE_MAP;
    
    private MimeTypes() {
        throw new AssertionError();
    }

    public static String getMimeType(final File theFile) {
        return getMimeType(theFile.getName());
    }

    public static String getMimeType(final String theFileName) {
        // Suffix checks are case-sensitive, so INDEX.HTML falls through to the later lookups.
        if (theFileName.endsWith(".html")) {
            return "text/html";
        }
        else if (theFileName.endsWith(".js")) {
            return "application/javascript";
        }
        else if (theFileName.endsWith(".css")) {
            return "text/css";
        }
        String aResult = Rio.getParserFormatForFileName(theFileName)
                .map(FileFormat::getDefaultMIMEType)
                .orElse(null);
        // The javax.activation map is consulted only when Rio knows no format for the name.
        if (aResult==null) aResult = FILE_TYPE_MAP.getContentType(theFileName);

        return aResult;
    }

    static {
        FILE_TYPE_MAP = new MimetypesFileTypeMap();
    }
}
