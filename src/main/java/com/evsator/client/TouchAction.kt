/*
 * Action codes placed first in each encodeTouch payload.
 */
package com.evsator.client

object TouchAction {
    const val DOWN: Byte = 0x00
    const val MOVE: Byte = 0x01
    const val UP: Byte = 0x02
}
