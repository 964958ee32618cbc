/*
 * Checks AnimatedStickerGlLayer with stickers copied into a temporary folder. GIFs get a
 * GlGifTexture that is sized at once and stepped with VideoState, and static images load on a
 * worker. An unreadable GIF falls back to a static texture, and refresh() picks up a changed
 * stickerConfig. Each layer is drawn once on creation, so its setup and first load start.
 */
package ly.img.android.pesdk.backend.layer

import java.io.File

import ly.img.android.opengl.textures.FrameProbe
import ly.img.android.opengl.textures.GlGifTexture
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.layer.StickerConfig
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnimatedStickerGlLayerTest {

  @get:Rule
  val folder = TemporaryFolder()
  private val stateHandler = StateHandler()
  private val requested = Requested(0, 1)

  /**
   * Copies the resource into a fresh temp file, so a test can delete or replace it.
   */
  private fun sticker(name: String) = StickerConfig(folder.newFile().also { it.writeBytes(javaClass.getResource(name)!!.readBytes()) })

  private fun layer(settings: ImageStickerLayerSettings) = AnimatedStickerGlLayer(stateHandler, settings).apply { draw(requested) }

  private fun layer(name: String) = layer(ImageStickerLayerSettings(sticker(name)))

  private fun await(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    // Polls every 5 ms; check() throws IllegalStateException once 5 seconds pass unmet.
    while (!done()) check(System.currentTimeMillis() < end).also { Thread.sleep(5) }
  }

  @Test
  fun drawsGifFramesInStepWithTheVideo() {
    val layer = layer("/anim.gif")
    assertTrue(layer.glTexture is GlGifTexture)
    assertEquals(4 to 3, layer.spriteWidth to layer.spriteHeight)
    val probe = FrameProbe("/anim.gif")
    // Swaps in a probe so the test can read which frame the layer picked.
    layer.gifTexture = probe
    val video = stateHandler.getStateModel(VideoState::class.java)
    // Negative time is expected to give frame 0 while playing and frame 1 when paused.
    val frames = listOf(150L to true, 250L to true, -5L to true, -5L to false).map { (ms, playing) ->
      video.resultFramePresentationTimeInNano = ms * 1_000_000
      video.isPlaying = playing
      layer.draw(requested)
      probe.frame
    }
    assertEquals(listOf(1, 2, 0, 1), frames)
    assertTrue(probe.textureHandle != -1)
  }

  @Test
  fun staticStickerLoadsOnTheWorker() {
    val layer = layer("/sticker.png")
    assertFalse(layer.glTexture is GlGifTexture)
    await { layer.spriteWidth == 5 && layer.spriteHeight == 7 }
  }

  @Test
  fun unreadableGifFallsBackToStaticSticker() {
    val layer = layer("/anim.gif")
    // Deleting the copy makes the sticker file unreadable for the next load.
    folder.root.listFiles()!!.forEach(File::delete)
    layer.refresh()
    await { layer.glTexture !is GlGifTexture }
    assertFalse(layer.refreshSync())
  }

  @Test
  fun refreshLoadsAnotherGifForEachLayer() {
    val settings = List(2) { ImageStickerLayerSettings(sticker("/anim.gif")) }
    val layers = settings.map(::layer)
    // stickerConfig is volatile, so the loader threads see the new file.
    settings.forEach { it.stickerConfig = sticker("/single.gif") }
    layers.forEach { it.refresh() }
    // Each layer must reach the 2x2 size on its own within 5 seconds.
    layers.forEach { await { it.spriteWidth == 2 && it.spriteHeight == 2 } }
  }
}
