package com.garnorio.core.jpa.repository.impl;

import org.hibernate.envers.DefaultRevisionEntity;
import org.springframework.data.repository.history.support.RevisionEntityInformation;

/**
 * Revision information for Envers' own revision entity (spring-data-envers keeps its class of
 * this name package-private).
 */
class DefaultRevisionEntityInformation implements RevisionEntityInformation {

    @Override
    public Class<?> getRevisionNumberType() {
        return Integer.class;
    }

    @Override
    public boolean isDefaultRevisionEntity() {
        return true;
    }

    @Override
    public Class<?> getRevisionEntityClass() {
        return DefaultRevisionEntity.class;
    }
}
