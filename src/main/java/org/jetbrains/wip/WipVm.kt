/*
 * Sets up a session on one connection. Constructing a WipVm enables the Debugger domain, plus DOM
 * and Overlay unless it is a Node or worker VM, then lets a target that waits for a debugger run.
 * The script manager records each Debugger.scriptParsed event by script id, so a call frame's
 * script can be looked up later.
 */
package org.jetbrains.wip

import org.jetbrains.debugger.DebugEventListener
import org.jetbrains.debugger.Vm
import org.jetbrains.wip.protocol.Enable
import org.jetbrains.wip.protocol.debugger.ScriptParsedEventData
import org.jetbrains.wip.protocol.runtime.RunIfWaitingForDebugger
import java.util.concurrent.ConcurrentHashMap

open class WipVm(val commandProcessor: WipCommandProcessor, val debugListener: DebugEventListener) : Vm {
  val scriptManager = WipScriptManager(commandProcessor)
  override val suspendContextManager = WipSuspendContextManager(this)

  init {
    commandProcessor.send(Enable("Debugger"))
    // A page's paused-in-debugger overlay needs these domains.
    if (this !is NodeWipVm && this !is WipWorkerVm) listOf("DOM", "Overlay").forEach { commandProcessor.send(Enable(it)) }
    // Sends go out in order, so this follows the enables.
    commandProcessor.send(RunIfWaitingForDebugger())
  }
}

class NodeWipVm(commandProcessor: WipCommandProcessor, debugListener: DebugEventListener) : WipVm(commandProcessor, debugListener)

class WipWorkerVm(commandProcessor: WipCommandProcessor, debugListener: DebugEventListener) : WipVm(commandProcessor, debugListener)

class WipScriptManager(commandProcessor: WipCommandProcessor) {
  private val scripts = ConcurrentHashMap<String, ScriptParsedEventData>()

  init {
    commandProcessor.eventMap.add(ScriptParsedEventData.TYPE) { scripts[it.scriptId] = it }
  }

  fun getScript(callFrame: WipCallFrame) = callFrame.scriptId?.let { scripts[it] }
}

class EvaluateHack(vm: WipVm)
