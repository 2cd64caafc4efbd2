/*
 * Declares an empty public class with no fields or methods.
 */
package cn.seldanix;

public class LetvParser 
{
}
