/*
 * Makes an unmodifiable four-element set through ArraySets.of, rejecting nulls and duplicates.
 */
package com.syvorio.jigsawgenius;

import java.util.Set;

public abstract class QuadSets
{
    public static Set of( Object o1, Object o2, Object o3, Object o4 )
    {
        return ArraySets.of( new Object[]{ o1, o2, o3, o4 } );
    }
}
