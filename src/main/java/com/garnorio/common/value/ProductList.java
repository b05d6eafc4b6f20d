/*
 * Collects products through a Builder in the order they are added and renders them as one string
 * of each product's own text form joined by single spaces.
 */
package com.garnorio.common.value;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

/**
 * Products in order of importance, written separated by spaces.
 */
public final class ProductList {
    private final List<Product> products;

    private ProductList(List<Product> products) {
        // Copies the builder's list, so products added to the builder after build do not change
        // this instance; a null product makes this throw NullPointerException.
        this.products = ImmutableList.copyOf(products);
    }

    public static final class Builder {
        private final List<Product> products = new ArrayList<>();

        public Builder addProduct(Product product) {
            products.add(product);
            return this;
        }

        public ProductList build() {
            return new ProductList(products);
        }
    }

    @Override
    public String toString() {
        return Joiner.on(' ').join(products);
    }
}
