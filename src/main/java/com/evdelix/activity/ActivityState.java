/*
 * Defines the integer codes for activity states, registers them with State through buildMap when
 * the class loads, and turns a code into its name through State.
 */
package com.evdelix.activity;

import com.evdelix.util.State;

public class ActivityState extends State {
	public static final int INIT = -1;
	public static final int WAITING = 1;
	public static final int ACTIVE = 2;
	public static final int KEYPAD = 3;

	static {
		buildMap(ActivityState.class);
	}

	public ActivityState(int i) {
		super(i);
	}

	/**
	 * A small manual check: it builds a WAITING state, prints it, then prints the name of ACTIVE.
	 */
	public static void main(String[] ss) {
		ActivityState as = new ActivityState(WAITING);
		as.setState(WAITING);
		System.out.println(as);
		System.out.println(getCodeName(ACTIVE));
	}

	public static String getCodeName(int code) {
		return getCodeName(ActivityState.class, code);
	}
}
