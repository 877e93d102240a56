package com.aldarex.bean;

public interface RegisterListener {

	void onRegisterSuccess();

	/**
	 * @param reason 44 network, 45 register timeout, 46 no such account, 47 account stopped, 48
	 *               request timeout, 49 server error, 50 bad request, 51 wrong account type
	 */
	void onRegisterFailed(String reason);
}
