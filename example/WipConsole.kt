// The start: does the IDE's part for one VM and reaches each job by a typed command.
// Arguments: the VM's debugger WebSocket URL, and "browser" for a browser page.
import org.jetbrains.debugger.DebugEventListener
import org.jetbrains.debugger.StepAction
import org.jetbrains.debugger.SuspendContext
import org.jetbrains.debugger.frame.CallFrameView
import org.jetbrains.debugger.values.Value
import org.jetbrains.wip.NodeWipVm
import org.jetbrains.wip.WipCallFrame
import org.jetbrains.wip.WipCommandProcessor
import org.jetbrains.wip.WipDropFrameHandler
import org.jetbrains.wip.WipVm

fun show(value: Value?) = value?.valueString?.lines()?.first()

fun main(args: Array<String>) {
  lateinit var vm: WipVm
  val listener = object : DebugEventListener {
    override fun suspended(context: SuspendContext<*>) = context.frames.forEachIndexed { i, frame ->
      val script = vm.scriptManager.getScript(frame as WipCallFrame)?.url
      val returned = frame.returnValue?.let { " returns ${show(it.value)}" } ?: ""
      println("#$i ${frame.functionName?.ifEmpty { "(anonymous)" }} $script:${frame.line + 1}:${frame.column + 1} this=${show(frame.receiverVariable.get()?.value)}$returned scopes=${frame.variableScopes.joinToString { it.type }}")
    }

    override fun resumed() = println("resumed")
  }
  val processor = WipCommandProcessor(args[0])
  vm = if (args.getOrNull(1) == "browser") WipVm(processor, listener) else NodeWipVm(processor, listener)
  val manager = vm.suspendContextManager
  val steps = mapOf("continue" to StepAction.CONTINUE, "in" to StepAction.IN, "over" to StepAction.OVER, "out" to StepAction.OUT)
  val dropFrameHandler = WipDropFrameHandler()
  while (true) {
    val line = readlnOrNull()?.trim() ?: break
    val command = line.substringBefore(' ')
    val argument = line.substringAfter(' ', "")
    try {
      when (command) {
        "pause" -> manager.suspend().get()
        in steps -> manager.continueVm(steps.getValue(command)).get()
        "eval" -> manager.contextOrFail.frames[0].evaluateContext.evaluate(argument).get().let {
          println(if (it.wasThrown) "threw ${show(it.value)}" else show(it.value))
        }
        "return" -> {
          val frame = manager.contextOrFail.frames[0]
          val returnValue = frame.returnValue ?: throw IllegalStateException("The top frame is not at a return")
          returnValue.valueModifier!!.setValue(returnValue, argument, frame.evaluateContext).get()
          println("return value set")
        }
        "restart" -> {
          val view = CallFrameView(manager.contextOrFail.frames[argument.toInt()], vm)
          if (dropFrameHandler.canDrop(view)) dropFrameHandler.drop(view) else println("frame $argument can't be restarted")
        }
        "overlay" -> manager.setOverlayMessage(argument)
        "quit" -> break
        else -> println("unknown command: $line")
      }
    }
    catch (e: Exception) {
      println("error: ${(e.cause ?: e).message}")
    }
  }
}
