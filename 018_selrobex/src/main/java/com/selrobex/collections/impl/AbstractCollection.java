package com.selrobex.collections.impl;

import com.selrobex.collections.DBCollection;
import com.selrobex.collections.DBCursor;
import com.selrobex.collections.LDObject;
import com.selrobex.collections.Utilities;
import com.selrobex.collections.exceptions.CollectionsException;
import com.selrobex.jsonld.JsonLD;
import com.selrobex.jsonld.JsonLDImpl;
import com.selrobex.jsonld.types.JsonIRI;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openrdf.model.IRI;
import org.openrdf.model.Statement;
import org.openrdf.model.Value;
import org.openrdf.model.impl.SimpleValueFactory;

/**
 * The parts of a {@link DBCollection} common to its implementations: the derived forms of insert, update, find,
 * findOne, count and remove, and the conversion of an object to statements. Subclasses write the objects
 * ({@link #doInsert}, {@link #doUpdate}) and run the queries.
 */
public abstract class AbstractCollection implements DBCollection {

	/**
	 * The collection's name
	 */
	private final String mName;

	/**
	 * False once the collection is dropped
	 */
	protected boolean isValid = true;

	private boolean mReadOnly = false;

	/**
	 * Ids this collection has inserted
	 */
	protected final Set<JsonIRI> mInserted = Sets.newHashSet();

	/**
	 * Ids this collection has updated
	 */
	protected final Set<JsonIRI> mUpdated = Sets.newHashSet();

	protected AbstractCollection(final String theName) {
		mName = theName;
	}

	protected abstract void doInsert(Map<String, Boolean> theOptions, LDObject... theLDObjects) throws CollectionsException;

	protected abstract void doUpdate(LDObject... theLDObjects) throws CollectionsException;

	@Override
	public String getName() {
		return mName;
	}

	public boolean isReadOnly() {
		return mReadOnly;
	}

	public void setReadOnly(final boolean theReadOnly) {
		mReadOnly = theReadOnly;
	}

	@Override
	public void insert(final LDObject... theObjects) throws CollectionsException {
		doInsert(ImmutableMap.<String, Boolean>of(), theObjects);
	}

	@Override
	public void update(final LDObject... theObjects) throws CollectionsException {
		// an id is updated once a call, not once for the collection's life
		mUpdated.clear();
		doUpdate(theObjects);
	}

	/**
	 * Sets the properties of theUpdate on each object theQuery matches
	 */
	@Override
	public void update(final LDObject theQuery, final LDObject theUpdate) throws CollectionsException {
		final List<LDObject> aUpdates = Lists.newArrayList();
		try (DBCursor aCursor = find(theQuery)) {
			while (aCursor.hasNext()) {
				final LDObject aMatch = aCursor.next();
				// the match's properties (its collection's among them), with those of theUpdate set over them
				final BasicLDObject aUpdate = new BasicLDObject(aMatch);
				aUpdate.putAll(theUpdate);
				aUpdate.setId(aMatch.getId());
				aUpdates.add(aUpdate);
			}
		}
		catch (IOException e) {
			throw new CollectionsException(e);
		}
		if (!aUpdates.isEmpty()) {
			mUpdated.clear();
			doUpdate(aUpdates.toArray(new LDObject[0]));
		}
	}

	@Override
	public void save(final LDObject theObject) throws CollectionsException {
		upsert(theObject);
	}

	@Override
	public void remove() throws CollectionsException {
		remove(null);
	}

	@Override
	public DBCursor find() throws CollectionsException {
		return find(null);
	}

	@Override
	public DBCursor find(final LDObject theQuery, final LDObject theFields) throws CollectionsException {
		final DBCursor aCursor = find(theQuery);
		return theFields == null ? aCursor : aCursor.fields(theFields);
	}

	@Override
	public LDObject findOne() throws CollectionsException {
		return findOne(null);
	}

	@Override
	public LDObject findOne(final LDObject theQuery) throws CollectionsException {
		return findOne(theQuery, null);
	}

	@Override
	public LDObject findOne(final LDObject theQuery, final LDObject theFields) throws CollectionsException {
		try (DBCursor aCursor = find(theQuery, theFields).limit(1)) {
			return aCursor.hasNext() ? aCursor.next() : null;
		}
		catch (IOException e) {
			throw new CollectionsException(e);
		}
	}

	@Override
	public long count() throws CollectionsException {
		return count(null);
	}

	/**
	 * The statements that describe the object: one per property value, with the object's id as subject. A nested
	 * object is linked by its id (one is made for it if it has none); with theIncludeNested, the nested object's own
	 * properties are added too.
	 */
	protected List<Statement> getStatementsFrom(final LDObject theObject, final boolean theIncludeNested) throws CollectionsException {
		final List<Statement> aStatements = Lists.newArrayList();
		addStatements(theObject, theIncludeNested, aStatements, Sets.<JsonIRI>newHashSet());
		return aStatements;
	}

	private void addStatements(final LDObject theObject, final boolean theIncludeNested, final List<Statement> theStatements,
	                           final Set<JsonIRI> theSeen) throws CollectionsException {
		final SimpleValueFactory aFactory = SimpleValueFactory.getInstance();
		final JsonIRI aSubject = Utilities.ensureId(theObject);
		theObject.setId(aSubject);
		if (!theSeen.add(aSubject)) {
			return;
		}
		final Map<String, JsonIRI> aContext = theObject.getContextMap();
		for (Map.Entry<String, Object> aEntry : theObject.getProperties().entrySet()) {
			final IRI aPredicate = JsonLDImpl.expandURI(new JsonIRI(aEntry.getKey()), aContext);
			for (Object aValue : aEntry.getValue() instanceof List ? (List<?>) aEntry.getValue() : Lists.newArrayList(aEntry.getValue())) {
				if (aValue instanceof JsonLD) {
					final LDObject aNested = aValue instanceof LDObject ? (LDObject) aValue : new BasicLDObject((JsonLD) aValue);
					final JsonIRI aNestedId = Utilities.ensureId(aNested);
					aNested.setId(aNestedId);
					theStatements.add(aFactory.createStatement(aSubject, aPredicate, aNestedId));
					if (theIncludeNested) {
						addStatements(aNested, true, theStatements, theSeen);
					}
				}
				else {
					for (Value aRDFValue : Utilities.castValue(aValue, aContext)) {
						theStatements.add(aFactory.createStatement(aSubject, aPredicate, aRDFValue));
					}
				}
			}
		}
	}
}
