// Stand-in for the IDE platform's Comparing utility.
package com.intellij.openapi.util

object Comparing {
  fun strEqual(a: String?, b: String?) = a == b
}
