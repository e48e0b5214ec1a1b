// Stand-ins for the IDE's script-debugger model.
package org.jetbrains.debugger

import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.values.Value
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicReference

interface CallFrame {
  val evaluateContext: EvaluateContext
  val line: Int
  val column: Int
  val functionName: String?
  val variableScopes: List<Scope>
  val returnValue: Variable?
  val receiverVariable: Promise<Variable?>
  val equalityObject: Any
  val hasOnlyGlobalScope: Boolean
  val asyncFunctionName: String?
  val isFromAsyncStack: Boolean
}

class EvaluateResult(val value: Value, val wasThrown: Boolean)

interface EvaluateContext {
  fun evaluate(expression: String): Promise<EvaluateResult>
  fun withValueManager(objectGroup: String): EvaluateContext
}

/**
 * Takes the type as a String here, while the IDE's Scope takes a Scope.Type enum value.
 */
class Scope(val type: String)

class Variable(val name: String, var value: Value?, val valueModifier: ValueModifier?)

interface ValueModifier {
  fun setValue(variable: Variable, newValue: Value, evaluateContext: EvaluateContext): Promise<*>
  fun setValue(variable: Variable, newValue: String, evaluateContext: EvaluateContext): Promise<*>
  fun evaluateGet(variable: Variable, evaluateContext: EvaluateContext): Promise<*>
}

object ValueModifierUtil {
  fun setValue(variable: Variable, text: String, context: EvaluateContext, modifier: ValueModifier): Promise<*> = context.evaluate(text).thenCompose {
    if (it.wasThrown) CompletableFuture.failedFuture(RuntimeException(it.value.valueString)) else modifier.setValue(variable, it.value, context)
  } as Promise<*>

  fun evaluateGet(variable: Variable, modifier: ValueModifier, context: EvaluateContext, selfName: String) = context.evaluate("$selfName.${variable.name}").then { variable.value = it.value }
}

interface DebugEventListener {
  fun suspended(context: SuspendContext<*>)
  fun resumed()
}

enum class StepAction { CONTINUE, IN, OUT, OVER }

interface SuspendContext<F : CallFrame> { val frames: List<F> }

interface Vm { val suspendContextManager: SuspendContextManagerBase<*, *> }

abstract class SuspendContextManagerBase<T : SuspendContext<F>, F : CallFrame> {
  val contextRef = AtomicReference<T>()
  val context: T? get() = contextRef.get()
  val contextOrFail: T get() = context ?: throw IllegalStateException("Not paused")
  protected abstract val debugListener: DebugEventListener
  abstract val isRestartFrameSupported: Boolean

  fun setContext(newContext: T) = contextRef.set(newContext)

  fun dismissContext() {
    if (contextRef.getAndSet(null) != null) debugListener.resumed()
  }

  fun suspend() = doSuspend()

  protected abstract fun doSuspend(): Promise<*>

  fun restartFrame(callFrame: F) = restartFrame(callFrame, contextOrFail)

  abstract fun restartFrame(callFrame: F, currentContext: T): Promise<Boolean>
  abstract fun canRestartFrame(callFrame: CallFrame): Boolean
  abstract fun setOverlayMessage(message: String?)
  abstract fun continueVm(stepAction: StepAction, stepCount: Int = 1): Promise<*>
  abstract fun updateContext(newContext: SuspendContext<*>)
}
