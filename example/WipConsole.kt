// The start: does the IDE's part for one VM. Arguments: its debugger URL, and "browser" for a page.
import org.jetbrains.debugger.*
import org.jetbrains.debugger.frame.CallFrameView
import org.jetbrains.wip.*

fun main(args: Array<String>) {
  // Each pause prints one line per frame, numbered from 0; the restart command takes that number
  // as its argument. The "returns" part is empty when the frame has no return value.
  val listener = object : DebugEventListener {
    override fun suspended(context: SuspendContext<*>) = context.frames.forEachIndexed { i, frame ->
      val returned = frame.returnValue?.let { " returns " + it.value?.valueString } ?: ""
      println("#$i $frame this=${frame.receiverVariable.get()?.value?.valueString}$returned scopes=${frame.variableScopes.map { it.type }}")
    }

    override fun resumed() = println("resumed")
  }
  // Only a second argument of exactly "browser" picks WipVm, which also enables DOM and Overlay.
  // Anything else, or no second argument, gives NodeWipVm.
  val vm = WipCommandProcessor(args[0]).let { if (args.getOrNull(1) == "browser") WipVm(it, listener) else NodeWipVm(it, listener) }
  val manager = vm.suspendContextManager
  while (true) {
    // Splits at the first space, and plus("") makes sure there is a second element. So "pause"
    // gets an empty argument, and "eval a + b" gives "eval" and "a + b". End of input breaks the
    // loop.
    val (command, argument) = (readlnOrNull() ?: break).trim().split(' ', limit = 2).plus("")
    try {
      // Lazy, so commands that need no pause never reach contextOrFail and its "Not paused" error.
      val top by lazy { manager.contextOrFail.frames[0] }
      when (command) {
        "pause" -> manager.suspend().get()
        "continue", "in", "over", "out" -> manager.continueVm(StepAction.valueOf(command.uppercase())).get()
        "eval" -> top.evaluateContext.evaluate(argument).get().let { println((if (it.wasThrown) "threw " else "") + it.value.valueString) }
        "return" -> (top.returnValue ?: error("Not at a return")).let { it.valueModifier!!.setValue(it, argument, top.evaluateContext).get() }
        "restart" -> WipDropFrameHandler().run {
          // A non-numeric argument throws NumberFormatException, which the catch below prints.
          val view = CallFrameView(manager.contextOrFail.frames[argument.toInt()], vm)
          if (canDrop(view)) drop(view) else println("Frame $argument can't be restarted")
        }
        "overlay" -> manager.setOverlayMessage(argument)
        "quit" -> break
        else -> println("Unknown command: $command")
      }
    }
    catch (e: Exception) {
      // A failed promise makes get() throw a wrapper, so the cause's message is printed when there
      // is one.
      println("Error: ${(e.cause ?: e).message}")
    }
  }
}
