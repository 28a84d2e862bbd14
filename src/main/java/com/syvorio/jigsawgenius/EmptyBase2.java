package com.syvorio.jigsawgenius;

/**
 * Empty abstract base class.
 */
public abstract class EmptyBase2 {
}
