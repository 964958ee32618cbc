/*
 * ReplaceThreadRunnable runs its body on a fresh daemon thread and merges invoke() calls that come
 * before that thread starts.
 */
package ly.img.android.pesdk.utils

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

object ThreadUtils {

  /** Implemented by the library's caller. */
  interface GlRender {
    fun freeMemory()
  }

  @Volatile
  var glRenderIfExists: GlRender? = null

  abstract class ReplaceThreadRunnable(private val name: String) : Runnable {
    private val waiting = AtomicBoolean()

    operator fun invoke() {
      if (waiting.compareAndSet(false, true)) thread(name = name, isDaemon = true) {
        // Cleared before run(), so a call during run() starts another thread instead of being
        // dropped.
        waiting.set(false)
        run()
      }
    }
  }
}
