/*
 * Callback contract for a result tied to a source token: request type, response code, input and
 * output objects; constants are codes 100 to 103.
 */
package com.zenrivio.source;

import com.zenrivio.utils.SourceToken;

public interface SourceResponse {

	public static final int RESP_AUTHENTICATION = 100;
	public static final int RESP_SYNC_NEXT_BATCH = 101;
	public static final int RESP_SYNCING = 102;
	public static final int RESP_TO_REQUEST =103;
	
	boolean handleResponse(final SourceToken aSourceToken, int aRequestType, int aResponseCode, Object anInput, Object anOuput);

}
