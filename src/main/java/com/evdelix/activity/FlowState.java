/*
 * Holds the flow states as int constants. It converts between a constant's value and its name
 * through the map that State.buildMap fills in the static block, which runs once when the class is
 * loaded.
 */
package com.evdelix.activity;

import com.evdelix.util.State;
import com.evdelix.util.StateNotFoundException;

/**
 * The call flow states. The names are the server's openrequest statuses.
 */
public class FlowState extends State {
	public static final int VALID = -22;
	public static final int NOTINDB = -21;
	public static final int INVALID = -20;
	public static final int IDLE = -12;
	public static final int AGENTHUNGUP = -10;
	public static final int CHECKING = -6;
	public static final int ENDED = -5;
	public static final int MYNUMBER = -4;
	public static final int RESET = -3;
	public static final int LAUNCHED = -2;
	public static final int INIT = -1;
	public static final int NEW = 0;
	public static final int PENDING = 1;
	public static final int ONOUTBOUND = 2;
	public static final int WAITINGOFFHOLD = 3;
	public static final int AGENTANSWER = 4;
	public static final int CALLERBACK = 5;
	public static final int BRIDGED = 6;
	public static final int BUSY = 7;
	public static final int NOANSWER = 8;
	public static final int CONGESTION = 9;
	public static final int DONE = 11;
	public static final int CANCELLED = 15;

	static {
		buildMap(FlowState.class);
	}

	public FlowState(int i) {
		super(i);
	}

	/**
	 * Turns a missing code into StateNotFoundException, so callers get a name or an exception,
	 * never null.
	 */
	public static String getCodeName(int code) throws StateNotFoundException {
		String name = getCodeName(FlowState.class, code);
		if (name == null) {
			throw new StateNotFoundException();
		}
		return name;
	}

	/**
	 * Same rule the other way: an unknown name throws instead of returning null, and the Integer
	 * is unboxed only after that check.
	 */
	public static int getCodeNumber(String name) throws StateNotFoundException {
		Integer code = getCodeNumber(FlowState.class, name);
		if (code == null) {
			throw new StateNotFoundException();
		}
		return code;
	}
}
