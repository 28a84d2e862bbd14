/*
 * Declares an empty abstract class with no members; subclasses inherit only what Object provides.
 */
package com.syvorio.jigsawgenius;

public abstract class AbstractScreenBase {
}
