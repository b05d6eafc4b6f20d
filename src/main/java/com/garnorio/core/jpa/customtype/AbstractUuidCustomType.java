package com.garnorio.core.jpa.customtype;

import com.garnorio.core.jpa.JpaTypeConstants;

import java.util.UUID;

import org.hibernate.type.AbstractSingleColumnStandardBasicType;
import org.hibernate.type.descriptor.java.UUIDTypeDescriptor;
import org.hibernate.type.descriptor.sql.SqlTypeDescriptor;

/**
 * The "uuid-custom" Hibernate type: a UUID stored in the column type the database has for it.
 */
public abstract class AbstractUuidCustomType extends AbstractSingleColumnStandardBasicType<UUID> {
    private static final long serialVersionUID = 1L;

    protected AbstractUuidCustomType(final SqlTypeDescriptor sqlTypeDescriptor) {
        super(sqlTypeDescriptor, UUIDTypeDescriptor.INSTANCE);
    }

    @Override
    public String getName() {
        return JpaTypeConstants.CUSTOM_UUID_TYPE;
    }
}
