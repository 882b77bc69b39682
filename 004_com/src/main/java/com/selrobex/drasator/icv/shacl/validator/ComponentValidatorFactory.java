package com.selrobex.drasator.icv.shacl.validator;

import com.selrobex.drasator.icv.shacl.ConstraintComponents.ConstraintComponent;

/**
 * Creates the validator of a kind of constraint component.
 *
 * @param <T> the kind of constraint component
 */
@FunctionalInterface
interface ComponentValidatorFactory<T extends ConstraintComponent> {

	ComponentValidator newValidator(ValidationContext theContext, T theComponent);
}
