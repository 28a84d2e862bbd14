/*
 * Builds an unmodifiable set from an array, throwing NullPointerException on any null element and
 * IllegalArgumentException on a repeated one, so each element appears exactly once.
 */
package com.syvorio.jigsawgenius;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public abstract class ArraySets
{
    @SuppressWarnings( "SameParameterValue" )
    public static Set of( Object[] objectArray )
    {
        Set set = new HashSet( objectArray.length );
        for ( Object e : objectArray )
        {
            Objects.requireNonNull( e );
            if ( !set.add( e ) )
            {
                throw new IllegalArgumentException( "duplicate element: " + e );
            }
        }

        return Collections.unmodifiableSet( set );
    }
}
