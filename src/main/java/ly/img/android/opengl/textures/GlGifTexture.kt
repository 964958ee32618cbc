/*
 * Shows a GIF as a 2D OpenGL texture whose frame is picked by time, not by the decoder's own
 * playback. setInputStream swaps in a new decoder and builds a table of frame start times. setTime
 * seeks the decoder to the frame covering a time, and updateTexture uploads that frame on the GL
 * thread. One fair read/write lock guards the decoder and the table during all three.
 */
package ly.img.android.opengl.textures

import android.opengl.GLES20
import android.util.Log

import androidx.annotation.AnyThread

import java.io.InputStream
import java.util.TreeMap
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.withLock

import ly.img.android.opengl.canvas.GlObject
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.utils.ThreadUtils

import pl.droidsonroids.gif.GifOptions
import pl.droidsonroids.gif.GifTexImage2D
import pl.droidsonroids.gif.InputSource

@Suppress("WeakerAccess", "MemberVisibilityCanBePrivate")
open class GlGifTexture : GlTexture(GLES20.GL_TEXTURE_2D), AsyncTextureInterface {

  var textureWidth = 1
  var textureHeight = 1
  protected var gifTexture: GifTexImage2D? = null
  /**
   * Maps each frame's start time to its index. Durations 100, 50, 100 give {0:0, 100:1, 150:2},
   * and completeDuration becomes 250.
   */
  protected val frameList = TreeMap<Long, Int>()
  protected var completeDuration = 0L

  private val readWriteLock = ReentrantReadWriteLock(true)

  @AnyThread
  fun setInputStream(stream: InputStream) {
    val lock = readWriteLock.readLock()
    // A thread that holds read locks cannot take the write lock, so its read holds are dropped
    // here and restored in finally. Under a write hold, none are dropped.
    val unlockCount = if (readWriteLock.writeHoldCount == 0) readWriteLock.readHoldCount else 0
    try {
      repeat(unlockCount) { lock.unlock() }
      readWriteLock.writeLock().withLock {
        val oldTexture = gifTexture
        val newTexture = GifTexImage2D(InputSource.InputStreamSource(stream),
            GifOptions().apply {
              inIsOpaque = false
              inSampleSize = 1
            }
        ).apply {
          // Nearly stops own playback, frames are selected through setTime
          speed = 0.00001f
        }
        completeDuration = 0
        frameList.clear()
        repeat(newTexture.numberOfFrames) {
          frameList[completeDuration] = it
          completeDuration += newTexture.getFrameDuration(it)
        }
        textureWidth = newTexture.width
        textureHeight = newTexture.height
        gifTexture = newTexture
        // The old decoder is recycled only after the new one is published, while the write lock
        // still keeps readers out.
        oldTexture?.recycle()
      }
    } finally {
      repeat(unlockCount) { lock.lock() }
    }
    setTime(0)
  }

  override fun onRelease() {
    super.onRelease()
    readWriteLock.readLock().withLock {
      gifTexture?.recycle()
    }
  }

  override fun isExternalTexture(): Boolean = false

  override fun onAttach(handle: Int) {
  }

  @AnyThread
  fun setTime(time: Long, skipFirstFrame: Boolean = true) {
    readWriteLock.readLock().withLock {
      // The time wraps over the loop, and floorKey finds the frame that started last. With the
      // table above, 370 becomes 120, which falls in frame 1.
      frameList.floorKey(time % completeDuration)?.let { frameTime ->
        frameList[frameTime]?.let { frame ->
          var frameIndex = frame
          // When skipFirstFrame is set, frame 0 is replaced by index 1 passed through butMax with
          // the last index.
          if (skipFirstFrame && frame == 0) frameIndex = 1.butMax(frameList.size - 1)
          try {
            gifTexture?.let { g ->
              if (g.currentFrameIndex != frameIndex)
                g.seekToFrame(frameIndex)
            }
          } catch (e: Exception) {
            e.printStackTrace()
          }
        }
      }
    }
  }

  fun updateTexture(): Boolean {
    readWriteLock.readLock().withLock {
      val textureObj = gifTexture ?: return false
      attach()

      if (textureHandle == -1) {
        Log.e("Texture", "Error loading texture.")
        return false
      }

      // Allows up to 5 rounds of 10 upload tries. After each out-of-memory failure, the render
      // thread, if one exists, is asked to free memory, and each spent round waits 1 ms.
      var needRenderCycles = 5
      while (needRenderCycles-- > 0) {
        var needFreeMemCycles = 10
        while (needFreeMemCycles-- > 0) {
          GLES20.glBindTexture(textureTarget, textureHandle)
          textureObj.glTexImage2D(textureTarget, 0)
          if (!GlObject.glIsOutOfMemory()) {
            textureChanged()
            return true
          }
          ThreadUtils.glRenderIfExists?.freeMemory()
        }
        Thread.sleep(1)
      }
    }
    return false
  }

  override fun bindTexture(textureHandlerIndex: Int): Int {
    return super.bindTexture(textureHandlerIndex)
  }

  override fun bindTexture(textureHandleLocation: Int, textureHandlerIndex: Int) {
    super.bindTexture(textureHandleLocation, textureHandlerIndex)
  }
}
