/*
 * Declares an empty abstract class with no members; it cannot be instantiated directly.
 */
package com.syvorio.jigsawgenius;

public abstract class AbstractScreenExtra {
}
