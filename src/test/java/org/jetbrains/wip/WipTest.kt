/*
 * Runs a real Node process started with --inspect-brk on port 0 and src/test/app.js. The debugger
 * URL comes from the first stderr line, after "on ". Listener events go into a queue, and the
 * helpers wait up to nine seconds for the next one, skipping "resumed" when a pause is expected.
 * Each test checks one command through frame positions, evaluated values or the script's stdout.
 */
package org.jetbrains.wip

import com.google.gson.Gson
import org.jetbrains.debugger.*
import org.jetbrains.debugger.StepAction.*
import org.jetbrains.debugger.frame.CallFrameView
import org.jetbrains.wip.protocol.debugger.CallFrameValue
import org.junit.*
import org.junit.Assert.*
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

class WipTest {
  private val node = ProcessBuilder("node", "--inspect-brk=127.0.0.1:0", "src/test/app.js").start()
  private val events = LinkedBlockingQueue<Any>()
  private val vm = NodeWipVm(WipCommandProcessor(node.errorStream.bufferedReader().readLine().substringAfter("on ")), object : DebugEventListener {
    override fun suspended(context: SuspendContext<*>) = events.put(context)
    override fun resumed() = events.put("resumed")
  })
  private val manager = vm.suspendContextManager

  private fun next() = events.poll(9, SECONDS)
  /**
   * On timeout poll gives null, so the cast throws and the test fails instead of hanging.
   */
  private fun pause(): WipCallFrame = next().let { if (it == "resumed") pause() else (it as SuspendContext<*>).frames[0] as WipCallFrame }
  /**
   * continueVm's promise is not awaited; pause waits for the next paused event instead.
   */
  private fun step(action: StepAction) = manager.continueVm(action).let { pause() }
  /**
   * Steps IN then OVER from the first pause; setsReturnValue and restartsFrame expect this to land
   * on a return.
   */
  private fun atReturn() = pause().let { step(IN); step(OVER) }
  private fun where(frame: WipCallFrame) = "${frame.functionName}:${frame.line}"

  @After fun stop() = node.destroy()

  @Test fun pauseShowsFrames() {
    val frame = pause()
    assertEquals(":4 Object [LOCAL, GLOBAL] false",
      "${where(frame)} ${frame.receiverVariable.get()!!.value!!.valueString} ${frame.variableScopes.map { it.type }} ${frame.hasOnlyGlobalScope}")
  }

  @Test fun steps() {
    pause()
    assertEquals("add:1 :4 :5", listOf(IN, OUT, OVER).joinToString(" ") { where(step(it)) })
  }

  @Test fun resumesAndPausesRunningScript() {
    pause()
    manager.continueVm(CONTINUE)
    assertEquals("resumed", next())
    manager.suspend()
    pause()
  }

  @Test fun evaluatesUntilResumed() {
    val context = pause().evaluateContext
    assertEquals("3", context.evaluate("add(1, 2)").get().value.valueString)
    assertTrue(listOf("1 +", "nope").all { context.evaluate(it).get().wasThrown })
    manager.continueVm(CONTINUE)
    // No get() is needed, since evaluate's check throws before any request is sent.
    assertTrue(runCatching { context.evaluate("1") }.isFailure)
  }

  @Test fun setsReturnValue() {
    val frame = atReturn()
    frame.returnValue!!.let {
      it.valueModifier!!.setValue(it, "40 + 2 // answer", frame.evaluateContext).get()
      manager.continueVm(CONTINUE)
      assertEquals("sum 42", node.inputStream.bufferedReader().readLine())
      // Setting the return value from an object (the receiver) must fail, and the next assertion
      // checks that the value stays "42".
      assertTrue(runCatching { it.valueModifier!!.setValue(it, frame.receiverVariable.get()!!.value!!, frame.evaluateContext).get() }.isFailure)
      assertEquals("42", it.value!!.valueString)
    }
  }

  @Test fun restartsFrame() {
    val view = CallFrameView(atReturn(), vm)
    WipDropFrameHandler().run { assertTrue(canDrop(view)); drop(view) }
    assertEquals("add:1", where(pause()))
  }

  @Test fun updatesStackTrace() {
    pause()
    // The location has no scriptId or columnNumber, so Gson leaves those unset.
    val data = """{"callFrameId":"1","functionName":"f","location":{"lineNumber":7},"scopeChain":[],"this":{"type":"undefined"}}"""
    manager.updateStackTrace(listOf(Gson().fromJson(data, CallFrameValue::class.java)), null)
    assertEquals(listOf("f:7"), manager.contextOrFail.frames.map(::where))
  }
}
