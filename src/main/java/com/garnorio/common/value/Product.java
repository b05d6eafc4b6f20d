package com.garnorio.common.value;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A product that took part in making something, written like a product token of an HTTP User-Agent:
 * "name/version (comment; comment)".
 */
public final class Product {
    private final String name;
    @Nullable
    private final String version;
    private final List<String> comments;

    private Product(Builder builder) {
        this.name = Preconditions.checkNotNull(builder.name, "name");
        this.version = builder.version;
        this.comments = ImmutableList.copyOf(builder.comments);
    }

    public static final class Builder {
        private String name;
        private String version;
        private final List<String> comments = new ArrayList<>();

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder version(@Nullable String version) {
            this.version = version;
            return this;
        }

        /** The simple name of the class as product name. */
        public Builder simpleName(Class<?> type) {
            return name(type.getSimpleName());
        }

        /** The implementation version of the class's package (from its jar manifest) as product version. */
        public Builder implementationVersion(Class<?> type) {
            return version(type.getPackage() != null ? type.getPackage().getImplementationVersion() : null);
        }

        public Builder addCommentText(String format, Object... args) {
            comments.add(String.format(format, args));
            return this;
        }

        public Product build() {
            return new Product(this);
        }
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(name);
        if (version != null) {
            result.append('/').append(version);
        }
        if (!comments.isEmpty()) {
            result.append(" (");
            Joiner.on("; ").appendTo(result, comments);
            result.append(')');
        }
        return result.toString();
    }
}
