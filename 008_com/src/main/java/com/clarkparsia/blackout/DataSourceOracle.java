package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.entity.NamedEntity;

/**
 * <p>Knows which classes and properties of a data source have no data. This oracle knows of none; subclasses answer
 * from the statistics of their data source.</p>
 */
public class DataSourceOracle implements EmptyTermChecker {

	/**
	 * @param theEntity a class or property
	 * @return true if the data source holds no fact about the entity
	 */
	public boolean isEmpty(final NamedEntity theEntity) {
		return false;
	}

	@Override
	public boolean isEmptyType(final String theType) {
		return isEmpty(TermFactory.namedClass(theType));
	}

	@Override
	public boolean isEmptyProperty(final String theProperty) {
		return isEmpty(TermFactory.namedObjectProperty(theProperty));
	}

	@Override
	public boolean isTrivial() {
		return getClass() == DataSourceOracle.class;
	}
}
