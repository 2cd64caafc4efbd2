/*
 * Declares no members; an empty class with no state or behaviour.
 */
package com.cydara.model;

public class FileLoader {
}
