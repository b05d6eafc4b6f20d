/*
 * Hibernate composite type that stores an EntityKey in two columns, a string entity type followed
 * by its UUID id, and reads a key back only when both columns are non-null. Keys are treated as
 * immutable, so copy and replace reuse the same instance and setting a property is refused. The id
 * column goes through the "uuid-custom" type the session factory resolves, so its SQL form depends
 * on which database's implementation is registered. Second-level cache entries hold both parts as
 * strings.
 */
package com.garnorio.core.jpa.customtype;

import com.garnorio.core.entitykey.api.EntityKey;
import com.garnorio.core.jpa.JpaTypeConstants;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;
import java.util.UUID;

import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.type.PostgresUUIDType;
import org.hibernate.type.StringType;
import org.hibernate.type.Type;
import org.hibernate.usertype.CompositeUserType;

/**
 * Maps an EntityKey to two columns, the entity type and the entity id (JpaTypeConstants.ENTITY_KEY_TYPE).
 * The id is read and written with the "uuid-custom" type registered for the database.
 */
public class EntityKeyUserType implements CompositeUserType {

    @Override
    public String[] getPropertyNames() {
        return new String[] { "entityType", "entityId" };
    }

    @Override
    public Type[] getPropertyTypes() {
        // Declared id type for metadata; the actual reads and writes in nullSafeGet and
        // nullSafeSet use uuidType instead.
        return new Type[] { StringType.INSTANCE, PostgresUUIDType.INSTANCE };
    }

    @Override
    public Object getPropertyValue(final Object component, final int property) {
        final EntityKey key = (EntityKey) component;
        // Index 0 is the entity type and any other index is the id, matching the order of
        // getPropertyNames.
        return property == 0 ? key.getEntityType() : key.getEntityId();
    }

    @Override
    public void setPropertyValue(final Object component, final int property, final Object value) {
        throw new UnsupportedOperationException("EntityKey is immutable");
    }

    @Override
    public Class<?> returnedClass() {
        return EntityKey.class;
    }

    @Override
    public boolean equals(final Object x, final Object y) {
        return Objects.equals(x, y);
    }

    @Override
    public int hashCode(final Object x) {
        return Objects.hashCode(x);
    }

    @Override
    public Object nullSafeGet(final ResultSet rs, final String[] names, final SessionImplementor session, final Object owner) throws SQLException {
        final String entityType = StringType.INSTANCE.nullSafeGet(rs, names[0], session);
        final UUID entityId = (UUID) uuidType(session).nullSafeGet(rs, names[1], session, owner);
        // A row with only one of the two columns set reads as a null key rather than as a
        // half-built one.
        return entityType == null || entityId == null ? null : EntityKey.entityKey(entityType, entityId);
    }

    @Override
    public void nullSafeSet(final PreparedStatement st, final Object value, final int index, final SessionImplementor session) throws SQLException {
        final EntityKey key = (EntityKey) value;
        StringType.INSTANCE.nullSafeSet(st, key == null ? null : key.getEntityType(), index, session);
        // The id binds to the parameter after the type, at index + 1; a null key writes null to
        // both.
        uuidType(session).nullSafeSet(st, key == null ? null : key.getEntityId(), index + 1, session);
    }

    @Override
    public Object deepCopy(final Object value) {
        return value;
    }

    @Override
    public boolean isMutable() {
        return false;
    }

    @Override
    public Serializable disassemble(final Object value, final SessionImplementor session) {
        final EntityKey key = (EntityKey) value;
        // Cached form, e.g. a key of type "project" becomes {"project", id.toString()}; assemble
        // reverses it with UUID.fromString.
        return key == null ? null : new String[] { key.getEntityType(), key.getEntityId().toString() };
    }

    @Override
    public Object assemble(final Serializable cached, final SessionImplementor session, final Object owner) {
        final String[] parts = (String[]) cached;
        return parts == null ? null : EntityKey.entityKey(parts[0], UUID.fromString(parts[1]));
    }

    @Override
    public Object replace(final Object original, final Object target, final SessionImplementor session, final Object owner) {
        return original;
    }

    private static Type uuidType(final SessionImplementor session) {
        // Resolved on each call from the session's type resolver, so the custom type must be
        // registered under this name.
        return session.getFactory().getTypeResolver().basic(JpaTypeConstants.CUSTOM_UUID_TYPE);
    }
}
