package com.selrobex.utils;

import com.selrobex.common.base.Strings2;
import com.selrobex.common.rdf.model.Values;
import com.google.common.collect.UnmodifiableIterator;

import java.util.Random;

import org.openrdf.model.BNode;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * A Utility class for generating random Values (Literals, URIs or BNodes)
 */
public class RandomValueGenerator extends UnmodifiableIterator<Value> {

    private Random random;

    // String parameters
    private int minLiteralLength = 4;
    private int maxLiteralLength = 256;
    private int minLocalNameLength = 4;
    private int maxLocalNameLength = 10;
    private int minBnodeLength = 4;
    private int maxBnodeLength = 10;

    // allow unlabelled bnodes to be generated
    private boolean builtinBnode = true;

    /**
     * The probability of the next random value to be a Literal.
     */
    private float literalProbability = 0.5f;

    /**
     * The probability of the next random value to be a BNode.
     */
    private float bnodeProbability = 0.05f;

    /**
     * The set of possible namespaces to be used in the generator
     */
    private String[] nameSpaces;

    public RandomValueGenerator() {
        this(1);
    }

    public RandomValueGenerator(final int nameSpaceCount) {
        // Seeding from the clock makes runs differ unless a seed is passed.
        this(System.currentTimeMillis(), nameSpaceCount);
    }

    public RandomValueGenerator(final long randomSeed, final int nameSpaceCount) {
        this(randomSeed, createNamespaces(nameSpaceCount));
    }

    private static String[] createNamespaces(final int nameSpaceCount) {
        String[] nameSpaces = new String[nameSpaceCount];
        for (int i = 0; i < nameSpaces.length; i++) {
            // A count of zero gives an empty array, which makes nextURI fail.
            nameSpaces[i] = "http://testdata.example/test/ns" + i + "#";
        }
        return nameSpaces;
    }

    public RandomValueGenerator(final long randomSeed, final String[] nameSpaces) {
        random = new Random(randomSeed);
        // The caller's array is kept as is, and getNameSpaces returns this same array.
        this.nameSpaces = nameSpaces;
    }

    public String[] getNameSpaces() {
        return nameSpaces;
    }

    @Override
	public boolean hasNext() {
    	// The iterator never ends, so callers must limit how many values they take.
    	return true;
    }
    
    /**
     * Generate the next Value (using getLiteralProbability())
     */

    @Override
    public Value next() {
        // Thresholds are cumulative: below literalProbability gives a literal, below
        // literalProbability + bnodeProbability gives a bnode, and the rest gives a URI. With the
        // defaults 0.5 and 0.05 that is 50% literals, 5% bnodes and 45% URIs. If the two sum to 1
        // or more, no URI is ever produced.
        float f = random.nextFloat();
        if (f < literalProbability) {
            return nextLiteral();
        } else if (f < literalProbability + bnodeProbability) {
            return nextBnode();
        } else {
            return nextURI();
        }
    }

    /**
     * Generate the next Resource (using getBnodeProbability())
     */
    public Resource nextResource() {
        // Here bnodeProbability is used on its own, so the default gives 5% bnodes and 95% URIs.
        float f = random.nextFloat();
        if (f < bnodeProbability) {
            return nextBnode();
        } else {
            return nextURI();
        }
    }

    /**
     * Generate a literal with a random length
     */
    public Literal nextLiteral() {
        final int length = randomInt(minLiteralLength, maxLiteralLength);
        return nextLiteral(length);
    }

    /**
     * Generate a literal with the specified length
     */
    public Literal nextLiteral(final int length) {        
        return Values.literal(randomString(length));
    }

    /**
     * Generate a URI
     */
    public URI nextURI() {
        final int length = randomInt(minLocalNameLength, maxLocalNameLength);
        String localName = randomString(length);
        // nameSpaces must be non-empty, since nextInt(0) throws.
        String nameSpace = nameSpaces[random.nextInt(nameSpaces.length)];
        return Values.uri(nameSpace, localName);
    }

    /**
     * Generate nextBnode
     */
    public BNode nextBnode() {
        if (builtinBnode) {
        	return Values.bnode();
        }
        // otherwise we just create a bnode with random label
        final int length = randomInt(minBnodeLength, maxBnodeLength);
        return Values.bnode(randomString(length));
    }

    /**
     * Generate a Statement
     * <p>
     * 
     * the subject is a Resource, the property is always a URI, the object is any Value
     * </p>
     * 
     * @return the generated random Statement
     */
    public Statement nextStatement() {
        // Java evaluates arguments left to right, so subject, predicate and object draw from the
        // Random in that order.
        return Values.statement(nextResource(), (org.openrdf.model.IRI) nextURI(), next());
    }

    // ============ Helper methods
    private String randomString(final int length) {
    	// The characters are not drawn from this generator's Random, so the seed fixes only kinds,
    	// lengths and namespace choices.
    	return Strings2.getRandomString(length);
    }
    /**
     * Generate Random int between [min,Max]
     */
    private int randomInt(final int min, final int max) {
        // Both bounds are inclusive. With min 4 and max 10, nextInt(7) yields 0..6, shifted to
        // 4..10. A max below min makes the bound zero or negative, and nextInt throws
        // IllegalArgumentException.
        return random.nextInt(max - min + 1) + min;
    }

    public Random getRandom() {
        return random;
    }

    public void setRandom(final Random random) {
        this.random = random;
    }

    public int getMinLiteralLength() {
        return minLiteralLength;
    }

    public void setMinLiteralLength(final int minLiteralLength) {
        this.minLiteralLength = minLiteralLength;
    }

    public int getMaxLiteralLength() {
        return maxLiteralLength;
    }

    public void setMaxLiteralLength(final int maxLiteralLength) {
        this.maxLiteralLength = maxLiteralLength;
    }

    public int getMinLocalNameLength() {
        return minLocalNameLength;
    }

    public void setMinLocalNameLength(final int minLocalNameLength) {
        this.minLocalNameLength = minLocalNameLength;
    }

    public int getMaxLocalNameLength() {
        return maxLocalNameLength;
    }

    public void setMaxLocalNameLength(final int maxLocalNameLength) {
        this.maxLocalNameLength = maxLocalNameLength;
    }

    public int getMinBnodeLength() {
        return minBnodeLength;
    }

    public void setMinBnodeLength(final int minBnodeLength) {
        this.minBnodeLength = minBnodeLength;
    }

    public int getMaxBnodeLength() {
        return maxBnodeLength;
    }

    public void setMaxBnodeLength(final int maxBnodeLength) {
        this.maxBnodeLength = maxBnodeLength;
    }

    public boolean isBuiltinBnode() {
        return builtinBnode;
    }

    public void setBuiltinBnode(boolean builtinBnode) {
        this.builtinBnode = builtinBnode;
    }

    public float getLiteralProbability() {
        return literalProbability;
    }

    public void setLiteralProbability(float literalProbability) {
        this.literalProbability = literalProbability;
    }

    public float getBnodeProbability() {
        return bnodeProbability;
    }

    public void setBnodeProbability(float bnodeProbability) {
        this.bnodeProbability = bnodeProbability;
    }

    public static void main(final String[] args) {
        RandomValueGenerator gen = new RandomValueGenerator(3);
        gen.setBnodeProbability(0.1f);
        for (int i = 0; i < 100; i++) {
            System.out.println(gen.next());
        }
    }

}
