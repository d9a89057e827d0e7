package unnamed;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public final class ReflectUtils {

    public static interface ObjectFilter {
        /**
         * Implement to approve or deny a specific object
         *
         * @param obj
         *            object to process
         * @return true to accept the object, false to deny
         */
        boolean accept(Object obj);
    }

    /**
     * Names not starting with "com." are looked up as string resources holding the class name.
     */
    public static String resolveClassName(String unresolvedClassName) {
        String resolvedClassName = unresolvedClassName;
        if (!resolvedClassName.startsWith("com.")) {
            // A missing string resource gives "", which Class.forName then fails on, so loadClass
            // returns null.
            resolvedClassName = ResourceUtils
                    .getStringByName(resolvedClassName);
        }
        return resolvedClassName;
    }

    public static Class<?> loadClass(String unresolvedClassName) {
        String resolvedClassName = resolveClassName(unresolvedClassName);
        Class<?> classInstance = null;
        try {
            classInstance = Class.forName(resolvedClassName);
        } catch (ClassNotFoundException e) {
            // Handled by null instance
        }
        return classInstance;
    }

    public static Constructor<?> getNoArgConstructor(String className) {
        Constructor<?> constructor = null;
        Class<?> clazz = loadClass(className);
        if (clazz != null) {
            try {
                // Only finds public no-arg constructors.
                constructor = clazz.getConstructor((Class[]) null);
            } catch (NoSuchMethodException e) {
                // Handled by null constructor
            }
        }
        return constructor;
    }

    /**
     * Returns null if the class, constructor or instantiation fails.
     */
    public static Object newInstance(String className) {
        Constructor<?> constructor = getNoArgConstructor(className);
        Object instance = null;
        if (constructor != null) {
            try {
                instance = constructor.newInstance((Object[]) null);
            } catch (InstantiationException e) {
                e.printStackTrace();
                instance = null;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                instance = null;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                instance = null;
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                instance = null;
            }
        }
        return instance;
    }

    /**
     * Helper function for matching on a class and filter.
     *
     * @param obj
     *            object to match
     * @param toMatch
     *            Target object to match; may be null
     * @param targetClass
     *            Class type to match
     * @param check
     *            Filter to apply to object
     * @return true if the object can be considered equal, false otherwise
     */
    public static boolean matchesFilter(Object obj, Object toMatch,
                                        Class<?> targetClass, ObjectFilter check) {
        boolean isMatch = false;
        // Identical references match even when both are null or the filter would reject.
        if (obj == toMatch) {
            isMatch = true;
        } else if (toMatch != null && targetClass.isInstance(toMatch)) {
            // Without a filter, a different object never matches.
            if (check != null) {
                isMatch = check.accept(toMatch);
            }
        }
        return isMatch;
    }
}
