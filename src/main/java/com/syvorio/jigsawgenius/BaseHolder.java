/*
 * An empty abstract class with no fields or methods of its own.
 */
package com.syvorio.jigsawgenius;

public abstract class BaseHolder {
}
