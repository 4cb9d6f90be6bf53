/*
 * Supplies a request's headers as a name-to-value map.
 */
package org.zentelor;

import java.util.Map;

/**
 * 请求头
 */
public interface HeaderSource {
    Map<String, String> getHeaders();
}
