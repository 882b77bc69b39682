package com.clarkparsia.blackout;

/**
 * <p>The empty term checker of a rewriter, which asks the data source oracle that is set at the time. The oracle can
 * be changed between rewritings; without one no term is empty.</p>
 */
public final class DataOracle implements EmptyTermChecker {

	private volatile DataSourceOracle mDataSourceOracle;

	public DataOracle() {
		this(null);
	}

	public DataOracle(final DataSourceOracle theOracle) {
		mDataSourceOracle = theOracle;
	}

	public DataSourceOracle getDataSourceOracle() {
		return mDataSourceOracle;
	}

	public void setDataSourceOracle(final DataSourceOracle theOracle) {
		mDataSourceOracle = theOracle;
	}

	@Override
	public boolean isEmptyType(final String theType) {
		final DataSourceOracle aOracle = mDataSourceOracle;
		return aOracle != null && aOracle.isEmptyType(theType);
	}

	@Override
	public boolean isEmptyProperty(final String theProperty) {
		final DataSourceOracle aOracle = mDataSourceOracle;
		return aOracle != null && aOracle.isEmptyProperty(theProperty);
	}

	@Override
	public boolean isTrivial() {
		final DataSourceOracle aOracle = mDataSourceOracle;
		return aOracle == null || aOracle.isTrivial();
	}
}
