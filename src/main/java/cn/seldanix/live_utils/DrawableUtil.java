/*
 * Declares an empty class with no fields or methods.
 */
package cn.seldanix.live_utils;

public class DrawableUtil {

}
