/*
 * Declares an empty public class with no fields or methods.
 */
package com.soltetix.DB;

public class ModelHelper {

}
