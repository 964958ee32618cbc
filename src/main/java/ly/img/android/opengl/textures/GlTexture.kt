/*
 * Wraps one GL texture name of a fixed target. attach() creates it once, sets the filter and edge
 * clamping, then calls onAttach(). bindTexture() puts it on a texture unit, and release() deletes
 * it and resets the handle to -1, meaning unattached.
 */
package ly.img.android.opengl.textures

import android.opengl.GLES20

import ly.img.android.opengl.canvas.GlObject

abstract class GlTexture(val textureTarget: Int) : GlObject() {

  var textureHandle = -1
    private set
  private var filter = GLES20.GL_LINEAR

  /**
   * Affects only textures attached afterwards, as attach() reads filter once, when it creates the
   * name.
   */
  fun setBehave(filter: Int) {
    this.filter = filter
  }

  fun attach() {
    if (textureHandle != -1) return
    val handles = IntArray(1)
    GLES20.glGenTextures(1, handles, 0)
    textureHandle = handles[0]
    GLES20.glBindTexture(textureTarget, textureHandle)
    GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, filter)
    GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, filter)
    GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
    GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    onAttach(textureHandle)
  }

  fun textureChanged() {
    GLES20.glFlush()
  }

  abstract fun isExternalTexture(): Boolean

  abstract fun onAttach(handle: Int)

  /**
   * Example: index 2 activates GL_TEXTURE2, binds this texture there and returns 2, the value the
   * sampler uniform needs.
   */
  open fun bindTexture(textureHandlerIndex: Int): Int {
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureHandlerIndex)
    GLES20.glBindTexture(textureTarget, textureHandle)
    return textureHandlerIndex
  }

  open fun bindTexture(textureHandleLocation: Int, textureHandlerIndex: Int) {
    GLES20.glUniform1i(textureHandleLocation, bindTexture(textureHandlerIndex))
  }

  override fun onRelease() {
    // A later attach() then creates a fresh name.
    if (textureHandle != -1) GLES20.glDeleteTextures(1, intArrayOf(textureHandle), 0)
    textureHandle = -1
  }
}
