/*
 * Converts a Feature into the Lucene document stored in a spatial index: the id fields, the
 * strategy's indexed grid fields, and a stored binary copy of the shape that the connection
 * decodes when reading.
 */
package com.selrobex.drasator.spatial.impl;

import com.selrobex.drasator.search.waldo.LuceneUtils;
import com.selrobex.drasator.spatial.Feature;
import com.selrobex.drasator.spatial.Shapes;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.spatial.SpatialStrategy;

final class LuceneSpatialIndexes {

	private LuceneSpatialIndexes() {
		// Blocks instantiation, even through reflection.
		throw new AssertionError();
	}

	public static Document document(SpatialStrategy theSpatialStrategy, Feature input) {

	    try {
	      final Document aDoc = LuceneUtils.document(input.getId());
	      
	      for(IndexableField aField : theSpatialStrategy.createIndexableFields(input.getShape())) {
	        aDoc.add(aField);
	      }

	      // Stored under the same field name as the indexed fields; this stored value is what
	      // reads decode.
	      aDoc.add(new StoredField(theSpatialStrategy.getFieldName(), Shapes.write(theSpatialStrategy.getSpatialContext().getBinaryCodec(), input.getShape())));

	      return aDoc;

	    } catch (IOException e) {
	      // Surfaces as an unchecked exception; add and update turn it into GeoException.
	      throw new RuntimeException(e);
	    }
	}

}
