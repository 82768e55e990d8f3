/*
 * Turns the model image reply into a file. The data URI is split to get the file extension and the
 * Base64 payload, the bytes are written as <modelId><ext> in the app's external
 * vehicle_model_image folder, and the path is saved in vehiclePrefs for refreshModelImage to
 * compare against. An empty image string clears the saved path, while replies with errors or
 * without data, and failures, change nothing.
 */
package com.valdevio.android.fleet.sync

import android.content.Context
import android.util.Base64
import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.exception.ApolloException
import com.valdevio.android.fleet.event.BusEvent
import com.valdevio.android.fleet.helper.DownloadStateStore
import com.valdevio.scripts.FetchModelImageQuery
import org.greenrobot.eventbus.EventBus
import java.io.File

internal class ModelImageCallback(
    private val context: Context,
    private val modelId: String
) :
    ApolloCall.Callback<FetchModelImageQuery.Data?>() {
    override fun onResponse(response: Response<FetchModelImageQuery.Data?>) {
        // skips responses that carry GraphQL errors
        if (!response.errors.isNullOrEmpty()) return
        val data = response.data ?: return
        val models = data.models() ?: return
        val node = models.get() ?: return
        val imageBase64 = node.image() ?: return
        if (imageBase64.isNotEmpty()) {
            try {
                // image is a data URI: "data:<type>/<ext>;base64,<payload>"
                val imageFormatSplit = imageBase64.split(";".toRegex()).toTypedArray()
                // The MIME subtype becomes the extension, so "data:image/png;base64,..." gives
                // ".png"; a string with no ':' or '/' throws here, and the catch below drops the
                // whole reply.
                val ext: String = "." + imageFormatSplit[0].split(":".toRegex())
                    .toTypedArray()[1].split("/".toRegex())
                    .toTypedArray()[1]
                // The name starts with modelId, which is how refreshModelImage recognises the file
                // later.
                val imageFile: File = File(context.getExternalFilesDir("vehicle_model_image"), modelId + ext)
                val idx = imageBase64.indexOf(",")
                val modelImageBase64 = imageBase64.substring(idx)
                val imgBytes = Base64.decode(modelImageBase64, Base64.DEFAULT)
                DownloadStateStore.getInstance(context).writeBytesToFile(imgBytes, imageFile)
                EventBus.getDefault().post(BusEvent("network_event_vehicle_model_image_downloaded"))
                context.getSharedPreferences("vehiclePrefs", Context.MODE_PRIVATE).edit()
                    .putString("vehicle_model_image_file_path_key", imageFile.absolutePath)
                    .apply()
            } catch (e: Exception) {
            }
        } else {
            context.getSharedPreferences("vehiclePrefs", Context.MODE_PRIVATE).edit()
                .putString("vehicle_model_image_file_path_key", null)
                .apply()
        }
    }

    override fun onFailure(e: ApolloException) {
    }
}
