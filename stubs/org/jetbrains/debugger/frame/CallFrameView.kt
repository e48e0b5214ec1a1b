// Stand-in for the IDE's frame view.
package org.jetbrains.debugger.frame

import com.intellij.xdebugger.frame.XStackFrame
import org.jetbrains.debugger.CallFrame
import org.jetbrains.debugger.Vm

class CallFrameView(val callFrame: CallFrame, val vm: Vm?) : XStackFrame()
