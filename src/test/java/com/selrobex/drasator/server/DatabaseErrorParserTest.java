/*
 * Checks that a creation conflict survives a round trip through its error code, from the exception
 * to DATABASE_CONFLICT, to its formatted string and back to a DatabaseActionConflictException.
 */
package com.selrobex.drasator.server;

import com.selrobex.drasator.DatabaseActionConflictException;
import com.selrobex.drasator.ErrorCodes;
import com.drasator.ErrorCode;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The error a client rebuilds from the code and message the server sent.
 */
public class DatabaseErrorParserTest {

    @Test
    public void conflictCodeGivesBackTheConflict() {
        final ErrorCode aCode = ErrorCodes.parseCode(DatabaseActionConflictException.creationConflict("db", null));
        assertEquals(DatabaseErrorParser.DatabaseErrorCode.DATABASE_CONFLICT, aCode);

        // Parsing the formatted string, rather than reusing aCode, proves the string form alone is
        // enough to rebuild the error.
        final Throwable aError = ErrorCodes.parseToThrowable(ErrorCodes.parseCode(aCode.getFormattedString()), "conflict on db");

        // The message is the rebuilt error's toString, so a failure shows what was built instead.
        assertTrue(aError.toString(), aError instanceof DatabaseActionConflictException);
    }
}
