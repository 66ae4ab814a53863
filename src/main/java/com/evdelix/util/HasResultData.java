/*
 * Marks objects that expose a readable and writable result string.
 */
package com.evdelix.util;

public interface HasResultData {
    String getResultData();

    void setResultData(String resultData);
}
