/*
 * Stream dimensions and protocol version decoded by decodeServerReady.
 */
package com.evsator.client

data class ServerReady(val width: Int, val height: Int, val protocolVersion: Int)
