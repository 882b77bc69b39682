/*
 * Checks that an export to the caller's stream in a GZIP-compressed format arrives whole. A
 * minimal AbstractExporter writes one fixed line, format(...).to(...) compresses it into the
 * stream, and the bytes are decompressed and compared with that line.
 */
package com.selrobex.drasator.api.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import com.drasator.stark.Resource;
import com.drasator.stark.io.FileFormat;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.google.common.io.ByteStreams;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A compressed export to the caller's stream.
 */
public class AbstractExporterTest {

	@Test
	public void aCompressedExportToAStreamIsComplete() throws IOException {
		final AbstractExporter aExporter = new AbstractExporter() {
			@Override
			protected void export(final Set<Resource> theContexts, final RDFFormat theFormat, final OutputStream theOutput, final File theObfuscationConfig) {
				try {
					theOutput.write("<urn:s> <urn:p> <urn:o> .".getBytes(StandardCharsets.UTF_8));
				}
				catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}

			// Throwing here makes the test fail if the export to a stream ever calls serverExport.
			@Override
			protected String serverExport(final Set<Resource> theContexts, final RDFFormat theFormat, final File theObfuscationConfig) {
				throw new UnsupportedOperationException();
			}

			@Override
			protected boolean hasContexts() {
				return false;
			}
		};

		final ByteArrayOutputStream aOut = new ByteArrayOutputStream();
		aExporter.format(RDFFormats.compressedFormat(RDFFormats.TRIG, FileFormat.Compression.GZIP)).to(aOut);

		// GZIPInputStream reads to the end of the data and fails if the compressed stream was cut
		// short, so a missing final block or trailer shows up here rather than as a shorter
		// string.
		try (GZIPInputStream aIn = new GZIPInputStream(new ByteArrayInputStream(aOut.toByteArray()))) {
			assertEquals("<urn:s> <urn:p> <urn:o> .", new String(ByteStreams.toByteArray(aIn), StandardCharsets.UTF_8));
		}
	}
}
