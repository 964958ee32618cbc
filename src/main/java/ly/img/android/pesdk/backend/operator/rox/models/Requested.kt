package ly.img.android.pesdk.backend.operator.rox.models

/** A draw in the caller's GL program: where its vertex position and its texture sampler are. */
class Requested(val positionLocation: Int, val textureLocation: Int)
