package com.garnorio.core.validation.db.impl;

import com.garnorio.core.exception.GarnoRioException;
import com.garnorio.core.message.IMessageLookup;
import com.garnorio.core.validation.db.IConstraintRegistry;
import com.garnorio.core.validation.db.annotation.DbConstraint;
import com.garnorio.core.validation.db.annotation.DbConstraintType;
import com.garnorio.core.validation.db.annotation.DbConstraints;
import com.garnorio.core.validation.i18n.ValidationMessages;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.Column;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Table;
import javax.persistence.metamodel.EntityType;
import javax.persistence.metamodel.Metamodel;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * DB constraints are defined via annotation and registered here. The registry can lookup constraint information
 * via constraint name. The registration itself is not thread safe. It is recommended to use a single thread to
 * initialize the registry.
 */
public final class DbConstraintRegistry implements IConstraintRegistry {

    /**
     * Names longer than 63 characters are refused at registration, so an over-long name fails at
     * startup rather than at lookup.
     */
    private static final int MAX_CONSTRAINT_LENGTH = 63;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Lookups may run concurrently, but registration checks for a duplicate and then inserts
     * without holding a lock.
     */
    private final Map<String, DbConstraintData> registry = new ConcurrentHashMap<>();

    private final IMessageLookup messageLookup;

    private final Set<Class<?>> registeredClasses = new HashSet<>();

    public DbConstraintRegistry(IMessageLookup messageLookup) {
        this.messageLookup = messageLookup;
    }

    /**
     * Incrementally registers all {@link DbConstraint} annotations from the entity classes of the metamodel and their
     * super classes.
     *
     * @param entityManagerFactory
     *            Used with JPA.
     */
    public void register(EntityManagerFactory entityManagerFactory) {
        // Classes already walked, including superclasses, are skipped when registered again.
        Assert.notNull(entityManagerFactory);

        Metamodel meta = entityManagerFactory.getMetamodel();
        if (meta != null) {
            for (EntityType<?> type : meta.getEntities()) {
                Class<?> entityClass = type.getJavaType();
                logger.debug("register db constraint on {}", entityClass);
                registerConstraints(entityClass);
            }
        }
    }

    @Override
    public void registerConstraint(DbConstraintData data) {
        String constraintName = data.getAnnotation().constraintName();
        registerConstraint(constraintName, data);
    }

    @Override
    public void registerConstraint(String constraintName, DbConstraintData data) {
        if (StringUtils.isEmpty(constraintName)) {
            logger.error("Empty DB constraint, data: '{}' ", data);

            throw new GarnoRioException(messageLookup.lookup(ValidationMessages.DB_CONSTRAINT_NAME_MISSING, data));
        }

        if (constraintName.length() > MAX_CONSTRAINT_LENGTH) {
            logger.error("DB constraint '{}' exceeds maximum length of {} characters.", constraintName, MAX_CONSTRAINT_LENGTH);
            throw new GarnoRioException(messageLookup.lookup(ValidationMessages.DB_CONSTRAINT_NAME_TOO_LONG, constraintName, MAX_CONSTRAINT_LENGTH));
        }

        // Two declarations sharing a name, whether explicit or derived, are rejected so that a
        // lookup always resolves to exactly one entity and field.
        if (registry.get(constraintName) != null) {
            logger.error("Duplicate DB constraint definition '{}'.", constraintName);
            throw new GarnoRioException(messageLookup.lookup(ValidationMessages.DB_CONSTRAINT_NAME_DUPLICATE, constraintName));
        }

        registry.put(constraintName, data);
    }

    @Override
    public DbConstraintData lookupDbConstraintData(String constraintName) {
        return registry.get(constraintName);
    }

    /**
     * Registers constraints annotated at entity class and property.
     */
    private void registerConstraints(Class<?> entityClass) {
        // Superclasses are registered first, recursing up to Object. A superclass shared by two
        // entity classes is registered only once.
        if (entityClass != null && registeredClasses.add(entityClass)) {

            // ensure super class is registered
            registerConstraints(entityClass.getSuperclass());

            // register class constraints
            registerConstraints(entityClass, null, entityClass);

            // register property constraints
            for (Field field : entityClass.getDeclaredFields()) {
                // Only fields declared directly on this class are scanned here. Inherited fields
                // are covered by the superclass pass.
                registerConstraints(entityClass, field, field);
            }
        }
    }

    /**
     * Registers multi and single constraints annotated at annotated element.
     */
    private void registerConstraints(Class<?> entityClass, Field field, AnnotatedElement annotated) {

        // register single constraints
        DbConstraint annotation = annotated.getAnnotation(DbConstraint.class);
        if (annotation != null) {
            registerConstraint(entityClass, field, annotation);
        }

        // register multi constraints
        DbConstraints annotations = annotated.getAnnotation(DbConstraints.class);
        if (annotations != null) {
            for (DbConstraint item : annotations.value()) {
                registerConstraint(entityClass, field, item);
            }
        }
    }

    /**
     * Registers constraint annotated at class or field.
     */
    private void registerConstraint(Class<?> entityClass, Field field, DbConstraint annotation) {
        logger.debug("register db constraint {} on class {} field {}", annotation.constraintName(), entityClass, field);

        DbConstraintData data = new DbConstraintData(annotation, entityClass.getSimpleName(),
                field == null ? null : field.getName());

        String constraintName = annotation.constraintName();
        DbConstraintType constraintType = annotation.type();

        // A name is derived only when none is given and the type is not NONE. An empty name with
        // type NONE reaches the empty-name check and throws.
        if (constraintName.isEmpty() && constraintType != DbConstraintType.NONE) {
            constraintName = constraintName(entityClass, field, constraintType);
            logger.debug("register implied constraint name {} on class {} field {}", constraintName, entityClass, field);
        }

        registerConstraint(constraintName, data);
    }

    /**
     * Computes a constraint name for given entity class.
     *
     * <pre>
     * &#064;Table(name = "Foo")
     * class Foo {
     *
     *   &#064;Column(name = "my_column")
     *   &#064;DbConstraint(constraintName = "", errorCode = "error.valueLessThenMinimim", type = DbConstraintType.UNIQUE)
     *   int bar;
     * }
     *
     * //the computed constraint name is
     * 'Foo_my_column_key'
     *
     * </pre>
     */
    private static String constraintName(Class<?> entityClass, Field field, DbConstraintType contraintType) {
        // The table part comes from the column's own table if set, then from the @Table name, then
        // from the lowercased simple class name. The column part comes from the @Column name,
        // falling back to the lowercased field name. For example, a class Foo with no @Table and a
        // field "bar" with no @Column, typed UNIQUE, gives "foo_bar_key".
        List<String> constraintNameBuffer = new ArrayList<>(3);

        Table table = entityClass.getAnnotation(Table.class);
        Column column = field != null ? field.getAnnotation(Column.class) : null;

        // The @Table and @Column names are used exactly as written, without lowercasing.
        if (column != null && !column.table().isEmpty()) {
            constraintNameBuffer.add(column.table());
        } else if (table != null) {
            constraintNameBuffer.add(table.name());
        } else {
            constraintNameBuffer.add(entityClass.getSimpleName().toLowerCase(Locale.ENGLISH));
        }

        if (column != null && !column.name().isEmpty()) {
            constraintNameBuffer.add(column.name());
        } else if (field != null) {
            constraintNameBuffer.add(field.getName().toLowerCase(Locale.ENGLISH));
        }

        if (contraintType != DbConstraintType.NONE) {
            constraintNameBuffer.add(contraintType.toString());
        }

        return StringUtils.join(constraintNameBuffer, '_');
    }
}
