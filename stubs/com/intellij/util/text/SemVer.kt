// Stand-in for the IDE platform's semantic version.
package com.intellij.util.text

class SemVer(val raw: String, val major: Int, val minor: Int, val patch: Int)
