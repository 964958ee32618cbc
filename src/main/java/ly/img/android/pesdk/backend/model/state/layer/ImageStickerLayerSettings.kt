/*
 * Points a sticker layer at a file; rawStream opens a new stream on each read.
 */
package ly.img.android.pesdk.backend.model.state.layer

import java.io.File

import ly.img.android.pesdk.backend.decoder.ImageFileFormat

class ImageStickerLayerSettings(@Volatile var stickerConfig: StickerConfig)

class StickerConfig(file: File) {
  val stickerSource = StickerSource(file)
}

class StickerSource(private val file: File) {
  val rawStream get() = file.inputStream()

  val imageFormat = try {
    // A file starting with the bytes "GIF8" gives GIF; a shorter, missing or unreadable file gives
    // OTHER.
    if (String(rawStream.use { it.readNBytes(4) }) == "GIF8") ImageFileFormat.GIF else ImageFileFormat.OTHER
  } catch (ignored: Exception) {
    ImageFileFormat.OTHER
  }
}
