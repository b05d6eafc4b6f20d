package com.garnorio.core.extension;

import java.util.List;
import java.util.Objects;
import java.util.Set;

public interface IExtensionRegistry {
	<T> List<? extends T> getExtensions(Class<T> extensionPointClass);

	/**
	 * All impls of an interface in a class hierarchy are extension of that
	 * interface.
	 */
	Set<ExtensionPointData> registerExtension(Object extension);

	/**
	 * All impls of an interface in a class hierarchy are extension of that
	 * interface.
	 */
	Set<ExtensionPointData> unregisterExtension(Object extension);

	/**
	 * Identifies one extension point by its class and owning module key. Both fields take part in
	 * equality, so a Set holds one entry per pair.
	 */
	public static class ExtensionPointData {
		private final String moduleKey;

		private final Class<?> extensionPointClass;

		public ExtensionPointData(final String moduleKey, final Class<?> extensionPointClass) {
			this.moduleKey = moduleKey;
			this.extensionPointClass = extensionPointClass;
		}

		public String getModuleKey() {
			return moduleKey;
		}

		public Class<?> getExtensionPointClass() {
			return extensionPointClass;
		}

		@Override
		public int hashCode() {
			// Must use the same fields as equals; the registry returns these in hash sets.
			return Objects.hash(extensionPointClass, moduleKey);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			// Exact class match, so an instance of a subclass never equals an instance of this
			// class.
			if (getClass() != obj.getClass()) {
				return false;
			}
			ExtensionPointData other = (ExtensionPointData) obj;
			if (!Objects.equals(extensionPointClass, other.extensionPointClass)) {
				return false;
			}
			if (!Objects.equals(moduleKey, other.moduleKey)) {
				return false;
			}
			return true;
		}
	}
}
