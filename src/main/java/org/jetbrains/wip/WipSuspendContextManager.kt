/*
 * Tracks when a Wip VM pauses and resumes, and sends its stepping, pause and restart commands.
 * Handlers registered in init react to paused events by creating a WipSuspendContext and telling
 * the debug listener, and to resumed events by releasing that context's objects and dismissing it.
 * Outgoing commands use the current context's command processor when a context exists, and fall
 * back to the VM's otherwise. An atomic flag keeps the "paused in debugger" overlay to one show
 * and one clear per pause.
 */
package org.jetbrains.wip

import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.CallFrame
import org.jetbrains.debugger.DebugEventListener
import org.jetbrains.debugger.StepAction
import org.jetbrains.debugger.SuspendContext
import org.jetbrains.debugger.SuspendContextManagerBase
import org.jetbrains.wip.protocol.WipRequest
import org.jetbrains.wip.protocol.debugger.CallFrameValue
import org.jetbrains.wip.protocol.debugger.Mode
import org.jetbrains.wip.protocol.debugger.PausedEventData
import org.jetbrains.wip.protocol.debugger.Pause
import org.jetbrains.wip.protocol.debugger.RestartFrame
import org.jetbrains.wip.protocol.debugger.Resume
import org.jetbrains.wip.protocol.debugger.ResumedEventData
import org.jetbrains.wip.protocol.debugger.StepInto
import org.jetbrains.wip.protocol.debugger.StepOut
import org.jetbrains.wip.protocol.debugger.StepOver
import org.jetbrains.wip.protocol.overlay.SetPausedInDebuggerMessage
import org.jetbrains.wip.protocol.runtime.StackTraceValue
import java.util.concurrent.atomic.AtomicBoolean

open class WipSuspendContextManager(private val vm: WipVm) : SuspendContextManagerBase<WipSuspendContext, WipCallFrame>() {
  /**
   * This flag is true while an overlay message is shown, so it is sent once and cleared once.
   */
  private val hasOverlay = AtomicBoolean()
  internal val evaluateHack = EvaluateHack(vm)

  override val isRestartFrameSupported = true

  init {
    vm.commandProcessor.eventMap.apply {
      add(PausedEventData.TYPE) {
        pausedEventDataReceived(it)
      }

      add(ResumedEventData.TYPE) {
        resumedEventDataReceived()
      }
    }
  }

  protected open fun pausedEventDataReceived(data: PausedEventData) {
    val context = WipSuspendContext(vm, data)
    // The context is stored before the listener is told, so the listener can already see it as the
    // current context.
    setContext(context)
    vm.debugListener.suspended(context)
  }

  private fun resumedEventDataReceived() {
    if (vm !is WipWorkerVm) {
      removeOverlay()
    }

    // The context's objects are released before it is dismissed, while it can still be reached
    // here.
    context?.let { it.valueManager.releaseObjects() }

    dismissContext()
  }

  /**
   * The promise always resolves to false once the RestartFrame request succeeds, and the restart
   * uses STEP_INTO mode.
   */
  override fun restartFrame(callFrame: WipCallFrame, currentContext: WipSuspendContext): Promise<Boolean> {
    return currentContext
      .valueManager
      .commandProcessor
      .send(RestartFrame(callFrame.id, Mode.STEP_INTO))
      .then { false }
  }

  override fun canRestartFrame(callFrame: CallFrame): Boolean {
    // Restart needs a Wip frame, a script the script manager knows, and the protocol's
    // canBeRestarted flag.
    return callFrame is WipCallFrame && vm.scriptManager.getScript(callFrame) != null && callFrame.canBeRestarted
  }

  fun updateStackTrace(callFrames: List<CallFrameValue>, asyncStackTrace: StackTraceValue?) {
    // When no context is set, the new frames are dropped.
    contextRef.get()?.setFrames(callFrames, asyncStackTrace)
  }

  override fun doSuspend(): Promise<Unit> = currentContextCommandProcessor().send(Pause())

  override fun setOverlayMessage(message: String?) {
    // Node and worker VMs never get an overlay. For other VMs, compareAndSet(false, true) sends
    // only the first message; later ones are ignored until removeOverlay resets the flag.
    if (vm !is NodeWipVm && vm !is WipWorkerVm && hasOverlay.compareAndSet(false, true)) {
      vm.commandProcessor.send(SetPausedInDebuggerMessage(message))
    }
  }

  private fun removeOverlay() {
    // Worker VMs pass this check, but their flag is never set, so compareAndSet fails and no
    // request is sent.
    if (vm !is NodeWipVm && hasOverlay.compareAndSet(true, false)) {
      vm.commandProcessor.send(SetPausedInDebuggerMessage(null))
    }
  }

  override fun continueVm(stepAction: StepAction, stepCount: Int): Promise<*> {
    // The current values are marked obsolete before the step command is sent, since resuming
    // invalidates them.
    contextOrFail.valueManager.markObsolete()
    removeOverlay()
    return currentContextCommandProcessor().send(sdkStepToProtocolStep(stepAction))
  }

  override protected val debugListener: DebugEventListener = vm.debugListener

  /**
   * Only CONTINUE, IN, OUT and OVER map to requests; any other action throws.
   */
  private fun sdkStepToProtocolStep(stepAction: StepAction): WipRequest<Unit> {
    return when (stepAction) {
      StepAction.CONTINUE -> Resume()
      StepAction.IN -> StepInto()
      StepAction.OUT -> StepOut()
      StepAction.OVER -> StepOver()
      else -> throw RuntimeException()
    }
  }

  private fun currentContextCommandProcessor(): WipCommandProcessor = contextRef.get()?.valueManager?.commandProcessor ?: vm.commandProcessor

  override fun updateContext(newContext: SuspendContext<*>) {
    // Contexts of other types are ignored, so contextRef only ever holds a WipSuspendContext.
    if (newContext is WipSuspendContext) {
      contextRef.set(newContext)
    }
  }
}
