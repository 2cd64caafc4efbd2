/*
 * Declares an empty final class with no fields, methods or constructors of its own.
 */
package cn.seldanix.process_utils;

public final class EmptyMarkerTwo {
}
