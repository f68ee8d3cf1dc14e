/*
 * An empty final class with no fields or methods.
 */
package com.fs.arpg;

public final class Placeholder {
}
