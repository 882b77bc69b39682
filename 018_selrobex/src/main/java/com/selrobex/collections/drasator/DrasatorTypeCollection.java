package com.selrobex.collections.drasator;

import com.selrobex.collections.DBCollection;
import com.selrobex.collections.DBConnection;
import com.selrobex.collections.DBCursor;
import com.selrobex.collections.LDObject;
import com.selrobex.collections.SPARQLBuilder;
import com.selrobex.collections.Utilities;
import com.selrobex.collections.exceptions.CollectionsException;
import com.selrobex.collections.impl.AbstractCollection;
import com.selrobex.jsonld.types.JsonIRI;
import com.selrobex.drasator.Contexts;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.openrdf.model.IRI;
import org.openrdf.model.Statement;
import org.openrdf.query.BindingSet;
import org.openrdf.query.TupleQueryResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class that represents a type collection in Drasator DB which is nothing more than
 * a collection containing objects of the same rdf:type.
 * 
 * In drasator, such a collection will be represented in SPO as:
 * 
 * <ID> rdf:type <COLLECTION URI STRING>
 */
public final class DrasatorTypeCollection extends AbstractCollection implements DBCollection {

  /**
   * <p>Logger object for logging exceptions occurred</p>
   */
  static Logger mLog = LoggerFactory.getLogger(DrasatorTypeCollection.class);

  /**
   * <p>rdf:type IRI setting the scope of this collection</p>
   */
  private final JsonIRI mRdfType;

  /**
   * <p>DB reference through which DBConnection will be used</p>
   */
  private DrasatorDB mDBref;

  /**
   * <p>Construct Collection instance</p>
   * 
   * @param theRdfType - rdf:type IRI setting the scope of this collection
   * @param theDB - DB reference of DrasatorDB
   */  
  private DrasatorTypeCollection(JsonIRI theRdfType, DrasatorDB theDB) {
    super(theRdfType.stringValue());
    mDBref = theDB;
    mRdfType = theRdfType;
  }

  /**
   * <p>Insert data values into Drasator DB</p>
   * 
   * @param theOptions - options map 
   * @param theLDObjects - LD objects array whose contents are to be inserted
   * @throws CollectionsException 
   */  
  @Override
  protected void doInsert(Map<String, Boolean> theOptions, LDObject... theLDObjects) throws CollectionsException {

    Preconditions.checkState(isValid, new IllegalStateException("Collection no longer valid"));
    // Read-only collections reject writes before any id is assigned.
    Preconditions.checkState(!isReadOnly(), new IllegalStateException("Read only Collection"));

    List<IRI> aNewIds = Lists.newArrayList();
    try {
      List<Statement> allStatements = Lists.newArrayList(); 
      for (LDObject aLO : theLDObjects) {

        // ensure id (anonymous objects may not have IDs)
        if (aLO.getContextMap() != null && aLO.getContextMap().containsKey("")) {
          String aDefaultNs = aLO.getContextMap().get("").toString();
          aLO.setId(Utilities.ensureIdWithNamespace(aLO, aDefaultNs));
        }
        else {
          aLO.setId(Utilities.ensureId(aLO));
        }

        // Unlike the graph collection, the existence check is not given a graph. Ids already
        // inserted through this instance or already present are skipped.
        if (!mInserted.contains(aLO.getId()) &&
            !mDBref.getConnection().existsSubject(aLO.getId())) {

          mInserted.add(aLO.getId());
          aNewIds.add(aLO.getId());

          // add the rdf:type if this is not a sub-object
          if (!theOptions.containsKey("isNested") || !theOptions.get("isNested")) {
            aLO.addType(mRdfType);
          }

          allStatements.addAll(getStatementsFrom(aLO, true));
        }
      }

      // do a bulk insert
      mDBref.getConnection().insertProperties(allStatements); 
    }
    catch (CollectionsException e) {
      mInserted.removeAll(aNewIds);
      mLog.error("Error while doing insert.", e);
      // The error is wrapped in a new CollectionsException, whereas doUpdate rethrows the
      // original.
      throw new CollectionsException(e);
    }

    return;
  }

  /**
   * <p>Update data values in Drasator</p>
   * 
   * @param theLDObjects - LD objects array whose contents are to be updated
   * @throws CollectionsException 
   */  
  @Override
  protected void doUpdate(LDObject... theLDObjects) throws CollectionsException {

    // Drasator collection might have a read-only flag set on it. So, we must check for that.
    Preconditions.checkState(!isReadOnly(), new IllegalStateException("Read only Collection"));

    try {
      List<Statement> allStatements = Lists.newArrayList(); 
      for (LDObject aLO : theLDObjects) {

        // Unlike doInsert, the context's default namespace is not used here. An object without an
        // id gets its id from ensureId alone.
        aLO.setId(Utilities.ensureId(aLO));

        // Only the first object seen with a given id contributes statements.
        if (!mUpdated.contains(aLO.getId())) {
          mUpdated.add(aLO.getId());

          allStatements.addAll(getStatementsFrom(aLO, false));
        }
      }

      // do a bulk update
      mDBref.getConnection().updateProperties(allStatements);     
    }
    catch (CollectionsException e) {
      mLog.error("Error while doing update.", e);
      throw e;
    }
    return;
  }

  /**
   * <p>Insert/update an array of data values into Drasator DB</p>
   * 
   * @param theLDObjects - LD objects array whose contents are to be inserted or updated
   * @throws CollectionsException 
   */  
  @Override
  public void upsert(LDObject... theLDObjects) throws CollectionsException {

    Preconditions.checkState(isValid, new IllegalStateException("Collection no longer valid"));

    // Drasator collection might have a read-only flag set on it. So, we must check for that.
    Preconditions.checkState(!isReadOnly(), new IllegalStateException("Read only Collection"));    

    List<LDObject> toInsert = Lists.newArrayList();
    List<LDObject> toUpdate = Lists.newArrayList();
    for (LDObject aLO : theLDObjects) {
      // Objects without an id always go to insert, where the type is added and an id is assigned.
      if ((aLO.getId() != null) && mDBref.getConnection().existsSubject(aLO.getId())) {
        toUpdate.add(aLO);
      }
      else {
        toInsert.add(aLO);
      }
    }

    // do a bulk insert and update respectively
    insert(toInsert.toArray(new LDObject[0]));
    // Updates run after inserts, and doUpdate rechecks the read-only flag.
    update(toUpdate.toArray(new LDObject[0]));
  }

  /**
   * <p>Find data matching the criteria provided as LDObject filter</p>
   * 
   * @param theSelector - LD object containing selection criteria
   * @throws CollectionsException 
   */  
  @Override
  public DBCursor find(LDObject theSelector) throws CollectionsException {

    Preconditions.checkState(isValid, new IllegalStateException("Collection no longer valid"));

    DBCursor aCursor = null;

    if (theSelector == null) {
      // A null selector becomes an empty object so the type filter can be attached. A non-null
      // selector is modified in place and keeps the added type afterwards.
      theSelector = mDBref.getLDObjectBuilder().newLDObject().create();
    }

    // always filter on the type
    theSelector.addType(mRdfType);
    try {
      // Membership is defined by rdf:type alone, so the search covers all contexts rather than one
      // graph.
      aCursor = new DrasatorDBCursor(theSelector, mDBref).useGraph(new JsonIRI(Contexts.ALL.toString()));      
    } catch(Throwable t) {
      mLog.error("Error while creating DrasatorDBCursor.", t);
      throw new CollectionsException(t);
    }

    return aCursor;
  }

  /**
   * <p>Returns the count of objects matching the filter expression as given by Selector argument
   * within the context of this collection.</p>
   * 
   * @param theSelector - object whose content is to be counted
   * 
   * @throws CollectionsException 
   */  
  @Override
  public long count(LDObject theSelector) throws CollectionsException {

    Preconditions.checkState(isValid, new IllegalStateException("Collection no longer valid"));

    DBConnection aConn = mDBref.getConnection();
    long aCount = 0;
    String aSPARQLQuery = null; 
    DrasatorCursor<TupleQueryResult, BindingSet> aCursor = null;

    if (theSelector == null) {
      theSelector = mDBref.getLDObjectBuilder().newLDObject().create();
    }

    // always filter on the type
    theSelector.addType(mRdfType);
    try {
      // Counts across all contexts, using the selector that now carries the collection type.
      aSPARQLQuery = SPARQLBuilder.createInstance()
                                  .from(new JsonIRI(Contexts.ALL.toString()))
                                  .addFilter(theSelector)
                                  .renderQuery();

      aCursor = aConn.executeTupleQuery(aSPARQLQuery);

      while (aCursor.hasNext()) {
        aCursor.next();           // not used really

        aCount++;
      }
    } catch(Throwable t) {
       mLog.error("Error while retrieving object count.", t);
      throw new CollectionsException(t);
    }
    finally {
      if (aCursor != null) {
        aCursor.close();
        aCursor = null;
      }
    }

    return aCount;
  }

  /**
   * <p>Removes objects contained in the collection matching the supplied criteria</p>
   * 
   * @param theSelector - LDObject whose content determines which object(s) are to be removed
   * @throws CollectionsException 
   */   
  @Override
  public void remove(LDObject theSelector) throws CollectionsException {

    Preconditions.checkState(isValid, new IllegalStateException("Collection no longer valid"));

    // Drasator collection might have a read-only flag set on it. So, we must check for that.
    Preconditions.checkState(!isReadOnly(), new IllegalStateException("Read only Collection"));    

    DBCursor aCursor = null;
    List<IRI> allSubjects = Lists.newArrayList(); 

    try {
      try {
        // A selector with an id removes that subject directly, with no query and no type check.
        if (theSelector != null && theSelector.hasId()) {
          allSubjects.add(theSelector.getId());
        }
        else {
          // find adds the collection type, so a null selector removes every member of this type.
          aCursor = find(theSelector);
          while(aCursor.hasNext()) {
            LDObject anObj = aCursor.next();
            allSubjects.add(anObj.getId());
          }
        }
      }
      finally {
        if (aCursor != null) {
          try {
            aCursor.close();
          }
          catch (IOException e) {}
          aCursor = null;
        }
      }

      // do a bulk delete
      mDBref.getConnection().removeSubjects(allSubjects);
    }
    catch (CollectionsException e) {
      mLog.error("Error while removing object(s).", e);
      throw e;
    }

    return;
  }

  /**
   * <p>Drop/delete this collection</p>
   * 
   * @throws CollectionsException 
   */
  @Override
  public void drop() throws CollectionsException {

    Preconditions.checkState(isValid, new IllegalStateException("Collection no longer valid"));

    // Drasator collection might have a read-only flag set on it. So, we must check for that.
    Preconditions.checkState(!isReadOnly(), new IllegalStateException("Read only Collection"));

    // find all resources in the type collection
    LDObject aCollectionFilter = mDBref.getLDObjectBuilder().newLDObject().withType(mRdfType).create();
    List<IRI> allSubjectsInCol = Lists.newArrayList(); 
    DBCursor aCursor = null;
    try {
      try {
        // The filter already carries the type, and find adds it again.
        aCursor = find(aCollectionFilter);
        while(aCursor.hasNext()) {
          LDObject anObj = aCursor.next();
          allSubjectsInCol.add(anObj.getId());
        }
      }
      finally {
        if (aCursor != null) {
          try {
            aCursor.close();
          }
          catch (IOException e) {}
          aCursor = null;
        }
      }

      // remove all the objects in the collection first
      mDBref.getConnection().removeSubjects(allSubjectsInCol);
      // The collection is marked invalid only after removal succeeds. Later calls that check
      // isValid throw IllegalStateException.
      isValid = false;
    }
    catch(CollectionsException e) {
      mLog.error("Error while dropping object.", e);
      throw e;
    }

    return;
  }

  /**
   * <p>Returns the new instance of DrasatorTypeCollection</p>
   * 
   * @param theRdfType - rdf:type IRI setting the scope of this collection
   * @param theDB - DB reference of DrasatorDB
   */  
  static DrasatorTypeCollection getInstance(JsonIRI theRdfType, DrasatorDB theDB) {
    // The constructor is private, so instances are created only through this factory.
    return new DrasatorTypeCollection(theRdfType, theDB);
  }
}
