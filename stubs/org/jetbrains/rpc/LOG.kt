// Stand-in for the IDE's RPC logger.
package org.jetbrains.rpc

object LOG {
  private val logger = java.util.logging.Logger.getLogger("org.jetbrains.rpc")

  fun assertTrue(value: Boolean) = if (value) Unit else logger.severe("Assertion failed")

  fun warn(message: String) = logger.warning(message)
}
