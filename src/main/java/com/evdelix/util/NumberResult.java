/*
 * Package-visible holder for a number, an id and a long when value.
 */
package com.evdelix.util;

public class NumberResult {
    String number;
    String id;
    long when;
}
