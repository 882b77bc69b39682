/*
 * Holds the settings of one test: server and database, one query source (file, text or stored),
 * the expected results, timing limits, warmup and run counts and an ignore flag. TestReader and
 * TestCreator fill instances through the setters. test() hands the instance itself to the visitor,
 * so a single test is a one-element Testable.
 */
package com.selrobex.drasator.api.test;

import com.selrobex.drasator.Schemas;
import com.google.common.base.Preconditions;

import java.util.function.Consumer;

public class Test implements Testable {

	/**
	 * Marks resultCount and expectedTime as unset. TestReader.validate compares them with the
	 * literal -1, so the two must stay equal.
	 */
	public static final int UNDEFINED = -1;

	private final String name;
	private TestSuite suite;
	private String server;
	private String db;
	private String queryFile;
	private String queryString;
	private String queryStored;
	/**
	 * Schemas.NULL means no reasoning; otherwise TestReader stores "default" or a schema name
	 * here.
	 */
	private String reasoning = Schemas.NULL;
	private String resultFile;
	private int resultCount = UNDEFINED;
	private boolean resultOrdered = false;
	private int warmups = 0;
	private int runs = 1;
	private long expectedTime = UNDEFINED;
	private int failureThreshold = 10;
	private boolean ignored = false;

	/**
	 * The name is empty and every other field keeps its initializer, so this serves as a blank
	 * defaults holder for a suite.
	 */
	public Test() {
		name = "";
		suite = null;
	}

	public Test(final Test that) {
		this("", that);
	}

	/**
	 * Copies only the suite-wide settings: suite, server, db, resultOrdered, reasoning, warmups
	 * and runs. The query, result, expectedTime, failureThreshold and ignored fields start at
	 * their initializers, so each test must set its own. A null name throws NullPointerException.
	 */
	public Test(final String name, final Test that) {
		this.name = Preconditions.checkNotNull(name);
		this.suite = that.suite;
		this.server = that.server;
		this.db = that.db;
		this.resultOrdered = that.resultOrdered;
		this.reasoning = that.reasoning;
		this.warmups = that.warmups;
		this.runs = that.runs;
	}

	@Override
	public String name() {
		return name;
	}

	public boolean isIgnored() {
		return ignored;
	}

	public void setIgnored(boolean ignored) {
		this.ignored = ignored;
	}

	@Override
	public void test(Consumer<Test> tester) {
		tester.accept(this);
	}

	public TestSuite suite() {
		return suite;
	}

	public void setSuite(TestSuite suite) {
		this.suite = suite;
	}

	public String server() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String db() {
		return db;
	}

	public void setDb(String db) {
		this.db = db;
	}

	public String queryFile() {
		return queryFile;
	}

	public void setQueryFile(String queryFile) {
		this.queryFile = queryFile;
	}

	public String queryString() {
		return queryString;
	}

	public void setQueryString(String queryString) {
		this.queryString = queryString;
	}

	public String queryStored() {
		return queryStored;
	}

	public void setQueryStored(String queryStored) {
		this.queryStored = queryStored;
	}

	/**
	 * Returns the stored schema string, not a boolean.
	 */
	public String isReasoning() {
		return reasoning;
	}

	public void setReasoning(String reasoning) {
		this.reasoning = reasoning;
	}

	public String resultFile() {
		return resultFile;
	}

	public void setResultFile(String resultFile) {
		this.resultFile = resultFile;
	}

	public int resultCount() {
		return resultCount;
	}

	public void setResultCount(int resultCount) {
		this.resultCount = resultCount;
	}

	public boolean isResultOrdered() {
		return resultOrdered;
	}

	public void setResultOrdered(boolean resultOrdered) {
		this.resultOrdered = resultOrdered;
	}

	public int warmups() {
		return warmups;
	}

	public void setWarmups(int warmups) {
		this.warmups = warmups;
	}

	public int runs() {
		return runs;
	}

	public void setRuns(int runs) {
		this.runs = runs;
	}

	public long expectedTime() {
		return expectedTime;
	}

	public void setExpectedTime(long expectedTime) {
		this.expectedTime = expectedTime;
	}

	public int failureThreshold() {
		return failureThreshold;
	}

	public void setFailureThreshold(int failureThreshold) {
		this.failureThreshold = failureThreshold;
	}

	/**
	 * suite, failureThreshold and ignored are left out of this text.
	 */
	@Override
	public String toString() {
		return "Test{" +
		       "name='" + name + '\'' +
		       ", queryFile='" + queryFile + '\'' +
		       ", queryString='" + queryString + '\'' +
		       ", queryStored='" + queryStored + '\'' +
		       ", db='" + db + '\'' +
		       ", server='" + server + '\'' +
		       ", reasoning='" + reasoning + '\'' +
		       ", resultOrdered=" + resultOrdered +
		       ", resultFile='" + resultFile + '\'' +
		       ", resultCount=" + resultCount +
		       ", warmups=" + warmups +
		       ", runs=" + runs +
		       ", expectedTime=" + expectedTime +
		       '}';
	}

	/**
	 * Prefixes the single-line form with indent.
	 */
	@Override
	public String toString(String indent) {
		return indent + this;
	}
}
