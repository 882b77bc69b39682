package com.selrobex.annex.utils;

import com.selrobex.annex.api.AnnexException;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.google.common.base.Throwables;

public final class AnnexExceptions {

    private AnnexExceptions() {
        throw new AssertionError("Not instantiable!");
    }

    /**
     * Maps a security-related exception to an AnnexException with an error type of
     * ErrorType.FORBIDDEN, but returns exceptions of ErrorType.SERVER_ERROR if it's
     * not an exception caused by security.
     */
    public static AnnexException serverOrAuthorizationError(Exception theException) {
        // The root cause is tested, so an authorization failure wrapped in other exceptions still
        // maps to FORBIDDEN.
        Throwable aCause = Throwables.getRootCause(theException);

        if (aCause instanceof DrasatorAuthorizationException) {
            return new AnnexException(aCause.getMessage(), AnnexException.ErrorType.FORBIDDEN);
        } else {
            // Other errors pass the original exception, not its root cause.
            return new AnnexException(theException, AnnexException.ErrorType.SERVER_ERROR);
        }
    }
}
