/*
 * Marker interface with no methods of its own to implement.
 */
package com.aldarex.bean;

public interface DecryptListener {
}
