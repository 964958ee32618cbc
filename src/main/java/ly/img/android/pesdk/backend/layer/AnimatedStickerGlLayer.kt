/*
 * Draws a GIF sticker from a GlGifTexture and draws any other sticker through StickerGlLayer.
 * glSetup creates the GIF texture after the parent setup, and loadGifTask reloads the stream into
 * it on refresh. onDrawLayer picks the frame from the video's presentation time before the parent
 * draws. isGif, set by checkType from the source format, decides which path each method takes, and
 * it falls back to false when the stream cannot be opened.
 */
package ly.img.android.pesdk.backend.layer

import android.annotation.SuppressLint
import android.opengl.GLES20

import androidx.annotation.AnyThread
import androidx.annotation.Keep
import androidx.annotation.WorkerThread

import ly.img.android.opengl.textures.GlGifTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.decoder.ImageFileFormat
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.ThreadUtils

@Keep
open class AnimatedStickerGlLayer(
  stateHandler: StateHandler, settings: ImageStickerLayerSettings
) : StickerGlLayer(stateHandler, settings) {

  internal var isGif = false
  private val videoState by lazy { this@AnimatedStickerGlLayer.stateHandler.getStateModel(VideoState::class.java) }
  var gifTexture: GlGifTexture? = null
  /**
   * Falls back to the parent texture when the sticker is not a GIF or no GIF texture exists yet.
   */
  override var glTexture: GlTexture
    get() = (if (isGif) gifTexture else null) ?: super.glTexture
    set(value) {
      super.glTexture = value
    }

  @AnyThread
  @SuppressLint("WrongThread")
  override fun refresh() {
    loadGifTask.invoke()
  }

  /**
   * For a GIF, the reload runs on the calling thread and reports true whatever its outcome.
   */
  override fun refreshSync(): Boolean = if (isGif) {
    loadGifTask.run()
    true
  } else
    super.refreshSync()

  private val loadGifTask: ThreadUtils.ReplaceThreadRunnable = object : ThreadUtils.ReplaceThreadRunnable("AnimatedStickerGlLayer${System.identityHashCode(this@AnimatedStickerGlLayer)}") {

    @WorkerThread
    override fun run() {
      checkType()
      if (isGif) {
        if (isSetupDone) {
          val textureLocal = gifTexture
          val gifInputStream = try {
            settings.stickerConfig.stickerSource.rawStream
          } catch (e: Exception) {
            e.printStackTrace()
            null
          }
          // A missing stream or texture turns the layer into a plain sticker and hands the refresh
          // to the parent.
          if (gifInputStream != null && textureLocal != null) {
            textureLocal.setInputStream(gifInputStream)
            spriteWidth = textureLocal.textureWidth
            spriteHeight = textureLocal.textureHeight
          } else {
            isGif = false
            super@AnimatedStickerGlLayer.refresh()
          }
        }
      } else {
        super@AnimatedStickerGlLayer.refresh()
      }
    }
  }

  internal fun checkType() {
    isGif = settings.stickerConfig.stickerSource.imageFormat == ImageFileFormat.GIF
  }

  override fun glSetup(): Boolean {
    val preResult = super.glSetup()
    checkType()

    if (isGif && preResult) {
      val gifInputStream = try {
        settings.stickerConfig.stickerSource.rawStream
      } catch (e: Exception) {
        e.printStackTrace()
        null
      }
      if (gifInputStream != null) {
        val gifTexLocal = GlGifTexture().apply {
          setBehave(GLES20.GL_LINEAR)
          setInputStream(gifInputStream)
        }
        spriteWidth = gifTexLocal.textureWidth
        spriteHeight = gifTexLocal.textureHeight
        gifTexture = gifTexLocal
      } else {
        isGif = false
      }

      // Returns true and clears the loading flags even if the stream could not be opened. In that
      // case isGif is false and the parent texture is used.
      isCacheLoading = false
      isInitialTextureRendered = true

      return true
    }
    return preResult
  }

  override fun afterGlSetupDone() {
    // For a GIF, the stream is loaded a second time, through the synchronous reload.
    if (isGif) refreshSync() else super.afterGlSetupDone()
  }

  override fun onDrawLayer(requested: Requested) {
    if (isGif) {
      val position = videoState.resultFramePresentationTimeInNano.butMin(0)
      // Nanoseconds become milliseconds, so 1_500_000_000 ns selects the frame at 1500 ms of the
      // loop. The first frame is skipped only while the video is not playing.
      gifTexture?.setTime(position / 1_000_000L, !videoState.isPlaying)
      gifTexture?.updateTexture()
    }

    super.onDrawLayer(requested)
  }
}
