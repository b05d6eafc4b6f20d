package com.garnorio.rxfiles.archive.reader;

/**
 * Thrown when content is recognized as an archive that cannot be read.
 */
public class UnreadableArchiveException extends Exception {

  public UnreadableArchiveException(String message, Throwable cause) {
    super(message, cause);
  }
}
