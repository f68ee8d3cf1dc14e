package com.fs.arpg;

/**
 * An id and a name, with the rectangles listed under them.
 */
public final class MinimapEntry
{
    int id;
    String name;
    Rect areas[];
}
