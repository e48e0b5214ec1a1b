/*
 * Debugger-domain shapes for Gson. Event payloads are tied to their method names through
 * WipEventType, and a request's fields become its params. JSON maps to fields by name, so renaming
 * a parameter changes the wire format unless @SerializedName fixes it. Gson fills fields without
 * running the constructor, so a non-null Kotlin type can hold null when the JSON omits it.
 */
package org.jetbrains.wip.protocol.debugger

import com.google.gson.annotations.SerializedName
import org.jetbrains.wip.protocol.WipEventType
import org.jetbrains.wip.protocol.WipRequest
import org.jetbrains.wip.protocol.runtime.CallArgument
import org.jetbrains.wip.protocol.runtime.RemoteObjectValue
import org.jetbrains.wip.protocol.runtime.StackTraceValue

class LocationValue(private val scriptId: String, val lineNumber: Int, val columnNumber: Int) {
  fun scriptId() = scriptId
}

class ScopeValue(private val type: String) {
  enum class Type { GLOBAL, LOCAL, WITH, CLOSURE, CATCH, BLOCK, SCRIPT, EVAL, MODULE, WASM_EXPRESSION_STACK }

  /**
   * "wasm-expression-stack" becomes WASM_EXPRESSION_STACK. An unlisted type throws
   * IllegalArgumentException.
   */
  fun type() = Type.valueOf(type.uppercase().replace('-', '_'))
}

class CallFrameValue(private val callFrameId: String, private val functionName: String, private val location: LocationValue, private val scopeChain: List<ScopeValue>,
  val functionLocation: LocationValue?, @SerializedName("this") val getThis: RemoteObjectValue?, val returnValue: RemoteObjectValue?, val canBeRestarted: Boolean) {
  fun callFrameId() = callFrameId
  fun functionName() = functionName
  fun location() = location
  fun scopeChain() = scopeChain
}

class PausedEventData(private val callFrames: List<CallFrameValue>, val asyncStackTrace: StackTraceValue?) {
  fun callFrames() = callFrames

  companion object { val TYPE = WipEventType("Debugger.paused", PausedEventData::class.java) }
}

/**
 * Has no fields; only the event name matters.
 */
class ResumedEventData {
  companion object { val TYPE = WipEventType("Debugger.resumed", ResumedEventData::class.java) }
}

class ScriptParsedEventData(val scriptId: String) {
  companion object { val TYPE = WipEventType("Debugger.scriptParsed", ScriptParsedEventData::class.java) }
}

class EvaluateOnCallFrameResult(private val result: RemoteObjectValue, val exceptionDetails: Any?) {
  fun result() = result
}

/**
 * objectGroup names the group whose results ReleaseObjectGroup can free later.
 */
class EvaluateOnCallFrame(val callFrameId: String, val expression: String, val objectGroup: String, val generatePreview: Boolean) :
  WipRequest<EvaluateOnCallFrameResult>("Debugger.evaluateOnCallFrame", EvaluateOnCallFrameResult::class.java)

enum class Mode { @SerializedName("StepInto") STEP_INTO }

class RestartFrame(val callFrameId: String, val mode: Mode) : WipRequest<Unit>("Debugger.restartFrame")

class SetReturnValue(val newValue: CallArgument) : WipRequest<Unit>("Debugger.setReturnValue")

class Pause : WipRequest<Unit>("Debugger.pause")

class Resume : WipRequest<Unit>("Debugger.resume")

class StepInto : WipRequest<Unit>("Debugger.stepInto")

class StepOut : WipRequest<Unit>("Debugger.stepOut")

class StepOver : WipRequest<Unit>("Debugger.stepOver")
