/*
 * Maps the numbers of a class's public static integer constants to their names and back, and gives
 * State objects, each holding one such number, equality and printing based on those maps. buildMap
 * must run for a class before getCodeName, getCodeNumber or toString use it, because they
 * dereference that class's map without a null check. A State equals an Integer with its number or
 * a State of the exact same class with the same number.
 */
package com.evdelix.util;

import java.lang.reflect.Field;
import java.util.HashMap;

public class State 
    {
    public static HashMap<Class, HashMap> codeNamesByClass = new HashMap<Class, HashMap>();
    
    public static HashMap<Class, HashMap> codeNumbersByClass = new HashMap<Class, HashMap>();
    
    /**
     * getFields also returns inherited and instance fields; getInt(null) throws for instance
     * fields and non-integer types, so only static int-compatible fields land in the maps.
     * Example: static final int IDLE = 0 gives 0 to "IDLE" and "IDLE" to 0. If two constants share
     * a number, the later field's name wins.
     */
    public static void buildMap(Class clazz)
        {
        HashMap codeNames = new HashMap();
        HashMap codeNumbers = new HashMap();
        codeNamesByClass.put(clazz, codeNames);
        codeNumbersByClass.put(clazz, codeNumbers);
        Field[] fields = clazz.getFields();
        for (Field field : fields)
            {
            try 
                {
                codeNames.put(field.getInt(null), field.getName());
                codeNumbers.put(field.getName(), field.getInt(null));
                }
            catch (Exception exc)
                {
                //Field is not an int.  Ignore.
                }
            }
        }
    
   
    /**
     * Returns null for a number with no constant.
     */
    public static String getCodeName(Class clazz, int number)
        {
        return (String)codeNamesByClass.get(clazz).get(number);
        }
    
    
    /**
     * Returns null for an unknown name.
     */
    public static Integer getCodeNumber(Class clazz, String name)
    	{
    	return (Integer)codeNumbersByClass.get(clazz).get(name);
    	}

    int state;
    
    public int getState()
        {
        return state;
        }
    
    public void setState(int newState)
        {
        state = newState;
        }
    
	@Override
	public boolean equals(Object other)
		{
		if (other == null)
			{
			return false;
			}
		MLog.info("Comparing " + this + " with " + other + " " + other.getClass());
		if (other instanceof Integer)
			{
	        MLog.info("Other is integer. Our state is " + getState());
			// Integer.equals returns false for a State, so this match holds in one direction only.
			return getState() == ((Integer)other).intValue();
			}
		else if (other instanceof State)
			{
			// Exact class check: a subclass with the same number is not equal.
			if (other.getClass().equals(getClass())) 
				{
				return (getState() == ((State)other).getState());
				}
			else 
				{
				return false;
				}
			}
		else
			{
			return false;
			}
		}
	
	/**
	 * The state number, as equals compares it, and as an equal Integer hashes.
	 */
	@Override
	public int hashCode()
		{
		return getState();
		}
	
	@Override
    public String toString()
        {
        // Looks up the runtime class, so buildMap must have been called for that exact subclass.
        return getCodeName(getClass(), state);
	    }
	
	
    public State(int state)
        {
        super();
        this.state = state;
        }
    }
