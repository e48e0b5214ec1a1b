// Stand-in for the IDE's Comparing.
package com.intellij.openapi.util

object Comparing {
  fun strEqual(a: String?, b: String?) = a == b
}
