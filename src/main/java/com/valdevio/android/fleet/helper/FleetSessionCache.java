/*
 * Caches the session's user, vehicle and device as Gson JSON in the "userPrefs", "vehiclePrefs"
 * and "devicePrefs" shared preferences, and rebuilds them on read. saveDeviceFromUpdate turns a
 * SetOdoResetFlagMutation.Update into a Device. It first calls saveVehicleFromUpdate, which builds
 * and stores the Vehicle with a Model holding only id, name and protocol. It then fills the
 * remaining model config onto a model and stores the whole Device JSON. Readers return null when
 * the key is absent or the JSON does not parse. Every method uses the Context from the latest
 * getInstance call.
 */
package com.valdevio.android.fleet.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.valdevio.android.fleet.model.Device;
import com.valdevio.android.fleet.model.Model;
import com.valdevio.android.fleet.model.User;
import com.valdevio.android.fleet.model.Vehicle;
import com.valdevio.scripts.SetOdoResetFlagMutation;

public class FleetSessionCache {
    private static FleetSessionCache instance;

    String userSharedPrefsKey = "userSharedPrefs";
    String userObjKey = "userObj";

    private Context context = null;

    private FleetSessionCache(Context context) {
        this.context = context;
    }

    /**
     * The first call fixes the instance and later calls only replace its Context, so the
     * preferences are always opened through the most recent caller's Context.
     */
    public static FleetSessionCache getInstance(Context context) {
        if(instance == null) {
            instance = new FleetSessionCache(context);
        } else {
            instance.updateContext(context);
        }

        return instance;
    }

    private void updateContext(Context context) {
        this.context = context;
    }

    /**
     * Returns null when no token has been saved under "user_token_key". This key lives in the same
     * "userPrefs" file as the user JSON.
     */
    public String getUserToken() {
        SharedPreferences sharedPrefs = context.getSharedPreferences("userPrefs", Activity.MODE_PRIVATE);
        return sharedPrefs.getString("user_token_key", null);
    }

    /**
     * Reads the JSON written by saveVehicleFromUpdate. A missing key and a Gson parse failure both
     * come back as null, so callers cannot tell an absent vehicle from an unreadable one.
     */
    public Vehicle getVehicle() {
        SharedPreferences sharedPrefs = context.getSharedPreferences("vehiclePrefs", Activity.MODE_PRIVATE);
        String json = sharedPrefs.getString("vehicle_json_key", null);

        if(json == null) return null;

        Gson gson = new Gson();
        try {
            return gson.fromJson(json,Vehicle.class);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Reads the JSON written by saveDeviceFromUpdate. When that method stored the text "null" for
     * an update without a device, this parses back to null as well.
     */
    public Device getDevice() {
        SharedPreferences sharedPrefs = context.getSharedPreferences("devicePrefs", Activity.MODE_PRIVATE);
        String json = sharedPrefs.getString("device_json_data_key", null);

        if(json == null) return null;

        Gson gson = new Gson();
        try {
            return gson.fromJson(json,Device.class);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * No method in this class writes "user_json_data_key"; it is only read here, with the same
     * null-on-missing and null-on-parse-failure handling.
     */
    public User getUser() {
        SharedPreferences sharedPrefs = context.getSharedPreferences("userPrefs", Activity.MODE_PRIVATE);
        String json = sharedPrefs.getString("user_json_data_key", null);

        if(json == null) return null;

        Gson gson = new Gson();
        try {
            return gson.fromJson(json,User.class);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Copies each non-null field of update.device().vehicle() onto a fresh Vehicle. Omitted fields
     * keep Vehicle's defaults rather than earlier stored values, and the result overwrites the
     * vehicle JSON. Any exception inside returns null, and nothing is written in that case.
     */
    public Vehicle saveVehicleFromUpdate(SetOdoResetFlagMutation.Update update) {
        try {
            Vehicle vehicle = new Vehicle();
            Model model = new Model();

            // With a null update or a null vehicle this whole block is skipped. An empty Vehicle
            // holding an empty Model is still serialized and saved.
            if(update != null && update.device().vehicle() != null) {
                if(update.device().vehicle().vin() != null) {
                    vehicle.setVin(update.device().vehicle().vin());
                }

                if(update.device().vehicle().status() != null) {
                    vehicle.setStatus(update.device().vehicle().status());
                }

                if(update.device().vehicle().metrics() != null) {
                    if(update.device().vehicle().metrics().odometer() != null) {
                        vehicle.setOdoValue(update.device().vehicle().metrics().odometer());
                    }
                }

                if(update.device().vehicle().owner() != null) {
                    if(update.device().vehicle().owner().id() != null) {
                        vehicle.setOwnerId(update.device().vehicle().owner().id());
                    }
                }

                if(update.device().vehicle().owner() != null) {
                    if(update.device().vehicle().owner().firstName() != null) {
                        vehicle.setOwnerFirstName(update.device().vehicle().owner().firstName());
                    }
                }

                if(update.device().vehicle().owner() != null) {
                    if(update.device().vehicle().owner().lastName() != null) {
                        vehicle.setOwnerLastName(update.device().vehicle().owner().lastName());
                    }
                }

                if(update.device().vehicle().owner() != null) {
                    if(update.device().vehicle().owner().email() != null) {
                        vehicle.setOwnerEmailId(update.device().vehicle().owner().email());
                    }
                }

                if(update.device().vehicle().owner() != null) {
                    if(update.device().vehicle().owner().phone() != null) {
                        vehicle.setOwnerPhoneNo(update.device().vehicle().owner().phone());
                    }
                }

                if(update.device().vehicle().buyer() != null) {
                    if(update.device().vehicle().buyer().firstName() != null) {
                        vehicle.setBuyerFirstName(update.device().vehicle().buyer().firstName());
                    }
                }

                if(update.device().vehicle().buyer() != null) {
                    if(update.device().vehicle().buyer().lastName() != null) {
                        vehicle.setBuyerLastName(update.device().vehicle().buyer().lastName());
                    }
                }

                if(update.device().vehicle().buyer() != null) {
                    if(update.device().vehicle().buyer().phone() != null) {
                        vehicle.setBuyerPhoneNo(update.device().vehicle().buyer().phone());
                    }
                }

                if(update.device().vehicle().id() != null) {
                    vehicle.setVehicleId(update.device().vehicle().id());
                }

                if(update.device().vehicle().distributor() != null) {
                    if(update.device().vehicle().distributor().name() != null){
                        vehicle.setDistributorName(update.device().vehicle().distributor().name());
                    }

                    if(update.device().vehicle().distributor().phone() != null) {
                        vehicle.setDistributorPhoneNo1(update.device().vehicle().distributor().phone());
                    }

                    if (update.device().vehicle().distributor().phone1() != null) {
                        vehicle.setDistributorPhoneNo2(update.device().vehicle().distributor().phone1());
                    }

                    if(update.device().vehicle().distributor().address() != null) {
                        vehicle.setDistributorAddress(update.device().vehicle().distributor().address());
                    }
                }

                // A vehicle-level childSpeedLock takes priority. Otherwise the model's speedLimit
                // is used via intValue(), and 100 applies when neither exists. For example, with
                // no vehicle config and no model speedLimit, the lock is stored as 100.
                if(update.device().vehicle().config() != null && update.device().vehicle().config().childSpeedLock() != null) {
                    vehicle.setChildSpeedLock(update.device().vehicle().config().childSpeedLock());
                } else {
                    int speedLock = 100;
                    if(update.device() != null && update.device().vehicle() != null && update.device().vehicle().model() != null && update.device().vehicle().model().config() != null && update.device().vehicle().model().config().speedLimit() != null) {
                        speedLock = update.device().vehicle().model().config().speedLimit().intValue();
                    }
                    vehicle.setChildSpeedLock(speedLock);
                }

                if(update.device().vehicle().config() != null && update.device().vehicle().config().followMeHomeHeadLamp() != null) {
                    vehicle.setFollowMeHeadlamp(update.device().vehicle().config().followMeHomeHeadLamp());
                }

                if(update.device().vehicle().warranty() != null && update.device().vehicle().warranty().expiry() != null) {
                    vehicle.setWarrantyExpiryTime(update.device().vehicle().warranty().expiry());
                }

                if(update.device().vehicle().warranty() != null && update.device().vehicle().warranty().status() != null) {
                    vehicle.setWarrantyStatus(update.device().vehicle().warranty().status());
                }

                if(update.device().vehicle().invoice() != null && update.device().vehicle().invoice().createdAt() != null) {
                    vehicle.setInvoiceCreationDate(update.device().vehicle().invoice().createdAt());
                }

                // Only the first passbook entry's status is used. An empty passbook leaves the
                // invoice status unset.
                if(update.device().vehicle().invoice() != null && update.device().vehicle().invoice().passbook() != null && !update.device().vehicle().invoice().passbook().isEmpty() && update.device().vehicle().invoice().passbook().get(0).status() != null) {
                    vehicle.setInvoiceStatus(update.device().vehicle().invoice().passbook().get(0).status());
                }

                // The model stored with the vehicle gets only id, name and protocol. The limits
                // and flags are added later by saveDeviceFromUpdate.
                if(update.device().vehicle().model() != null && update.device().vehicle().model().id() != null) {
                    model.setId(update.device().vehicle().model().id());
                }

                if(update.device().vehicle().model() != null && update.device().vehicle().model().name() != null) {
                    model.setName(update.device().vehicle().model().name());
                }

                if(update.device().vehicle().model() != null && update.device().vehicle().model().protocol() != null) {
                    model.setProtocol(update.device().vehicle().model().protocol());
                }
            }
            // The model is attached even when nothing was copied into it, so the vehicle is always
            // serialized with a model object set.
            vehicle.setModel(model);

            Gson gson = new Gson();
            String json = gson.toJson(vehicle);

            // Replaces any previously stored vehicle JSON in full.
            SharedPreferences sharedPrefs = context.getSharedPreferences("vehiclePrefs", Activity.MODE_PRIVATE);
            sharedPrefs.edit().putString("vehicle_json_key", json).apply();

            return vehicle;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * batteryValue must be non-null, because it is unboxed for putLong.
     */
    public void saveBatteryStatus(Long batteryValue) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("vehiclePrefs", Activity.MODE_PRIVATE);
        sharedPrefs.edit().putLong("vehicle_status_battery_key", batteryValue).apply();
    }

    /**
     * speedValue must be non-null, because it is unboxed for putFloat.
     */
    public void saveLastKnownSpeed(Float speedValue) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("vehiclePrefs", Activity.MODE_PRIVATE);
        sharedPrefs.edit().putFloat("vehicle_last_known_speed", speedValue).apply();
    }

    /**
     * Returns null for a null update without writing anything. When update.device() is null it
     * returns null but still writes the JSON text "null" over the stored device.
     */
    public Device saveDeviceFromUpdate(SetOdoResetFlagMutation.Update update) {
        if(update == null) return null;
        Device device = null;

        if(update.device() != null) {
            device = new Device();

            // These five fields are copied without null checks, so a null value in the update is
            // stored as null on the new Device.
            device.setId(update.device().id());
            device.setDeviceId(update.device().deviceId());
            device.setMacId(update.device().macId());
            device.setKey(update.device().key());
            device.setStatus(update.device().status());

            if(update.device().type() != null){
                device.setDeviceType(update.device().type());
            }

            // Stores the vehicle JSON as a side effect before the device JSON is written. A null
            // result means that save failed and no vehicle is attached here.
            Vehicle vehicle = saveVehicleFromUpdate(update);

            if(vehicle != null) {
                device.setVehicle(vehicle);
            }

            // Starts from the returned vehicle's model so its id, name and protocol carry over. A
            // new Model is used only when there is no vehicle or model.
            Model model = new Model();

            if(vehicle != null && vehicle.getModel() != null) {
                model = vehicle.getModel();
            }

            // Unlike saveVehicleFromUpdate, these reads require vehicle(), model() and config() to
            // be present; only the leaf values are null-checked.
            if (update.device().vehicle().model().id() != null) {
                model.setId(update.device().vehicle().model().id());
            }

            if (update.device().vehicle().model().name() != null) {
                model.setName(update.device().vehicle().model().name());
            }

            if (update.device().vehicle().model().config().accessType() != null) {
                model.setModelAccessType(update.device().vehicle().model().config().accessType());
            }

            if (update.device().vehicle().model().config().speedDivisor() != null) {
                // Each numeric limit is floored, rounded to a long and cast to int. For example, a
                // speedDivisor of 12.7 becomes floor 12.0, then round 12, and is stored as 12;
                // -2.5 floors to -3.
                model.setSpeedDivisor((int) Math.round(Math.floor(update.device().vehicle().model().config().speedDivisor())));
            }

            if (update.device().vehicle().model().config().odoDivisor() != null) {
                model.setOdoDivisor((int) Math.round(Math.floor(update.device().vehicle().model().config().odoDivisor()))) ;
            }

            if (update.device().vehicle().model().config().maxSpeed() != null) {
                model.setMaxSpeed((int) Math.round(Math.floor(update.device().vehicle().model().config().maxSpeed()))) ;
            }

            if (update.device().vehicle().model().config().speedLimit() != null) {
                model.setSpeedLimit((int) Math.round(Math.floor(update.device().vehicle().model().config().speedLimit()))) ;
            }

            if (update.device().vehicle().model().config().pickupControlLimit() != null) {
                model.setPickupLimit((int) Math.round(Math.floor(update.device().vehicle().model().config().pickupControlLimit()))) ;
            }

            if (update.device().vehicle().model().config().brakeRegenLimit() != null) {
                model.setBrakeRegenLimit((int) Math.round(Math.floor(update.device().vehicle().model().config().brakeRegenLimit()))) ;
            }

            if (update.device().vehicle().model().config().zeroThrottleRegenLimit() != null) {
                model.setZeroThrottleRegenLimit((int) Math.round(Math.floor(update.device().vehicle().model().config().zeroThrottleRegenLimit()))) ;
            }

            if (update.device().vehicle().model().config().currentLimit() != null) {
                model.setCurrentLimit((int)Math.round(Math.floor(update.device().vehicle().model().config().currentLimit()))) ;
            }

            if (update.device().vehicle().model().config().overVoltageLimit() != null) {
                model.setOverVoltageLimit((int)Math.round(Math.floor(update.device().vehicle().model().config().overVoltageLimit()))) ;
            }

            if (update.device().vehicle().model().config().underVoltageLimit() != null) {
                model.setUnderVoltageLimit((int)Math.round(Math.floor(update.device().vehicle().model().config().underVoltageLimit()))) ;
            }

            if (update.device().vehicle().model().config().wheelDiameter() != null) {
                model.setWheelDiameter((int)Math.round(Math.floor(update.device().vehicle().model().config().wheelDiameter()))) ;
            }

            if (update.device().vehicle().model().config().batteryMinVoltage() != null) {
                // The battery voltage limits and the four status flags below are copied unchanged,
                // with no flooring.
                model.setBatteryMinVoltageLimit(update.device().vehicle().model().config().batteryMinVoltage());
            }

            if (update.device().vehicle().model().config().batteryMaxVoltage() != null) {
                model.setBatteryMaxVoltageLimit(update.device().vehicle().model().config().batteryMaxVoltage());
            }

            if (update.device().vehicle().model().config().hillAssistStatus() != null) {
                model.setHillAssist(update.device().vehicle().model().config().hillAssistStatus());
            }

            if (update.device().vehicle().model().config().parkingStatus() != null) {
                model.setParking(update.device().vehicle().model().config().parkingStatus());
            }

            if (update.device().vehicle().model().config().eabsStatus() != null) {
                model.setEAbs(update.device().vehicle().model().config().eabsStatus());
            }

            if (update.device().vehicle().model().config().regenBrakingStatus() != null) {
                model.setRegenBraking(update.device().vehicle().model().config().regenBrakingStatus());
            }

            // The completed model replaces the vehicle's model in the Device. The device JSON
            // therefore carries the full config, while the vehicle JSON, already written in
            // saveVehicleFromUpdate, keeps only id, name and protocol.
            device.getVehicle().setModel(model);

            if(update.device().firmware() != null) {
                device.setFirmware(update.device().firmware());
            }

            if(update.device().expectedFirmware() != null) {
                device.setExpectedFirmware(update.device().expectedFirmware());
            }

            if(update.device().updateStatus() != null) {
                device.setDeviceUpdateStatus(update.device().updateStatus());
            }

            if(update.device().pinResetRequired() != null) {
                device.setPinResetRequired(update.device().pinResetRequired());
            }

            // The odometer-reset flag is stored as its own boolean in "devicePrefs", not on the
            // Device. It is left unchanged when the update omits it.
            if(update.device().odoResetRequired() != null) {
                SharedPreferences sharedPreferences = context.getSharedPreferences("devicePrefs", Activity.MODE_PRIVATE);
                sharedPreferences.edit().putBoolean("device_is_od_reset_required_key",update.device().odoResetRequired()).apply();
            }
        }

        // Written last, after the vehicle save, so the stored device JSON replaces any earlier
        // one.
        SharedPreferences sharedPrefs = context.getSharedPreferences("devicePrefs", Activity.MODE_PRIVATE);

        Gson gson = new Gson();
        String json = gson.toJson(device);

        sharedPrefs.edit().putString("device_json_data_key", json).apply();

        return device;
    }
}
