package com.garnorio.rxfiles.archive.reader;

import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipEncoding;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/**
 * Entry name decoding of archive streams.
 */
final class ArchiveEncoding {

  /**
   * Decodes names with the stream's charset, replacing bytes it cannot decode instead of failing.
   */
  private static final class LenientZipEncoding implements ZipEncoding {
    private final Charset charset;

    private LenientZipEncoding(Charset charset) {
      this.charset = charset;
    }

    @Override
    public boolean canEncode(String name) {
      return charset.newEncoder().canEncode(name);
    }

    @Override
    public ByteBuffer encode(String name) {
      try {
        return charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE).encode(CharBuffer.wrap(name));
      } catch (CharacterCodingException e) {
        throw new IllegalStateException(e);
      }
    }

    @Override
    public String decode(byte[] data) {
      return new String(data, charset);
    }
  }

  private ArchiveEncoding() {
  }

  /**
   * Makes the stream decode entry names leniently: the name decoder the stream holds is replaced by one that
   * substitutes undecodable bytes. Streams without such a decoder are left as they are.
   */
  static void lenientEntryNameDecoding(ArchiveInputStream<?> in) {
    for (Class<?> type = in.getClass(); type != null; type = type.getSuperclass()) {
      for (Field field : type.getDeclaredFields()) {
        if (field.getType() == ZipEncoding.class && !Modifier.isStatic(field.getModifiers())) {
          try {
            field.setAccessible(true);
            field.set(in, new LenientZipEncoding(in.getCharset()));
          } catch (ReflectiveOperationException | RuntimeException e) {
            // The stream keeps its own decoder.
          }
        }
      }
    }
  }
}
