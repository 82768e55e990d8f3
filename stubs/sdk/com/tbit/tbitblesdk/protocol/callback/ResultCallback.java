// Stand-in for the TBIT BLE SDK (not the vendor's code): result of a request, 0 on success.
package com.tbit.tbitblesdk.protocol.callback;

public interface ResultCallback {
    void onResult(int code);
}
