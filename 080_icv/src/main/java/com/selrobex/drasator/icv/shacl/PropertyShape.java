package com.selrobex.drasator.icv.shacl;

import com.drasator.stark.IRI;
import com.drasator.stark.Resource;

/**
 * Represents a SHACL Property Shape
 * <p>
 * <blockquote><a href="https://www.w3.org/TR/shacl/#property-shapes">https://www.w3.org/TR/shacl/#property-shapes</a></blockquote>
 */
public class PropertyShape extends Shape {

    /**
     * Description and name are optional, stay null until set, and can be changed at any time.
     */
    private String mDescription;
    private String mName;
    /**
     * The path is fixed at construction. It is not checked for null.
     */
    private final PropertyPaths.PropertyPath mPath;

    /**
     * Constructs a new {@link Shape shape} described by the provided {@link Resource}.
     *
     * @param theResource The {@link Resource resource} describing the shape
     * @param thePath The path of this shape
     */
    public PropertyShape(Resource theResource, PropertyPaths.PropertyPath thePath) {
        super(theResource);

        this.mPath = thePath;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IRI getType() {
        // Reported as sh:PropertyShape, in contrast to sh:NodeShape from NodeShape.
        return SHACL.PropertyShape;
    }

    /**
     * Returns the {@link com.selrobex.drasator.icv.shacl.PropertyPaths.PropertyPath path} associated
     * with this shape.
     *
     * @return The {@link com.selrobex.drasator.icv.shacl.PropertyPaths.PropertyPath path} associated
     * with this shape
     *
     * @see SHACL#path
     */
    public PropertyPaths.PropertyPath getPath() {
        return mPath;
    }

    /**
     * Returns the description associated with this shape.
     *
     * @return The description associated with this shape or {@code null} if one does not exist
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Set the description associated with this shape.
     *
     * @param theDescription The description to associate with this shape
     */
    public void setDescription(String theDescription) {
        mDescription = theDescription;
    }

    /**
     * Returns the name associated with this shape.
     */
    public String getName() {
        return mName;
    }

    /**
     * Sets the name associated with this shape.
     *
     * @param theName The name for this shape
     */
    public void setName(String theName) {
        mName = theName;
    }
}
