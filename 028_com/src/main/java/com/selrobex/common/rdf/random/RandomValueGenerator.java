/*
 * Produces an endless stream of random RDF values for tests, all drawn from one Random seeded in
 * the constructor. next picks a literal, blank node or IRI by comparing a single float against
 * cumulative thresholds. nextLiteral splits the literal share the same way into integer, float,
 * double, date and string literals. IRIs join a namespace from the array to a random alphanumeric
 * local name. hasNext is always true, so callers must bound their own iteration.
 */
package com.selrobex.common.rdf.random;

import com.google.common.base.Preconditions;
import com.google.common.collect.UnmodifiableIterator;
import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.GregorianCalendar;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * <p>
 * Produces a sequence of {@link com.drasator.stark.Value}s based on the given configuration. This configuration includes the overall probabilities
 * of different node types produced and the length of various elements, for instance, the length of produced {@link Literal}s or the length
 * of the {@link IRI} local name (see: {@link #setMinLiteralLength(int), #setMaxLiteralLength(int), #setMinLocalNameLength(int), #setMaxLocalNameLength(int)}).
 * </p>
 * <p>
 * The values produced should be suitable for use with testing.
 * </p>
 */
public class RandomValueGenerator extends UnmodifiableIterator<Value> {

    /**
     * Every random choice comes from here, so with the seed constructor the same seed and the same
     * call sequence repeat the same values.
     */
    private Random     random;

    // value length constraints
    private int        minLiteralLength   = 4;
    /**
     * Length bounds are inclusive, as used by randomInt, and each min must not exceed its max.
     */
    private int        maxLiteralLength   = 32;
    private int        minLocalNameLength = 4;
    private int        maxLocalNameLength = 10;
    private int        minBnodeLength     = 4;
    private int        maxBnodeLength     = 10;
    /**
     * When true, blank nodes come from Values.bnode() and the blank-node length bounds are not
     * used.
     */
    private boolean    builtinBnode       = true;

    // probabilities that next returned value is in particular category
    private float      literalProbability = 0.5F;
    /**
     * The IRI share is what remains. With the defaults, f in [0, 0.5) gives a literal, [0.5, 0.55)
     * a blank node and the other 45% an IRI.
     */
    private float      bnodeProbability   = 0.05F;

    /**
     * String literals get what these four leave, 0.5 by default.
     */
    private float      intProbability    = 0.3F;
    private float      floatProbability  = 0.0F;
    private float      doubleProbability = 0.1F;
    private float      dateProbability   = 0.1F;

    /**
     * A fixed 365 days, with no leap-year adjustment.
     */
    private final long YEAR              = TimeUnit.DAYS.toMillis(365);
    // Create one consistent time system for this
    private final long now;

    // Namespaces for URI generation
    private String[]   nameSpaces;

    public RandomValueGenerator() {
        // Uses a single generated namespace.
        this(1);
    }

    public RandomValueGenerator(final int theNameSpaceCount) {
        // The clock time is the seed, so values differ between runs.
        this(System.currentTimeMillis(), theNameSpaceCount);
    }

    public RandomValueGenerator(final long theRandomSeed, final int theNameSpaceCount) {
        this(theRandomSeed, createNamespaces(theNameSpaceCount));
    }

    private static String[] createNamespaces(final int theNameSpaceCount) {
        String[] nameSpaces = new String[theNameSpaceCount];
        for (int i = 0; i < nameSpaces.length; i++) {
            // Namespace i is the fixed prefix plus i plus '#'. nextURI needs at least one, because
            // nextInt(0) throws IllegalArgumentException.
            nameSpaces[i] = "http://drasator.com/test/ns" + i + "#";
        }
        return nameSpaces;

    }

    public RandomValueGenerator(final long theRandomSeed, final String[] theNameSpaces) {
        random = new Random(theRandomSeed);
        nameSpaces = theNameSpaces;
        // The seed also serves as the centre time for date literals, so an explicit seed is read
        // as epoch milliseconds.
        now = theRandomSeed;
    }

    /**
     * A random int from 0 (inclusive) to the bound (exclusive), from this generator's random source.
     */
    public int nextInt(final int theBound) {
        return random.nextInt(theBound);
    }

    public String[] getNameSpaces() {
        return nameSpaces;
    }

    @Override
    public boolean hasNext() {
        // The generator never runs out.
        return true;
    }

    @Override
    public Value next() {
        // One draw decides the category, with thresholds laid end to end.
        final float f = random.nextFloat();
        if (f < literalProbability) {
            return nextLiteral();
        }
        else if (f < literalProbability + bnodeProbability) {
            return nextBnode();
        }
        else {
            return nextURI();
        }
    }

    public Resource nextResource() {
        final float f = random.nextFloat();
        // Only bnodeProbability is used here. With 0.05, about 5% are blank nodes and 95% are
        // IRIs, whatever the literal share.
        if (f < bnodeProbability) {
            return nextBnode();
        }
        else {
            return nextURI();
        }
    }

    public Literal nextLiteral() {
        float f = random.nextFloat();

        // Each share is subtracted until f goes negative. Example with the defaults: f = 0.35
        // minus int 0.3 leaves 0.05, minus float 0 leaves 0.05, and minus double 0.1 gives -0.05,
        // so a double is returned.
        if ((f -= intProbability) < 0) {
            // Integer value in [0, 999999], typed INTEGER.
            return ((Values.literal(random.nextInt(1000000), Datatype.INTEGER)));
        }
        else if ((f -= floatProbability) < 0) {
            return ((Values.literal(random.nextFloat()))); // the expected type here is float, so
// don't make it a double by
// cast
        }
        else if ((f -= doubleProbability) < 0) {
            return (Values.literal(random.nextDouble()));
        }
        else if ((f -= dateProbability) < 0) {
            GregorianCalendar cal = new GregorianCalendar();
            // The instant is uniform within one YEAR either side of now, in the calendar's default
            // time zone.
            cal.setTimeInMillis(randomLong(now-YEAR, now+YEAR));
            return(Values.literal(cal));
        }
        else {
            int length = randomInt(minLiteralLength, maxLiteralLength);
            return nextLiteral(length);
        }
    }

    public Literal nextLiteral(final int theLength) {
        return Values.literal(randomString(theLength));
    }

    public IRI nextURI() {
        int length = randomInt(minLocalNameLength, maxLocalNameLength);
        String localName = randomString(length);

        // Namespaces are chosen uniformly.
        String nameSpace = nameSpaces[random.nextInt(nameSpaces.length)];

        return (Values.iri(nameSpace + localName));
    }

    public BNode nextBnode() {
        if (builtinBnode) {
            return (Values.bnode());
        }
        else {
            int length = randomInt(minBnodeLength, maxBnodeLength);
            return (Values.bnode(randomString(length)));
        }
    }

    private String randomString(final int theLength) {
        // Start and end of 0 with letters and numbers set make RandomStringUtils pick letters and
        // digits, using this generator's Random so the seed still governs the result.
        return RandomStringUtils.random(theLength, 0, 0, true, true, null, random);
    }

    private int randomInt(final int theMin, final int theMax) {
        int range = theMax - theMin + 1;
        // Example: min 4 and max 10 give a range of 7, so nextInt yields 0..6 and the result is
        // 4..10.
        return random.nextInt(range) + theMin;
    }

    private long randomLong(final long theMin, final long theMax) {
        // For the date window this is 2*YEAR + 1 values, so both ends can be reached.
        long range = theMax - theMin + 1;
        // floorMod keeps the offset non-negative so the result stays within [theMin, theMax]
        return Math.floorMod(random.nextLong(), range) + theMin;
    }

    public Random getRandom() {
        return random;
    }

    public void setRandom(final Random theRandom) {
        // Replacing the source leaves now unchanged, so dates stay centred on the original seed.
        random = theRandom;
    }

    public int getMinLiteralLength() {
        return minLiteralLength;
    }

    public void setMinLiteralLength(final int theMinLiteralLength) {
        minLiteralLength = theMinLiteralLength;
    }

    public int getMaxLiteralLength() {
        return maxLiteralLength;
    }

    public void setMaxLiteralLength(final int theMaxLiteralLength) {
        maxLiteralLength = theMaxLiteralLength;
    }

    public int getMinLocalNameLength() {
        return minLocalNameLength;
    }

    public void setMinLocalNameLength(final int theMinLocalNameLength) {
        minLocalNameLength = theMinLocalNameLength;
    }

    public int getMaxLocalNameLength() {
        return maxLocalNameLength;
    }

    public void setMaxLocalNameLength(final int theMaxLocalNameLength) {
        maxLocalNameLength = theMaxLocalNameLength;
    }

    public int getMinBnodeLength() {
        return minBnodeLength;
    }

    public void setMinBnodeLength(final int theMinBnodeLength) {
        minBnodeLength = theMinBnodeLength;
    }

    public int getMaxBnodeLength() {
        return maxBnodeLength;
    }

    public void setMaxBnodeLength(final int theMaxBnodeLength) {
        maxBnodeLength = theMaxBnodeLength;
    }

    public boolean isBuiltinBnode() {
        return builtinBnode;
    }

    public void setBuiltinBnode(final boolean theBuiltinBnode) {
        builtinBnode = theBuiltinBnode;
    }

    public float getLiteralProbability() {
        return literalProbability;
    }

    public float getBnodeProbability() {
        return bnodeProbability;
    }

    public float getURIProbability() {
        // Derived each time rather than stored.
        return 1 - bnodeProbability - literalProbability;
    }

    public void setValueProbability(final float uri, final float bnode, final float lit) {
        // The check uses exact float equality, so the three shares must sum to exactly 1F after
        // rounding. uri is only checked, since the IRI share is the remainder.
        Preconditions.checkArgument(uri + bnode + lit == 1F, "Sum of probabilities should be equal to 1");
        literalProbability = lit;
        bnodeProbability = bnode;
    }

    public void setLiteralProbability(final float theString,
                                      final float theInt,
                                      final float theFloat,
                                      final float theDouble,
                                      final float theDate) {
        // theString is only checked, not stored. getStringProbability recomputes it as the
        // remainder.
        Preconditions.checkArgument(theString + theInt + theFloat + theDouble + theDate == 1F,
                                    "Sum of probabilities should be equal to 1");
        intProbability = theInt;
        floatProbability = theFloat;
        doubleProbability = theDouble;
        dateProbability = theDate;
    }

    public float getIntProbability() {
        return intProbability;
    }

    public float getFloatProbability() {
        return floatProbability;
    }

    public float getDoubleProbability() {
        return doubleProbability;
    }

    public float getDateProbability() {
        return dateProbability;
    }

    public float getStringProbability() {
        return 1 - (intProbability + floatProbability + doubleProbability + dateProbability);
    }

    /**
     * Main for simple testing.
     */
    public static void main(final String[] theArgs) {
        // Three namespaces and a clock-based seed.
        RandomValueGenerator gen = new RandomValueGenerator(3);
        // Raising the blank-node share to 0.1 leaves IRIs 0.4.
        gen.bnodeProbability = 0.1f;
        for (int i = 0; i < 100; i++) {
            System.out.println(gen.next());
        }
    }
}
