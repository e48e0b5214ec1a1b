/*
 * Holds the state shared by remote values and evaluation during one pause: the connection, the
 * object group for remote objects, and an obsolete flag. WipEvaluateContextBase sends a request
 * built by a subclass and turns the reply into an EvaluateResult, refusing once the manager is
 * obsolete.
 */
package org.jetbrains.wip

import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.EvaluateContext
import org.jetbrains.debugger.EvaluateResult
import org.jetbrains.debugger.Scope
import org.jetbrains.debugger.ValueModifier
import org.jetbrains.debugger.Variable
import org.jetbrains.debugger.values.Value
import org.jetbrains.wip.protocol.WipRequest
import org.jetbrains.wip.protocol.debugger.ScopeValue
import org.jetbrains.wip.protocol.runtime.CallArgument
import org.jetbrains.wip.protocol.runtime.ReleaseObjectGroup
import org.jetbrains.wip.protocol.runtime.RemoteObjectValue

class WipValueManager(val vm: WipVm, val objectGroupId: String) {
  val commandProcessor = vm.commandProcessor

  /**
   * Volatile, so a markObsolete on one thread is seen by evaluate on another.
   */
  @Volatile var isObsolete = false

  fun markObsolete() { isObsolete = true }

  fun createVariable(name: String, value: RemoteObjectValue, modifier: ValueModifier?) = Variable(name, value, modifier)

  /**
   * Asks the VM to free every remote object created under this group.
   */
  fun releaseObjects() = commandProcessor.send(ReleaseObjectGroup(objectGroupId))
}

fun createScopes(scopeChain: List<ScopeValue>, callFrameId: String, valueManager: WipValueManager) =
  scopeChain.map { Scope(it.type().name) }.toTypedArray()

/**
 * Any Value that is not a RemoteObjectValue throws ClassCastException here.
 */
fun createCallArgument(value: Value) = (value as RemoteObjectValue).let { CallArgument(it.value, it.unserializableValue, it.objectId) }

abstract class WipEvaluateContextBase<T>(protected val valueManager: WipValueManager) : EvaluateContext {
  abstract fun createRequest(expression: String, valueManager: WipValueManager, awaitPromise: Boolean): WipRequest<T>

  abstract fun getRemoteObjectValue(data: T): RemoteObjectValue

  abstract fun getWasThrown(data: T): Boolean

  override fun evaluate(expression: String): Promise<EvaluateResult> {
    // Fails by throwing right away rather than through the promise; evaluatesUntilResumed catches
    // it without calling get().
    check(!valueManager.isObsolete) { "The VM has left this pause" }
    return valueManager.commandProcessor.send(createRequest(expression, valueManager, false)).then { EvaluateResult(getRemoteObjectValue(it), getWasThrown(it)) }
  }
}
