/*
 * Calls a public method on an object by name through reflection.
 */
package cn.jpush.android.storage;

import java.lang.reflect.Method;

public final class ReflectUtil {

    private ReflectUtil() {
    }

    /** 以反射调用对象的方法 */
    public static Object invokeMethod(Object target, String name, Class<?>[] types, Object[] args) throws Exception {
        // getMethod finds only public methods, inherited ones included, and needs the exact
        // parameter types; lookup and invocation failures propagate to the caller.
        Method method = target.getClass().getMethod(name, types);
        return method.invoke(target, args);
    }
}
