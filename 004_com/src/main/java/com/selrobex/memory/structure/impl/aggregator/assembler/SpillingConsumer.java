/*
 * Declares one callback that writes through a given FileWriter and returns a long.
 */
package com.selrobex.memory.structure.impl.aggregator.assembler;

import com.selrobex.memory.file.FileWriter;

public interface SpillingConsumer {
    long write(FileWriter aFileWriter);
}
