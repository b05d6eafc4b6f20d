package com.garnorio.scanframework;

import com.google.common.base.Preconditions;

import org.apache.tika.detect.Detector;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import rx.Observable;
import rx.functions.Func1;

/**
 * What a {@link Scanner} produces and how: the attributes requested, the archive nesting depth, the size limits,
 * the content type detector and the error handler.
 */
final class Configuration {
	private final Set<StandardAssetAttributes.StandardKey<?>> standardKeys = new LinkedHashSet<>();
	private final List<AssetAttributeHandler<?>> assetAttributeHandlers = new ArrayList<>();
	private final List<StreamAssetAttributeHandler<?, ?>> streamAssetAttributeHandlers = new ArrayList<>();
	private Detector contentTypeDetector = new MinimalDetector();
	private ErrorHandler errors = new ErrorHandler() {};
	/** Content up to this size is buffered in memory, larger content in a temporary file. */
	private int resourceBufferSize = 8 * 1024 * 1024;
	private long maxResourceSize = Long.MAX_VALUE;
	/** How many levels of archives inside archives are expanded. */
	private int nesting = 16;

	void addAssetAttributeHandler(AssetAttributeHandler<?> handler) {
		assetAttributeHandlers.add(Preconditions.checkNotNull(handler));
	}

	void addStreamAssetAttributeHandler(StreamAssetAttributeHandler<?, ?> handler) {
		streamAssetAttributeHandlers.add(Preconditions.checkNotNull(handler));
	}

	void addStandardAssetAttribute(StandardAssetAttributes.StandardKey<?> key) {
		standardKeys.add(Preconditions.checkNotNull(key));
	}

	void setContentTypeDetector(Detector detector) {
		contentTypeDetector = Preconditions.checkNotNull(detector);
	}

	void setErrors(ErrorHandler errors) {
		this.errors = Preconditions.checkNotNull(errors);
	}

	void setResourceBufferSize(int size) {
		resourceBufferSize = size;
	}

	void setMaxResourceSize(long size) {
		maxResourceSize = size;
	}

	void setNesting(int nesting) {
		this.nesting = nesting;
	}

	boolean hasAttributes() {
		return !standardKeys.isEmpty() || !assetAttributeHandlers.isEmpty() || !streamAssetAttributeHandlers.isEmpty();
	}

	ErrorHandler errors() {
		return errors;
	}

	int nesting() {
		return nesting;
	}

	Detector contentTypeDetector() {
		return contentTypeDetector;
	}

	long maxResourceSize() {
		return maxResourceSize;
	}

	int resourceBufferSize() {
		return resourceBufferSize;
	}

	/**
	 * The handlers run on every resource: the standard attributes, the added handlers, and the attributes the stream
	 * handlers computed while the resource was read.
	 */
	Observable<Func1<Resource, Observable<AssetAttribute>>> assetAttributeHandlers() {
		List<Func1<Resource, Observable<AssetAttribute>>> result = new ArrayList<>();
		result.add(new StandardAssetAttributes.StandardAssetAttributeHandler(new LinkedHashSet<>(standardKeys)));
		result.addAll(assetAttributeHandlers);
		result.add(new ScanResource.ScanResourceAssetAttributeHandler());
		return Observable.from(result);
	}

	/**
	 * The handlers fed with the content of every resource: the added ones and those of the standard attributes.
	 */
	Observable<StreamAssetAttributeHandler<?, ?>> streamAssetAttributeHandlers() {
		return Observable.from(new ArrayList<>(streamAssetAttributeHandlers))
				.concatWith(StandardAssetAttributes.standardStreamAssetAttributeHandlers(new LinkedHashSet<>(standardKeys)));
	}
}
