// Working replacement for the syu reflection helper for methods: calls a method by name, usually a hidden
// platform method, on a target object or statically on a class. When the class or method does not exist
// (or the call itself fails) the call returns null instead of throwing, since those methods are missing on
// many builds.
package syu.reflex

import android.util.Log
import java.lang.reflect.Method
import java.lang.reflect.Modifier

class ReflexMethod(private val name: String) {
    private var clazz: Class<*>? = null
    private var target: Any? = null
    private var params: Array<out Any?> = emptyArray()

    /** Class to look the method up in; without it the target's class is used. */
    fun setupClass(clazz: Class<*>) = apply { this.clazz = clazz }

    /** Object the method is called on; not needed for a static method. */
    fun target(target: Any?) = apply { this.target = target }

    fun params(vararg params: Any?) = apply { this.params = params }

    /** The method's return value, or null when there is nothing to call or the call failed. */
    fun call(): Any? {
        val cls = clazz ?: target?.javaClass
        val method = cls?.let { findMethod(it) }
        if (method == null) {
            Log.w(TAG, "no method $name with ${params.size} matching arguments in ${cls?.name}")
            return null
        }
        return try {
            method.isAccessible = true
            method.invoke(if (Modifier.isStatic(method.modifiers)) null else target, *params)
        } catch (e: ReflectiveOperationException) {
            Log.w(TAG, "call of ${method.declaringClass.name}.$name failed", e)
            null
        } catch (e: SecurityException) {
            Log.w(TAG, "call of ${method.declaringClass.name}.$name refused", e)
            null
        }
    }

    /** A method named [name] in [cls] or its superclasses whose parameters accept [params]. */
    private fun findMethod(cls: Class<*>): Method? {
        var c: Class<*>? = cls
        while (c != null) {
            (c.declaredMethods.asSequence() + c.methods.asSequence())
                .firstOrNull { it.name == name && accepts(it.parameterTypes) }
                ?.let { return it }
            c = c.superclass
        }
        return null
    }

    private fun accepts(types: Array<Class<*>>): Boolean =
        types.size == params.size && types.indices.all { i ->
            val arg = params[i]
            if (arg == null) !types[i].isPrimitive else boxed(types[i]).isInstance(arg)
        }

    private fun boxed(type: Class<*>): Class<*> =
        if (type.isPrimitive) type.kotlin.javaObjectType else type

    private companion object {
        const val TAG = "ReflexMethod"
    }
}
