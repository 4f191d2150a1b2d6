// Stand-in for Minecraft's nullness default annotation.
package net.minecraft;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface MethodsReturnNonnullByDefault {
}
