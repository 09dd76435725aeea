package util

import java.io.IOException

/** Corta la operación en curso con una [IOException] que lleva [message]. */
fun fail(message: String): Nothing = throw IOException(message)
