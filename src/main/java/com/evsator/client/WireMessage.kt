/*
 * One framed message as returned by readMessage: its type byte and its raw payload.
 */
package com.evsator.client

data class WireMessage(val type: Byte, val payload: ByteArray)
