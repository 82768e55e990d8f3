// Stand-in for the TBIT BLE SDK (not the vendor's code): the callback TbitBle.initialize calls once ready.
package com.tbit.tbitblesdk.Bike;

public interface InitCallback {
    void onInitialized();
}
