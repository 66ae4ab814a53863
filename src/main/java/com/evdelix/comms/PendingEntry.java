package com.evdelix.comms;

/**
 * A pending message together with its time.
 */
public class PendingEntry 
  {
  /**
   * Time this was pending.
   */
  public long when;

  /**
   * Text of the message.
   */
  public String message;

  /**
   * Constructor.
   * @param when time this was pending
   * @param message text of the message
   */
  public PendingEntry(long when, String message)
    {
    // No checks are made; any time and a null message are stored unchanged.
    this.when = when;
    this.message = message;
    }
  }
