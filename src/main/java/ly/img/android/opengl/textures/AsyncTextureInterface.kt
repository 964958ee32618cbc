/*
 * Declares the same two bindTexture overloads that GlTexture provides.
 */
package ly.img.android.opengl.textures

interface AsyncTextureInterface {
  fun bindTexture(textureHandlerIndex: Int): Int
  fun bindTexture(textureHandleLocation: Int, textureHandlerIndex: Int)
}
