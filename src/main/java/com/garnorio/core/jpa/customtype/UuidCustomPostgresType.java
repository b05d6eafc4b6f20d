/*
 * Makes the "uuid-custom" type bind and read UUIDs through PostgreSQL's native uuid column type.
 */
package com.garnorio.core.jpa.customtype;

import org.hibernate.type.PostgresUUIDType;

/**
 * "uuid-custom" on PostgreSQL: a native uuid column.
 */
public class UuidCustomPostgresType extends AbstractUuidCustomType {
    private static final long serialVersionUID = 1L;

    public UuidCustomPostgresType() {
        super(PostgresUUIDType.PostgresUUIDSqlTypeDescriptor.INSTANCE);
    }
}
