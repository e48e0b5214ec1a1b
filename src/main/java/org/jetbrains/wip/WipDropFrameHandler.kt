/*
 * Lets the IDE drop, that is restart, a stack frame. A drop is allowed only for frames whose VM
 * uses a WipSuspendContextManager that supports restarting and accepts the frame. drop itself
 * hands the frame to restartFrame.
 */
package org.jetbrains.wip

import com.intellij.util.text.SemVer
import com.intellij.xdebugger.frame.XDropFrameHandler
import com.intellij.xdebugger.frame.XStackFrame
import org.jetbrains.debugger.frame.CallFrameView

class WipDropFrameHandler : XDropFrameHandler {
  companion object {
    val MINIMUM_SUPPORTED_VERSION = SemVer("19.0.0", 19, 0, 0)
  }

  override fun canDrop(frame: XStackFrame): Boolean {
    val stackFrame = frame as? CallFrameView ?: return false
    val suspendContextManager = stackFrame.vm?.suspendContextManager as? WipSuspendContextManager ?: return false
    if (!suspendContextManager.isRestartFrameSupported) {
      return false
    }

    return suspendContextManager.canRestartFrame(stackFrame.callFrame)
  }

  override fun drop(frame: XStackFrame) {
    val stackFrame = frame as? CallFrameView ?: return
    val suspendContextManager = stackFrame.vm?.suspendContextManager as? WipSuspendContextManager ?: return
    // Frames that are not WipCallFrame are ignored here, which matches canRestartFrame rejecting
    // them in canDrop.
    val callFrame = stackFrame.callFrame as? WipCallFrame ?: return
    suspendContextManager.restartFrame(callFrame)
  }
}
