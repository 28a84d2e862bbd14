/*
 * Declares an abstract class with no members or state.
 */
package com.syvorio.jigsawgenius;

public abstract class EmptyBase {
}
