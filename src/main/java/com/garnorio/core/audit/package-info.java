/**
 * Has Querydsl generate a query type for Envers' DefaultRevisionEntity in this package.
 */
@QueryEntities(DefaultRevisionEntity.class)
package com.garnorio.core.audit;

import com.mysema.query.annotations.QueryEntities;

import org.hibernate.envers.DefaultRevisionEntity;
