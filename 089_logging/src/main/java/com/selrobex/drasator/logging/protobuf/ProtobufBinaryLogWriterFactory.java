/*
 * Supplies binary protobuf log writers to the file-based factory base, which receives the
 * directory injected as drasator.home; create wraps each output file in a ProtobufLogWriter, and
 * getKey names this format "binary".
 */
package com.selrobex.drasator.logging.protobuf;

import com.selrobex.drasator.logging.AbstractFileBasedLogWriterFactory;
import com.selrobex.drasator.logging.LogWriter;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.File;
import java.io.IOException;

/**
 * <p>Protobuf log writer factory</p>
 *
 */
final class ProtobufBinaryLogWriterFactory extends AbstractFileBasedLogWriterFactory {
    /**
     * Create a new factory.
     *
     * @param theHome the Drasator Home directory
     */
    @Inject
    ProtobufBinaryLogWriterFactory(@Named("drasator.home") final File theHome) {
        super(theHome);
    }

    @Override
    protected LogWriter create(final File theOutput) throws IOException {
        // Any IOException from the writer's constructor, such as one raised while writing the
        // header, propagates to the caller.
        return new ProtobufLogWriter(theOutput);
    }

    /**
     * @return "binary"
     */
    @Override
    public String getKey() {
        return "binary";
    }
}
