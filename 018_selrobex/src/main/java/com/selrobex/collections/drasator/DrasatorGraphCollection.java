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
 * A class that represents a graph API collection in drasator.
 */
public final class DrasatorGraphCollection extends AbstractCollection implements DBCollection {

  /**
   * <p>Logger object for logging exceptions occurred</p>
   */
  static Logger mLog = LoggerFactory.getLogger(DrasatorGraphCollection.class);


  /**
   * <p>Graph URI string of this collection</p>
   */
  private final JsonIRI mGraphIRI;

  /**
   * <p>DB reference through which DBConnection will be used</p>
   */
  private DrasatorDB mDBref;

  /**
   * <p>Construct Collection instance</p>
   * 
   * @param theGraphIRI - graph URI string of this collection
   * @param theDB - DB reference of DrasatorDB
   */  
  protected DrasatorGraphCollection(JsonIRI theGraphIRI, DrasatorDB theDB) {    
    super(theGraphIRI.stringValue());
    mDBref = theDB;
    mGraphIRI = theGraphIRI;
  }

  /**
   * <p>Insert data values</p>
   * 
   * @param theOptions - options map 
   * @param theLDObjects - LD object array whose contents are to be inserted
   */  
  @Override
  protected void doInsert(Map<String, Boolean> theOptions, LDObject... theLDObjects) throws CollectionsException {

    // A dropped collection rejects every later insert with IllegalStateException.
    Preconditions.checkState(isValid, new IllegalStateException("Collection no longer valid"));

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

        // Skips ids already inserted through this instance or already present as a subject in this
        // graph, so insert never adds to an existing subject. Duplicate ids within one call are
        // written only once.
        if (!mInserted.contains(aLO.getId()) &&
            !mDBref.getConnection().existsSubject(aLO.getId(), mGraphIRI)) {

          mInserted.add(aLO.getId());
          aNewIds.add(aLO.getId());

          allStatements.addAll(getStatementsFrom(aLO, true));
        }
      }

      // All statements for the batch go to the store in one call scoped to this graph.
      mDBref.getConnection().insertProperties(allStatements, mGraphIRI);

    }
    catch (CollectionsException e) {
      mInserted.removeAll(aNewIds);
      mLog.error("Error while doing insert.", e);
      throw e;
    }

    return;
  }

  /**
   * <p>Update data values</p>
   * 
   * @param theLDObjects - LD objects array whose contents are to be updated
   */  
  @Override
  protected void doUpdate(LDObject... theLDObjects) throws CollectionsException {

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

        // Only the first object seen with a given id contributes statements. Later ones with the
        // same id are skipped.
        if (!mUpdated.contains(aLO.getId())) {
          mUpdated.add(aLO.getId());

          allStatements.addAll(getStatementsFrom(aLO, false));
        }
      }

      mDBref.getConnection().updateProperties(allStatements, mGraphIRI);

    }
    catch (CollectionsException e) {
      mLog.error("Error while doing update.", e);
      throw e;
    }
    return;	  
  }

  /**
   * <p>Insert/update data values</p>
   * 
   * @param theLDObjects - LD objects array whose contents are to be inserted/updated
   */  
  @Override
  public void upsert(LDObject... theLDObjects) throws CollectionsException {

    Preconditions.checkState(isValid, new IllegalStateException("Collection no longer valid"));

    List<LDObject> toInsert = Lists.newArrayList();
    List<LDObject> toUpdate = Lists.newArrayList();
    for (LDObject aLO : theLDObjects) {
      // Objects without an id always go to insert, where one is assigned. This costs one existence
      // lookup per object that has an id.
      if ((aLO.getId() != null) && mDBref.getConnection().existsSubject(aLO.getId(), mGraphIRI)) {
        toUpdate.add(aLO);
      }
      else {
        toInsert.add(aLO);
      }
    }

    // Inserts are issued before updates.
    insert(toInsert.toArray(new LDObject[0]));
    update(toUpdate.toArray(new LDObject[0]));
  }

  /**
   * <p>Find data matching the criteria provided as LDObject filter</p>
   * 
   * @param theSelector - LD object containing selection criteria
   */  
  @Override
  public DBCursor find(LDObject theSelector) throws CollectionsException {

    Preconditions.checkState(isValid, new IllegalStateException("Collection no longer valid"));

    DrasatorDBCursor aCursor = null;
    try {
      // criteria, if present would be inside the selector
      aCursor = new DrasatorDBCursor(theSelector, mDBref).useGraph(mGraphIRI);
    } catch(Throwable t) {
      mLog.error("Error while creating DB cursor.", t);
      throw new CollectionsException(t);
    }

    return aCursor;
  }

  /**
   * <p>Returns count of objects matching the selection criteria in this collection.</p>
   * 
   * @param theSelector - LDObject whose content is to be counted
   */  
  @Override
  public long count(LDObject theSelector) throws CollectionsException {

    Preconditions.checkState(isValid, new IllegalStateException("Collection no longer valid"));

    DBConnection aConn   = mDBref.getConnection();
    long aCount          = 0;
    String aSPARQLQuery  = null; 
    DrasatorCursor<TupleQueryResult, BindingSet> aCursor = null;

    try {
      // A null selector counts every match in the graph without a filter.
      if (theSelector == null) {
        aSPARQLQuery = SPARQLBuilder.createInstance()
                                    .from(mGraphIRI)
                                    .renderQuery();                               
      }
      else {
        aSPARQLQuery = SPARQLBuilder.createInstance()
                                    .addFilter(theSelector)
                                    .from(mGraphIRI)
                                    .renderQuery();
      }

      aCursor = aConn.executeTupleQuery(aSPARQLQuery);

      // The count is taken by walking every result row, so its cost grows with the number of
      // matches.
      while (aCursor.hasNext()) {
        aCursor.next(); // not used really

        aCount++;
      }
    }
    catch (CollectionsException e) {
      mLog.error("Error while retrieving count.", e);
      throw e;
    }
    finally {
      // The cursor is closed on both success and failure.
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
   */  
  @Override
  public void remove(LDObject theSelector) throws CollectionsException {

    Preconditions.checkState(isValid, new IllegalStateException("Collection no longer valid"));

    DBCursor aCursor = null;
    List<IRI> allSubjects = Lists.newArrayList(); 

    try {
      try {
        // A selector with an id removes that subject directly and skips the query. Its other
        // fields are ignored.
        if (theSelector != null && theSelector.hasId()) {
          allSubjects.add(theSelector.getId());
        }
        else {
          aCursor = find(theSelector);
          while(aCursor.hasNext()) {
            LDObject anObj = aCursor.next();
            allSubjects.add(anObj.getId());
          }
        }
      }
      finally {
        // A failure to close is ignored so that removal of the collected subjects still goes
        // ahead.
        if (aCursor != null) {
          try {
            aCursor.close();
          }
          catch (IOException e) {
          }
          aCursor = null;
        }
      }

      // Removal is scoped to this graph.
      mDBref.getConnection().removeSubjects(allSubjects, mGraphIRI);
    }
    catch (CollectionsException e) {
      mLog.error("Error while removing objects.", e);
      throw e;
    }

    return;
  }

  /**
   * <p>Drop/delete the collection</p>
   * 
   * @throws CollectionsException 
   */
  @Override
  public void drop() throws CollectionsException {

    Preconditions.checkState(isValid, new IllegalStateException("Collection no longer valid"));

    // find all resources in the graph collection
    List<IRI> allSubjectsInCol = Lists.newArrayList(); 
    DBCursor aCursor = null;

    try {    
      try {
        aCursor = find();
        while (aCursor.hasNext()) {
          LDObject anObj = aCursor.next();
          allSubjectsInCol.add(anObj.getId());
        }
      }
      finally {
        if (aCursor != null) {
          try {
            aCursor.close();
          }
          catch (IOException e) {
          }
          aCursor = null;
        }
      }

      mDBref.getConnection().removeSubjects(allSubjectsInCol, mGraphIRI);
      // The collection is marked invalid only after removal succeeds, so a failed drop can be
      // retried. After this, every method that checks isValid throws IllegalStateException.
      isValid = false;
    }
    catch (CollectionsException e) {
      mLog.error("Error while drping objects.", e);
      throw e;
    }
  }


  static DrasatorGraphCollection getInstance(JsonIRI theGraph, DrasatorDB theDB) {
    return new DrasatorGraphCollection(theGraph, theDB);
  }
}
