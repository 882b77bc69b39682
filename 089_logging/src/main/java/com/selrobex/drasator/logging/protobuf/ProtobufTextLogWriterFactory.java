package com.selrobex.drasator.logging.protobuf;

import com.selrobex.drasator.logging.AbstractFileBasedLogWriterFactory;
import com.selrobex.drasator.logging.LogWriter;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.File;
import java.io.IOException;

/**
 * <p>Protobuf log text writer factory</p>
 *
 */
final class ProtobufTextLogWriterFactory extends AbstractFileBasedLogWriterFactory {
    /**
     * Create a new factory.
     *
     * @param theHome the Drasator Home directory
     */
    @Inject
    ProtobufTextLogWriterFactory(@Named("drasator.home") final File theHome) {
        super(theHome);
    }

    @Override
    protected LogWriter create(final File theOutput) throws IOException {
        // Records go to theOutput as STX/ETX-framed text lines that ProtobufTextLogReader reads.
        return new ProtobufTextLogWriter(theOutput);
    }

    /**
     * @return "text"
     */
    @Override
    public String getKey() {
        // This key selects the text format and must differ from the binary factory's "binary".
        return "text";
    }
}
