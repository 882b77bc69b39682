/*
 * Holds the parsed description of one shape: the resource that names it, its constraint
 * components, nested property shapes and targets, plus an optional severity, message and
 * deactivation flag. The lists are filled through the add methods and handed out as read-only
 * views, so callers see later additions but cannot change the lists directly. Identity rests on
 * the resource alone, and each subclass supplies the shape type through getType.
 */
package com.selrobex.drasator.icv.shacl;

import com.selrobex.drasator.icv.shacl.ConstraintComponents.ConstraintComponent;
import com.selrobex.drasator.icv.shacl.Targets.Target;
import com.google.common.collect.Lists;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public abstract class Shape {

    private final Resource resource;
    private final List<ConstraintComponent> constraints = Lists.newArrayList();
    private final List<PropertyShape> properties = Lists.newArrayList();
    private final List<Target> targets = Lists.newArrayList();
    /**
     * Null until set; ValidationResult.builder(Shape) then falls back to SHACL.Violation.
     */
    private IRI severity;
    private boolean isDeactivated = false;
    private Literal message;

    protected Shape(Resource theResource) {
        resource = theResource;
    }

    public abstract IRI getType();

    public Resource getResource() {
        return resource;
    }

    public List<ConstraintComponent> getConstraints() {
        return Collections.unmodifiableList(constraints);
    }

    public void addConstraint(ConstraintComponent theConstraintComponent) {
        constraints.add(theConstraintComponent);
    }

    public List<PropertyShape> getPropertyShapes() {
        return Collections.unmodifiableList(properties);
    }

    public void addPropertyShape(PropertyShape thePropertyShape) {
        properties.add(thePropertyShape);
    }

    public List<Target> getTargets() {
        return Collections.unmodifiableList(targets);
    }

    public void addTarget(Target theTarget) {
        targets.add(theTarget);
    }

    public IRI getSeverity() {
        return severity;
    }

    public void setSeverity(IRI theSeverity) {
        severity = theSeverity;
    }

    public boolean isDeactivated() {
        return isDeactivated;
    }

    public void setDeactivated(boolean theDeactivated) {
        isDeactivated = theDeactivated;
    }

    public Literal getMessage() {
        return message;
    }

    public void setMessage(Literal theMessage) {
        message = theMessage;
    }

    /**
     * Any two Shape instances with equal resources are equal, even when they are different
     * subclasses, because the check is instanceof Shape rather than the exact class. Constraints,
     * targets and the other fields are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Shape)) {
            return false;
        }
        Shape that = (Shape) obj;
        return Objects.equals(resource, that.resource);
    }

    @Override
    public int hashCode() {
        return resource.hashCode();
    }

    @Override
    public String toString() {
        return getResource().toString();
    }
}
