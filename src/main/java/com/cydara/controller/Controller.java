/*
 * Base for generic controllers, holding a protected item list with initial capacity two for
 * subclasses.
 */
package com.cydara.controller;

import java.util.ArrayList;
import java.util.List;

public class Controller<T> {
    protected List<T> items = new ArrayList<T>(2);

    protected Controller(){
    }
}
