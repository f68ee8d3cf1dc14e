/*
 * Singly linked node pairing a sprite with an integer depth.
 */
package com.fs.arpg;

public final class ListNode {

    int depth;

    Sprite sprite;

    ListNode next;

}
