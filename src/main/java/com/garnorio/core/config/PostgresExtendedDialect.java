/*
 * Extends the PostgresPlus Hibernate dialect so that queries can call the SQL array_agg function.
 */
package com.garnorio.core.config;

import org.hibernate.dialect.PostgresPlusDialect;
import org.hibernate.dialect.function.StandardSQLFunction;
import org.hibernate.type.StandardBasicTypes;

public class PostgresExtendedDialect extends PostgresPlusDialect {

    public PostgresExtendedDialect() {
        // Hibernate types array_agg results as strings rather than arrays.
        registerFunction("array_agg", new StandardSQLFunction("array_agg", StandardBasicTypes.STRING));
    }

}
