/*
 * Base repository contract that joins Spring Data JPA operations, Querydsl predicate queries and
 * the checked create, update and delete extension.
 */
package com.garnorio.core.jpa.repository;

import java.io.Serializable;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.querydsl.QueryDslPredicateExecutor;
import org.springframework.data.repository.NoRepositoryBean;

@NoRepositoryBean
public interface IBdsRepository<ET, ID extends Serializable> extends IJpaRepositoryExtension<ET, ID>,
QueryDslPredicateExecutor<ET>, JpaRepository<ET, ID> {
}
