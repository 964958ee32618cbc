/*
 * Keeps one lazily built instance per state class, made with its no-argument constructor; access
 * is synchronized.
 */
package ly.img.android.pesdk.backend.model.state.manager

class StateHandler {

  private val stateModels = HashMap<Class<*>, Any>()

  @Synchronized
  fun <T : Any> getStateModel(type: Class<T>): T =
      type.cast(stateModels.getOrPut(type) { type.getDeclaredConstructor().newInstance() })
}
