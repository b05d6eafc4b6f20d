package com.garnorio.scanframework;

import com.garnorio.rxfiles.rx.OperatorSuppressError;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;

/**
 * Receives the failures of a scan, so one failing resource or attribute does not end the scan. By default the
 * failures are logged; subclasses override {@link #doResourceError(Throwable)} and
 * {@link #doAssetAttributeError(Throwable)}.
 */
public abstract class ErrorHandler {
	private static final Logger logger = LoggerFactory.getLogger(ErrorHandler.class);

	protected ErrorHandler() {
	}

	/** Called for a failure to read or expand a resource. */
	protected void doResourceError(Throwable failure) {
		logger.warn("resource failure", failure);
	}

	/** Called for a failure to compute an asset attribute. */
	protected void doAssetAttributeError(Throwable failure) {
		logger.warn("asset attribute failure", failure);
	}

	/** Hands an error of the resource stream to {@link #doResourceError(Throwable)} and completes the stream. */
	public Observable.Transformer<Resource, Resource> forResources() {
		return resources -> resources.lift(new OperatorSuppressError<Resource>(this::doResourceError));
	}

	/** Hands an error of the attribute stream to {@link #doAssetAttributeError(Throwable)} and completes it. */
	public Observable.Transformer<AssetAttribute, AssetAttribute> forAssetAttributes() {
		return attributes -> attributes.lift(new OperatorSuppressError<AssetAttribute>(this::doAssetAttributeError));
	}

	/**
	 * Used in place of the expansion of an archive that contains itself: its entries are not read and the failure is
	 * reported as a resource error.
	 */
	public Observable.Transformer<Resource, Resource> forQuineArchive() {
		return entries -> Observable.<Resource> error(new IOException("archive contains itself (quine); not expanded"))
				.compose(forResources());
	}
}
