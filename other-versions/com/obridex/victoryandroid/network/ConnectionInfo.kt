/*
 * Pairs a connection state with a connection interface, which default to UNDETERMINED and NONE,
 * and treats two instances as equal exactly when both fields match.
 */
package com.obridex.victoryandroid.network

import androidx.annotation.Keep

import n1.ConnectionInterface
import n1.ConnectionState

@Keep
data class ConnectionInfo(
    val connectionState: ConnectionState = ConnectionState.UNDETERMINED,
    val connectionInterface: ConnectionInterface = ConnectionInterface.NONE
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Null or any other runtime class returns false here, so the cast below cannot fail.
        if (javaClass != other?.javaClass) return false

        other as ConnectionInfo

        if (connectionState != other.connectionState) return false
        return connectionInterface == other.connectionInterface
    }

    override fun hashCode(): Int {
        var result = connectionState.hashCode()
        result = 31 * result + connectionInterface.hashCode()
        return result
    }
}
