// Stand-in for android-gif-drawable, whose native decoder can't load on the JVM: decodes with javax.imageio.
package pl.droidsonroids.gif

import android.opengl.GLES20

import java.awt.image.BufferedImage
import java.io.InputStream
import java.nio.ByteBuffer
import javax.imageio.ImageIO
import javax.imageio.metadata.IIOMetadata
import javax.imageio.metadata.IIOMetadataNode

class GifOptions {
  var inIsOpaque = false
  var inSampleSize = 1
}

abstract class InputSource(internal val stream: InputStream) {
  class InputStreamSource(stream: InputStream) : InputSource(stream)
}

/** Every frame as RGBA bytes with its duration; frames change only by seekToFrame. */
class GifTexImage2D(source: InputSource, options: GifOptions?) {
  var speed = 1f
  var currentFrameIndex = 0
    private set
  val width: Int
  val height: Int
  private var frames: List<Pair<Int, ByteBuffer>>

  /**
   * options is never read, so inSampleSize never shrinks the decoded size, unlike
   * android-gif-drawable, which subsamples by it.
   */
  init {
    val reader = ImageIO.getImageReadersByFormatName("gif").next()
    source.stream.use {
      reader.input = ImageIO.createImageInputStream(it)
      width = reader.streamMetadata.attribute("LogicalScreenDescriptor", "logicalScreenWidth")
      height = reader.streamMetadata.attribute("LogicalScreenDescriptor", "logicalScreenHeight")
      // Each frame is drawn at its offset over the ones before it.
      val canvas = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
      val graphics = canvas.createGraphics()
      frames = List(reader.getNumImages(true)) { i ->
        val metadata = reader.getImageMetadata(i)
        graphics.drawImage(reader.read(i), metadata.attribute("ImageDescriptor", "imageLeftPosition"),
            metadata.attribute("ImageDescriptor", "imageTopPosition"), null)
        val pixels = ByteBuffer.allocateDirect(width * height * 4)
        canvas.getRGB(0, 0, width, height, null, 0, width).forEach { pixels.putInt(it shl 8 or (it ushr 24)) }
        metadata.attribute("GraphicControlExtension", "delayTime") * 10 to pixels
      }
      graphics.dispose()
      reader.dispose()
    }
  }

  val numberOfFrames get() = frames.size

  fun getFrameDuration(index: Int) = frames[index].first

  /**
   * Only moves the index, as all frames are decoded up front; the library's seekToFrame decodes
   * the frame it seeks to.
   */
  fun seekToFrame(index: Int) {
    currentFrameIndex = index
  }

  fun glTexImage2D(target: Int, level: Int) {
    val pixels = frames.getOrNull(currentFrameIndex)?.second?.rewind() ?: return
    GLES20.glTexImage2D(target, level, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels)
  }

  fun recycle() {
    frames = emptyList()
  }

  // An attribute of the GIF's metadata as a number, 0 where the GIF leaves it out.
  private fun IIOMetadata.attribute(node: String, name: String) =
      (getAsTree(nativeMetadataFormatName) as IIOMetadataNode).getElementsByTagName(node)
          .let { if (it.length == 0) 0 else (it.item(0) as IIOMetadataNode).getAttribute(name).toInt() }
}
