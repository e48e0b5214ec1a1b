/*
 * A null message is left out of the params by Gson.
 */
package org.jetbrains.wip.protocol.overlay

import org.jetbrains.wip.protocol.WipRequest

class SetPausedInDebuggerMessage(val message: String?) : WipRequest<Unit>("Overlay.setPausedInDebuggerMessage")
