/*
 * Declares an empty final class, which holds no fields or methods.
 */
package com.cyrodex.fia.externals;

public final class Placeholder {
}
