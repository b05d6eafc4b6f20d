/*
 * Provides static helpers that stream binary data into and out of JDBC Blobs. saveBlob builds a
 * Blob through the Hibernate session behind an EntityManager, and copyBlob writes a Blob's
 * contents to an output stream.
 */
package com.garnorio.core.jpa;

import com.garnorio.core.annotation.DoNotUse;
import com.garnorio.core.exception.BlackDuckServerException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

import javax.persistence.EntityManager;
import javax.validation.constraints.NotNull;

import org.hibernate.LobHelper;
import org.hibernate.Session;
import org.springframework.util.FileCopyUtils;

/**
 * Utility methods for persisting Blobs with streams
 */
public final class BlobUtil {
	@DoNotUse
	private BlobUtil() {
	}

	public static Blob saveBlob(final @NotNull EntityManager entityManager, final @NotNull InputStream inputStream, final @NotNull long length) {
		// The delegate is cast to a Hibernate Session, so this needs Hibernate as the JPA
		// provider.
		final Session session = (Session) entityManager.getDelegate();
		final LobHelper lobHelper = session.getLobHelper();

		return lobHelper.createBlob(new BufferedInputStream(inputStream), length);
	}

	public static void copyBlob(final Blob blob, final OutputStream outputStream) {
		try {
			// FileCopyUtils closes both streams once copying finishes.
			FileCopyUtils.copy(blob.getBinaryStream(), outputStream);
		} catch (IOException | SQLException e) {
			throw new BlackDuckServerException("Failed to create copy blob content", e);
		}
	}
}
