package com.garnorio.core.jpa.customtype;

import org.hibernate.type.descriptor.sql.BinaryTypeDescriptor;

/**
 * "uuid-custom" on HSQLDB: a 16 byte binary column.
 */
public class UuidCustomHsqlType extends AbstractUuidCustomType {
    private static final long serialVersionUID = 1L;

    public UuidCustomHsqlType() {
        super(BinaryTypeDescriptor.INSTANCE);
    }
}
