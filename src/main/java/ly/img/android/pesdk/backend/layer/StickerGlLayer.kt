/*
 * Draws one sticker as a full-viewport textured quad on the caller's GL thread. The first draw()
 * runs glSetup() and afterGlSetupDone(), which starts refreshSync() on a background thread. That
 * thread decodes the sticker file into a Bitmap and hands it over through the volatile
 * loadedBitmap. A later draw uploads it into glTexture and frees it, and from then on each frame
 * binds the texture to unit 0 and draws the quad.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.opengl.GLES20
import android.opengl.GLUtils

import java.nio.ByteBuffer
import java.nio.ByteOrder

import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.ThreadUtils

open class StickerGlLayer(
  protected val stateHandler: StateHandler, protected val settings: ImageStickerLayerSettings
) {

  open var glTexture: GlTexture = object : GlTexture(GLES20.GL_TEXTURE_2D) {
    override fun isExternalTexture() = false
    override fun onAttach(handle: Int) {}
  }
  @Volatile
  var spriteWidth = 0
  @Volatile
  var spriteHeight = 0
  var isSetupDone = false
  var isCacheLoading = true
  var isInitialTextureRendered = false
  @Volatile
  private var loadedBitmap: Bitmap? = null
  /**
   * Four clip-space x,y corners in triangle-strip order: 8 floats in 32 bytes.
   */
  private val quad = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer()
      .put(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f))

  /**
   * refresh() calls made before this task's thread starts are merged into that one run.
   */
  private val loadTask = object : ThreadUtils.ReplaceThreadRunnable("StickerGlLayer") {
    override fun run() {
      refreshSync()
    }
  }

  open fun refresh() {
    loadTask.invoke()
  }

  open fun refreshSync(): Boolean {
    val bitmap = try {
      settings.stickerConfig.stickerSource.rawStream.use { BitmapFactory.decodeStream(it) }
    } catch (ignored: Exception) {
      null
    } ?: return false
    spriteWidth = bitmap.width
    spriteHeight = bitmap.height
    loadedBitmap = bitmap
    return true
  }

  open fun glSetup() = true

  open fun afterGlSetupDone() {
    refresh()
  }

  open fun onDrawLayer(requested: Requested) {
    loadedBitmap?.let {
      loadedBitmap = null
      glTexture.attach()
      GLUtils.texImage2D(glTexture.textureTarget, 0, it, 0)
      glTexture.textureChanged()
      it.recycle()
      isCacheLoading = false
      isInitialTextureRendered = true
    }
    // Until the first upload nothing is drawn, for example while the file is still decoding.
    if (isInitialTextureRendered) {
      glTexture.bindTexture(requested.textureLocation, 0)
      GLES20.glVertexAttribPointer(requested.positionLocation, 2, GLES20.GL_FLOAT, false, 0, quad.rewind())
      GLES20.glEnableVertexAttribArray(requested.positionLocation)
      GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }
  }

  /** The caller's GL thread calls this for each frame. */
  fun draw(requested: Requested) {
    // glSetup() is retried each frame until it returns true; loading starts once, after that.
    if (!isSetupDone) {
      if (!glSetup()) return
      isSetupDone = true
      afterGlSetupDone()
    }
    onDrawLayer(requested)
  }
}
