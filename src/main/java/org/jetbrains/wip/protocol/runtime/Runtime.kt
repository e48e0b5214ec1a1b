/*
 * Runtime-domain shapes: a remote value as the VM reports it, and the form that passes one back as
 * a call argument.
 */
package org.jetbrains.wip.protocol.runtime

import org.jetbrains.debugger.values.Value
import org.jetbrains.wip.protocol.WipRequest

class RemoteObjectValue(val type: String, val value: Any?, val unserializableValue: String?, val description: String?, val objectId: String?) : Value {
  /**
   * Shows the first line of description, else the raw value, else the type; an undefined value
   * with neither shows "undefined".
   */
  override val valueString get() = description?.lines()?.first() ?: value?.toString() ?: type
}

class CallArgument(val value: Any?, val unserializableValue: String?, val objectId: String?)

class StackTraceValue

class RunIfWaitingForDebugger : WipRequest<Unit>("Runtime.runIfWaitingForDebugger")

class ReleaseObjectGroup(val objectGroup: String) : WipRequest<Unit>("Runtime.releaseObjectGroup")
