package com.ralrebex.customgroup;

/**
 * The result of a custom-group operation as the server names it.
 */
public enum CustomGroupResult {
	CREATE_SUCCESS, CREATE_FAILED,
	MODIFY_SUCCESS, MODIFY_FAILED,
	ADD_SUCCESS, ADD_FAILED,
	DELETE_SUCCESS, DELETE_FAILED,
	DESTROY_SUCCESS, DESTROY_FAILED,
	EXIT_CURRENT_CUSTOM_GROUP_SUCCESS, EXIT_CURRENT_CUSTOM_GROUP_FAILED
}
