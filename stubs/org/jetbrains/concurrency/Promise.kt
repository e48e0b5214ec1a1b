// Stand-in for the IDE's promises, on CompletableFuture.
package org.jetbrains.concurrency

import java.util.concurrent.CompletableFuture

/**
 * Unlike the IDE's Promise, an interface, this extends CompletableFuture.
 */
open class Promise<T> : CompletableFuture<T>() {
  override fun <U> newIncompleteFuture(): CompletableFuture<U> = Promise()

  fun <R> then(handler: (T) -> R) = thenApply(handler) as Promise<R>
}

object Promises {
  fun <T> resolvedPromise(value: T) = Promise<T>().apply { complete(value) }
}
