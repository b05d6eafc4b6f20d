package com.garnorio.rxfiles.archive.reader;

import java.security.Principal;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * A user or group of an archive entry: a numeric id and, where the archive records it, a name.
 */
class PosixPrincipal implements Principal {
  private final int id;
  @Nullable
  private final String name;

  PosixPrincipal(int id, @Nullable String name) {
    this.id = id;
    this.name = name;
  }

  /** The name, or the id where there is no name. */
  @Override
  public String getName() {
    return name != null && !name.isEmpty() ? name : Integer.toUnsignedString(id);
  }

  @Override
  public boolean equals(Object obj) {
    return obj != null && obj.getClass() == getClass() && ((PosixPrincipal) obj).id == id
        && Objects.equals(((PosixPrincipal) obj).name, name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, name);
  }

  @Override
  public String toString() {
    return Integer.toUnsignedString(id) + (name != null && !name.isEmpty() ? "(" + name + ")" : "");
  }
}
