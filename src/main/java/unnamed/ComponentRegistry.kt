/*
 * Keeps components in insertion order and returns the first one whose runtime class fits the
 * requested type, or null if none does.
 */
package unnamed

import java.util.ArrayList

class ComponentRegistry {

    private val items: MutableList<Any>

    init {
        items = ArrayList<Any>()
    }

    fun <T : Component<*>> findByType(type: Class<T>): T? {
        for (item in items) {
            if (type.isAssignableFrom(item.javaClass)) {
                return item as T
            }
        }
        return null
    }

    fun add(component: Any) {
        items.add(component)
    }

}
