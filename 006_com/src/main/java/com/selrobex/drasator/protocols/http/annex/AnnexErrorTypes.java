/*
 * Maps the four Annex error categories onto RPC message types, where each type's numeric value is
 * the HTTP status code of its category, and converts an Annex error type back into the matching
 * constant.
 */
package com.selrobex.drasator.protocols.http.annex;

import com.selrobex.annex.api.AnnexError;
import com.selrobex.common.protocols.rpc.MessageType;

import java.util.EnumSet;

public enum AnnexErrorTypes implements MessageType {

    NotFound(AnnexError.ErrorType.NOT_FOUND), Forbidden(AnnexError.ErrorType.FORBIDDEN), BadRequest(AnnexError.ErrorType.BAD_REQUEST), ServerError(AnnexError.ErrorType.SERVER_ERROR);

    /**
     * Holds every constant, so contains can check membership with one lookup.
     */
    private static EnumSet<AnnexErrorTypes> TYPES = EnumSet.allOf(AnnexErrorTypes.class);

    private final AnnexError.ErrorType mErrorType;

    AnnexErrorTypes(final AnnexError.ErrorType theType) {
        mErrorType = theType;
    }

    @Override
    public int value() {
        return mErrorType.getStatusCode();
    }

    /**
     * A MessageType from any other implementation gives false, because the EnumSet only holds
     * these constants.
     */
    public static boolean contains(final MessageType theMessageType) {
        return TYPES.contains(theMessageType);
    }

    public static MessageType valueOf(final AnnexError.ErrorType theAnnexErrorType) {
        switch (theAnnexErrorType) {
            case NOT_FOUND:
                return NotFound;
            case FORBIDDEN:
                return Forbidden;
            case BAD_REQUEST:
                return BadRequest;
            case SERVER_ERROR:
                return ServerError;
            default:
                throw new IllegalArgumentException("Unknown message value type: " + theAnnexErrorType.name());
        }
    }
}
