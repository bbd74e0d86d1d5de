/*
 * Receives device events: raw incoming bytes with their length, connection, loss and timeout.
 */
package com.weldalix.ebike.ble;

public interface DeviceInterface {
    void getDataFromService(byte[] rawData, int length);

    void deviceConnected();

    void deviceConnectLost();

    void deviceTimeout();
}
