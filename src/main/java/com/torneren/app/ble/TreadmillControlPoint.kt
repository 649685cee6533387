/*
 * Serializes treadmill control-point commands and matches each write to its response indication.
 * send holds a mutex, so only one request is pending at a time; it writes the command and waits up
 * to 1.5 s for indication() to complete that request's deferred. Commands left unanswered are
 * recorded by opcode with their send time. indication() resolves either the pending request or a
 * late answer for a recorded opcode, and updates control state. revoke() clears control and fails
 * an unanswered pending request, while canMove and needsNewConnection read this shared state to
 * gate belt commands.
 */
package com.torneren.app.ble

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The clock returns milliseconds; the default derives them from System.nanoTime, so only
 * differences between readings are meaningful.
 */
class TreadmillControlPoint(
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 }
) {
    // answered is set by indication() when the device replies; revoked is set by revoke() when
    // control drops before any reply.
    private class Request(val command: TreadmillCommand) {
        val response = CompletableDeferred<TreadmillCommandResult>()
        var answered = false
        var revoked = false
    }

    private val serial = Mutex()
    private var pending: Request? = null
    // Maps each opcode to the time its command went unanswered; while an entry exists, sending the
    // same opcode again returns BUSY.
    private val unanswered = mutableMapOf<Int, Long>()

    // Set while a sent command has gone without an indication.
    private var uncertain by mutableStateOf(false)

    private var revoked by mutableStateOf(false)

    var hasControl by mutableStateOf(false)
        private set

    // Belt commands are allowed only while control is not revoked and no command is unresolved.
    val canMove: Boolean get() = !revoked && !uncertain

    // True once any unanswered command, other than a control request while control is held,
    // has waited 5 s or more.
    val needsNewConnection: Boolean get() = unanswered.any { (opcode, sentAt) ->
        !(opcode == TreadmillCommand.request.opcode && hasControl) && clock() - sentAt >= 5000L
    }

    suspend fun send(
        command: TreadmillCommand,
        isCurrent: () -> Boolean,
        write: suspend (TreadmillCommand) -> TreadmillWriteResult
    ): TreadmillCommandResult = serial.withLock {
        if (command.movesBelt && !canMove) return TreadmillCommandResult.UNAVAILABLE
        if (unanswered.containsKey(command.opcode)) return TreadmillCommandResult.BUSY
        // Once the write may start, cancelling the caller cannot skip recording an unanswered
        // opcode or clearing pending.
        withContext(NonCancellable) {
            if (!isCurrent()) return@withContext TreadmillCommandResult.CANCELLED
            val request = Request(command)
            pending = request
            try {
                when (write(command)) {
                    TreadmillWriteResult.WRITTEN -> {
                        // If the timeout races with a completing indication, the completed result
                        // is still used rather than reported as NO_RESPONSE.
                        val result = withTimeoutOrNull(1500L) { request.response.await() }
                            ?: if (request.response.isCompleted) request.response.await() else null
                        if (!request.answered) {
                            unanswered[command.opcode] = clock()
                            uncertain = true
                        }
                        // A confirmed stop re-enables belt commands even if other opcodes remain
                        // in unanswered.
                        if (result == TreadmillCommandResult.CONFIRMED && command.stopsBelt) {
                            uncertain = false
                        }
                        result ?: TreadmillCommandResult.NO_RESPONSE
                    }
                    TreadmillWriteResult.BUSY -> TreadmillCommandResult.BUSY
                    TreadmillWriteResult.FAILED -> TreadmillCommandResult.WRITE_FAILED
                }
            } finally {
                pending = null
            }
        }
    }

    // Handles a control point response indication; returns true when the device revoked control.
    fun indication(value: ByteArray): Boolean {
        if (value.size < 3 || FtmsTreadmill.u8(value, 0) != 0x80) return false
        val requested = FtmsTreadmill.u8(value, 1)
        val code = FtmsTreadmill.u8(value, 2)
        // A late answer for a recorded opcode clears its entry and is never routed to the pending
        // request.
        val lateKnown = unanswered.remove(requested) != null
        val current = pending?.takeIf { !lateKnown && it.command.opcode == requested }
        if (!lateKnown && current == null) return false
        current?.answered = true
        // Because answered is already set, revoke() leaves this request's UNAVAILABLE result as it
        // is.
        if (code == 5) {
            current?.response?.complete(TreadmillCommandResult.UNAVAILABLE)
            revoke()
            return true
        }
        // Control counts as granted when a live request was not revoked meanwhile, or when a late
        // answer arrives while control is not revoked.
        val grantedControl = requested == TreadmillCommand.request.opcode &&
            ((current != null && !current.revoked) || (lateKnown && !revoked))
        val acceptedStop = current != null && current.command.stopsBelt && !current.revoked
        if (code == 1 && (grantedControl || acceptedStop)) {
            hasControl = true
            revoked = false
        }
        val result = when {
            code != 1 -> TreadmillCommandResult.REJECTED
            // Example: a stop answered with code 1 while a speed opcode is still unanswered yields
            // NO_RESPONSE, so send keeps uncertain set.
            acceptedStop && unanswered.keys.any { it != TreadmillCommand.request.opcode } ->
                TreadmillCommandResult.NO_RESPONSE
            else -> TreadmillCommandResult.CONFIRMED
        }
        current?.response?.complete(result)
        return false
    }

    // Drops control; a pending request that is still unanswered is told the device is unavailable.
    fun revoke() {
        hasControl = false
        revoked = true
        pending?.let {
            if (!it.answered) {
                it.revoked = true
                it.response.complete(TreadmillCommandResult.UNAVAILABLE)
            }
        }
    }
}
