package com.obtevia.android.net;

/**
 * Told on the main thread how opening a connection's socket went.
 */
public interface SocketConnectCallback {

	/**
	 * BluetoothConnection only passes true; a failure goes to onFailedToOpenConnection.
	 */
	void onConnected(boolean connected);

	void onFailedToOpenConnection();
}
