/*
 * GL resource base: release() runs the subclass's onRelease(); glIsOutOfMemory consumes the
 * pending GL error.
 */
package ly.img.android.opengl.canvas

import android.opengl.GLES20

abstract class GlObject {

  fun release() {
    onRelease()
  }

  protected abstract fun onRelease()

  companion object {
    fun glIsOutOfMemory() = GLES20.glGetError() == GLES20.GL_OUT_OF_MEMORY
  }
}
