// Stand-in for the IDE's RPC logger, on java.util.logging.
package org.jetbrains.rpc

import java.util.logging.Logger

object LOG {
  private val logger = Logger.getLogger("org.jetbrains.rpc")

  fun assertTrue(value: Boolean) {
    if (!value) logger.severe("Assertion failed")
  }

  fun warn(message: String) = logger.warning(message)
}
