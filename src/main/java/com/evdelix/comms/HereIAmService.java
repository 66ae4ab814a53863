package com.evdelix.comms;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.evdelix.Settings;
import com.evdelix.WeQ4UActivity;
import com.evdelix.WeQ4UService;
import com.evdelix.activity.CommsActivity;
import com.evdelix.preference.PreferenceHelper;
import com.evdelix.util.MLog;
import com.evdelix.util.SecureConnection;

import java.io.BufferedInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

/**
 * Checks in with the server when the main service is not connected. 
 */
public class HereIAmService extends JobService
  {
  /**
   * Job ID for this service.
   */
  public static final int JOBID = 7; 
  
  /**
   * Whether we're in debug mode or not. In debug mode the connected and
   * timeout checks are skipped.
   */
  public static boolean debug = false;

  /**
   * Static so the static hereIAmStatic can reach the running service; each started job replaces
   * the previous reference.
   */
  static HereIAmService instance = null;
  
  Socket sock = null;
  PrintWriter pw  = null;

  /**
   * Get the time of the last execution of this code. We use it to ensure that we can't run 
   * more than once every 5 seconds - an infinite loop here will be hilariously bad.
   * @param context Context to get the preferences in.
   * @return time of last execution
   */
  public static long getLastExecution(Context context)
    {
    String txt = PreferenceHelper.getPreference(context,"lastHereIAmExecution");
    // "DEFAULT_VALUE" means this has never run; -1 makes the elapsed time huge, so the first start
    // proceeds.
    if("DEFAULT_VALUE".equals(txt))
      {
      return -1;
      }
    else
      {
      return Long.parseLong(txt);
      }
    }

  /**
   * Set the time of the last execution of this code. We use it to ensure that we can't run 
   * more than once every 5 seconds - an infinite loop here will be hilariously bad.
   * @param context Context to get the preferences in.
   * @param value lastExecution time
   */
  public static void setLastExecution(Context context, long value)
    {
    PreferenceHelper.setPreference(context,"lastHereIAmExecution",""+value);
    }
  
  @Override
  public boolean onStartJob(JobParameters params)
    {
    MLog.info("HereIamService started.");

    // A start within 5000 ms of the last returns false, meaning no work is pending for this job.
    long tm = System.currentTimeMillis()-getLastExecution(this);   

    if(tm<5000)
      {
      MLog.info("Started very recently.");
      return false;
      }
    
    // Recorded before the work starts, so overlapping starts inside 5 s are refused.
    setLastExecution(this,System.currentTimeMillis());
    
    if(instance!=null && instance != this)
      {
      MLog.info("Replacing instance "+instance+" with "+this);
      }      
    instance = this;
    
    new JobTask(this).execute(params);
    
    // true tells JobScheduler the work continues on a background thread; JobTask calls jobFinished
    // when it ends.
    return true;
    }

  private static class JobTask extends AsyncTask<JobParameters,Void,JobParameters>
    {
    private final JobService jobService;

    public JobTask(JobService jobService) 
      {
      MLog.info("Job task created");
      this.jobService = jobService;
      }

    @Override
    protected JobParameters doInBackground(JobParameters... jobParams) 
      {
      MLog.info("Do in background start");
      hereIAmStatic();
      MLog.info("Do in background end");
      return jobParams[0];
      }
    
    @Override
    protected void onPostExecute(JobParameters jobParams)
      {
      MLog.info("Job task post execute");
      // false asks JobScheduler not to reschedule this job.
      jobService.jobFinished(jobParams, false);
      }
    }

  @Override
  public boolean onStopJob(JobParameters params)
    {
    MLog.info("HereIamService stopped.");
    return false; // false=don't try again later.
    }
  
  void write(String s)
    {
    try
      {          
      if(pw == null) 
        {
        pw = new PrintWriter(sock.getOutputStream());
        }
      
      MLog.info("Writing "+s);
      // Each message ends with a NUL char, matching the reader's terminator set below. A write
      // failure closes the socket and is not rethrown.
      pw.write(s+(char)0);
      pw.flush();          
      }
    catch (Exception e)
      {
      MLog.error("Exception while writing "+s,e);
      try
        {
        if(sock!=null){sock.close();}
        }
      catch (Exception e2)
        {
        MLog.error("Exception while closing socket ",e2);
        }
      }
    }
  
  public String getPreference(String s)
    {
    return getPreference(this,s);
    }
  
  public void setPreference(String pref,String val)
    {
    setPreference(this,pref,val);
    }

  public static void hereIAmStatic()
    {
    if(instance==null)
      {
      MLog.error("Null instance!");
      return;
      }
    instance.hereIAm();
    }
  
  public void hereIAm()
    {                
    try
      {        
      // Skip the check-in if the main service is connected or was seen within the timeout; debug
      // bypasses both tests.
      if(!debug && WeQ4UService.isConnected())
        {
        MLog.info("WeQ4UService already connected");
        return ;
        }

      String timeoutStr = getPreference("hereIAmTimeout"); // How often to to it (ms).
      if("DEFAULT_VALUE".equals(timeoutStr))
        {
        timeoutStr = ""+Settings.defaultHereIAmTimeout;
        }

      // Timeout is in milliseconds. Non-numeric stored text throws NumberFormatException, which
      // the outer catch logs, so no check-in happens.
      long timeout = Long.parseLong(timeoutStr);
             
      if(!debug && System.currentTimeMillis() -WeQ4UService.getLastSeen(this)<timeout)
        {
        MLog.info("Still within timeout.");
        return;
        }

      MLog.info("Continuing");
      
      pw = null; // We need to reopen the printwriter to the new socket.

      getPreference("myNumber");
                
      int port = WeQ4UActivity.getPort(this);
      String host = WeQ4UActivity.getHost(this);
      MLog.info("Opening connection to "+host+":"+port);        
      
      if(Settings.useSSL)
        {
        sock = SecureConnection.createSocket(this);
        }
      else
        {
        sock = new Socket();
        }
      MLog.info("Sock is "+sock);        

      // A 15 s read timeout stops readLine from blocking forever; a timeout lands in the outer
      // catch.
      sock.setSoTimeout(15000);

      try
        {                        
        SocketAddress sockaddr = new InetSocketAddress(host, port);
        sock.connect(sockaddr,15000);
        }
      catch(UnknownHostException e)
        {
        // A name that cannot be resolved falls back to the stored address, on a fresh socket with
        // a shorter 5 s connect timeout.
        MLog.error("Connect to "+host+" throws UnknownHostException.  Falling back to "+HardcodedIPHelper.getHardCodedIP(this));

        if(Settings.useSSL)
          {
          sock = SecureConnection.createSocket(this);
          }
        else
          {
          sock = new Socket();
          }

        sock.setSoTimeout(15000);
        SocketAddress sockaddr = new InetSocketAddress(HardcodedIPHelper.getHardCodedIP(this), port);
        sock.connect(sockaddr,5000);                                      
        }
      // Whichever address connected is saved as the fallback for later failed lookups.
      HardcodedIPHelper.setHardCodedIP(this,sock.getInetAddress().getHostAddress());          

      MLog.info("Socket connected: "+sock.isConnected());

      GeneralLineReader br = new GeneralLineReader(new InputStreamReader(new BufferedInputStream(sock.getInputStream())));          
      br.setInputTerminator(""+(char)0);
      write(CommsActivity.makeHello(this,"Marco",getPreference("prefsVersion"),null));
      String r = br.readLine();

      MLog.info("Recieved "+r);

      // lastSeen is updated when a reply arrived, and also without one when
      // allowNullResponseToHereIAm is set.
      if(r != null || Settings.allowNullResponseToHereIAm)
        {
        MLog.info("Flagging as connected.");
        WeQ4UService.setLastSeen(this, System.currentTimeMillis());
        }
      else
        {
        MLog.info("Received null.");
        }      
      }
    catch(Exception e)
      {
      MLog.error("Exception while HereIAM: ",e);
      }
    finally
      {
      // Always close the socket, whichever way we leave.
      if(sock!=null)
        {
        try
          {
          sock.close();
          }
        catch(Exception e2)
          {
          MLog.error("Error closing socket: ",e2);                   
          }
        }
      }
    }      

  public String getPreference(Context context, String pref)
    {
    MLog.info("Context is "+context);
    SharedPreferences settings = context.getSharedPreferences("weq4usettings", Context.MODE_PRIVATE);
    if(settings==null){return "DEFAULT_VALUE";}
    // Unset keys come back as "DEFAULT_VALUE", which callers test for.
    return settings.getString(pref,"DEFAULT_VALUE");
    }

  public void setPreference(Context context, String pref,String val)
    {
    MLog.info("Seting pref "+pref+" to "+val);
    SharedPreferences settings = context.getSharedPreferences("weq4usettings", Context.MODE_PRIVATE);                
    SharedPreferences.Editor edit = settings.edit();
    edit.putString(pref,val);
    // commit writes before returning, so a read straight after sees the value.
    edit.commit();
    }
  }
