/*
 * Holds no state; its protected constructor lets only the package or subclasses create it.
 */
package com.aldarex.helper;

public class SetEngine {

	protected SetEngine() {
	}
}
