// Stand-ins for the IDE's stack frame and drop-frame handler.
package com.intellij.xdebugger.frame

open class XStackFrame

interface XDropFrameHandler {
  fun canDrop(frame: XStackFrame): Boolean
  fun drop(frame: XStackFrame)
}
