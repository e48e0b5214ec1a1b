/*
 * Runs the JSON request/reply link to the VM over one WebSocket. send numbers each request, stores
 * a callback under that id and queues the text after the previous send. onText joins fragments
 * into a whole message. A reply with an id goes to its callback, which completes the promise, or
 * fails it if the reply has an error. A message without an id goes to the handler eventMap
 * registered for its method.
 */
package org.jetbrains.wip

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.jetbrains.concurrency.Promise
import org.jetbrains.wip.protocol.WipEventType
import org.jetbrains.wip.protocol.WipRequest
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.ConcurrentHashMap

class WipCommandProcessor(url: String) : WebSocket.Listener {
  private val gson = Gson()
  private var lastId = 0
  private val callbacks = ConcurrentHashMap<Int, (JsonObject) -> Unit>()
  private val handlers = ConcurrentHashMap<String, (JsonElement) -> Unit>()
  private val message = StringBuilder()
  private var sending: CompletableFuture<*> = CompletableFuture.completedFuture(null)
  /**
   * Connects during construction and blocks until the socket is open. This field comes last, so
   * every field onText uses is set before any message can arrive.
   */
  private val socket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI(url), this).join()

  val eventMap = EventMap()

  inner class EventMap {
    fun <T> add(type: WipEventType<T>, handler: (T) -> Unit) {
      // A later add for the same method replaces the earlier handler.
      handlers[type.method] = { handler(gson.fromJson(it, type.dataType)) }
    }
  }

  fun <R> send(request: WipRequest<R>): Promise<R> = Promise<R>().also { promise ->
    synchronized(this) {
      // The lock keeps ids unique and makes queued sends go out in id order.
      callbacks[++lastId] = { reply ->
        val error = reply.getAsJsonObject("error")
        if (error != null) promise.completeExceptionally(RuntimeException(error["message"].asString))
        else promise.complete(request.resultType?.let { gson.fromJson(reply["result"], it) } ?: Unit as R)
      }
      val text = gson.toJson(mapOf("id" to lastId, "method" to request.method, "params" to request))
      // handle drops a failure of the previous send so the chain goes on. Each text is sent only
      // after the one before it completes.
      sending = sending.handle { _, _ -> }.thenCompose { socket.sendText(text, true) }
    }
  }

  override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
    message.append(data)
    if (last) {
      val json = JsonParser.parseString(message.toString()).asJsonObject
      message.setLength(0)
      if (json.has("id")) callbacks.remove(json["id"].asInt)?.invoke(json)
      else handlers[json["method"].asString]?.invoke(json["params"])
    }
    // Asks for the next message; without it no further onText calls come.
    webSocket.request(1)
    return null
  }
}
