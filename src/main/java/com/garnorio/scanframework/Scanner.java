/*
 * Turns a stream of resources into assets: each resource is wrapped and scanned, passed through
 * archive expansion, then every configured attribute handler runs on it and their combined
 * attributes form at most one asset. A single mutable Configuration is shared by all the with
 * methods and by every pipeline that call builds, and call reads it when it builds the pipeline.
 * The buffered content of each resource is released once its asset finishes, fails or is
 * unsubscribed.
 */
package com.garnorio.scanframework;

import com.garnorio.rxfiles.archive.Archive;
import com.garnorio.rxfiles.rx.RxUtils;
import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.tika.config.TikaConfig;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Func1;

public class Scanner implements Observable.Transformer<Resource, Asset> {
	/**
	 * A resource for which no handler yields an attribute produces no asset.
	 */
	private static final Func1<List<AssetAttribute>, Observable<Asset>> TO_ASSET = new Func1<List<AssetAttribute>, Observable<Asset>>() {
		@Override
		public Observable<Asset> call(List<AssetAttribute> attributes) {
			if (attributes.isEmpty()) {
				return Observable.empty();
			} else {
				return Observable.just(Asset.from(attributes));
			}
		}
	};

	private final Configuration config;

	/**
	 * compareAndSet lets only the first caller, even across threads, run the action.
	 */
	private static Action0 once(final Action0 action) {
		final AtomicBoolean done = new AtomicBoolean();
		return new Action0() {
			@Override
			public void call() {
				if (done.compareAndSet(false, true)) {
					action.call();
				}
			}
		};
	}

	Scanner(Configuration config) {
		this.config = Preconditions.checkNotNull(config);
	}

	public static Scanner create() {
		return new Scanner(new Configuration());
	}

	/**
	 * Each with method changes the shared configuration and returns this for chaining.
	 */
	public Scanner with(AssetAttributeHandler<?> handler) {
		config.addAssetAttributeHandler(handler);
		return this;
	}

	public Scanner with(StreamAssetAttributeHandler<?, ?> handler) {
		config.addStreamAssetAttributeHandler(handler);
		return this;
	}

	public Scanner with(StandardAssetAttributes.StandardKey<?> key) {
		config.addStandardAssetAttribute(key);
		return this;
	}

	public Scanner with(TikaConfig tikaConfig) {
		config.setContentTypeDetector(tikaConfig.getDetector());
		return this;
	}

	public Scanner with(ErrorHandler errors) {
		config.setErrors(errors);
		return this;
	}

	public Scanner withResourceBufferSize(int size) {
		config.setResourceBufferSize(size);
		return this;
	}

	public Scanner withMaxResourceSize(long size) {
		config.setMaxResourceSize(size);
		return this;
	}

	public Scanner withNesting(int nesting) {
		config.setNesting(nesting);
		return this;
	}

	public Observable<Asset> scanPaths(Observable<Path> paths) {
		return paths.map(fromPaths()).compose(this);
	}

	public static Func1<Path, Resource> fromPaths() {
		return PathResource.toResource();
	}

	public Observable<Asset> scanArchiveEntries(Observable<Archive.Entry> entries) {
		return entries.map(fromArchiveEntries()).compose(this);
	}

	public static Func1<Archive.Entry, Resource> fromArchiveEntries() {
		return ArchiveEntryResource.toResource();
	}

	@Override
	public Observable<Asset> call(Observable<Resource> resources) {
		// With no attributes configured, the input is never subscribed.
		if (!config.hasAttributes()) {
			return Observable.empty();
		}

		Observable.Transformer<Resource, Resource> expandArchives = new ArchiveExpander(config, new Observable.Transformer<Resource, Resource>() {
			@Override
			public Observable<Resource> call(Observable<Resource> resources) {
				// Each resource is wrapped and scanned here, and failures are routed to the
				// configured resource error handler.
				return resources.flatMap(ScanResource.wrap(config)).compose(config.errors().forResources());
			}
		});

		Observable.Transformer<Resource, Asset> toAsset = new Observable.Transformer<Resource, Asset>() {
			@Override
			public Observable<Asset> call(Observable<Resource> resources) {
				return resources.flatMap(new Func1<Resource, Observable<Asset>>() {
					@Override
					public Observable<Asset> call(Resource resource) {
						// Handler errors are delayed and routed to the error handler so one
						// failing handler does not drop the others; the buffer is released once
						// the asset is done, has failed or is abandoned.
						final Action0 release = once(ScanResource.release(resource));
						// Handler outputs are merged, gathered into one list and turned into at
						// most one asset; once guards the release because both termination and
						// unsubscription trigger it.
						return Observable.mergeDelayError(RxUtils.apply(resource, config.assetAttributeHandlers())).compose(config.errors().forAssetAttributes()).toList().flatMap(TO_ASSET)
								.doOnTerminate(release).doOnUnsubscribe(release);
					}
				});
			}
		};
		// An error from the source ends the input quietly; if no asset results, the source is
		// subscribed again with its elements ignored, so the output completes empty or passes on
		// the source's error.
		return resources.onErrorResumeNext(Observable.<Resource> empty()).compose(expandArchives).compose(toAsset).switchIfEmpty(resources.ignoreElements().cast(Asset.class));
	}
}
