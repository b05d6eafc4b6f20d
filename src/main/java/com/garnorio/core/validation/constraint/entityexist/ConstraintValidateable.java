package com.garnorio.core.validation.constraint.entityexist;

import com.garnorio.core.entitykey.api.IEntityTypeRegistry;

import javax.validation.ConstraintValidatorContext;

/**
 * Constraint processor for annotations of type Constraint. All annotations of
 * type Constraint shall have the processor implement this interface and
 * validate against their respective constraints.
 */
public interface ConstraintValidateable<A> {

    /**
     * Initialize the validator for the given annotation.
     *
     * @param annotation
     *            An annotation instance as specified by A.
     */
    void initialize(A annotation);

    /**
     * Within the implementor of this interface, the following steps shall be
     * followed <br>
     * (1) the generic type shall be used to determine the specific sub-type of
     * the Constraint (e.g., EntityExists for the purpose of checking entity
     * existence against entity type); <br>
     * (2) validate.
     *
     * @param value
     *            - the annotated type instance to be validated against for the
     *            specific constraint
     * @param entityTypeRegistry
     *            - this param is present for the particular use case of
     *            EntityExists; if it is used then it shall NOT be null. Other
     *            implementors of this interface shall just pass in a null value
     *            for this parameter.
     */
    boolean isValid(Object value, IEntityTypeRegistry entityTypeRegistry,
            ConstraintValidatorContext context);

}
