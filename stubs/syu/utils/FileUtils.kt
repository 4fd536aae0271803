// Working replacement for the syu file helpers: only the existence check the launcher uses.
package syu.utils

import java.io.File

object FileUtils {
    fun exists(path: String): Boolean = File(path).exists()
}
