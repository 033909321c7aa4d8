/*
 * Type bytes that open every framed message written by writeMessage or read back by readMessage.
 */
package com.evsator.client

object MessageType {
    const val VIDEO_FRAME: Byte = 0x01
    const val TOUCH_EVENT: Byte = 0x02
    const val SERVER_READY: Byte = 0x03
    const val CLIENT_HELLO: Byte = 0x04
    const val PING: Byte = 0x05
    const val PONG: Byte = 0x06
    const val AUTH_FAILED: Byte = 0x07
    const val VERSION_REJECTED: Byte = 0x08
}
