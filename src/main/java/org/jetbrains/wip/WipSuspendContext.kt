/*
 * Wraps one Debugger.paused event. All its frames share one value manager for the "pause" object
 * group, and setFrames can later swap the frame list while keeping that manager.
 */
package org.jetbrains.wip

import org.jetbrains.debugger.SuspendContext
import org.jetbrains.wip.protocol.debugger.CallFrameValue
import org.jetbrains.wip.protocol.debugger.PausedEventData
import org.jetbrains.wip.protocol.runtime.StackTraceValue

class WipSuspendContext(vm: WipVm, data: PausedEventData) : SuspendContext<WipCallFrame> {
  val valueManager = WipValueManager(vm, "pause")
  override var frames = emptyList<WipCallFrame>()

  init {
    setFrames(data.callFrames(), data.asyncStackTrace)
  }

  fun setFrames(callFrames: List<CallFrameValue>, asyncStackTrace: StackTraceValue?) {
    frames = callFrames.map { WipCallFrame(valueManager, it) }
  }
}
