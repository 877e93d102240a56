/*
 * The custom-group operations, each with a SUCCESS and FAILED pair in CustomGroupResult.
 */
package com.ralrebex.customgroup;

public enum CustomGroupType {
	CREATE, MODIFY, ADD, DELETE, DESTROY, EXIT_CURRENT_CUSTOM_GROUP
}
