/*
 * Lists two editions, each built with a tier number and a base-edition flag. isKnownName matches a
 * string against the constant names exactly and case-sensitively, so a null or differently cased
 * name gives false.
 */
package com.syvorio.jigsawgenius;

public enum Edition
{
    JigsawGenius(1, true),
    JigsawGeniusPro(1, false),
    ;

    private final int tier;
    private final boolean baseEdition;

    Edition(int tier, boolean baseEdition)
    {
        this.tier = tier;
        this.baseEdition = baseEdition;
    }

    public static boolean isKnownName(String name)
    {
        for (Edition edition : values()) {
            if (edition.name().equals(name)) return true;
        }

        return false;
    }

    public boolean isBaseEdition()
    {
        return baseEdition;
    }
}
