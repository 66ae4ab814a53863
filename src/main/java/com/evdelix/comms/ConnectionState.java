package com.evdelix.comms;

import com.evdelix.util.MLog;
import com.evdelix.util.State;

/**
 * Constant values for the state of the server connection.
 */
public class ConnectionState extends State 
  {

  /**
   * Recently connected.
   */
  public final static int SERVER_RECENT          = 2;

  /**
   * Connected.
   */
  public final static int SERVER_CONNECTED       = 1;

  /**
   * Not connected.
   */
  public final static int SERVER_DISCONNECTED    = 0;

  /**
   * Default state. 
   */
  public final static int SERVER_INIT            = -1;

  /**
   * Constructor
   * @param code
   */
  public ConnectionState(int code)
    {
    super(code);
    MLog.info("New ConnectionState "+this);
    }
  
  /**
   * Returns the name of the constant with the given code.
   * @param code the constant code
   * @return the name of the constant for the code
   */
  public static String getCodeName(int code) 
    {
    // Calling this static method initialises the class first, so the static buildMap call below
    // has already run for ConnectionState before the lookup.
    return getCodeName(ConnectionState.class, code);
    }

  static {buildMap(ConnectionState.class);}

  }
