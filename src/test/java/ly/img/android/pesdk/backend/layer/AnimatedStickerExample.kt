/*
 * Runnable walk-through, not a check: it drives an AnimatedStickerGlLayer through four video times
 * and play states and prints the sprite size and texture kind after each draw. The loop writes the
 * VideoState instance that the same StateHandler keeps for that class.
 */
package ly.img.android.pesdk.backend.layer

import java.io.File

import ly.img.android.opengl.textures.GlGifTexture
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.layer.StickerConfig
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnimatedStickerExample {
  @Test
  fun run() {
    // A sticker system property picks another file; otherwise the anim.gif resource is used.
    val file = File(System.getProperty("sticker") ?: javaClass.getResource("/anim.gif")!!.path)
    val stateHandler = StateHandler()
    val video = stateHandler.getStateModel(VideoState::class.java)
    val layer = AnimatedStickerGlLayer(stateHandler, ImageStickerLayerSettings(StickerConfig(file)))
    for ((ms, playing) in listOf(0L to false, 150L to true, 450L to true, 450L to false)) {
      // VideoState keeps nanoseconds, so 150 ms becomes 150,000,000.
      video.resultFramePresentationTimeInNano = ms * 1_000_000
      video.isPlaying = playing
      layer.draw(Requested(0, 1))
      // Leaves time for any loading started off this thread before printing.
      Thread.sleep(50)
      println("$ms ms, playing $playing: ${layer.spriteWidth}x${layer.spriteHeight} sprite, ${if (layer.glTexture is GlGifTexture) "GIF" else "static"} texture")
    }
  }
}
