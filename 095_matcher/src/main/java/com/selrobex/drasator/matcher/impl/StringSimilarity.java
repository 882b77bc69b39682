package com.selrobex.drasator.matcher.impl;

import com.selrobex.drasator.matcher.Matcher;
import com.selrobex.drasator.matcher.utils.LuceneUtils;
import com.selrobex.drasator.matcher.utils.StringUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.drasator.model.Term;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Lexical matcher. It scores two terms by the best token-based similarity over any pair of their
 * labels and local names.
 */
public class StringSimilarity implements Matcher<Term> {
    /**
     * These fields are static. The most recently constructed instance sets the weight and
     * threshold used by every instance and by the static methods.
     */
    private static double mLexicalSimilarityWeight;
    private static double mLexicalSimilarityThreshold;

    public StringSimilarity(double theLexicalSimilarityWeight, double theLexicalSimilarityThreshold) {
        this.mLexicalSimilarityWeight = theLexicalSimilarityWeight;
        this.mLexicalSimilarityThreshold = theLexicalSimilarityThreshold;
    }

    @Override
    public double similarity(Term theFirst, Term theSecond) {
        return calculateLexicalSimilarity(theFirst, theSecond);
    }

    /**
     * Function to calculate lexical similarity of two terms.
     * The similarity depends on the labels and names of the terms.
     *
     * @param source : first resource term
     * @param target : second resource term
     * @return double : lexical similarity
     */
    public static double calculateLexicalSimilarity(Term source, Term target) {
        // A weight of zero turns lexical matching off without reading any labels.
        if (mLexicalSimilarityWeight == 0.0)
            return 0.0;

        double maxLabelSimilarity = 0.0;
        List<String> sourceLabels = Lists.newArrayList(source.getLabels());
        // The local type name of each term is compared alongside its labels, and the best pair
        // wins.
        sourceLabels.add(StringUtils.getTypeName(source.getName()));
        List<String> targetLabels = Lists.newArrayList(target.getLabels());
        targetLabels.add(StringUtils.getTypeName(target.getName()));

        for (String sourceLabel : sourceLabels) {
            for (String targetLabel : targetLabels) {
                double tmpSim = calculateLexicalSimilarity(sourceLabel, targetLabel);
                if (tmpSim > maxLabelSimilarity)
                    maxLabelSimilarity = tmpSim;
            }
        }

        return maxLabelSimilarity;
    }

    /**
     * Lexical similarity of two strings, based on their tokens.
     *
     * @param source : first string
     * @param target : second string
     * @return double : lexical similarity
     */
    public static double calculateLexicalSimilarity(String source, String target) {
        // Exact equality is checked before tokenizing, so identical strings score 1 whatever the
        // tokenizer returns.
        if (source.equals(target))
            return 1.0;

        if (source.equals("") || target.equals(""))
            return 0.0;

        List<String> analyzedSources = LuceneUtils.tokenize(source, LuceneUtils.DEFAULT);
        List<String> analyzedTargets = LuceneUtils.tokenize(target, LuceneUtils.DEFAULT);
        // Acronyms
        if (isAcronym(analyzedSources, analyzedTargets) || isAcronym(analyzedTargets, analyzedSources)) {
            // An acronym match gets a fixed score of 0.8 in either direction and skips the vector
            // comparison.
            return 0.8;
        }
        // calculate jaro winkler similarity vector
        List<Double> sourceVector = Lists.newArrayList();
        List<Double> targetVector = Lists.newArrayList();
        // Each source token gets one dimension with source weight 1. The target weight starts at 0
        // until a target token claims it.
        for (int i = 0; i < analyzedSources.size(); i++) {
            sourceVector.add(1.0);
            targetVector.add(0.0);
        }

        Set<String> vectorSet = Sets.newHashSet(analyzedSources);
        for (String analyzedTarget : analyzedTargets) {
            // Starting at the threshold means a Jaro-Winkler score must be strictly above it to
            // claim a source token. An exact token match scores 1 and stops the search.
            double maxSim = mLexicalSimilarityThreshold;
            int maxIndex = -1;
            for (int i = 0; i < analyzedSources.size(); i++) {
                if (analyzedTarget.equals(analyzedSources.get(i))) {
                    maxIndex = i;
                    maxSim = 1.0;
                    break;
                }

                double jaroSim = apply(analyzedSources.get(i), analyzedTarget);
                if (jaroSim > maxSim) {
                    maxIndex = i;
                    maxSim = jaroSim;
                }

            }
            /**
             * If there is similar term bigger than the threshold then substitute it
             * else add it to the vector
             * */
            if (maxIndex > -1)
                targetVector.set(maxIndex, maxSim);
            else {
                // A target token that claims no source token gets its own dimension (source 0,
                // target 1). If several target tokens claim one source index, the last one sets
                // its value.
                vectorSet.add(analyzedTarget);
                sourceVector.add(0.0);
                targetVector.add(1.0);
            }
        }


        // With one token on each side, the cosine would be 1 for any positive score, so the
        // Jaro-Winkler score is returned as is.
        if (sourceVector.size() == 1 && targetVector.size() == 1)
            return sourceVector.get(0) * targetVector.get(0);

        // For example, source [a, b] and target [a, c] with c unmatched give (1,1,0) and (1,0,1),
        // so the cosine is 1/2 = 0.5.
        return cosineSimilarity(sourceVector, targetVector);
    }


    /**
     * Checks whether the source tokens form an acronym of the target tokens.
     *
     * @param theAnalyzedSources : source tokens
     * @param theAnalyzedTargets : target tokens
     * @return true if the source is an acronym of the target
     */
    private static boolean isAcronym(List<String> theAnalyzedSources, List<String> theAnalyzedTargets) {
        // Two single tokens are never treated as acronyms of each other.
        if (theAnalyzedSources.size() == theAnalyzedTargets.size() && theAnalyzedSources.size() == 1)
            return false;
        /**
         * Single Acronym Check
         */
        if (theAnalyzedSources.size() == 1 && theAnalyzedSources.get(0).length() == theAnalyzedTargets.size()) {
            int counter = 0;

            for (String term : theAnalyzedTargets) {
                if (term.isEmpty() || theAnalyzedSources.get(0).isEmpty())
                    return false;

                if (term.charAt(0) != theAnalyzedSources.get(0).charAt(counter++)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Split Acronym Check
         */
        for (String term : theAnalyzedSources)
            if (term.length() != 1)
                return false;

        // The source is all one-character tokens here. Each must equal the first character of the
        // target token at the same position.
        if (theAnalyzedSources.size() == theAnalyzedTargets.size()) {

            for (int i = 0; i < theAnalyzedSources.size(); i++) {
                if (theAnalyzedTargets.get(i).isEmpty() || theAnalyzedSources.get(i).isEmpty())
                    return false;

                if (theAnalyzedTargets.get(i).charAt(0) != theAnalyzedSources.get(i).charAt(0)) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * cosine similarity between two vectors. Each dimension refers to a term in the whole vocabulary.
     *
     * @param sourceVector : The weights of the source vector, one per term
     * @param targetVector : The weights of the target vector, one per term
     * @return : <b>double</b>: The score of the vectors based on the cosine similarity measure
     */
    public static double cosineSimilarity(List<Double> sourceVector, List<Double> targetVector) {
        double dotProduct = 0.0;
        double nvA = 0.0;
        double nvB = 0.0;

        for (int i = 0; i < sourceVector.size(); i++) {
            dotProduct += sourceVector.get(i) * targetVector.get(i);
            nvA += Math.pow(sourceVector.get(i), 2);
            nvB += Math.pow(targetVector.get(i), 2);
        }

        // A vector with no nonzero weight makes this 0/0, which is NaN in double arithmetic.
        return dotProduct / (Math.sqrt(nvA) * Math.sqrt(nvB));
    }

    /**
     * compute the Jaro-Winkler similarity of two {@code CharSequence}s.
     *
     * @param left  the first {@code CharSequence}, must not be null.
     * @param right the second {@code CharSequence}, must not be null.
     * @return result similarity as a {@code Double}.
     */
    protected static Double apply(final CharSequence left, final CharSequence right) {
        final double defaultScalingFactor = 0.1;

        if (left == null || right == null) {
            throw new IllegalArgumentException("Strings must not be null");
        }

        final int[] mtp = matches(left, right);
        final double m = mtp[0];
        if (m == 0) {
            return (double) 0;
        }
        // Jaro score: (m/|left| + m/|right| + (m − t)/m) / 3. For "MARTHA" and "MARHTA", m = 6 and
        // t = 1, giving (1 + 1 + 5/6) / 3 ≈ 0.944.
        final double j = ((m / left.length() + m / right.length() + (m - mtp[1]) / m)) / 3;
        // The prefix boost applies only when j is at least 0.7. Scaling by min(0.1, 1/longer
        // length) keeps the result at most 1. With a prefix of 3 the example becomes 0.944 + 0.3 ×
        // 0.056 ≈ 0.961.
        final double jw = j < 0.7 ? j : j + Math.min(defaultScalingFactor, 1d / mtp[3]) * mtp[2] * (1d - j);
        return jw;
    }

    /**
     * This method returns the Jaro-Winkler match data of the given {@code CharSequence}s
     * in the {@code int[]} format of [Matches, Transpositions, Common Prefix Length, {@code CharSequence} Length]
     *
     * @param first  the first string to compare.
     * @param second the second string to compare.
     * @return match data of the given {@code CharSequence}s
     */
    protected static int[] matches(final CharSequence first, final CharSequence second) {
        CharSequence max, min;
        if (first.length() > second.length()) {
            max = first;
            min = second;
        } else {
            max = second;
            min = first;
        }
        // Characters match only within half the longer length minus one of the same position, and
        // never less than 0.
        final int range = Math.max(max.length() / 2 - 1, 0);
        final int[] matchIndexes = new int[min.length()];
        Arrays.fill(matchIndexes, -1);
        final boolean[] matchFlags = new boolean[max.length()];
        int matches = 0;
        for (int mi = 0; mi < min.length(); mi++) {
            final char c1 = min.charAt(mi);
            int xi = Math.max(mi - range, 0);
            final int xn = Math.min(mi + range + 1, max.length());
            for (; xi < xn; xi++) {
                // Each character of the longer string can be matched once, taking the first unused
                // one in the window.
                if (!matchFlags[xi] && c1 == max.charAt(xi)) {
                    matchIndexes[mi] = xi;
                    matchFlags[xi] = true;
                    matches++;
                    break;
                }
            }
        }
        final char[] ms1 = new char[matches];
        final char[] ms2 = new char[matches];
        int si = 0;
        for (int i = 0; i < min.length(); i++) {
            if (matchIndexes[i] != -1) {
                ms1[si] = min.charAt(i);
                si++;
            }
        }
        int si1 = 0;
        for (int i = 0; i < max.length(); i++) {
            if (matchFlags[i]) {
                ms2[si1] = max.charAt(i);
                si1++;
            }
        }
        int transpositions = 0;
        for (int mi = 0; mi < ms1.length; mi++) {
            if (ms1[mi] != ms2[mi]) {
                transpositions++;
            }
        }
        int prefix = 0;
        // Compares the original arguments position by position up to the shorter length. The
        // prefix length is not capped.
        for (int mi = 0; mi < min.length(); mi++) {
            if (first.charAt(mi) == second.charAt(mi)) {
                prefix++;
            } else {
                break;
            }
        }
        // Transpositions are halved because each swapped pair shows up as two mismatched
        // positions.
        return new int[]{matches, transpositions / 2, prefix, max.length()};
    }
}
