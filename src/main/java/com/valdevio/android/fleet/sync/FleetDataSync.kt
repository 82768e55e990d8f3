/*
 * Starts the app's background network requests and hands each reply to its own callback class.
 * GraphQL queries and mutations go through a client from ApolloClientProvider, and trip history
 * goes through a Retrofit call. Inputs come from FleetSessionCache, PrefsStore or the arguments,
 * and a missing client, device, vehicle or argument makes a method return without sending
 * anything. Some requests first set a DownloadStateStore flag to true, which the matching callback
 * sets back to false. All requests are enqueued asynchronously, and results arrive later through
 * shared preferences and EventBus events rather than as return values.
 */
package com.valdevio.android.fleet.sync

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.valdevio.android.fleet.graphql.ApolloClientProvider
import com.valdevio.android.fleet.graphql.FleetApi
import com.valdevio.android.fleet.helper.DownloadStateStore
import com.valdevio.android.fleet.helper.FleetSessionCache
import com.valdevio.android.fleet.helper.Version
import com.valdevio.android.fleet.helper.VersionUtils
import com.valdevio.android.fleet.rest.auth.AuthApi
import com.valdevio.android.fleet.rest.booking.BookingApi
import com.valdevio.android.fleet.rest.payment.PaymentApi
import com.valdevio.android.fleet.storage.PrefsStore
import com.valdevio.scripts.DownloadControllerMetadataQuery
import com.valdevio.scripts.FetchBatteryRegressionDataByVinQuery
import com.valdevio.scripts.FetchDeviceQuery
import com.valdevio.scripts.FetchModelImageQuery
import com.valdevio.scripts.MarkOTAStatusMutation
import com.valdevio.scripts.SendEmergencySMSMutation
import com.valdevio.scripts.SetOdoResetFlagMutation
import com.valdevio.scripts.type.ControllerInput
import com.valdevio.scripts.type.DeviceUpdateInput
import com.valdevio.scripts.type.DeviceWhereUniqueInput
import com.valdevio.scripts.type.InputOtaStatus
import com.valdevio.scripts.type.InputSMS
import com.valdevio.scripts.type.ModelWhereUniqueInput
import com.valdevio.scripts.type.UpdateVehicleInput
import com.valdevio.scripts.type.VehicleWhereUniqueInput
import okhttp3.ResponseBody
import retrofit2.Call
import java.io.File

class FleetDataSync {

    private var authApi: AuthApi = AuthApi.createAuthApi()
    private var bookingApi: BookingApi = BookingApi.createBookingApi()
    private var paymentApi: PaymentApi = PaymentApi.createPaymentApi()

    /**
     * Reached only through refreshModelImage, which first checks whether the stored image already
     * belongs to this model; modelId goes to the callback so the file is named after it.
     */
    private fun fetchModelImage(context: Context, modelId: String) {
        val modelWhereUniqueInput = ModelWhereUniqueInput.builder()
            .id(modelId)
            .build()

        val query = FetchModelImageQuery.builder()
            .modelWhereUniqueInput(modelWhereUniqueInput)
            .build()

        val apolloClient = ApolloClientProvider.createClient(context) ?: return
        apolloClient.query(query)
            .enqueue(ModelImageCallback(context, modelId))
    }

    fun fetchDeviceInfo(context: Context) {
        // Both a client and a stored device id are needed; without either, no query is sent and
        // the PIN already in devicePrefs stays.
        val client = ApolloClientProvider.createClient(context) ?: return
        val device = PrefsStore.reader.readDevice(context)
        if (device == null || device.deviceId == null) return

        val deviceInput = DeviceWhereUniqueInput.builder().deviceId(device.deviceId).build()
        val query = FetchDeviceQuery.builder().deviceWhereUniqueInputVar(deviceInput).build()
        client.query(query)?.enqueue(DevicePinCallback(context))
    }

    /**
     * OtaStatusCallback clears device_firmware_version_update_in_progress whatever the outcome,
     * but this method never sets that flag. An empty version, missing client or missing device
     * returns before any request and leaves the flag as it was.
     */
    fun markOtaStatus(context: Context, firmwareVersion: String) {
        if(firmwareVersion.isEmpty()) return

        val client = ApolloClientProvider.createClient(context) ?: return
        val device = PrefsStore.reader.readDevice(context) ?: return

        val deviceInput = DeviceWhereUniqueInput.builder().deviceId(device.deviceId).build()
        val otaStatus = InputOtaStatus.builder().version(firmwareVersion).build()
        client.mutate(
            MarkOTAStatusMutation.builder()
                .deviceWhereUniqueInputVar(deviceInput)
                .inputOtaStatusVar(otaStatus)
                .build()
        )
            ?.enqueue(OtaStatusCallback(context))
    }

    /**
     * Requests the VIN's trips with the literal arguments 10 and 0 and the session token as a
     * Bearer header; TripDataCallback writes the result to tripPrefs.
     */
    fun fetchTripData(context: Context, vin: String, dataPoints: MutableLiveData<out Any?>?) {
        val token = FleetSessionCache.getInstance(context).userToken
        val accessToken = "Bearer $token"
        val apiService = FleetApi.createFleetApi()
        val call: Call<ResponseBody> = apiService.getTrips(vin, 10, 0, accessToken)
        call.enqueue(TripDataCallback(context))
    }

    fun refreshControllerMetadata(context: Context, firmwareVersion: String?) {
        // The version sent is VersionUtils.toMajorMinor of the firmware string, and a null or
        // empty result sends nothing. The downloads below run as separate queries with separate
        // flags, so they can finish in any order.
        val noPatchVersion = VersionUtils.toMajorMinor(firmwareVersion)
        if (noPatchVersion == null || noPatchVersion.isEmpty()) return
        downloadControllerMetadata(context, "read", noPatchVersion)
        downloadControllerMetadata(context, "write", noPatchVersion)
        downloadControllerMetadata(context, "log", noPatchVersion)
        downloadControllerMetadata(context, "vehicleControl", noPatchVersion)
        // version 1.0 has no battery ADC log metadata
        if (noPatchVersion.isNotEmpty() && Version(noPatchVersion) == Version("1.0")) return
        downloadControllerMetadata(context, "batteryAdcLog", noPatchVersion)
    }

    /**
     * The flag is set only after every early-return check passes, so a request that is never sent
     * leaves no flag at true. The cached device must carry an id, because the !! below throws
     * before any flag is set.
     */
    fun downloadControllerMetadata(context: Context, tag: String, version: String) {
        if (tag.isEmpty() || version.isEmpty()) return
        val client = ApolloClientProvider.createClient(context) ?: return
        val device = FleetSessionCache.getInstance(context).device ?: return
        val query = DownloadControllerMetadataQuery.builder().controllerInputVar(
            ControllerInput.builder()
                .version(version)
                .tag(tag)
                .clientId(device.id!!)
                .build()
        ).build()

        // An unknown tag sets no flag but is still sent, and ControllerMetadataCallback then
        // stores nothing for it.
        when (tag) {
            "read" -> {
                DownloadStateStore.getInstance(context).saveBoolean("isReadDataDownloadInProgressKey", true)
            }
            "write" -> {
                DownloadStateStore.getInstance(context).saveBoolean("isParamWriteDataDownloadInProgressKey", true)
            }
            "log" -> {
                DownloadStateStore.getInstance(context).saveBoolean("isLogDataDownloadInProgressKey", true)
            }
            "vehicleControl" -> {
                DownloadStateStore.getInstance(context).saveBoolean("isVehicleControlDataDownloadInProgressKey", true)
            }
            "batteryAdcLog" -> {
                DownloadStateStore.getInstance(context).saveBoolean("isBatteryAdcLogDataDownloadInProgressKey", true)
            }
        }

        // The flag is already true at enqueue time, so the callback's clearing cannot come before
        // the setting.
        client.query(query)?.enqueue(ControllerMetadataCallback(tag, context))
    }

    /**
     * Uses the cached vehicle's VIN, and the client is created only after the VIN checks pass.
     */
    fun fetchBatteryRegression(context: Context) {
        val vehicle = FleetSessionCache.getInstance(context).vehicle ?: return
        if (vehicle.vin.isNullOrEmpty()) return
        val vehicleInput = VehicleWhereUniqueInput.builder().vin(vehicle.vin).build()
        val query = FetchBatteryRegressionDataByVinQuery.builder().vehicleWhereUniqueInput(vehicleInput).build()
        val client = ApolloClientProvider.createClient(context) ?: return
        client.query(query).enqueue(BatteryRegressionCallback(context))
    }

    /**
     * Targets the device of the vehicle found by VIN; OdoResetCallback saves the updated device
     * back into the session cache.
     */
    fun setOdoResetFlag(context: Context, odoReset: Boolean) {
        val vehicle = FleetSessionCache.getInstance(context).vehicle ?: return
        if (vehicle.vin.isNullOrEmpty()) return

        val client = ApolloClientProvider.createClient(context) ?: return
        val vehicleInput = VehicleWhereUniqueInput.builder().vin(vehicle.vin).build()
        val updateInput = UpdateVehicleInput.builder()
            .device(DeviceUpdateInput.builder().odoResetRequired(odoReset).build())
            .build()
        val mutation = SetOdoResetFlagMutation.builder()
            .inputResetOdoFlagVar(updateInput)
            .vehicleWhereUniqueInputVar(vehicleInput)
            .build()

        client.mutate(mutation).enqueue(OdoResetCallback(context))
    }

    fun sendEmergencySms(context: Context, message: String) {
        // The flag is set only once a client will send. Only SosSmsCallback clears it.
        val client = ApolloClientProvider.createClient(context) ?: return
        DownloadStateStore.getInstance(context).saveBoolean("isSosSmsInProgressKey", true)
        val mutation = SendEmergencySMSMutation.builder()
            .inputSMSVar(InputSMS.builder().message(message).build())
            .build()

        client.mutate(mutation)?.enqueue(SosSmsCallback(context))
    }

    /**
     * Skips the download when the stored file exists and its name before the first dot equals
     * modelId: with "42.png" stored and id "42" nothing is sent. A missing path, a missing file or
     * another id, such as "7.png", fetches again.
     */
    fun refreshModelImage(context: Context, modelId: String?) {
        if (modelId == null || modelId.isEmpty()) return
        // Any exception here, including one thrown in fetchModelImage before it enqueues, ends the
        // refresh silently.
        try {
            val prefs = context.getSharedPreferences("vehiclePrefs", Context.MODE_PRIVATE)
            val imagePath = prefs.getString("vehicle_model_image_file_path_key", null)
            if (imagePath != null) {
                val imageFile = File(imagePath)
                if (imageFile.exists()) {
                    val fileName = imageFile.name
                    // the stored image is named after its model id
                    val fileNameTokens = fileName.split("[.]".toRegex()).toTypedArray()
                    if (fileNameTokens[0] == modelId) return
                }
            }
            fetchModelImage(context, modelId)
        } catch (e: Exception) {
            // ignored
        }
    }
}
