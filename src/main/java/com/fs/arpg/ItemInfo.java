package com.fs.arpg;

public final class ItemInfo
{
    int id;
    String name;
    Rect areas[];
}
