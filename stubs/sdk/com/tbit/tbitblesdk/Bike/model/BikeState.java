// Stand-in for the TBIT BLE SDK (not the vendor's code): the state a connected bike reports.
package com.tbit.tbitblesdk.Bike.model;

public class BikeState {
    private final String deviceId;

    public BikeState(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public String toString() {
        return "BikeState{deviceId=" + deviceId + "}";
    }
}
