/*
 * Playback time in nanoseconds and play flag, read across threads.
 */
package ly.img.android.pesdk.backend.model.state

class VideoState {
  @Volatile
  var resultFramePresentationTimeInNano = 0L
  @Volatile
  var isPlaying = false
}
