package com.valdevio.android.fleet.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.valdevio.android.fleet.sync.DataSyncer;

/**
 * Periodic work scheduled on connect: asks the data feed for the vehicle's snapshot and caches it.
 */
public class VehicleLastKnownLocationWorker extends Worker {

    public VehicleLastKnownLocationWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        new DataSyncer().fetchVehicleSnapshot(getApplicationContext());
        return Result.success();
    }
}
