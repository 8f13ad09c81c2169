/*
 * Looks up Throwable's addSuppressed and getSuppressed methods by reflection once, at class load,
 * and exposes them as static fields that stay null when no match is found.
 */
package unnamed;

import java.lang.reflect.Method;

public abstract class SuppressedMethods {

    public static final Method addSuppressed;

    public static final Method getSuppressed;

    static {
        Method[] methods = Throwable.class.getMethods();
        Method getSuppressedMethod = null;
        Method addSuppressedMethod = null;
        for (Method candidate : methods) {
            if (KotlinUtils.areEqual(candidate.getName(), "addSuppressed")) {
                Class<?>[] parameterTypes = candidate.getParameterTypes();
                // Only the overload taking a single Throwable counts; any other parameter list
                // yields null here and the search goes on.
                if (KotlinUtils.areEqual(parameterTypes.length == 1 ? parameterTypes[0] : null, Throwable.class)) {
                    addSuppressedMethod = candidate;
                    break;
                }
            }
        }
        addSuppressed = addSuppressedMethod;
        for (Method candidate : methods) {
            if (KotlinUtils.areEqual(candidate.getName(), "getSuppressed")) {
                getSuppressedMethod = candidate;
                break;
            }
        }
        getSuppressed = getSuppressedMethod;
    }
}
