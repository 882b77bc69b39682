/*
 * Holds one proposed key: its name, the source it came from and a score. Equality ignores case in
 * name and source and compares scores with a tolerance, so the hash uses only the case-folded name
 * and source.
 */
package com.selrobex.drasator.matcher;

import com.selrobex.drasator.matcher.utils.TransformationUtils;
import com.google.common.base.MoreObjects;

public class KeyCandidate {

	private String keyCandidateName;
	private String keyCandidateSource;
	private double keyCandidateScore;
	
	public KeyCandidate(String name, String source, double score) {
		this.keyCandidateName = name;
		this.keyCandidateSource = source;
		this.keyCandidateScore = score;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof KeyCandidate) {
            // Scores compare through TransformationUtils.scoreEquals rather than ==, so candidates
            // whose scores differ only within that method's tolerance are equal.
            if (keyCandidateName.equalsIgnoreCase(((KeyCandidate) obj).keyCandidateName) &&
            	keyCandidateSource.equalsIgnoreCase(((KeyCandidate) obj).keyCandidateSource) &&
            	TransformationUtils.scoreEquals(keyCandidateScore, ((KeyCandidate) obj).keyCandidateScore)) {
                return true;
            }

            return false;
        }

        return false;
	}

	/**
	 * Consistent with equals: name and source hash case-insensitively, and the score is left out
	 * because scores compare with a tolerance.
	 */
	@Override
	public int hashCode() {
		return 31 * caseInsensitiveHash(keyCandidateName) + caseInsensitiveHash(keyCandidateSource);
	}

	private static int caseInsensitiveHash(String value) {
		if (value == null) {
			return 0;
		}
		// Each code point is upper-cased and then lower-cased before hashing, so "ID" and "id"
		// both give 31*105+100 = 3355.
		return value.codePoints()
			.map(cp -> Character.toLowerCase(Character.toUpperCase(cp)))
			.reduce(0, (h, cp) -> 31 * h + cp);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
        .add("key.name", keyCandidateName)
        .add("key.source", keyCandidateSource)
        .add("key.score", keyCandidateScore)
        .toString();
	}

}
