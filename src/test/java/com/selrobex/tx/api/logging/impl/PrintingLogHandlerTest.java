/*
 * Feeds the Started and end records of two transactions to a PrintingLogHandler that writes into
 * memory. After the handler closes, the test checks the printed text for the zero-padded id, the
 * first UUID, two Started records and a total of two transactions.
 */
package com.selrobex.tx.api.logging.impl;

import com.selrobex.tx.api.logging.TxLogRecord;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The printed transaction log shows each record with its type, transaction and UUID, and counts the transactions by
 * their Started records.
 */
public class PrintingLogHandlerTest {

    @Test
    public void printsRecordsAndCountsTransactions() {
        final ByteArrayOutputStream aOut = new ByteArrayOutputStream();
        final UUID aUUID = UUID.randomUUID();
        try (PrintingLogHandler aHandler = new PrintingLogHandler(aOut)) {
            aHandler.handleRecord(TxLogRecord.started(aUUID, 7));
            aHandler.handleRecord(TxLogRecord.commit(7));
            aHandler.handleRecord(TxLogRecord.started(UUID.randomUUID(), 8));
            aHandler.handleRecord(TxLogRecord.rollback(8));
        }
        final String aText = new String(aOut.toByteArray(), StandardCharsets.UTF_8);

        assertTrue(aText, aText.contains("TxId: 00007"));
        assertTrue(aText, aText.contains("UUID: " + aUUID));
        // Splitting with limit -1 keeps trailing empty strings, so the piece count minus one
        // equals the number of occurrences: two Started records give three pieces.
        assertEquals(2, aText.split("Type: Started", -1).length - 1);
        assertTrue(aText, aText.contains("Total: 2 transaction(s)"));
    }
}
