/*
 * Wraps a Class so that two wrappers are equal and hash alike exactly when they hold the same
 * class, and prints it noting that Kotlin reflection is not available.
 */
package unnamed;

public final class ClassWrapper implements ReflectionKey {

    public final Class jClass;

    public ClassWrapper(Class cls) {
        this.jClass = cls;
    }

    @Override
    public final boolean equals(Object obj) {
        return (obj instanceof ClassWrapper) && this.jClass.equals(((ClassWrapper) obj).jClass);
    }

    @Override
    public final int hashCode() {
        return this.jClass.hashCode();
    }

    @Override
    public final String toString() {
        return this.jClass.toString() + " (Kotlin reflection is not available)";
    }
}
