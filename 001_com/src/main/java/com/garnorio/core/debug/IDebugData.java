package com.garnorio.core.debug;

import java.util.List;

/**
 * Interface for classes that supply data in a debug context and cannot be retrieved from the local standard data
 * retrieval mechanism (gateway).
 */
public interface IDebugData {

    String getKey();

    String getDescription();

    /*
     * Returns a collection of debug data.
     */
    List<String> getDebugData(boolean isFilterOn);

}
