/*
 * Combines the base repository contract with operations that accept and return bean type T instead
 * of the stored entity.
 */
package com.garnorio.core.jpa.repository;

import com.garnorio.core.util.ConvertibleBean;

import java.io.Serializable;

import org.springframework.data.repository.NoRepositoryBean;

@NoRepositoryBean
public interface IBdsConvertibleRepository<ET extends ConvertibleBean<T>, T, ID extends Serializable> extends
IBdsRepository<ET, ID>, IConvertibleRepositoryExtension<ET, T, ID> {
}
