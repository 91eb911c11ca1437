/*
 * Stateless helpers: a location permission check, clock reads in the Asia/Kolkata zone, a
 * suspending install-referrer read and HMAC-SHA256 signing. getReferrer must run in a coroutine;
 * it suspends until the referrer service answers, and on success it also caches the referrer and
 * both timestamps in the default SharedPreferences. The HMAC helpers differ in output:
 * generateHmac256 gives lowercase hex, createSignature gives uppercase hex of the same digest for
 * the same key and message, and generateHash delegates to Hmac.hmacSha with a salted key.
 */
package com.privitro.multivariate_core.util

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager

import androidx.preference.PreferenceManager

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.privitro.multivariate_core.Logger
import com.privitro.multivariate_core.MultivariateAPI
import com.privitro.multivariate_core.models.DeviceInfo
import kotlinx.coroutines.CompletableDeferred

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.sql.Timestamp
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

object Utilities {

    fun checkLocationPermission(context: Context): Boolean{
        // Returns true only when both fine and coarse location are granted; either one alone gives
        // false.
        return ((context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
    }

    fun getTimeStamp(): String {
        // The date and time are joined by a colon, and the time fields are joined by hyphens.
        return DateTime.now(DateTimeZone.forID("Asia/Kolkata")).toString("yyyy-MM-dd:HH-mm-ss")
    }

    fun getUnix(): Long {
        // DateTime millis count from the epoch, so the zone does not change this value.
        return DateTime.now(DateTimeZone.forID("Asia/Kolkata")).millis
    }

    @SuppressLint("CommitPrefEdits")
    suspend fun getReferrer(context: Context?): String? {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = sharedPreferences.edit()


        val referrerClient = InstallReferrerClient.newBuilder(context).build()
        // res stays null unless the response is OK and the client is ready, so every other
        // response code yields null.
        var res : String ? = null
        // Completed from the service's answer, so the referrer read there is what is returned.
        val answered = CompletableDeferred<String?>()
        referrerClient.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        if (referrerClient.isReady) {

                            // Saving referrer response to SharedPreferences; the service gives
                            // seconds and Timestamp takes milliseconds.
                            editor.putString("referrer", referrerClient.installReferrer.installReferrer)
                            editor.putString("click_ts", Timestamp(referrerClient.installReferrer.referrerClickTimestampSeconds * 1000).toString())
                            editor.putString("install_ts", Timestamp(referrerClient.installReferrer.installBeginTimestampSeconds * 1000).toString())
                            // apply writes the three values asynchronously; the returned referrer
                            // does not wait on the write.
                            editor.apply()

                            res = referrerClient.installReferrer.installReferrer

                            Logger.d("From Util Class $res")
                        }

                    }

                    // Unsupported or unavailable service stores nothing and leaves the result
                    // null.
                    InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {}
                    InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {}
                }
                // The connection is ended on every response, on OK after all three referrer
                // values have been read from it.
                referrerClient.endConnection()
                answered.complete(res)
            }

            override fun onInstallReferrerServiceDisconnected() {}
        })
        return answered.await()
    }

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun generateHmac256(message: String, key: ByteArray?): String {
        val bytes = hmac("HmacSHA256", key, message.toByteArray())
        return bytesToHex(bytes)
    }

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun hmac(algorithm: String?, key: ByteArray?, message: ByteArray?): ByteArray {
        val mac: Mac = Mac.getInstance(algorithm)
        mac.init(SecretKeySpec(key, algorithm))
        return mac.doFinal(message)
    }

    /**
     * Each byte becomes two lowercase hex digits, high nibble first. Masking with 0xFF undoes sign
     * extension: byte -81 becomes 175, 175 ushr 4 = 10 gives 'a' and 175 and 15 = 15 gives 'f', so
     * "af".
     */
    fun bytesToHex(bytes: ByteArray): String {
        val hexArray = "0123456789abcdef".toCharArray()
        val hexChars = CharArray(bytes.size * 2)
        for (j in bytes.indices) {
            val v = bytes[j].toInt() and 0xFF
            hexChars[j * 2] = hexArray[v ushr 4]
            hexChars[j * 2 + 1] = hexArray[v and 0x0F]
        }
        return String(hexChars)
    }

    /**
     * randomValue (the current millis) goes into the key, so the caller sends it beside the hash
     * for the receiver to rebuild the key.
     */
    fun generateHash(json : String,deviceInfo : DeviceInfo,
                     randomValue : String = System.currentTimeMillis().toString()): String{
        val appToken = MultivariateAPI.TOKEN + randomValue
        // The salt is the token plus randomValue, reversed, so it changes on every call:
        // token "ab" at millis "123" gives "321ba".
        val saltKey = appToken.reversed()

        val deviceId = deviceInfo.deviceId
        // A missing package name adds nothing to the signed message.
        val packageName = deviceInfo.packageName?:""
        val apiKey = MultivariateAPI.TOKEN!!

        // The signed message is the JSON, device id, package name and token joined with no
        // separators, keyed by the reversed salt.
        return Hmac.hmacSha(saltKey, json + deviceId + packageName + apiKey, "HmacSHA256")

    }


    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun createSignature(data: String, key: String): String {
        // A SHA-256 MAC is 32 bytes, so the result is 64 uppercase hex characters.
        val hmacSha256 = Mac.getInstance("HmacSHA256")
        hmacSha256.init(SecretKeySpec(key.toByteArray(), "HmacSHA256"))
        val hash = hmacSha256.doFinal(data.toByteArray())
        val result = StringBuilder()
        for (b in hash) {
            // Formatter treats a negative Byte as unsigned for %X, so byte -81 prints as "AF".
            result.append(String.format("%02X", b))
        }

        return result.toString()
    }

}
