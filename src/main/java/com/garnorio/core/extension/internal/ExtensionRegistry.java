/*
 * Keeps a concurrent map from each extension-point class to an entry that holds its metadata and
 * its registered extension objects. Extension points must first be added with
 * registerExtensionPoint. registerExtension and unregisterExtension then walk every superclass and
 * interface of the object's class, and add the object to or remove it from each entry whose key
 * matches. Both return the set of extension points they touched, and both throw a configuration
 * exception through the ExceptionHandler when that set is empty. getExtensions returns a read-only
 * view of one entry's list.
 */
package com.garnorio.core.extension.internal;

import com.garnorio.core.exception.ExceptionHandler;
import com.garnorio.core.extension.IExtensionRegistry;
import com.garnorio.core.extension.i18n.ConfigurationMessages;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.ClassUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class ExtensionRegistry implements IExtensionRegistry {

	/**
	 * Pairs one extension point's metadata with its extensions; the copy-on-write list lets
	 * callers iterate a view from getExtensions while registrations change it.
	 */
	private static final class ExtensionRegistryEntry {
		private final ExtensionPointData extensionPointData;

		private final List<Object> extensions = new CopyOnWriteArrayList<>();

		public ExtensionRegistryEntry(ExtensionPointData extensionPointData) {
			this.extensionPointData = extensionPointData;
		}

		public ExtensionPointData getExtensionPointData() {
			return extensionPointData;
		}

		public List<Object> getExtensions() {
			return extensions;
		}

		public void addExtension(final Object extension) {
			this.extensions.add(extension);
		}

		/**
		 * Removes only the first equal occurrence and reports whether anything was removed.
		 */
		public boolean removeExtension(final Object extension) {
			return this.extensions.remove(extension);
		}

	}

	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Entries are created only in registerExtensionPoint and are never removed by this class.
	 */
	private final Map<Class<?>, ExtensionRegistryEntry> extensionPointDataMap = Maps.newConcurrentMap();

	private final ExceptionHandler exceptionHandler;

	public ExtensionRegistry(ExceptionHandler exceptionHandler) {
		this.exceptionHandler = exceptionHandler;
	}

	@Override
	public <T> List<? extends T> getExtensions(final Class<T> extensionPointClass) {
		Assert.notNull(extensionPointClass);
		ExtensionRegistryEntry extensionPointData = this.extensionPointDataMap.get(extensionPointClass);
		if (extensionPointData == null) {
			throw this.exceptionHandler.createConfigurationException(ConfigurationMessages.EXTENSION_POINT_DOES_NOT_EXIST, extensionPointClass);
		}

		// The unchecked cast holds because objects are stored under T only when T is among their
		// supertypes; the view is live, so later registrations show through.
		return Collections.unmodifiableList((List<? extends T>) extensionPointData.getExtensions());
	}

	public ExtensionPointData registerExtensionPoint(final String moduleKey, final Class<?> extensionPointClass) {
		// A repeat registration is refused rather than replacing the entry, which would discard
		// the extensions already added to it.
		if (this.extensionPointDataMap.containsKey(extensionPointClass)) {
			throw this.exceptionHandler.createConfigurationException(ConfigurationMessages.EXTENSION_POINT_ALREADY_REGISTERED, extensionPointClass);
		}
		final ExtensionPointData extensionPointData = new ExtensionPointData(moduleKey, extensionPointClass);
		this.extensionPointDataMap.put(extensionPointClass, new ExtensionRegistryEntry(extensionPointData));
		return extensionPointData;
	}

	@Override
	public Set<ExtensionPointData> registerExtension(final Object extension) {
		Assert.notNull(extension);
		final Set<ExtensionPointData> extensionPoints = Sets.newHashSet();

		// The object's own class is in neither list, so an extension point keyed by a concrete
		// class matches only instances of its subclasses.
		extensionPoints.addAll(registerExtension(extension, ClassUtils.getAllSuperclasses(extension.getClass())));
		extensionPoints.addAll(registerExtension(extension, ClassUtils.getAllInterfaces(extension.getClass())));

		this.logger.info("Registered {} extensions for extension [{}]", extensionPoints.size(), extension);
		// With an empty set nothing was added to any entry, so throwing here leaves no partial
		// registration behind.
		if (extensionPoints.isEmpty()) {
			throw this.exceptionHandler.createConfigurationException(ConfigurationMessages.EXTENSION_DOES_NOT_IMPLEMENT_EXTENSION_POINT, extension);
		}
		return extensionPoints;
	}

	private Set<ExtensionPointData> registerExtension(final Object extension, final List<Class<?>> allClasses) {
		final Set<ExtensionPointData> extensionPoints = Sets.newHashSet();
		if (allClasses != null) {
			for (final Class<?> item : allClasses) {
				if (isExtensionPoint(item)) {
					// isExtensionPoint has just confirmed the key, so the helper's lookup finds
					// the entry.
					final ExtensionRegistryEntry entry = registerExtension(extension, item);
					extensionPoints.add(entry.getExtensionPointData());
				}
			}
		}
		return extensionPoints;
	}

	@Override
	public Set<ExtensionPointData> unregisterExtension(final Object extension) {
		Assert.notNull(extension);
		final Set<ExtensionPointData> extensionPoints = Sets.newHashSet();

		extensionPoints.addAll(unregisterExtension(extension, ClassUtils.getAllSuperclasses(extension.getClass())));
		extensionPoints.addAll(unregisterExtension(extension, ClassUtils.getAllInterfaces(extension.getClass())));

		this.logger.info("Unregistered {} extensions for extension [{}]", extensionPoints.size(), extension);
		// Example: an object implementing two registered interfaces, but never registered, appears
		// in neither list, so the set stays empty and this throws.
		if (extensionPoints.isEmpty()) {
			throw this.exceptionHandler.createConfigurationException(ConfigurationMessages.EXTENSION_UNREGISTER_HAS_NO_REGISTRATION, extension);
		}
		return extensionPoints;
	}

	private Set<ExtensionPointData> unregisterExtension(final Object extension, final List<Class<?>> allClasses) {
		final Set<ExtensionPointData> extensionPoints = Sets.newHashSet();
		if (allClasses != null) {
			for (final Class<?> item : allClasses) {
				if (isExtensionPoint(item)) {
					final ExtensionRegistryEntry entry = unregisterExtension(extension, item);
					// A null entry means the point exists but did not hold this object, so that
					// point is not counted.
					if (entry != null) {
						extensionPoints.add(entry.getExtensionPointData());
					}
				}
			}
		}
		return extensionPoints;
	}

	private boolean isExtensionPoint(final Class<?> extensionPointClass) {
		return this.extensionPointDataMap.containsKey(extensionPointClass);
	}

	private ExtensionRegistryEntry registerExtension(final Object extension, final Class<?> extensionPointClass) {
		final ExtensionRegistryEntry entry = this.extensionPointDataMap.get(extensionPointClass);
		// Throws IllegalArgumentException if the entry is absent; callers check isExtensionPoint
		// first.
		Assert.notNull(entry);

		// The list allows duplicates, so registering the same object twice makes it appear twice
		// in getExtensions.
		entry.addExtension(extension);
		this.logger.info("Registered for extensionPoint [{}] extension [{}]", extensionPointClass, extension);
		return entry;
	}

	private ExtensionRegistryEntry unregisterExtension(final Object extension, final Class<?> extensionPointClass) {
		final ExtensionRegistryEntry entry = this.extensionPointDataMap.get(extensionPointClass);
		Assert.notNull(entry);
		final boolean removeExtension = entry.removeExtension(extension);
		this.logger.info("Unregistered for extensionPoint [{}] extension [{}] success [{}}]", extensionPointClass, extension, removeExtension);
		// Null signals that the object was not in this list, and the caller filters it out.
		return removeExtension ? entry : null;
	}
}
