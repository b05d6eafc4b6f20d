/*
 * Per-operation validation hooks that the repository calls before applying a change.
 */
package com.garnorio.core.jpa.repository;

public interface ICrudChecker<ET> {

    void checkRead(ET bean);

    void checkCreate(ET bean);

    void checkUpdate(ET existing, ET bean);

    void checkDelete(ET bean);
}
