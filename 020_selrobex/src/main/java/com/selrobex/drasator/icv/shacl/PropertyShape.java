/*
 * Property shape holding an immutable PropertyPath fixed at construction and a mutable name and
 * description. The name and description stay null until set. The resource is passed on to Shape,
 * and getType always returns SHACL.PropertyShape.
 */
package com.selrobex.drasator.icv.shacl;

import com.drasator.stark.IRI;
import com.drasator.stark.Resource;

/**
 * A SHACL property shape.
 */
public class PropertyShape extends Shape {
    private String mDescription;
    private String mName;
    private final PropertyPath mPath;

    public PropertyShape(Resource theResource, PropertyPath thePath) {
        super(theResource);
        mPath = thePath;
    }

    @Override
    public IRI getType() {
        return SHACL.PropertyShape;
    }

    public PropertyPath getPath() {
        return mPath;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String theDescription) {
        mDescription = theDescription;
    }

    public String getName() {
        return mName;
    }

    public void setName(String theName) {
        mName = theName;
    }
}
