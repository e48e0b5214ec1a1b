/*
 * Wraps one call frame from a debugger paused event so the IDE can show its location, scopes,
 * `this` and return value, and evaluate expressions in it. The fixed fields come straight from the
 * CallFrameValue. The init block then runs reinit, which stores the scope chain, frame id, script
 * id and the `this` variable. Scopes are built lazily from the stored chain and id, and reinit
 * clears that cache. Evaluation and scope creation read `id` when they run, so they always use the
 * frame id that reinit stored last.
 */
package org.jetbrains.wip

import com.intellij.openapi.util.Comparing
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import org.jetbrains.debugger.CallFrame
import org.jetbrains.debugger.EvaluateContext
import org.jetbrains.debugger.Scope
import org.jetbrains.debugger.ValueModifier
import org.jetbrains.debugger.ValueModifierUtil
import org.jetbrains.debugger.Variable
import org.jetbrains.debugger.values.Value
import org.jetbrains.rpc.LOG
import org.jetbrains.wip.protocol.debugger.CallFrameValue
import org.jetbrains.wip.protocol.debugger.EvaluateOnCallFrame
import org.jetbrains.wip.protocol.debugger.EvaluateOnCallFrameResult
import org.jetbrains.wip.protocol.debugger.LocationValue
import org.jetbrains.wip.protocol.debugger.ScopeValue
import org.jetbrains.wip.protocol.debugger.SetReturnValue

class WipCallFrame(private val valueManager: WipValueManager, cf: CallFrameValue) : CallFrame {
  val canBeRestarted = cf.canBeRestarted

  var functionLocation: LocationValue? = cf.functionLocation

  private val returnValueModifier = object : ValueModifier {
    override fun setValue(variable: Variable, newValue: Value, evaluateContext: EvaluateContext): Promise<*> {
      // The local variable takes the new value only after the SetReturnValue request resolves, so
      // a failed send leaves the shown value unchanged.
      return valueManager.vm.commandProcessor.send(SetReturnValue(createCallArgument(newValue))).then {
        variable.value = newValue
      }
    }

    // The newlines keep a trailing `//` comment in newValue from swallowing the closing
    // parenthesis and brace of the wrapper.
    override fun setValue(variable: Variable, newValue: String, evaluateContext: EvaluateContext) = ValueModifierUtil.setValue(variable, "{\n($newValue\n)\n}", evaluateContext, this)

    override fun evaluateGet(variable: Variable, evaluateContext: EvaluateContext) = ValueModifierUtil.evaluateGet(variable, this, evaluateContext, "this")
  }

  override val evaluateContext: WipEvaluateContextBase<EvaluateOnCallFrameResult> = WipCallFrameEvaluateContext(valueManager)

  override val line = cf.location().lineNumber
  override val column = cf.location().columnNumber
  override val functionName: String? = cf.functionName()

  var id: String = cf.callFrameId()
    private set
  private var thisObject: Variable? = null

  var scriptId: String? = null
    private set
  private var scopesData: List<ScopeValue> = emptyList()
  private var _variableScopes: List<Scope>? = null
  /**
   * The scope list is built on first read and cached until reinit clears it, so it matches the
   * latest scope chain and frame id.
   */
  override val variableScopes: List<Scope>
    get() {
      if (_variableScopes == null) {
        _variableScopes = createScopes(scopesData, id, valueManager).asList()
      }
      return _variableScopes!!
    }

  /**
   * Only frames whose protocol data carries a return value expose it, and only that variable is
   * editable, through returnValueModifier.
   */
  override val returnValue: Variable? = if (cf.returnValue == null) null else valueManager.createVariable("returnValue", cf.returnValue, returnValueModifier)

  override val receiverVariable: Promise<Variable?>
    get() = Promises.resolvedPromise(thisObject)

  /**
   * Frames compare by script and function name only, for example "12#foo", so two lines in the
   * same function count as the same frame.
   */
  override val equalityObject: Any
    get() = "$scriptId#$functionName"

  /**
   * True only when the chain has exactly one scope and that scope is global; an empty chain gives
   * false.
   */
  override val hasOnlyGlobalScope: Boolean
    get() = scopesData.size == 1 && scopesData.first().type() == ScopeValue.Type.GLOBAL

  override val asyncFunctionName: String? = null

  override val isFromAsyncStack: Boolean
    get() = false

  init {
    reinit(cf, valueManager)
  }

  private fun reinit(frameData: CallFrameValue, valueManager: WipValueManager) {
    // On the call from init, both sides come from the same CallFrameValue, so these checks only
    // matter if frame data for a different function or line is passed in.
    LOG.assertTrue(Comparing.strEqual(frameData.functionName(), functionName))
    LOG.assertTrue(line == frameData.location().lineNumber)

    scopesData = frameData.scopeChain()
    _variableScopes = null

    id = frameData.callFrameId()

    scriptId = frameData.location().scriptId()

    val thisObjectData = frameData.getThis
    // Without `this` data, a warning is logged and receiverVariable resolves to null.
    thisObject = if (thisObjectData == null) {
      LOG.warn("Missing local scope")
      null
    }
    else {
      valueManager.createVariable("this", thisObjectData, null)
    }
  }

  override fun toString() = "$scriptId $functionName $line:$column"

  private inner class WipCallFrameEvaluateContext(valueManager: WipValueManager) : WipEvaluateContextBase<EvaluateOnCallFrameResult>(valueManager) {
    /**
     * The request always targets the current frame id, and the awaitPromise flag is not used here.
     */
    override fun createRequest(expression: String, valueManager: WipValueManager, awaitPromise: Boolean) = EvaluateOnCallFrame(id, expression, valueManager.objectGroupId, generatePreview = true)

    override fun getRemoteObjectValue(data: EvaluateOnCallFrameResult) = data.result()

    override fun getWasThrown(data: EvaluateOnCallFrameResult) = data.exceptionDetails != null

    /**
     * Builds a fresh context on the same VM whose values belong to the given object group.
     */
    override fun withValueManager(objectGroup: String) = WipCallFrameEvaluateContext(WipValueManager(valueManager.vm, objectGroup))
  }
}
