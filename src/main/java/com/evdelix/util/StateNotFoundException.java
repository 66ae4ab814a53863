/*
 * Checked exception with no members of its own, so only the implicit no-argument constructor
 * exists.
 */
package com.evdelix.util;

public class StateNotFoundException extends Exception 
{
}
