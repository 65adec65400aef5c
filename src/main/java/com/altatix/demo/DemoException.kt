/*
 * A runtime error that carries a numeric status alongside its message.
 */
package com.altatix.demo

class DemoException(
    val status: Int,
    override val message: String
) : RuntimeException(message)
