package com.garnorio.core.util;

import com.garnorio.core.app.api.ViewSorting;

import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A special ViewDomainConverter that uses two domain entities to create (lossless) converter
 */
public abstract class BiViewDomainConverter<D1, D2, V> extends AbstractViewDomainConverter {

	@Nonnull
	public D1 toDomain(@Nonnull V view, @Nullable D1 existingDomain) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " does not support domain to view conversion");
	}

	@Nonnull
	public V toView(@Nonnull D1 domain1, @Nonnull D2 domain2) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " does not support view to domain conversion");
	}

	/**
	 * Creates a {@link ViewDomainConverter} from this {@link BiViewDomainConverter} like this: Instead of using the
	 * supplied 2nd domain entity use a domain1 to domain2 {@link Function} to get the missing domain2 entity.
	 */
	public ViewDomainConverter<D1, V> toViewDomainConverter(Function<D1, D2> lookup) {
		Objects.requireNonNull(lookup);

		return new ReducedConverter<>(this, lookup);
	}

	/**
	 * Adapts the two-entity converter to one entity. The second entity is looked up from the first
	 * on every toView call.
	 */
	private static final class ReducedConverter<D, S, T> extends ViewDomainConverter<D, T> {
		private final BiViewDomainConverter<D, S, T> delegate;

		private final Function<D, S> lookup;

		private ReducedConverter(BiViewDomainConverter<D, S, T> delegate, Function<D, S> lookup) {
			this.delegate = Objects.requireNonNull(delegate);
			this.lookup = Objects.requireNonNull(lookup);
		}

		@Override
		public D toDomain(T view, D existingDomain) {
			return delegate.toDomain(view, existingDomain);
		}

		@Override
		public T toView(D domain1) {
			// Whatever the lookup returns, including null, goes to the delegate unchanged.
			S domain2 = lookup.apply(domain1);
			return delegate.toView(domain1, domain2);
		}

		@Override
		public ViewSorting getSorting() {
			return delegate.getSorting();
		}

		@Override
		public Map<String, String> toDomainQuery(String searchQuery) {
			return delegate.toDomainQuery(searchQuery);
		}
	}
}
