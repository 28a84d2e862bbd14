/*
 * Empty abstract base with no members.
 */
package com.syvorio.jigsawgenius;

public abstract class BaseHelper {}
