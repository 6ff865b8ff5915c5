/*
 * Callback through which a server request returns its response or error, identified by tag.
 */
package com.LanriTra.Interfaces;

public interface ApiCommunicatorReceiver {

	public void receiveResponse(String response, String requestTag);
	public void receiveError(int code, String response, String requestTag);
	
}
