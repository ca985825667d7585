package com.example.ricohthetacontroller

import android.content.Context
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * The Authorization value that answers a camera's digest challenge (RFC 2617, MD5, qop=auth), with
 * the camera's username and password from the preferences. MainActivity and ForegroundService
 * both sign with it.
 */
fun Context.generateDigestHeader(wwwAuthenticate: String, method: String, uri: String): String {
    val challenge = Regex("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").findAll(wwwAuthenticate)
        .associate { it.groupValues[1] to it.groupValues[2] + it.groupValues[3] }
    val realm = challenge["realm"].orEmpty()
    val nonce = challenge["nonce"].orEmpty()
    val username = cameraPrefs.getString("username", "").orEmpty()
    val password = cameraPrefs.getString("password", "").orEmpty()
    val cnonce = ByteArray(8).also { SecureRandom().nextBytes(it) }.joinToString("", transform = CnonceByteHex)
    val md5 = { s: String -> MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("", transform = Md5ByteHex) }
    val response = md5("${md5("$username:$realm:$password")}:$nonce:00000001:$cnonce:auth:${md5("$method:$uri")}")
    return "Digest username=\"$username\", realm=\"$realm\", nonce=\"$nonce\", uri=\"$uri\", qop=auth, " +
        "nc=00000001, cnonce=\"$cnonce\", response=\"$response\"" +
        (challenge["opaque"]?.let { ", opaque=\"$it\"" } ?: "")
}
