/*
 * Declares an empty abstract type with no members.
 */
package com.cydara.view;

public abstract class SeldanixView {
}
