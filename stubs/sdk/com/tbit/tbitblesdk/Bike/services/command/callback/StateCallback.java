// Stand-in for the TBIT BLE SDK (not the vendor's code): the bike's state as the device reports it.
package com.tbit.tbitblesdk.Bike.services.command.callback;

import com.tbit.tbitblesdk.Bike.model.BikeState;

public interface StateCallback {
    void onStateUpdated(BikeState state);
}
