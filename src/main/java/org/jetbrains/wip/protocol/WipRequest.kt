package org.jetbrains.wip.protocol

// Its fields are the params; a null resultType reads the result as Unit.
abstract class WipRequest<R>(@Transient val method: String, @Transient val resultType: Class<R>? = null)

class Enable(domain: String) : WipRequest<Unit>("$domain.enable")

class WipEventType<T>(val method: String, val dataType: Class<T>)
