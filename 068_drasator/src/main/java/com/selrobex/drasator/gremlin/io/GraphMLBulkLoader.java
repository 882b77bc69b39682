package com.selrobex.drasator.gremlin.io;

import com.selrobex.drasator.api.admin.AdminConnectionConfiguration;
import com.selrobex.drasator.api.admin.DatabaseBuilder;

import java.io.PrintStream;

import org.apache.tinkerpop.gremlin.structure.io.graphml.GraphMLOptions;

/**
 * <p>
 *    Implementation of bulk loading for the GraphML format.
 * </p>
 */
public final class GraphMLBulkLoader extends BaseDrasatorGraphLoader
{
   /**
    * Name of the vertex property which holds the node's label.  Default is null, in which case the option is not set.
    */
   private String mVertexLabelAttr = null;

   /**
    * Name of the edge property which holds the edge's label.  Default is null, in which case the option is not set.
    */
   private String mEdgeLabelAttr = null;
   
 
   
   GraphMLBulkLoader(AdminConnectionConfiguration theConfig, String theName) {
      super(theConfig, theName);
  }

   /**
    * Passing null means the option is left unset at load time.
    */
   public GraphMLBulkLoader vertexLabelAttribute(String theAttr) {
      mVertexLabelAttr = theAttr;
      return this;
   }
   
   public GraphMLBulkLoader edgeLabelAttribute(String theAttr) {
      mEdgeLabelAttr = theAttr;
      return this;
   }
   
    /**
     * super.preLoad runs first to keep the strict parsing option. Label options are set only when
     * non-null, so unset values fall back to whatever default the builder applies.
     */
    @Override
    protected DatabaseBuilder preLoad(DatabaseBuilder theBuilder) {
        theBuilder = super.preLoad(theBuilder);
        if (mVertexLabelAttr != null) {
            theBuilder.set(GraphMLOptions.VERTEX_LABEL_ATTR_PROPERTY, mVertexLabelAttr);
        }
        if (mEdgeLabelAttr != null) {
            theBuilder.set(GraphMLOptions.EDGE_LABEL_ATTR_RENAME, mEdgeLabelAttr);
        }
        return theBuilder;
    }

    /**
     * Covariant overrides keep fluent chains typed as GraphMLBulkLoader. The casts hold because
     * the base methods return this.
     */
    @Override
    public GraphMLBulkLoader disk() {
       return (GraphMLBulkLoader) super.disk();   
    }
    
    @Override
    public GraphMLBulkLoader memory() {
       return (GraphMLBulkLoader) super.memory();    
    }

    @Override
    public GraphMLBulkLoader credentials(String theUserName, String thePassword) {
       return (GraphMLBulkLoader) super.credentials(theUserName, thePassword);
    }

    @Override
    public GraphMLBulkLoader reporter(PrintStream theStream) {
       return (GraphMLBulkLoader) super.reporter(theStream);
    }
}
