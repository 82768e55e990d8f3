/*
 * Any broadcast this receiver gets posts a kill_switch BusEvent on the default EventBus and stores
 * a kill_switch_flag_key flag in the private generalPrefs preferences. The peekService override
 * only forwards to the base class.
 */
package com.valdevio.android.fleet.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.valdevio.android.fleet.event.BusEvent;

import org.greenrobot.eventbus.EventBus;

public class StopSignalReceiver extends BroadcastReceiver {
    @Override
    public IBinder peekService(Context myContext, Intent service) {
        return super.peekService(myContext, service);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        EventBus.getDefault().post(new BusEvent("kill_switch"));
        // apply writes in the background, so subscribers may handle the event before the flag is
        // saved.
        context.getSharedPreferences("generalPrefs", Context.MODE_PRIVATE).edit().putBoolean("kill_switch_flag_key", true).apply();
    }
}
