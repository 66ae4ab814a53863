package com.evdelix.comms;

import com.evdelix.util.MLog;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads a line of text. A line is considered to be terminated by any one of a
 * line feed ('\n'), a carriage return ('\r'), or a carriage return followed
 * immediately by a linefeed.
 * 
 * <p>
 * In this modified version, you have a  variable to determine when a line is completed, and can perform
 * some special handling to prevent errors if commands get glued together for example
 * 
 * </p>
 * 
 * @see InputStreamReader
 */

public class GeneralLineReader extends Reader
  {
  private static int defaultCharBufferSize = 8192;
  private static int defaultExpectedLineLength = 80;

  private Reader in;
  
  /** the thing which signals the end of a line **/
  private String inputTerminator = "";
  
  /** for speed, we cache out the first character **/
  private char inputTerminatorFirstChar = (char)0;

  /** for speed, we cache how many characters are in the line terminator **/
  int termLength=1;
    
  /** if we use linefeed or carriage return, we are doing some special fanciness we don't do normally **/
  boolean lineInput= true;
  
  /** the input terminator as a char array, for fast comparison */
  private char inputTerminatorAsCharArr[];
  
  /**
   * close() sets in to null, so every public operation after close fails here with IOException.
   */
  void ensureOpen() throws IOException
    {
    if (in == null) throw new IOException("Stream closed");
    }

  private char charBuf[]; // Input buffer

  private int nextChar; // Next character to read

  private int nChars; // Number of characters buffered

  /**
   * INVALIDATED sits below UNMARKED so fill treats both as no mark to keep, while reset can still
   * report which case applies.
   */
  private final int INVALIDATED = -2;
  private final int UNMARKED = -1;

  private int markedChar = UNMARKED; // Position of mark

  private int readAheadLimit = 0; // Valid limit once marked

  /**
   * Set after a line ends in '\r' in line-input mode, so a '\n' arriving next is swallowed as the
   * second half of CRLF.
   */
  private boolean skipLF = false;

  private boolean markedSkipLF = false;

  String getInputTerminator()
    {
    return inputTerminator;
    }

  
  /** sets the thing which will signal the end of a line. If it the default, we do the "lineinput" special **/
  public void setInputTerminator(String terminatorChar)
    {
    MLog.info("Setting terminator to " + terminatorChar);

    this.inputTerminator = terminatorChar;

    // "\n" and "\r\n" both switch to line-input mode, where any '\n' or '\r' ends a line; the
    // stored char array and length are left as they were. The first char becomes '\n', which
    // line-input mode already ends on, so an earlier terminator no longer splits lines.
    if ("\n".equals(terminatorChar) || "\r\n".equals(terminatorChar))
      {
      lineInput=true;
      inputTerminatorFirstChar = '\n';
      }
    else
      {
      lineInput=false;

      if (terminatorChar!=null)
        {
        inputTerminatorAsCharArr = terminatorChar.toCharArray();
        termLength=inputTerminator.length();
        }
      // A null or empty terminator sets the first character to NUL (char 0).
      if (terminatorChar!=null && termLength>0)
        {
        inputTerminatorFirstChar=terminatorChar.charAt(0);      
        }
      else
        {
        inputTerminatorFirstChar = (char)0;
        }
      }
    }

  
  /**
   * Create a buffering character-input stream that uses an input buffer of the
   * specified size.
   * 
   * @param in
   *          A Reader
   * @param sz
   *          Input-buffer size
   * 
   * @exception IllegalArgumentException
   *              If <tt>sz</tt> is <= 0
   */
  GeneralLineReader(Reader in, int sz)
    {
    super(in);
    // The buffer size must be at least 1.
    if (sz <= 0) throw new IllegalArgumentException("Buffer size <= 0");
    this.in = in;
    charBuf = new char[sz];
    nextChar = nChars = 0;
    }

  /**
   * Create a buffering character-input stream that uses a default-sized input
   * buffer
   * 
   * @param in
   *          A Reader
   */
  public GeneralLineReader(Reader in)
    {
    this(in, defaultCharBufferSize);
    }

  /**
   * Fill the input buffer
   */
  private void fill() throws IOException
    {
    // With no live mark the buffer is reused from 0. With one, the chars from markedChar up to
    // nextChar move to the front so reset can return to them. Example: markedChar 8000, nextChar
    // 8192 and limit 500 give delta 192, copied to 0..191, with new input read from 192.
    int dst;
    if (markedChar <= UNMARKED)
      {
      /* No mark */
      dst = 0;
      }
    else
      {
      /* Marked */
      int delta = nextChar - markedChar;
      // Once reading has gone readAheadLimit chars past the mark, the mark is dropped and reset
      // throws "Mark invalid".
      if (delta >= readAheadLimit)
        {
        /* Gone past read-ahead limit: Invalidate mark */
        markedChar = INVALIDATED;
        readAheadLimit = 0;
        dst = 0;
        }
      else
        {
        // The buffer only grows, to exactly readAheadLimit, when the limit exceeds its current
        // size.
        if (readAheadLimit <= charBuf.length)
          {
          /* Shuffle in the current buffer */
          System.arraycopy(charBuf, markedChar, charBuf, 0, delta);
          markedChar = 0;
          dst = delta;
          }
        else
          {
          /* Reallocate buffer to accommodate read-ahead limit */
          char ncb[] = new char[readAheadLimit];
          System.arraycopy(charBuf, markedChar, ncb, 0, delta);
          charBuf = ncb;
          markedChar = 0;
          dst = delta;
          }
        nextChar = nChars = delta;
        }
      }

    int n;
    // Zero-length reads are retried. On end of stream nextChar and nChars are left equal, so
    // callers see nextChar >= nChars as EOF.
    do
      {
      n = in.read(charBuf, dst, charBuf.length - dst);
      } while (n == 0);
    if (n > 0)
      {
      nChars = dst + n;
      nextChar = dst;
      }
    }

  /**
   * Read a single character.
   * 
   * @exception IOException
   *              If an I/O error occurs
   */
  public int read() throws IOException
    {
    synchronized (lock)
      {
      ensureOpen();
      for (;;)
        {
        if (nextChar >= nChars)
          {
          fill();
          if (nextChar >= nChars) return -1;
          }
        // Only in line-input mode is a '\n' directly after '\r' dropped; the loop then moves on to
        // the next character.
        if (lineInput && skipLF)
          {
          skipLF = false;
          if (charBuf[nextChar] == '\n')
            {
            nextChar++;
            continue;
            }
          }
        return charBuf[nextChar++];
        }
      }
    }

  /**
   * Read characters into a portion of an array, reading from the underlying
   * stream at most once if necessary.
   */
  private int read1(char[] cbuf, int off, int len) throws IOException
    {
    if (nextChar >= nChars)
      {
      /*
       * If the requested length is at least as large as the buffer, and if
       * there is no mark/reset activity, and if line feeds are not being skipped,
       * do not bother to copy the characters into the local buffer. In this way
       * buffered streams will cascade harmlessly.
       */
      if (len >= charBuf.length && markedChar <= UNMARKED && !skipLF) { return in.read(cbuf, off, len); }
      fill();
      }
    if (nextChar >= nChars) return -1;
    if (lineInput && skipLF)
      {
      skipLF = false;
      if (charBuf[nextChar] == '\n')
        {
        nextChar++;
        // Dropping the '\n' may have emptied the buffer, so refill once before copying.
        if (nextChar >= nChars) fill();
        if (nextChar >= nChars) return -1;
        }
      }
    int n = Math.min(len, nChars - nextChar);
    System.arraycopy(charBuf, nextChar, cbuf, off, n);
    nextChar += n;
    return n;
    }

  /**
   * Read characters into a portion of an array.
   * 
   * @exception IOException
   *              If an I/O error occurs
   */
  public int read(char cbuf[], int off, int len) throws IOException
    {
    synchronized (lock)
      {
      ensureOpen();
      // The (off + len) < 0 test catches int overflow of the sum.
      if ((off < 0) || (off > cbuf.length) || (len < 0) || ((off + len) > cbuf.length) || ((off + len) < 0)) { throw new IndexOutOfBoundsException(); }
      if (len == 0) return 0;

      int n = read1(cbuf, off, len);
      if (n <= 0) return n;
      // Further chunks are taken only while in.ready() holds, so after the first chunk this never
      // blocks and may return fewer than len chars.
      while ((n < len) && in.ready())
        {
        int n1 = read1(cbuf, off + n, len - n);
        if (n1 <= 0) break;
        n += n1;
        }
      return n;
      }
    }

  /**
   * Read a line of text which is terminated by the input terminator, or, in
   * line input mode, by a line feed or carriage return, or by the end of the
   * stream.
   * 
   * @return A String containing the contents of the line, not including the
   *         terminating character, or null if the end of the stream has
   *         been reached
   * 
   * @exception IOException
   *              If an I/O error occurs
   * 
   * 
   * @see java.io.LineNumberReader#readLine()
   */

  String readLine(boolean ignoreLF) throws IOException
    {
    // If the previous line ended with '\r', a leading '\n' on this line is discarded.
    boolean omitLF = ignoreLF || skipLF;

    synchronized (lock)
      {
      ensureOpen();
      
      StringBuffer s = null;
      boolean inputTerminatorSeenSoFar = false;
      int inputTerminatorOffset = 0;
      
      for (;;)
        {
        if (nextChar >= nChars) 
          fill();
        
        if (nextChar >= nChars)
          { /* EOF */
          // Text gathered before end of stream is returned without a terminator; null only when
          // nothing was gathered.
          if (s != null && s.length() > 0)
            return s.toString();
          else
            return null;
          }
        
        if (lineInput && omitLF && (charBuf[nextChar] == '\n')) 
          {
          nextChar++;
          }

        skipLF = false;
        omitLF = false;

        int i;

        char c = 0;
        // The match state is declared outside this loop, so a terminator split across two buffer
        // fills is still recognised.
        for (i = nextChar; i < nChars; i++)
          {
          c = charBuf[i];
          
          if (lineInput && (c == '\n' || c == '\r'))
            {
            break;
            }
          else if (!inputTerminatorSeenSoFar)
            {
            if (c!=inputTerminatorFirstChar)
              {
              continue;
              }
            else if (termLength==1)
              {
              //we have hit the end of what will soon be a string
              inputTerminatorSeenSoFar = true;
              inputTerminatorOffset=1;
              break;
              }
            else
              {
              inputTerminatorSeenSoFar = true;
              inputTerminatorOffset=1;
              continue;
              }
            }
          else // in the middle of having read some of the term, but not all of it
            {
            if (c!=inputTerminatorAsCharArr[inputTerminatorOffset])
              {
              // no longer possible to have seen it in a row; this char is looked at again, as it
              // may start the terminator
              inputTerminatorSeenSoFar = false;
              i--;
              continue;
              }
            else
              {              
              if (inputTerminatorOffset==termLength-1)
                {
                break;
                }
              inputTerminatorOffset++;
              continue;
              }
            }
          }

        int startChar = nextChar;
        // Example with a NUL terminator: buffer "OK\0" gives startChar 0 and i 2, so "OK" is
        // returned and reading resumes at 3.
        nextChar = i;
        // the scan stopped before the end of the buffer, so a terminator was found
        if (i < nChars)
          { 
          String rettxt;
          if (s == null)
            {
            rettxt = new String(charBuf, startChar, i - startChar);
            } 
          else 
            {
            s.append(charBuf, startChar, i - startChar);
            rettxt = s.toString();
            }
          // The scan stops on the terminator's last char, so the chars before it are dropped too.
          if (!lineInput) rettxt = rettxt.substring(0, rettxt.length() - (termLength - 1));
          
          // Step past the terminating char so the next call starts after it.
          nextChar++;
          
          // skipLF lets the next read drop a '\n' that follows this '\r', even when it only
          // arrives with the next fill.
          if (lineInput && (c == '\r'))
            {
            skipLF = true;
            }
          return rettxt;
          }

        // No terminator in this buffer: keep the partial text and refill.
        if (s == null)
          s = new StringBuffer(defaultExpectedLineLength);
        
        s.append(charBuf, startChar, i - startChar);
        }
      }
    }

  /**
   * Read a line of text. A line is considered to be terminated by any one of a
   * line feed ('\n'), a carriage return ('\r'), or a carriage return followed
   * immediately by a linefeed.
   * 
   * @return A String containing the contents of the line, not including any
   *         line-termination characters, or null if the end of the stream has
   *         been reached
   * 
   * @exception IOException
   *              If an I/O error occurs
   * 
   * @see java.io.LineNumberReader#readLine()
   */
  public String readLine() throws IOException
    {
    return readLine(false);
    }

  /**
   * Skip characters.
   * 
   * @exception IOException
   *              If an I/O error occurs
   */
  public long skip(long n) throws IOException
    {
    if (n < 0L) throw new IllegalArgumentException("skip value is negative");
    synchronized (lock)
      {
      ensureOpen();
      long r = n;
      while (r > 0)
        {
        if (nextChar >= nChars) fill();
        if (nextChar >= nChars) /* EOF */
          break;
        if (lineInput && skipLF)
          {
          skipLF = false;
          if (charBuf[nextChar] == '\n')
            {
            nextChar++;
            }
          }
        long d = nChars - nextChar;
        if (r <= d)
          {
          nextChar += r;
          r = 0;
          break;
          }
        else
          {
          r -= d;
          nextChar = nChars;
          }
        }
      return n - r;
      }
    }

  /**
   * Tell whether this stream is ready to be read. A buffered character stream
   * is ready if the buffer is not empty, or if the underlying character stream
   * is ready.
   * 
   * @exception IOException
   *              If an I/O error occurs
   */
  public boolean ready() throws IOException
    {
    synchronized (lock)
      {
      ensureOpen();

      /*
       * If newline needs to be skipped and the next char to be read is a newline
       * character, then just skip it right away.
       */
      if (skipLF)
        {
        /*
         * Note that in.ready() will return true if and only if the next read on
         * the stream will not block.
         */
        if (nextChar >= nChars && in.ready())
          {
          fill();
          }
        if (nextChar < nChars)
          {
          // Consumes a pending '\n' now, so the ready answer reflects real data.
          if (lineInput && charBuf[nextChar] == '\n') nextChar++;
          skipLF = false;
          }
        }
      return (nextChar < nChars) || in.ready();
      }
    }

  /**
   * Tell whether this stream supports the mark() operation, which it does.
   */
  public boolean markSupported()
    {
    return true;
    }

  /**
   * Mark the present position in the stream. Subsequent calls to reset() will
   * attempt to reposition the stream to this point.
   * 
   * @exception IOException
   *              If an I/O error occurs
   */
  public void mark(int readAheadLimit) throws IOException
    {
    if (readAheadLimit < 0) { throw new IllegalArgumentException("Read-ahead limit < 0"); }
    synchronized (lock)
      {
      ensureOpen();
      this.readAheadLimit = readAheadLimit;
      markedChar = nextChar;
      // The pending-LF flag is saved too, so reset restores the CRLF state along with the
      // position.
      markedSkipLF = skipLF;
      }
    }

  /**
   * Reset the stream to the most recent mark.
   * 
   * @exception IOException
   *              If the stream has never been marked, or if the mark has been
   *              invalidated
   */
  public void reset() throws IOException
    {
    synchronized (lock)
      {
      ensureOpen();
      // A negative markedChar means there is no usable mark.
      if (markedChar < 0) throw new IOException((markedChar == INVALIDATED) ? "Mark invalid" : "Stream not marked");
      nextChar = markedChar;
      skipLF = markedSkipLF;
      }
    }

  /**
   * Close the stream.
   * 
   * @exception IOException
   *              If an I/O error occurs
   */
  public void close() throws IOException
    {
    synchronized (lock)
      {
      // A second close does nothing.
      if (in == null) return;
      in.close();
      in = null;
      charBuf = null;
      }
    }
  }
