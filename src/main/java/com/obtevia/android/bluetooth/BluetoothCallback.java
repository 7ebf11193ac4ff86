package com.obtevia.android.bluetooth;

import com.obtevia.android.net.SocketConnectCallback;

/**
 * What a BluetoothConnection tells: its serial socket opened or failed to open.
 */
public interface BluetoothCallback extends SocketConnectCallback {
}
