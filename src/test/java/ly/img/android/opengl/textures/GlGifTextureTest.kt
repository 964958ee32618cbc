/*
 * Tests GlGifTexture on GIF test resources through FrameProbe, which exposes the decoded GIF's
 * current frame and frame count. It covers size, frame choice by time with and without skipping,
 * upload, binding and release.
 */
package ly.img.android.opengl.textures

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A GlGifTexture of a test GIF that shows the frame setTime picked. */
class FrameProbe(gif: String) : GlGifTexture() {
  init {
    setInputStream(javaClass.getResourceAsStream(gif)!!)
  }
  val frame get() = gifTexture!!.currentFrameIndex
  val frames get() = gifTexture!!.numberOfFrames
}

@RunWith(RobolectricTestRunner::class)
class GlGifTextureTest {

  @Test
  fun loadsPicksUploadsAndReleasesFrames() {
    // With no input set, updateTexture() is expected to return false.
    assertFalse(GlGifTexture().updateTexture())
    val texture = FrameProbe("/anim.gif")
    assertEquals(4 to 3, texture.textureWidth to texture.textureHeight)
    // Pairs are a time in ms and the skip flag; at the same 450 ms, skipping gives frame 1 instead
    // of 0.
    val frames = listOf(0L to false, 99L to false, 150L to true, 250L to true, 399L to false, 450L to false, 450L to true)
        .map { (time, skip) -> texture.setTime(time, skip); texture.frame }
    assertEquals(listOf(0, 0, 1, 2, 2, 0, 1), frames)
    assertTrue(texture.updateTexture() && texture.textureHandle != -1)
    assertEquals(2, texture.bindTexture(2))
    texture.release()
    // After release the handle is -1 again and the decoded GIF holds no frames.
    assertEquals(-1 to 0, texture.textureHandle to texture.frames)
    assertEquals(0, FrameProbe("/single.gif").apply { setTime(50) }.frame)
  }
}
