/*
 * Maps security failures to and from textual error codes for the SkeletonErrorParser machinery.
 * Each SecurityErrorCode constant pairs one exception class with a code string. The four overrides
 * at the bottom delegate to those constants: canBeParsed accepts strings with the "SE" prefix,
 * getErrorCodes hands over every constant, codeMatches asks a constant whether a throwable is its
 * type, and toThrowable asks it to build that exception from a message.
 */
package com.selrobex.drasator.security;

import com.selrobex.drasator.server.IncorrectPrincipalTransactionException;
import com.drasator.ErrorCode;
import com.drasator.SkeletonErrorParser;

public class SecurityErrorParser extends SkeletonErrorParser {

	/**
	 * Each constant overrides both toThrowable and applies for exactly one exception class, so a
	 * new code needs a constant with both bodies plus a three-character suffix.
	 */
	public enum SecurityErrorCode implements ErrorCode {

		ILLEGAL_PASSWORD("0IP",Severity.OPERATION_FAILURE) {
			@Override
			Throwable toThrowable(final String theErrorMsg) {
				return new IllegalPasswordException(theErrorMsg);
			}

			@Override
			boolean applies(final Throwable theT) {
				return (theT instanceof IllegalPasswordException);
			}

		},
		INCORRECT_PRINCIPAL_TRANSACTION("IPT",Severity.OPERATION_FAILURE) {
			@Override
			Throwable toThrowable(final String theErrorMsg) {
				return new IncorrectPrincipalTransactionException(theErrorMsg);
			}

			@Override
			boolean applies(final Throwable theT) {
				return (theT instanceof IncorrectPrincipalTransactionException);
			}

		},
		SECURITY_RESOURCE_EXISTS("0RE",Severity.OPERATION_FAILURE) {

			@Override
			Throwable toThrowable(String theErrorMsg) {
				return new ResourceExistsException(theErrorMsg);
			}

			@Override
			boolean applies(Throwable theT) {
				return theT instanceof ResourceExistsException;
			}
		},
		SECURITY_RESOURCE_IN_USE("RIU",Severity.OPERATION_FAILURE) {
			@Override
			Throwable toThrowable(String theErrorMsg) {
				return new ResourceInUseException(theErrorMsg);
			}

			@Override
			boolean applies(Throwable theT) {
				return theT instanceof ResourceInUseException;
			}
		},
		SECURITY_RESOURCE_TYPE_INVALID("RTI",Severity.OPERATION_FAILURE) {
			@Override
			Throwable toThrowable(String theErrorMsg) {
				return new ResourceInvalidTypeException(theErrorMsg);
			}

			@Override
			boolean applies(Throwable theT) {
				return theT instanceof ResourceInvalidTypeException;
			}
		},
		SECURITY_RESOURCE_NAME_INVALID("RNI",Severity.OPERATION_FAILURE) {
			@Override
			Throwable toThrowable(String theErrorMsg) {
				return new ResourceInvalidNameException(theErrorMsg);
			}

			@Override
			boolean applies(Throwable theT) {
				return theT instanceof ResourceInvalidNameException;
			}
		},
		SECURITY_RESOURCE_NOT_FOUND("RNF",Severity.OPERATION_FAILURE) {
			@Override
			Throwable toThrowable(String theErrorMsg) {
				return new ResourceNotFoundException(theErrorMsg);
			}

			@Override
			boolean applies(Throwable theT) {
				return theT instanceof ResourceNotFoundException;
			}
		},
		AUTHENTICATION_EXCEPTION("AEE",Severity.OPERATION_FAILURE) {
			@Override
			Throwable toThrowable(String theErrorMsg) {
				return new DrasatorAuthenticationException(theErrorMsg);
			}

			@Override
			boolean applies(Throwable theT) {
				return theT instanceof DrasatorAuthenticationException;
			}
		},
		AUTHORIZATION_EXCEPTION("AOE",Severity.OPERATION_FAILURE) {
			@Override
			Throwable toThrowable(String theErrorMsg) {
				return new DrasatorAuthorizationException(theErrorMsg);
			}

			@Override
			boolean applies(Throwable theT) {
				return theT instanceof DrasatorAuthorizationException;
			}
		},
		/**
		 * Declared last, so values() lists it after every more specific code; its instanceof test
		 * matches any DrasatorSecurityException, subclasses included.
		 */
		UNKNOWN_SECURITY_EXCEPTION("001",Severity.OPERATION_FAILURE) {
			@Override
			Throwable toThrowable(String theErrorMsg) {
				return new DrasatorSecurityException(theErrorMsg);
			}

			@Override
			boolean applies(Throwable theT) {
				return theT instanceof DrasatorSecurityException;
			}
		};

		private final String formattedCode;
		private final Severity severity;

		/**
		 * Builds the code as prefix, suffix and the severity's encoded string, e.g.
		 * ILLEGAL_PASSWORD becomes "SE" + "0IP" + the encoding of OPERATION_FAILURE.
		 */
		private SecurityErrorCode(final String theFormattedCode, final Severity theSeverity) {

			formattedCode = SECURITY_PREFIX + theFormattedCode + theSeverity.getEncodedString();
			severity = theSeverity;
		}

		@Override
		public String getFormattedString() {
			return formattedCode;
		}

		public Severity getSeverity() {
			return severity;
		}

		/**
		 * Returns the bare prefix shared by all constants, not the per-code string.
		 */
		public String getCategory() {
			return SECURITY_PREFIX;
		}

		abstract Throwable toThrowable(String theErrorMsg);

		abstract boolean applies(Throwable theT);

	}

	/**
	 * Starts every SecurityErrorCode string and is the test canBeParsed applies; the enum
	 * constructor reads it when building each formatted code.
	 */
	public static String SECURITY_PREFIX = "SE";

	@Override
	protected Throwable toThrowable(final ErrorCode thePec, final String theErrorMsg) {
		// The cast requires thePec to be a SecurityErrorCode, which is what getErrorCodes
		// supplies; any other ErrorCode raises ClassCastException.
		return ((SecurityErrorCode)thePec).toThrowable(theErrorMsg);
	}

	@Override
	protected boolean canBeParsed(final String theErrorCode) {
		// Only the prefix is checked, so any string starting with "SE" is accepted even if no
		// constant has that exact code; a null code throws NullPointerException.
		return theErrorCode.startsWith(SECURITY_PREFIX);
	}

	@Override
	protected ErrorCode[] getErrorCodes() {
		return SecurityErrorCode.values();
	}

	@Override
	protected boolean codeMatches(ErrorCode thePec, Throwable theT) {
		// Same cast requirement as toThrowable; matching is an instanceof test, so a subclass of a
		// constant's exception class matches that constant too.
		return ((SecurityErrorCode)thePec).applies(theT);
	}
}
