package com.ralrebex.customgroup;

public interface CustomGroupParserListener {

	/**
	 * A custom-group answer of the server has been parsed into the custom group map.
	 */
	void onParseCompledted(CustomGroupResult result, String grpNum);
}
