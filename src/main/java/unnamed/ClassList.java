/*
 * Runtime-retained annotation holding an array of classes, readable through reflection.
 */
package unnamed;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME) public @interface ClassList {
    public Class<?>[] classes();
}
