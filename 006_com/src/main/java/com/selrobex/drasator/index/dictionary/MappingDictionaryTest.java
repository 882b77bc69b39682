/*
 * Shared JUnit contract tests for MappingDictionary implementations. A subclass supplies
 * createDictionary, and the parameterized runner runs every test twice: once with the dictionary
 * wrapped in InliningMappingDictionary and once without. Each test gets a fresh dictionary in
 * before and closes it in after. Several tests close the dictionary and call createDictionary
 * again, so a subclass must reopen the same stored data rather than start empty. Random tests put
 * their seed in every failure message so that a run can be replayed.
 */
package com.selrobex.drasator.index.dictionary;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.dht.dictionary.HashDictionary;
import com.selrobex.drasator.index.IndexTestUtils;
import com.selrobex.drasator.index.IterableTestUtils;
import com.selrobex.drasator.index.memory.MemoryMappingDictionary;
import com.selrobex.utils.RandomValueGenerator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.hamcrest.core.Is;
import org.hamcrest.core.IsInstanceOf;
import org.hamcrest.core.IsNot;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.vocabulary.XMLSchema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(Parameterized.class)
public abstract class MappingDictionaryTest {

	/**
	 * The id returned for values which are not in the dictionary.
	 */
	private static final long DEFAULT_VALUE = -3L;

	/**
	 * The two rows become the constructor's theInlining argument, so each concrete subclass runs
	 * its tests once with the inlining wrapper and once without it.
	 */
	@Parameterized.Parameters
	public static Collection<Object[]> parameters() throws Exception {
	    IndexTestUtils.clean();
	    
		Object[][] params = new Object[][]{{Boolean.TRUE},{Boolean.FALSE}};						

		return Arrays.asList(params);
	}
	
	protected ValueFactory factory = DrasatorValueFactory.instance();
	
	protected MappingDictionary dict;
	
	protected boolean mInline = true;
	
	protected static RandomValueGenerator valueGenerator;
	
	private static String LONG_STRING;
	
	@BeforeClass
	public static void beforeClass() {
	    valueGenerator = new RandomValueGenerator();
	    // 100000 characters is more than 64K (65536), which is the size the LongerThan64K tests
	    // need to exceed.
	    LONG_STRING = valueGenerator.nextLiteral(100000).stringValue();	    
	}
	
	@AfterClass
	public static void afterClass() {
	    LONG_STRING = null;
	}
	
	public abstract MappingDictionary createDictionary() throws IOException;
	
	public MappingDictionaryTest(Boolean theInlining) throws IOException {
	    mInline = theInlining;
	}
	
	@Before
	public void before() throws IOException {
		IndexTestUtils.clean();
		// Only this first dictionary is wrapped. A dictionary reopened later through
		// createDictionary is not, even when mInline is true.
		dict = mInline ? new InliningMappingDictionary(createDictionary()) : createDictionary();
	}
	
	@After
	public void after() throws IOException {
		dict.close();
		IndexTestUtils.clean();
	}
	
	@Test
	public void persistAndQuery() throws IOException {
	    // This is skipped for MemoryMappingDictionary. With the inlining wrapper, dict is an
	    // InliningMappingDictionary and so is never skipped here.
	    Assume.assumeThat(dict, Is.is(IsNot.not(IsInstanceOf.instanceOf(MemoryMappingDictionary.class))));
		Value v1 = factory.createURI("http://example.com/r1");
        Value v2 = factory.createURI("http://example.com/r2");
        
        assertEquals(DEFAULT_VALUE, dict.getID(v1));
        assertEquals(DEFAULT_VALUE, dict.getID(v2));
		
        long index1 = dict.add(v1);
        long index2 = dict.add(v2);
        
        assertEquals(v1, dict.getValue(index1));
        assertEquals(v2, dict.getValue(index2));
        
        dict.persist();

        assertEquals(v1, dict.getValue(index1));
        assertEquals(v2, dict.getValue(index2));
        assertEquals(index1, dict.getID(v1));
        assertEquals(index2, dict.getID(v2));
        
        List<Value> values = ImmutableList.copyOf(dict.iterator());
        Assert.assertFalse(values.contains(null));
        Assert.assertTrue(values.contains(v1));
        Assert.assertTrue(values.contains(v2));
	}
	
	@Test
	public void basics() throws IOException {
		Value v = factory.createBNode();	
		
		assertEquals(DEFAULT_VALUE, dict.getID(v));
		long index = dict.add(v);
		// Ids start above zero. testTwoDistinctValues relies on this by expecting id 0 to map to
		// no value.
		assertTrue(index > 0);
		
		assertEquals(index, dict.getID(v));
		assertEquals(v, dict.getValue(index));
		assertTrue(dict.size() > 0);
	}
	
	@Test(expected=NullPointerException.class)
	public void getNull() throws IOException {
		dict.getID(null);
	}
	
	@Test(expected=NullPointerException.class)
	public void addNull() throws IOException {
		dict.add(null);
	}
	
	@Test
	public void booleans() throws IOException {
	    // Iteration is checked only without inlining. A value whose inline id is not -1 never
	    // reaches the wrapped dictionary, so its iterator would not list that value.
	    testTwoDistinctValues(factory.createLiteral(false), factory.createLiteral(true), !mInline);
	}
	
    @Test
    public void floatingNumbers() throws IOException {
        // Only checked on the unwrapped dictionary. With inlining the body does nothing and the
        // test passes.
        if (!mInline) {
            testTwoDistinctValues(factory.createLiteral(1F), factory.createLiteral(1.0), !mInline);
        }
    }

    @Test
    public void integers() throws IOException {
        if (!mInline) {
            testTwoDistinctValues(factory.createLiteral(1), factory.createLiteral(1L), !mInline);
        }
	}
	
    @Test
    public void decimals() throws IOException {
        testTwoDistinctValues(factory.createLiteral("0.0", XMLSchema.DECIMAL), factory.createLiteral("1", XMLSchema.DECIMAL), !mInline);
    }

	@Test
	public void plainLiterals() throws IOException {
		testTwoDistinctValues(factory.createLiteral("test1"), factory.createLiteral("test2"), true);
	}
	
	@Test
	public void languageLiterals() throws IOException {
		testTwoDistinctValues(factory.createLiteral("test", "en"), factory.createLiteral("test", "fr"), true);
	}
	
	@Test
	public void plainLanguageLiteralMix() throws IOException {
	    testTwoDistinctValues(factory.createLiteral("test"), factory.createLiteral("test", "en"), true);
	}
	
	@Test
	public void plainTypedLiteralMix() throws IOException {
	    testTwoDistinctValues(factory.createLiteral("test"), factory.createLiteral("test", XMLSchema.STRING), true);
	}
	
	@Test
	public void uris() throws IOException {
		testTwoDistinctValues(factory.createURI("http://example.com/r1"), factory.createURI("http://example.com/r2"), true);
	}
	
	@Test
	public void bnodes() throws IOException {
		testTwoDistinctValues(factory.createBNode("http://example.com/r1"), factory.createBNode("http://example.com/r2"), true);
	}
	
	@Test
	public void uriBnodeMix() throws IOException {
	    testTwoDistinctValues(factory.createURI("http://example.com/r"), factory.createBNode("http://example.com/r"), true);
	}
	
	@Test
	public void uriLiteralMix() throws IOException {
	    testTwoDistinctValues(factory.createURI("http://example.com/"), factory.createLiteral("http://example.com/"), true);
	}
	
	
	@Test
	public void simple() throws IOException {
		Value v = factory.createBNode();	
		
		assertEquals(DEFAULT_VALUE, dict.getID(v));
		long index = dict.add(v);
		assertTrue(index > 0);
		
		assertEquals(index, dict.getID(v));
		assertEquals(v, dict.getValue(index));
		assertTrue(dict.size() > 0);
	}
	
	/**
	 * Requires distinct values to get distinct, stable ids. Adding a value again must return the
	 * id it already has, and id 0 must resolve to null.
	 */
	public void testTwoDistinctValues(Value v1, Value v2, boolean testIter) throws IOException {	    
	    Assert.assertFalse(v1.equals(v2));
	    
	    long index1 = dict.add(v1);
	    long index2 = dict.add(v2);
	    
	    assertEquals(v1, dict.getValue(index1));
	    assertEquals(v2, dict.getValue(index2));
	    
	    assertEquals(index1, dict.getID(v1));
	    assertEquals(index2, dict.getID(v2));
	    
	    //Test add after insert
	    Assert.assertEquals(index1,dict.add(v1));
	    Assert.assertEquals(index2,dict.add(v2));
	    
	    // Id 0 is never assigned, so getValue must report it as absent.
	    Assert.assertNull(dict.getValue(0));
	    
	    if(testIter) {
	        List<Value> values = ImmutableList.copyOf(dict.iterator());
	        Assert.assertFalse(values.contains(null));
	        Assert.assertTrue(values.contains(v1));
	        Assert.assertTrue(values.contains(v2));
	    }
	}
	
	@Test
	public void stressTest() throws IOException {
	    final int size = 10000;
	    
	    long seed = System.currentTimeMillis();
	    valueGenerator.getRandom().setSeed(seed);
	    
	    Map<Value, Long> indexes = Maps.newHashMap();
	    List<Value> values = Lists.newArrayList();
	    
	    // The namespace URI is added first and so becomes entry 0 in the ordered checks below.
	    URI ns = Values.uri(valueGenerator.getNameSpaces()[0]);
	    values.add(ns);
	    indexes.put(ns, dict.add(ns));
	    
	    for (int i = 0; i < size; i++) {
	        Value value = valueGenerator.next();
	        values.add(value);
	        
	        indexes.put(value, dict.add(value));
	        
	        // About half the steps also look up a random earlier value, so stale or overwritten
	        // ids show up while inserting rather than only at the end.
	        if (valueGenerator.getRandom().nextBoolean()) {
	            Value valueToCheck = values.get(valueGenerator.getRandom().nextInt(values.size()));
	            assertEquals("Failed with random seed: " + seed + " at index " + i, indexes.get(valueToCheck).longValue(), dict.getID(valueToCheck));
	        }
	    }
	    
	    for (int i = 0; i < values.size(); i++) {
	        Value value = values.get(i);
	        assertEquals("Failed with random seed: " + seed + " for " + i, indexes.get(value).longValue(), dict.getID(value));
	    }
	    
	    // The generator can repeat values. A LinkedHashSet keeps only the first occurrence in
	    // insertion order, which is the order the entries are checked against.
	    values = Lists.newArrayList(Sets.newLinkedHashSet(values));
	    
	    // Requires entries to come back in first-insertion order, with cursor.index counting from
	    // 0. For example, the namespace URI must be the first cursor, with index 0 and the id add
	    // returned for it.
	    Iterator<ObjectLongCursor<Value>> actual = dict.entries();
        for (int i = 0; i < values.size(); i++) {
            Value value = values.get(i);
            ObjectLongCursor<Value> cursor = actual.next();
            assertEquals(i, cursor.index);
            assertEquals(value, cursor.key);
            assertEquals(indexes.get(value).longValue(), cursor.value);
        }
	    
	    IterableTestUtils.assertEqualsOrdered(dict.iterator(), values.iterator());
    }
	
	@Test
	public void concurrentAccess() throws IOException {
        final int size = 10000;
        final int threadCount = 5;
        // Persist is exercised only for HashDictionary. When the inlining wrapper is on, dict is
        // an InliningMappingDictionary, so persist is never called here.
        final boolean testPersist = (dict instanceof HashDictionary);

	    
	    long seed = System.currentTimeMillis();
	    valueGenerator.getRandom().setSeed(seed);
	    
	    final List<Map<Value, Long>> indexes = Lists.newArrayList();
	    final List<List<Value>> values = Lists.newArrayList();
	    
        // Assertions thrown inside worker threads would not fail the test, so each thread records
        // its failure here and the main thread asserts after joining. A later failure overwrites
        // an earlier one.
        final AtomicReference<String> errorMsg = new AtomicReference<>();
	    
	    Thread[] threads = new Thread[threadCount];
	    for (int i = 0; i < threadCount; i++) {
	        indexes.add(Maps.<Value, Long>newHashMap());
	        values.add(Lists.<Value>newArrayList());
	        final int threadId = i;
	        threads[i] = new Thread("UpdateDictionary" + threadId){
	            // Each thread records only its own values and ids, so the checks inside it need no
	            // locking beyond what the dictionary itself provides.
	            List<Value> threadValues = values.get(threadId);
	            Map<Value, Long> threadIndexes = indexes.get(threadId);
	            
	            @Override
	            public void run() {
	                try {
    	                for (int i = 0; i < size; i++) {
    	                    Value value = valueGenerator.next();
    	        
    	                    long index = dict.add(value);
    	                    
    	                    threadValues.add(value);
    	                    threadIndexes.put(value, index);
    	                    
    	                    // Persisting on roughly 1% of additions, about 100 of a thread's
    	                    // 10000, tests ids staying stable across persists while other threads
    	                    // keep adding.
    	                    if (testPersist && valueGenerator.getRandom().nextFloat() < 0.01f) {	                        
    	                        dict.persist();
    	                    }
    	                    
    	                    if (valueGenerator.getRandom().nextBoolean()) {
    	                        Value valueToCheck = threadValues.get(valueGenerator.getRandom().nextInt(threadValues.size()));
    	                        long expectedValue = threadIndexes.get(valueToCheck).longValue();
    	                        long actualValue = dict.getID(valueToCheck);
    	                        if (expectedValue != actualValue) {
    	                            dict.getID(valueToCheck);
    	                            errorMsg.set("Thread " + threadId + " failed with random seed: " + seed + " " + expectedValue + " != " + actualValue + ", value: " + valueToCheck);
    	                            // The thread stops at the first mismatch so the recorded
    	                            // message describes that first failure.
    	                            return;
    	                        }
    	                    }
    	                }
	                } catch (Exception e) {
	                    errorMsg.set("Thread " + threadId + " failed with random seed: " + seed + " Exception: " + e);
	                    e.printStackTrace();
	                }
	            }
	        };
	        threads[i].start();
	    }
	    
	    // All threads must finish before errorMsg is read and before the final lookups, otherwise
	    // a late failure or late insert could be missed.
	    for (int i = 0; i < threads.length; i++) {
            try {
                threads[i].join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
	    
	    if (errorMsg.get() != null) {
	        System.err.println(errorMsg.get());
	    }
	    assertNull("Error with random seed: " + seed + ": " + errorMsg.get(), errorMsg.get());
	    
	    // After all threads finish, every id each thread received must still resolve to the same
	    // value in the shared dictionary.
	    for (int t = 0; t < threadCount; t++) {
	        List<Value> threadValues = values.get(t);
	        Map<Value, Long> threadIndexes = indexes.get(t);
	        for (int i = 0; i < threadValues.size(); i++) {
	            Value value = threadValues.get(i);
	            assertEquals("Failed with random seed: " + seed + " for " + i, threadIndexes.get(value).longValue(), dict.getID(value));
	        }
	    }
	    
	   // dict is closed here and again in after.
	   dict.close();
    }
	
	@Test
	public void checkUnknownIDs() throws IOException {
        Value v = factory.createURI("http://example.com/test");
        dict.add(v);
        long size = dict.size();
        assertTrue(size > 0);
        
        // Values which were never added
        Value[] values = new Value[] {factory.createURI("http://example.com/test-another"),
                                      factory.createURI("http://unknown.com/test"),
                                      factory.createBNode(),
                                      factory.createLiteral("test")};
        
        // Looking up values that were never added must return -3 and must not add them as a side
        // effect, so size stays unchanged.
        for (Value value : values) {
            assertEquals("Value: " + value, DEFAULT_VALUE, dict.getID(value));
            assertEquals("Value: " + value, size, dict.size());
        }
	}
	
    @Test
    public void discardEmptyDictionary() throws IOException {
        Value v = factory.createURI("urn:test");
                               
        // Opening and closing empty dictionaries twice checks that reopening works with no data
        // before anything has been written.
        dict.close();
        dict = createDictionary();
        dict.close();
        dict = createDictionary();
        
        long index = dict.add(v);
        
        dict.persist();
        
        dict.close();
        dict = createDictionary();
        
        // The value added and persisted before close must be found under the same id in the
        // reopened dictionary.
        assertEquals(v, dict.getValue(index));
        assertEquals(index, dict.getID(v));
    }

	@Test
    public void plainLiteralLongerThan64K() throws IOException {
	    assertTrue(LONG_STRING != null);
	    
	    Literal v = factory.createLiteral(LONG_STRING);
	    
	    literalLongerThan64K(v);
    }
	
	@Test
    public void languageLiteralLongerThan64K() throws IOException {
	    assertTrue(LONG_STRING != null);
	    
	    Literal v = factory.createLiteral(LONG_STRING, "en"); 
	    
	    literalLongerThan64K(v);
    }
	
    @Test
    public void typedLiteralLongerThan64K() throws IOException {
        assertTrue(LONG_STRING != null);

        Literal v = factory.createLiteral(LONG_STRING, XMLSchema.STRING);

        literalLongerThan64K(v);
    }

    /**
     * Round-trips a literal longer than 64K through add, persist, close and reopen. The label
     * length is compared first so that a shortened label shows up as a length mismatch before the
     * full equality check.
     */
    public void literalLongerThan64K(Literal v) throws IOException {	    
	    assertEquals(DEFAULT_VALUE, dict.getID(v));

	    long index = dict.add(v);
	    assertTrue(index > 0);
	    
	    Literal v1 = (Literal) dict.getValue(index);
	    assertEquals(v.getLabel().length(), v1.getLabel().length());
	    
	    assertEquals(index, dict.getID(v));
	    assertEquals(v, dict.getValue(index));
	    assertTrue(dict.size() > 0);
	    
	    dict.persist();
	    dict.close();
	    
	    dict = createDictionary();
	    
	    // The reopened dictionary comes from createDictionary without the inlining wrapper, so the
	    // lookup goes straight to the stored data.
	    assertEquals(index, dict.getID(v));
        assertEquals(v, dict.getValue(index));
        assertTrue(dict.size() > 0);
	}
	
	@Test
	public void closeAndLoad() throws IOException {
	    Value v1 = factory.createURI("http://example.com/r1");
        Value v2 = factory.createURI("http://example.com/r2");
        
        assertEquals(DEFAULT_VALUE, dict.getID(v1));
        assertEquals(DEFAULT_VALUE, dict.getID(v2));
        
        long index1 = dict.add(v1);
        long index2 = dict.add(v2);
        
        assertEquals(v1, dict.getValue(index1));
        assertEquals(v2, dict.getValue(index2));
        
        // Close is not preceded by persist, so this requires close alone to make the added values
        // visible after reopening.
        dict.close();
        dict = createDictionary();

        assertEquals(v1, dict.getValue(index1));
        assertEquals(v2, dict.getValue(index2));
        assertEquals(index1, dict.getID(v1));
        assertEquals(index2, dict.getID(v2));
        
        List<Value> values = ImmutableList.copyOf(dict.iterator());
        Assert.assertFalse(values.contains(null));
        Assert.assertTrue(values.contains(v1));
        Assert.assertTrue(values.contains(v2));	    
	}
	
	
	@Test
	public void repeatedPersist() throws IOException {
	    
	    // Each round persists one new URI and opens another dictionary over the same data without
	    // closing the previous one. After 20 rounds, the 21st dictionary must see all 20 ids.
	    List<MappingDictionary> unclosedDicts = Lists.newArrayList();
	    
	    Map<Value, Long> indexes = Maps.newHashMap();
	    for (int i = 0; i < 20; i++) {
	        Value v = factory.createURI("http://example.com/r" + i);
	        long index = dict.add(v);
	        indexes.put(v, index);
	        dict.persist();
	        unclosedDicts.add(dict);
	        dict = createDictionary();
	    }
	    
	    for (Value value : indexes.keySet()) {
            assertEquals(indexes.get(value).longValue(), dict.getID(value));
        }
	    
	    // The earlier dictionaries stay open until the final lookups are done and are closed only
	    // here. The last one, still held in dict, is closed by after.
	    for (MappingDictionary unclosedDict : unclosedDicts) {
	        unclosedDict.close();
        }
	}	
}
