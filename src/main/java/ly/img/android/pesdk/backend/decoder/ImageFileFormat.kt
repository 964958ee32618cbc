/*
 * Sticker kinds that StickerSource tells apart: GIF, or anything else.
 */
package ly.img.android.pesdk.backend.decoder

enum class ImageFileFormat {
  GIF,
  OTHER
}
