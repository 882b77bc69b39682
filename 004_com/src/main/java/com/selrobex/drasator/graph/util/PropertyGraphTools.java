/*
 * Static helpers for unchecked casts and deterministic statement ids. castOrNull either casts an
 * object directly or first converts a literal with PropertyGraphSchema.fromLiteral. statementId
 * digests subject, predicate and object into a tag IRI, with toHexString rendering the digest.
 */
package com.selrobex.drasator.graph.util;

import com.selrobex.drasator.graph.ids.Ids;
import com.google.common.base.Throwables;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class PropertyGraphTools {

	/**
	 * Generic casts are unchecked, so a wrong type fails with ClassCastException where the caller
	 * assigns the result, not here.
	 */
	public static <V> V castOrNull(Object theObj) {
		return (V) theObj;
	}

	public static <V> V castOrNull(final Literal theObj) {
		try {
			return (V) PropertyGraphSchema.fromLiteral(theObj);
		} catch (ClassCastException cce) {
			return null;
		}
	}

	// Builds a deterministic id from the MD5 digest of the statement's terms
	public static Resource statementId(final Resource theSrc, final IRI theProp, final Value theDest) {
		try {
			// The three lexical forms are hashed back to back without a separator, using the
			// default charset; the result is tag:drasator:api:id: followed by 32 hex digits.
			MessageDigest aDigest = MessageDigest.getInstance("MD5");
			aDigest.update(Value.lex(theSrc).getBytes(Charset.defaultCharset()));
			aDigest.update(Value.lex(theProp).getBytes(Charset.defaultCharset()));
			aDigest.update(Value.lex(theDest).getBytes(Charset.defaultCharset()));
			return Ids.iri(String.format("%sid:%s", "tag:drasator:api:", toHexString(aDigest.digest())));
		} catch (NoSuchAlgorithmException e) {
			// propagate always throws, so the null return is never reached.
			Throwables.propagate(e);
			return null;
		}
	}

	public static Resource statementId(final Statement theStatement) {
		return statementId(theStatement.subject(), theStatement.predicate(), theStatement.object());
	}

	private static String toHexString(final byte[] theHash) {
		StringBuilder aHexString = new StringBuilder();
		for (int i = 0; i < theHash.length; i++) {
			// Bytes are masked to 0-255 and single-digit values get a leading zero, e.g. 0x0A
			// gives "0a" and -1 gives "ff", so every byte is two characters.
			if ((0xff & theHash[i]) < 0x10) {
				aHexString.append("0" + Integer.toHexString((0xFF & theHash[i])));
			} else {
				aHexString.append(Integer.toHexString(0xFF & theHash[i]));
			}
		}

		return aHexString.toString();
	}
}
