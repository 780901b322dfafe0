// Stand-in for the sibling framework's bean helper (outside code, not to be had here): a class by its name and a
// new instance through the public constructor that takes the given arguments (commons-lang3 does the matching).
package kd.data.disf.utils;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.reflect.ConstructorUtils;

public class IDataBeanUtil {
    public static Class<?> getClassByName(String className) {
        try {
            return ClassUtils.getClass(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(className, e);
        }
    }

    public static Object getClassNewInstance(Class<?> cls, Object... args) {
        try {
            return ConstructorUtils.invokeConstructor(cls, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(cls.getName(), e);
        }
    }
}
