// Stand-in for the IDE's debugger value.
package org.jetbrains.debugger.values

interface Value { val valueString: String? }
