/*
 * Asks the Ozone service whether a passport's EF.DG1 and EF.SOD are authentic. The companion
 * authenticate does the whole blocking HTTP exchange and returns Ozone's Boolean or an Error.
 * NdefReaderTask calls it directly from its own background thread, while this AsyncTask wraps the
 * same call for callers that want the answer on an OzoneAuthenticateServiceListener.
 */
package com.norrilin.acuantechipreader.service

import android.os.AsyncTask
import android.util.Base64

import com.norrilin.acuantcommon.model.Error
import com.norrilin.acuantechipreader.model.OzoneAuthRequest

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

class OzoneAuthenticateService(private val request: OzoneAuthRequest, private val listener: OzoneAuthenticateServiceListener) : AsyncTask<Void, Void, Any>() {

    override fun doInBackground(vararg params: Void?): Any = authenticate(request)

    override fun onPostExecute(result: Any) {
        if (result is Boolean) listener.authenticationCompleted(result) else listener.authenticationFailed(result as Error)
    }

    companion object {
        /**
         * Posts EF.DG1 and EF.SOD to Ozone. Returns Ozone's answer, or an [Error] (-64) when there is none
         */
        fun authenticate(request: OzoneAuthRequest): Any = try {
            val credential = request.credential
            val connection = URL(credential.ozoneEndpoint).openConnection() as HttpURLConnection
            val account = "${credential.username}:${credential.password}".toByteArray()
            // NO_WRAP keeps Base64 from adding a line break, which would break the header value.
            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(account, Base64.NO_WRAP))
            connection.setRequestProperty("Content-Type", "application/json")
            // Writing a body switches HttpURLConnection from GET to POST.
            connection.doOutput = true
            val body = JSONObject().put("dg1", Base64.encodeToString(request.dg1, Base64.NO_WRAP)).put("sod", Base64.encodeToString(request.sod, Base64.NO_WRAP))
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            // Any status but 200, such as 401 for a wrong password, is turned into an exception so
            // that it ends as -64.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${connection.responseCode}")
            // This expects a Boolean "authenticated"; a missing key or a value of another type
            // throws and also gives -64.
            JSONObject(connection.inputStream.bufferedReader().readText()).getBoolean("authenticated")
        } catch (e: Exception) {
            Error(-64, "Ozone authentication failed: ${e.message}")
        }
    }
}
