/*
 * Adds revision history lookups, with Integer revision numbers, to the convertible repository
 * contract.
 */
package com.garnorio.core.jpa.repository;

import com.garnorio.core.util.ConvertibleBean;

import java.io.Serializable;

import org.springframework.data.repository.NoRepositoryBean;
import org.springframework.data.repository.history.RevisionRepository;

@NoRepositoryBean
public interface IBdsConvertibleRevisionRepository<ET extends ConvertibleBean<T>, T, ID extends Serializable> extends
IBdsConvertibleRepository<ET, T, ID>, RevisionRepository<ET, ID, Integer> {
}
