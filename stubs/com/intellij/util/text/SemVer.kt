// Stand-in for the IDE's SemVer.
package com.intellij.util.text

class SemVer(raw: String, major: Int, minor: Int, patch: Int)
