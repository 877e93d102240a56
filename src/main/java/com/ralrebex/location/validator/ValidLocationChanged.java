/*
 * Marker interface with no methods of its own to implement.
 */
package com.ralrebex.location.validator;

public interface ValidLocationChanged {
}
