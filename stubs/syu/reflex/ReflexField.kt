// Working replacement for the syu reflection helper for fields: reads and writes a (usually private) field
// declared in a class or one of its superclasses. A missing field reads as null and is not written.
package syu.reflex

import android.util.Log
import java.lang.reflect.Field

class ReflexField(private val clazz: Class<*>, private val name: String) {
    private val field: Field? by lazy {
        var c: Class<*>? = clazz
        while (c != null) {
            try {
                return@lazy c.getDeclaredField(name).apply { isAccessible = true }
            } catch (e: NoSuchFieldException) {
                c = c.superclass
            }
        }
        Log.w("ReflexField", "no field $name in ${clazz.name}")
        null
    }

    fun getFieldValue(target: Any?): Any? = field?.get(target)

    fun setField(target: Any?, value: Any?) {
        field?.set(target, value)
    }
}
