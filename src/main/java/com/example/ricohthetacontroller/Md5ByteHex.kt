/*
 * Formats a byte as a two-digit lowercase hex string, e.g. 10 gives "0a".
 */
package com.example.ricohthetacontroller

internal val Md5ByteHex: (Byte) -> CharSequence = { "%02x".format(it) }
