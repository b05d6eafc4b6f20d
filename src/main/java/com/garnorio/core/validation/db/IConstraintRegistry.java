/*
 * Defines a registry that maps database constraint names to DbConstraintData, which holds the
 * annotation plus the object type and field it was declared on, so a constraint name can be
 * resolved back to that data.
 */
package com.garnorio.core.validation.db;

import com.garnorio.core.validation.db.annotation.DbConstraint;

public interface IConstraintRegistry {

    void registerConstraint(DbConstraintData data);

    /**
     * Registers data under an explicit name, which can differ from the annotation's
     * constraintName, e.g. a name derived from table, column and type suffix.
     */
    void registerConstraint(String constraintName, DbConstraintData data);

    /**
     * Looks up the data for a constraint.
     *
     * @param constraintName
     *            Name of the DB constraint.
     * @return Data for the constraint or null.
     */
    DbConstraintData lookupDbConstraintData(String constraintName);

    /**
     * Immutable holder whose field is null when the constraint was declared on the class rather
     * than on a field.
     */
    public static class DbConstraintData {
        private final DbConstraint annotation;
        private final String objectType;
        private final String field;

        public DbConstraintData(DbConstraint annotation, String objectType, String field) {
            super();
            this.annotation = annotation;
            this.objectType = objectType;
            this.field = field;
        }

        public DbConstraint getAnnotation() {
            return annotation;
        }

        public String getObjectType() {
            return objectType;
        }

        public String getField() {
            return field;
        }
    }
}
