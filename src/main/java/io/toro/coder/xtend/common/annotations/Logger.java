package io.toro.coder.xtend.common.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a class that holds a static slf4j {@code logger} field for itself.
 */
@Target(ElementType.TYPE)
public @interface Logger {
}
