/*
 * Keeps one long-lived socket link to a server, reads NUL-terminated XML messages from it on a
 * worker thread, and turns each message into preference writes, flow-state changes, notifications,
 * placed phone calls or forwards to bound activity clients. Clients talk to it through a
 * Messenger: IncomingHandler registers them, and sendMessageToActivity fans results back to every
 * registered Messenger. Outgoing text goes through send, which runs realSend on an AsyncTask,
 * while safeSend and directWrite park messages in a shared static pending queue until the link is
 * up and Hello has gone out. The link's life is tracked by runningState: openComms starts the
 * reader thread, clean tears the socket down and may schedule a reconnect, and PingChecker forces
 * clean when no Ping arrives for 15 seconds.
 */
package com.evdelix;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.evdelix.activity.AlertActivity;
import com.evdelix.activity.CommsActivity;
import com.evdelix.activity.FeedbackLauncherActivity;
import com.evdelix.activity.FeedbackRequest;
import com.evdelix.activity.FlowState;
import com.evdelix.activity.GoogleAdvertisingActivity;
import com.evdelix.comms.GeneralLineReader;
import com.evdelix.comms.HardcodedIPHelper;
import com.evdelix.comms.PendingEntry;
import com.evdelix.preference.PreferenceChecker;
import com.evdelix.preference.PreferenceHelper;
import com.evdelix.preference.PreferenceSetter;
import com.evdelix.ui.Toaster;
import com.evdelix.util.AdHelper;
import com.evdelix.util.MLog;
import com.evdelix.util.PermissionHelper;
import com.evdelix.util.SecureConnection;
import com.evdelix.util.SoundManager;
import com.evdelix.util.StateNotFoundException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * The link state (sock, connecting, sentHello, the pending queue) is static and so shared by every
 * object of this class, while instance points at the newest one; openComms proceeds only on that
 * newest object.
 */
@SuppressLint("MissingPermission")
public class WeQ4UService extends GoogleService implements Runnable, PreferenceSetter {

    /**
     * Set in the constructor and in onCreate, and cleared in onDestroy; while it is null,
     * directWrite only queues and never sends.
     */
    public static WeQ4UService instance;

    /**
     * Values of connecting: it is reset to INIT on create, at the start of each connection attempt
     * and in clean, and set to CONNECTED only after the socket connects; both getConnectedOrNull
     * and realSend require CONNECTED.
     */
    static final int INIT = 0;
    static final int CONNECTED = 5;

    /**
     * Values of runningState, written only through setRunning: openComms refuses to start a reader
     * thread while the state is LAUNCHED or RUNNING, and waits briefly while it is ENDING;
     * setRunning stops the service on FINISHED unless relaunch is on.
     */
    static final int THREAD_LAUNCHED = 1;
    static final int THREAD_RUNNING = 2;
    static final int THREAD_ENDING = 3;
    static final int THREAD_FINISHED = 4;
    static final int THREAD_DONE = 5;

    /**
     * Created once, on the first start that is not from boot, with sounds 1, 2 and 3 registered;
     * the methods that play sounds assume it is already set.
     */
    static SoundManager sm;

    static int connecting = INIT;
    static long lastConnection;
    /**
     * Stamped just before each network check in runInner, with -1 meaning no attempt yet; the next
     * attempt uses it to choose a 1 s or a 100 ms pause and to decide whether to show a Retrying
     * status.
     */
    static long lastConnectionAttempt = -1;

    boolean channelCreated = false;

    /**
     * Bound to the looper of the thread that constructs the service, so the delayed check in
     * makeReturnCall runs on that thread.
     */
    Handler mHandler = new Handler();

    /**
     * The one wake lock shared by acquireWakeLock, releaseWakeLock and wakeUp; each of them
     * releases or replaces the lock stored here.
     */
    PowerManager.WakeLock wl = null;

    /**
     * Time in ms when makeCall last queued a call, or -1; isCallQueued treats any value within the
     * last 5 seconds as still queued, and the phone going idle resets it to -1.
     */
    public static long callQueued = -1;

    /**
     * Command to the service to register a client, receiving callbacks
     * from the service.  The Message's replyTo field must be a Messenger of
     * the client where callbacks should be sent.
     */
    public static final int MSG_REGISTER_CLIENT = 0;

    /**
     * Command to the service to unregister a client, ot stop receiving callbacks
     * from the service.  The Message's replyTo field must be a Messenger of
     * the client as previously given with MSG_REGISTER_CLIENT.
     */
    public static final int MSG_UNREGISTER_CLIENT = 1;

    /**
     * Command to service to announce what type of message is contained.
     */
    public static final int MSG_OTHER = 2;

    /**
     * Command to service to show an informational message
     */
    public static final int MSG_INFO = 3;

    /**
     * This notification from the Service is to tell the Activity about the server status.
     */
    public static final int MSG_SERVER = 4;

    /**
     * Notification from the Service that a server read is ready
     */
    public static final int MSG_READ = 5;

    /**
     * Command to the service to write something to the server
     */
    public static final int MSG_WRITE = 6;


    /**
     * Command to the service about a phone state that has changed.
     */
    public static final int MSG_CALL_STATE = 7;


    /**
     * Carries a string both ways: clients send start or stop, and the service answers clients with
     * connected or disconnected.
     */
    public static final int MSG_COMMS = 8;

    /**
     * This notification from the Service is to tell the Activity about the server status.
     * (Compared to MSG_SERVER, this message gets the preference from the service's settings
     * before displaying it.)
     */
    public static final int MSG_INFO_PREF = 9;

    /**
     * Set when the server sends Bye and cleared by the next openComms that gets past its checks;
     * while it is set, onServerDisconnect does not tell clients that the link dropped.
     */
    public static boolean fromBye = false;

    /**
     * Target we publish for clients to send messages to IncomingHandler.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * t is the reader thread. sock is static and volatile because the reader, sender and ping
     * threads all read it. pw is created lazily by realSend and dropped in clean, so each new
     * socket gets its own writer.
     */
    Thread t;
    static volatile Socket sock;
    PrintWriter pw;

    /**
     * Set to 3 when a hostport preference arrives; each runInner that finds it nonzero skips the
     * startup waits and counts it down by one, so the next three connection attempts after a host
     * change start at once and the fourth waits as usual.
     */
    static int fromHostPort = 0;

    /**
     * One factory serves every parse, and a new DocumentBuilder is made for each message, because
     * a single builder may not be used from several threads at once.
     */
    static DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

    /**
     * overrideWait is set by PingChecker during a call so that the relaunch started by clean
     * reconnects with no wait; openComms clears it. pingRunning is true while a PingChecker loop
     * runs and is cleared on Bye, on destroy and when a Bye is written, which ends that loop
     * within 5 seconds.
     */
    boolean overrideWait = false;
    boolean pingRunning = false;
    HereIAm hereIAm = null;


    /**
     * Every construction takes over instance, so openComms called on any older object stops at its
     * instance check.
     */
    public WeQ4UService() {
        MLog.info("NEW SERVICE INSTANCE CREATED ");
        instance = this;
        hereIAm = new HereIAm();
    }

    public boolean isRelaunchOnDisconnect() {

        // Stored as the string true or false; a missing key reads back as DEFAULT_VALUE and
        // therefore counts as false.
        if ("true".equals(getPreference("relaunchOnDisconnect"))) return true;
        else return false;

    }

    public void setRelaunchOnDisconnect(boolean relaunchOnDisconnect) {
        setPreference("relaunchOnDisconnect", "" + relaunchOnDisconnect);
    }


    /**
     * Only the IDLE state acts: it clears callQueued so that makeCall can run again, and if a call
     * was being placed it ends that and moves the flow to -12, unless the flow is already in one
     * of the listed states.
     */
    private void handleCallStateChanged(int state) {

        try {

            MLog.info("Call state changed to " + state);

            switch (state) {

                case TelephonyManager.CALL_STATE_RINGING:

                    MLog.info("RINGING");

                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:

                    MLog.info("OFFHOOK");

                    break;

                case TelephonyManager.CALL_STATE_IDLE:

                    callQueued = -1;

                    MLog.info("IDLE");
                    MLog.info("Current model state is  " + WeQ4UModel.report(getBaseContext()));

                    if (makingCall) {

                        makingCall = false;

                        int s = WeQ4UModel.getFlowState(this);

                        // Example: the phone goes idle while the flow is 5, so the flow becomes
                        // -12; the phone goes idle in flow 4, so the flow stays 4.
                        if (! (s == -10 ||
                                s == 3 ||
                                s == 4 ||
                                s == 7 ||
                                s == 8 ||
                                s == 9
                        )) {

                            WeQ4UModel.setFlowState(-12);

                        }

                    }
                    break;

            }

        } catch (Exception e) {

            MLog.error("Error handling phone state message " + state, e);

        }
    }

    /**
     * Every message first retries the phone listener set-up, because permission may have been
     * granted since the last attempt; a failure there is logged and the message is still handled.
     */
    class IncomingHandler extends Handler { // Handler of incoming messages from clients.

        @Override
        public void handleMessage(Message msg) {

            try {
                setUpPhoneListener();

            } catch (Exception e) {

                MLog.error("Could not set up phone listener", e);

            }

            // This changes the priority of whichever thread runs the handler, and the lowered
            // priority stays in place after the message is handled.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            switch (msg.what) {

                case MSG_REGISTER_CLIENT:

                    MLog.info("Registering client " + msg.replyTo);
                    // The replyTo Messenger is kept until the client unregisters or until a send
                    // to it fails.
                    mClients.add(msg.replyTo);

                    try {

                        // A new client at once receives a generated service state="present"
                        // element as MSG_READ, and also connected if the link is already up, so it
                        // does not have to wait for the next server event.
                        DocumentBuilder builder = factory.newDocumentBuilder();

                        Reader reader = new StringReader("<service state=\"present\" />");

                        org.w3c.dom.Document dom = builder.parse(new InputSource(reader));

                        Element e = dom.getDocumentElement();

                        sendMessageToActivity(MSG_READ, e);

                        if (isConnected()) {

                            sendMessageToActivity(MSG_COMMS, "connected");

                        }

                    } catch (Exception ior) {

                        MLog.error("Error messaging new client", ior);

                    }
                    break;

                case MSG_UNREGISTER_CLIENT:

                    MLog.info("Unregistering client " + msg.replyTo);

                    mClients.remove(msg.replyTo);

                    int flowState = WeQ4UModel.getFlowState(WeQ4UService.this);

                    // The link is closed with Bye only when the last client has left, the link is
                    // up, and the flow is in none of the listed states; relaunch is turned off
                    // first so that the following clean does not reconnect.
                    if (mClients.size() == 0 && isConnected() &&
                            flowState != 0
                            && flowState != 1
                            && flowState != -2
                            && flowState != 2
                            && flowState != 3
                            && flowState != 4
                            && flowState != 5
                            && flowState != 6) {

                        MLog.info("No active clients left - disconnecting.");

                        setRelaunchOnDisconnect(false);

                        send(CommsActivity.makeMessage("Bye"));

                    }
                    break;

                case MSG_OTHER:

                    MLog.info("Other message: " + msg.obj);

                    break;

                case MSG_WRITE:

                    MLog.info("Write request received: " + msg.obj);

                    // The text is written at once if the link is up and Hello has gone out;
                    // otherwise it is queued for up to 10 seconds.
                    safeSend("" + msg.obj);
                    break;

                case MSG_COMMS:

                    MLog.info("Comms request received: " + msg.obj);

                    // start sends reopen over a live link or else begins a new connection; stop
                    // sends Bye, which also stops the ping loop through realSend.
                    if ("start".equals("" + msg.obj)) {

                        if (isConnected()) {

                            send(CommsActivity.makeMessage("reopen"));

                        } else {

                            openComms();

                        }

                    } else if ("stop".equals("" + msg.obj)) {

                        send(CommsActivity.makeMessage("Bye"));

                    }
                    // falls through

                default:

                    super.handleMessage(msg);

            }
        }
    }

    /**
     * Target we publish for clients to send messages to IncomingHandler.
     * When binding to the service, we return an interface to our messenger
     * for sending messages to the service.
     */

    @Override
    public IBinder onBind(Intent intent) {
        MLog.info("Bound with " + intent);
        return mMessenger.getBinder();
    }

    /**
     * List of Activity clients to tell about incoming messages
     */
    final List<Messenger> mClients = Collections.synchronizedList(new ArrayList<Messenger>());

    /**
     * Send data to any clients.
     */
    private void sendMessageToActivity(int what, Object msgData) {

        // Held for the whole walk, so a client added or removed on another thread waits for it.
        synchronized (mClients) {
            // Walks backwards so that removing a client whose process is gone, after a
            // RemoteException, does not skip the next client in the list.
            for (int i = mClients.size() - 1; i >= 0; i--) {

                try {

                    // Each client gets its own Message, since a Message that has been sent cannot
                    // be handed to a second send.
                    Message msg = Message.obtain(null, what, msgData);

                    mClients.get(i).send(msg);

                } catch (RemoteException e) {

                    mClients.remove(i);
                }
            }
        }
    }

    /**
     * True only on Android O or later, and only when the always-foreground setting is on or
     * CommsActivity is paused; this is the same condition that conditionalStartForeground applies.
     */
    public static boolean shouldStartForeground() {
        if (!Settings.serviceAlwaysForeground && ! CommsActivity.paused) return false;
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Must agree with conditionalStartForeground, because a service started through
     * startForegroundService has to call startForeground soon afterwards; onCreate and
     * onStartCommand do this under the same condition.
     */
    public static void startServiceWithCheck(Context ctx, Class clazz) {

        MLog.info("Request to start service " + CommsActivity.paused);
        if (shouldStartForeground()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                ctx.startForegroundService(new Intent(ctx, clazz));

                startedForeground = true;
            }
        } else {
            startedForeground = false;
            ctx.startService(new Intent(ctx, clazz));
        }

    }

    /**
     * Records which start path was used last; doNotification only logs it.
     */
    static boolean startedForeground = false;

    /**
     * Creates a minimum-importance, silent channel without a badge and puts the service in the
     * foreground with notification ID 5001. Creating a channel that already exists only updates
     * it, so this can run from both onCreate and every onStartCommand.
     */
    private void conditionalStartForeground() {

        if (! Settings.serviceAlwaysForeground) {
            if (!CommsActivity.paused) return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        String notificationChannelId = "WeQ4U";

        NotificationChannel chan = ApiModelHelper.newNotificationChannel(notificationChannelId, "WeQ4U", NotificationManager.IMPORTANCE_MIN);
        chan.setDescription("WeQ4U");
        chan.setSound(null, null);
        chan.setShowBadge(false);
        NotificationManager manager = (NotificationManager) ApiModelHelper.getSystemService(this, NotificationManager.class);
        manager.createNotificationChannel(chan);

        MLog.info("Created while paused.");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        builder.setOngoing(false)
                .setContentTitle("WeQ4U")
                .setContentText("WeQ4U Active")
                .setChannelId(notificationChannelId).setSmallIcon(R.drawable.justq);

        Notification notification = builder.build();

        // A refused foreground start is logged rather than thrown, so onStartCommand carries on
        // and still opens the link.
        try {
            startForeground(5001, notification);
        } catch (Exception e) {
            MLog.error("Could not start notification in foreground", e);
        }

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        MLog.info("Started with " + intent + " " + flags + " " + startId);

        conditionalStartForeground();

        // A null intent means the system restarted the sticky service; it then does nothing more
        // unless relaunch-on-disconnect is set.
        if (intent == null) {

            MLog.info("WeQ4UService started with null intent " + isRelaunchOnDisconnect());

            if (!isRelaunchOnDisconnect()) return START_STICKY;

        }

         boolean fromBoot = false;

        // A start that carries FROM_BOOT in the weq4uStartType extra skips the phone listener, the
        // sounds and the connection, but still checks preferences and schedules HereIAm.
        if (intent != null && intent.getExtras() != null) {
            if ("FROM_BOOT".equals(intent.getExtras().get("weq4uStartType"))) {
                fromBoot = true;
                MLog.info("Service started from boot - not opening comms.");
            }
        }

        PreferenceChecker checker = new PreferenceChecker(this);

        checker.checkPreferences(this);

        if (! fromBoot) {

            setUpPhoneListener();

            if (sm == null) {
                sm = new SoundManager();

                sm.initSounds(getBaseContext());

                sm.addSound(1, R.raw.success);

                sm.addSound(2, R.raw.failure);

                sm.addSound(3, R.raw.bell);
            }

            openComms();
        }

        // Runs on every start, whether from boot or not.
        hereIAm.scheduleHereIAm(this);

        return START_STICKY; // run until explicitly stopped.
    }

    /**
     * True if any Wi-Fi or mobile network reports connected; other network types are ignored. Any
     * exception counts as connected, so a failed check still lets the connection attempt go ahead
     * and fail on its own.
     */
    private boolean haveNetworkConnection() {

        try {

            boolean haveConnectedWifi = false;

            boolean haveConnectedMobile = false;

            ConnectivityManager cm =

                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo[] netInfo = cm.getAllNetworkInfo();
            for (NetworkInfo ni : netInfo) {

                MLog.info("Network Info: " + ni.getTypeName() + " " + ni);

                if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                    if (ni.isConnected())
                        haveConnectedWifi = true;

                if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                    if (ni.isConnected())
                        haveConnectedMobile = true;
            }

            return haveConnectedWifi || haveConnectedMobile;

        } catch (Exception e) {

            MLog.info("Exception checking network " + e.getMessage());

            return true;

        }

    }

    /**
     * Resets the shared static link state, since static fields outlive a destroyed service when
     * the system recreates it in the same process.
     */
    public void onCreate() {

        MLog.info("Service Created");

        super.onCreate();

        sentHello = false;

        connecting = INIT;

        sock = null;

        instance = this;

        conditionalStartForeground();

    }

    /**
     * clean runs first. The phone listener is then removed with the same API that registered it,
     * chosen by the listener's class rather than by the current SDK level.
     */
    public void onDestroy() {

        MLog.info("Service Destroyed");

        clean();

        MLog.info("Setting pingRunning to false");
        pingRunning = false;

        if (phoneListener != null) {

            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            if (phoneListener instanceof ActivityPhoneListener) {

                tm.listen((ActivityPhoneListener) phoneListener, PhoneStateListener.LISTEN_NONE);

            } else {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                    tm.unregisterTelephonyCallback((TelephonyPhoneListener) phoneListener);

                }
            }
        }

        instance = null;
        super.onDestroy();

    }

    public static boolean isConnected() {

        return getConnectedOrNull() != null;

    }

    /**
     * Returns the socket only if it is set, open, marked CONNECTED and connected. The field is
     * copied to a local first because other threads can null it between the checks, and any
     * exception reads as not connected.
     */
    public static Socket getConnectedOrNull() {

        try {

            Socket s = sock;

            if (s == null) return null;

            if (s.isClosed()) return null;

            if (connecting != CONNECTED) return null;

            boolean connected = s.isConnected();

            if (!connected) return null;

            return s;

        } catch (Exception e) {

            MLog.info("Exception determining socket connection");

            return null;

        }

    }

    /**
     * Stamps last-seen and last-connected with the current time and tells every client that the
     * link is connected.
     */
    private void onServerConnect() {
        setLastSeen(this, System.currentTimeMillis());

        WeQ4UModel.setLastConnected(this, System.currentTimeMillis());

        sendMessageToActivity(MSG_COMMS, "connected");
    }

    /**
     * Matches running services by class name and checks their foreground flag; here it feeds only
     * the log line in doNotification.
     */
    public static boolean isServiceRunningInForeground(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                if (service.foreground) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Incremented on every notification posted from Android Q on, so each alert is posted with its
     * own foreground notification ID.
     */
    static int nextNotificationID = 1000;


    /**
     * From Q on, builds a high-priority, call-category notification on the given channel, with a
     * full-screen intent that opens WeQ4UActivity. Earlier versions build a plain notification
     * that opens WeQ4UActivity when tapped, setting the channel ID and the small icon only when a
     * channel is given.
     */
    private Notification makeNotification(String title, String text, String channel, int type) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            Intent notificationIntent = new Intent(this, WeQ4UActivity.class);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channel);

           builder.setSmallIcon(R.drawable.justq)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setFullScreenIntent(pendingIntent, true);


            builder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(text));


            MLog.info("Setting notification sound");
            return builder.build();

        } else {

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            int icon = R.drawable.ic_launcher;
            long when = System.currentTimeMillis();

            Notification notification = new Notification(icon, title, when);

            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            Context context = getApplicationContext();

            CharSequence contentTitle = title;
            CharSequence contentText = text;
            Intent notificationIntent = new Intent(this, WeQ4UActivity.class);

            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

            builder.setAutoCancel(false);
            builder.setTicker(contentText);
            builder.setContentTitle(contentTitle);
            builder.setContentText(contentText);
            builder.setContentIntent(contentIntent);
            builder.setOngoing(false);


            if (channel != null) {

                builder.setChannelId(channel);
                builder.setSmallIcon(R.drawable.justq);

            } else {

                builder.setOngoing(false);
                builder.setSmallIcon(R.drawable.ic_launcher);

            }


            return builder.getNotification();

        }
    }

    public void doNotification(String title, String text) {

        // Short form that passes type 0.
        doNotification(title, text, 0);

    }

    public void makeNotificationChannel() {

        MLog.info("Making notification channel.");

        // Its ID and name both match the channel ID that doNotification passes to
        // makeNotification. It is high importance but silent, since callers play their own sounds
        // through SoundManager.
        NotificationChannel notificationChannel = ApiModelHelper.newNotificationChannel("WeQ4U Priority Alerts", "WeQ4U Priority Alerts", NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setSound(null, null);
        notificationChannel.setDescription("Vital alerts to reconnect you to an agent when the agent has answered.");
        notificationChannel.setShowBadge(true);
        NotificationManager manager = (NotificationManager) ApiModelHelper.getSystemService(this, NotificationManager.class);
        manager.createNotificationChannel(notificationChannel);
    }

    /**
     * Returns quietly without notification permission. From Q on, the alert is posted through
     * startForeground with a fresh ID and so becomes the service's foreground notification. On O
     * to P it is posted with notify under the fixed ID 11, so each alert replaces the last; before
     * O it uses ID 11 with no channel.
     */
    public void doNotification(String title, String text, int type) {

        if (! PermissionHelper.hasNotificationPermission(getBaseContext())) {
            MLog.info("Does not have notification permission");
            return;
        }

        MLog.info("Doing Notification " + startedForeground + " " + isServiceRunningInForeground(this, WeQ4UService.class));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            makeNotificationChannel();

            Notification n = makeNotification(title, text, "WeQ4U Priority Alerts", 0);
            MLog.info("Notification is " + n);
            startForeground(nextNotificationID++, n);


        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            makeNotificationChannel();

            Notification n = makeNotification(title, text, "WeQ4U Priority Alerts", type);

            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.notify(11, n);

        } else {

            Notification n = makeNotification(title, text, null, type);

            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.notify(11, n);

        }

    }

    /**
     * First reports to the server whether the alert activity is paused, whether the screen is on
     * and how ready the alert is, then returns if the alert activity is showing. Otherwise it
     * launches WeQ4UActivity as a new task; with the screen off it also sets a wake-up alarm for
     * the current elapsed time that fires the same intent, and then starts the activity directly
     * as well.
     */
    public void bringToFront() {

        MLog.info("Service bringToFront()");

        MLog.info("bringToFront Stack", new Throwable());

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        boolean screenOn = pm.isScreenOn();

        safeSend(CommsActivity.makeMessage("bringToFront", "status", AlertActivity.paused + " " + screenOn + " " + AlertActivity.isAlertReady(this)));

        if (!AlertActivity.paused) {

            MLog.info("Service is in front already.");
            return;

        }

        try {

            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
            intent.addCategory(Intent. CATEGORY_LAUNCHER);
            ComponentName cn = new ComponentName(this, WeQ4UActivity.class);
            intent.setComponent(cn);

            if (screenOn) {

                MLog.info("Screen is on = starting activity");
                startActivity(intent);

            } else {

                MLog.info("Screen is off - setting alarm.");

                PendingIntent pi = PendingIntent.getActivity(getBaseContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);

                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), pi);

                MLog.info("Screen is off - starting activity.");

                startActivity(intent);

            }

        } catch (Exception e) {
            MLog.error("Launch failed", e);
        }
    }

    /**
     * Also stamps when Bye was said, or -1 when the flag is cleared, so that onServerDisconnect
     * keeps the flag for 3 seconds after a Bye.
     */
    private static void setWeSaidGoodbye(boolean b) {

        MLog.info("Setting weSaidGoodbye to " + b);

        if (b) lastTimeWeSaidBye = System.currentTimeMillis();
        else lastTimeWeSaidBye = -1l;

        weSaidGoodbye = b;

    }

    private void onServerDisconnect() {

        MLog.info("onServerDisconnect called");

        // Example: Bye at t=10000 ms and a disconnect at t=11500 ms gives 11500 < 13000, so
        // weSaidGoodbye stays true; at t=13000 or later it is cleared.
        if (System.currentTimeMillis() >= lastTimeWeSaidBye + 3000) {

            setWeSaidGoodbye(false);

        }

        Socket ss = sock;

        if (ss != null && ss.isConnected()) {

            try {
                ss.close();
            } catch (Exception e) {
                MLog.error("Could not close socket ", e);
            }

        }

        if (! fromBye) {

            sendMessageToActivity(MSG_COMMS, "disconnected");

        }

        releaseWakeLock();

    }

    /**
     * Lock for the pending queue; as an interned string literal it is one shared object for every
     * instance.
     */
    static String synch = "Synch";
    /**
     * Messages waiting to be written, each stamped with the time it was queued; null stands for an
     * empty queue.
     */
    static ArrayList<PendingEntry> pendingMessages = null;
    /**
     * True only after the Hello send has been started on the current link; runInner resets it at
     * each attempt and onCreate resets it when the service is created.
     */
    static boolean sentHello = false;

    static boolean weSaidGoodbye = false;
    private static long lastTimeWeSaidBye;

    private void setUpPhoneListener() {

        // Registers only once: later calls return while phoneListener is set. From Android S it
        // uses a TelephonyCallback on the main executor, and before that a PhoneStateListener;
        // both feed handleCallStateChanged.
        if (phoneListener != null) return;

        if (! PermissionHelper.hasBasicPhonePermission(getBaseContext())) {

            MLog.info("Does not have permission to set up phone listener.");
            // Registering without it throws; the next start, client message or server message
            // tries again.
            return;

        }

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            phoneListener = new TelephonyPhoneListener();

            tm.registerTelephonyCallback(getBaseContext().getMainExecutor(), (TelephonyPhoneListener) phoneListener);

        } else {

            phoneListener = new ActivityPhoneListener();

            tm.listen((ActivityPhoneListener) phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

        }
    }

    /**
     * Either a TelephonyPhoneListener or an ActivityPhoneListener; onDestroy checks which one it
     * is in order to unregister it.
     */
    Object phoneListener = null;

    /**
     * Always queues first, so a message written while the service is absent, the link is down or
     * Hello has not gone out waits in the queue for up to 10 seconds. When all three conditions
     * hold, a new background thread drains one entry through sendPending, keeping the socket write
     * off the caller's thread.
     */
    public static void directWrite(String s) {

        synchronized (synch) {

            addPending(s);

            if (instance == null) {

                return;

            }

            if (!isConnected()) {
                return;
            }

            if (!sentHello) {

                return;

            }

            (new Thread() {

                public void run() {

                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                    if (instance != null) {

                        instance.sendPending();

                    }

                }
            }).start();

        }

    }


    /**
     * Sends one message per call: entries older than 10 seconds are dropped, the oldest remaining
     * entry is taken off and sent, and the rest stay queued. SendWaitingTask.onPostExecute calls
     * this again while the queue is non-empty, so the queue drains one message per finished send.
     */
    private void sendPending() {

        MLog.info("SendPending started");

        // sentHello outlives a dropped link, so the link itself is checked too; otherwise a
        // message queued while disconnected is taken from the queue and lost.
        if (!sentHello || !isConnected()) {

            return;

        }

        String s = null;

        synchronized (synch) {

            if (pendingMessages == null) {

                return;

            }

            ArrayList<PendingEntry> stillPending = new ArrayList<PendingEntry>();

            for (PendingEntry e : pendingMessages) {

                // Example: entries queued at 0, 4000 and 9000 ms and drained at 12000 ms: the
                // first is 12000 ms old and is dropped, the 4000 entry is sent, and the 9000 entry
                // stays queued.
                if (System.currentTimeMillis() - e.when > 10000) {

                    MLog.info("pending Entry timed out: " + e.message);

                } else {

                    stillPending.add(e);

                }
            }

            if (stillPending.size() > 0) {
                pendingMessages = stillPending;
                // stillPending has already been stored as the queue, so removing the entry here
                // also removes it from the queue.
                PendingEntry e = stillPending.remove(0);
                s = e.message;
            } else {
                pendingMessages = null;
            }


        }

        if (s != null) {

            MLog.info("Sending from pending: " + s);

            send(s);

        }
    }


    /**
     * Creates the list on first use; the queue has no size limit other than the 10-second expiry
     * applied in sendPending.
     */
    private static void addPending(String s) {

        synchronized (synch) {

            MLog.info("Adding to pending: " + s);

            if (pendingMessages == null) {

                pendingMessages = new ArrayList<PendingEntry>();

            }

            pendingMessages.add(new PendingEntry(System.currentTimeMillis(), s));

        }

    }


    /**
     * Unlike directWrite, a message sent while the link is ready goes straight to send and never
     * passes through the queue.
     */
    private void safeSend(String msg) {

        if (!isConnected() || !sentHello) {

            addPending(msg);

            return;

        }

        send(msg);

    }


    /**
     * Shows a toast from a toast element on the main looper. The message is URL-decoded and each
     * br tag becomes a newline; bg picks one of the Toaster backgrounds, and unknown values keep
     * NONE. Any pos other than high sets DEFAULT. Since getAttribute returns an empty string for a
     * missing attribute, a missing pos counts as not high.
     */
    public void handleToast(Element e) {

        try {

            Handler mainHandler = new Handler(Looper.getMainLooper());

            Toaster myRunnable = new Toaster();

            myRunnable.context = getApplicationContext();
            myRunnable.message = java.net.URLDecoder.decode(e.getAttribute("message"));

            myRunnable.message = myRunnable.message.replaceAll("<br>", "\n");

            myRunnable.bg = Toaster.NONE;
            String bg = e.getAttribute("bg");
            if (bg != null) {
                bg = bg.toLowerCase();
                if ("none".equals(bg)) myRunnable.bg = Toaster.NONE;
                else if ("green".equals(bg)) myRunnable.bg = Toaster.GREEN;
                else if ("red".equals(bg)) myRunnable.bg = Toaster.RED;
                else if ("neutral".equals(bg)) myRunnable.bg = Toaster.NEUTRAL;
            }


            String pos = e.getAttribute("pos");
            if (pos != null) {

                pos = pos.toLowerCase();

                if (!"high".equals(pos)) {

                    myRunnable.pos = Toaster.DEFAULT;

                }
            }

            mainHandler.postDelayed(myRunnable, 10);

        } catch (Exception e2) {

            MLog.error("Could not process toast", e2);

        }
    }


    /**
     * Forwards the alert to clients when one can show it; otherwise it tells the server why not
     * and stores the raw XML with its arrival time as storedAlert. With no clients the answer is
     * noclients. If the alert screen is not paused, the alert goes straight to clients and nothing
     * is stored. Otherwise isAlertReady picks stored, notconnected, notactive or keypad, and any
     * other readiness forwards the alert.
     */
    public void handleAlert(Element e, String xml) {

        int alertReady = AlertActivity.isAlertReady(this);

        if (mClients == null || mClients.size() == 0) {

            send(CommsActivity.makeMessage("alertResponse", "response", "noclients"));

        } else if (!AlertActivity.paused) {

            sendMessageToActivity(MSG_READ, e);

            return;

        } else if (alertReady == AlertActivity.ALERT_PAUSED) {

            send(CommsActivity.makeMessage("alertResponse", "response", "stored"));

        } else if (alertReady == AlertActivity.ALERT_DISCONNECTED) { // disconnected

            send(CommsActivity.makeMessage("alertResponse", "response", "notconnected"));

        } else if (alertReady == AlertActivity.ALERT_NOTACTIVE) { // not active

            send(CommsActivity.makeMessage("alertResponse", "response", "notactive"));

        } else if (alertReady == AlertActivity.ALERT_KEYPAD) { // keypad

            send(CommsActivity.makeMessage("alertResponse", "response", "keypad"));

        } else {

            sendMessageToActivity(MSG_READ, e);

            return;
        }

        setPreference("storedAlert", xml);

        setPreference("storedAlertReceived", "" + System.currentTimeMillis());
    }

    /**
     * Follows the same order as handleAlert, without the unpaused and keypad cases: an empty id
     * becomes null, the server is told NOCLIENTS, STORED, DISCONNECTED or NOTACTIVE and the id is
     * then stored, while a ready client receives the element instead.
     */
    public void handleGoogle(Element e) {

        String googleID = e.getAttribute("googleid");

        if ("".equals(googleID)) googleID = null;

        int alertReady = AlertActivity.isAlertReady(this);

        if (mClients == null || mClients.size() == 0) {

            send(AdHelper.buildGoogleResponse(googleID, "NOCLIENTS", null));

        } else if (alertReady == AlertActivity.ALERT_PAUSED) {

            send(AdHelper.buildGoogleResponse(googleID, "STORED", null));

        } else if (alertReady == AlertActivity.ALERT_DISCONNECTED) { // disconnected

            send(AdHelper.buildGoogleResponse(googleID, "DISCONNECTED", null));

        } else if (alertReady == AlertActivity.ALERT_NOTACTIVE) { // not active

            send(AdHelper.buildGoogleResponse(googleID, "NOTACTIVE", null));

        } else {

            sendMessageToActivity(MSG_READ, e);

            return;
        }

        GoogleAdvertisingActivity.storeGoogle(this, googleID);
    }

    public void handleOgury(Element e) {

        // Returns at once when the matching Settings flag is off; otherwise it answers like the
        // method above but stores nothing when it cannot deliver.
        if (!Settings.hasOgury) return;

        String oguryID = e.getAttribute("oguryid");

        if ("".equals(oguryID)) oguryID = null;

        int alertReady = AlertActivity.isAlertReady(this);

        if (mClients == null || mClients.size() == 0) {

            send(AdHelper.buildOguryResponse(oguryID, "NOCLIENTS"));

        } else if (alertReady == AlertActivity.ALERT_PAUSED) {

            send(AdHelper.buildOguryResponse(oguryID, "STORED"));

        } else if (alertReady == AlertActivity.ALERT_DISCONNECTED) { // disconnected

            send(AdHelper.buildOguryResponse(oguryID, "DISCONNECTED"));

        } else if (alertReady == AlertActivity.ALERT_NOTACTIVE) { // not active

            send(AdHelper.buildOguryResponse(oguryID, "NOTACTIVE"));

        } else {

            sendMessageToActivity(MSG_READ, e);

            return;
        }

    }


    public void handleFacebook(Element e) {

        // Answers like the method above and likewise stores nothing when it cannot deliver.
        String facebookID = e.getAttribute("facebookid");

        if ("".equals(facebookID)) facebookID = null;

        int alertReady = AlertActivity.isAlertReady(this);

        if (mClients == null || mClients.size() == 0) {

            send(AdHelper.buildFacebookResponse(facebookID, "NOCLIENTS", null));

        } else if (alertReady == AlertActivity.ALERT_PAUSED) {

            send(AdHelper.buildFacebookResponse(facebookID, "STORED", null));

        } else if (alertReady == AlertActivity.ALERT_DISCONNECTED) { // disconnected

            send(AdHelper.buildFacebookResponse(facebookID, "DISCONNECTED", null));

        } else if (alertReady == AlertActivity.ALERT_NOTACTIVE) { // not active

            send(AdHelper.buildFacebookResponse(facebookID, "NOTACTIVE", null));

        } else {

            sendMessageToActivity(MSG_READ, e);

            return;
        }

    }


    /**
     * Handles one message from the server: it parses the message as XML, dispatches on the root
     * tag, and for most tags also forwards the root element to clients as MSG_READ. Any exception,
     * including a parse error, is logged and the message is dropped, so one bad line never ends
     * the reader loop. Every message counts as a sign of life and refreshes lastSeen.
     */
    public void process(String xml) {

        MLog.info("Received" + xml);

        try {
            setUpPhoneListener();
        } catch (Exception e) {

            MLog.error("Could not set up phone listener", e);

        }

        setLastSeen(WeQ4UService.this, System.currentTimeMillis());

        try {

            DocumentBuilder builder = factory.newDocumentBuilder();

            org.w3c.dom.Document dom = builder.parse(new InputSource(new StringReader(xml)));

            Element e = dom.getDocumentElement();

            String tag = e.getNodeName();

            if ("Ping".equals(tag)) {

                // Ping restarts the PingChecker timer, counts as the last-connected time, and is
                // answered with Pong.
                lastPing = System.currentTimeMillis();

                WeQ4UModel.setLastConnected(this, lastPing);

                send(CommsActivity.makeMessage("Pong"));

            } else if ("dialnumber".equals(tag)) {

                // Stores the number to dial and, when the main attribute is present and non-empty,
                // a main number as well.
                String dial = e.getAttribute("number");

                MLog.info("Dial number is " + dial);

                setPreference("dialNumber", dial);

                String main = e.getAttribute("main");

                if (main != null && !"".equals(main)) {

                    setPreference("mainDialNumber", main);

                }

            } else if ("yournumber".equals(tag)) {

                // Records the verified own number and moves the flow from -4 to -1 if it was at
                // -4.
                String num = e.getAttribute("number");

                setPreference("myNumber", num);

                if (WeQ4UModel.getFlowState(this) == -4) {

                    WeQ4UModel.setFlowState(-1);

                }

                setPreference("numberVerified", "true");

            } else if ("response".equals(tag)) {

                // Maps the status to a server result code (valid -22, invalid -20, notindb -21)
                // and sets the flow only for the two failure cases. When no client is bound and
                // the number is valid, the service tells the server noclient and places the call
                // itself.
                String status = e.getAttribute("status");

                MLog.info("Status: " + status);

                if ("valid".equals(status)) {

                    MLog.info("Number is valid.");

                    WeQ4UProxyCallRedirect.setServerResult(this, -22);

                } else if ("invalid".equals(status)) {

                    MLog.info("Number is invalid.");

                    WeQ4UProxyCallRedirect.setServerResult(this, -20);

                    WeQ4UModel.setFlowState(-20);

                } else if ("notindb".equals(status)) {

                    MLog.info("Number is not in db.");

                    WeQ4UProxyCallRedirect.setServerResult(this, -21);

                    WeQ4UModel.setFlowState(-21);

                }

                sendMessageToActivity(MSG_READ, e);

                if (mClients.size() == 0 && "valid".equals(status)) {

                    send(CommsActivity.makeMessage("noclient"));

                    makeCall();

                }

            } else if ("google".equals(tag)) {

                handleGoogle(e);

            } else if ("facebook".equals(tag)) {

                handleFacebook(e);

            } else if ("ogury".equals(tag)) {

                handleOgury(e);

            } else if ("alert".equals(tag)) {

                handleAlert(e, xml);

            } else if ("videoalert".equals(tag)) {

                handleAlert(e, xml);

            } else if ("toast".equals(tag)) {

                handleToast(e);

            } else if ("Notify".equals(tag)) {

                // Every Notify is acknowledged. AGENTANSWER places the return call and sets flow
                // 4. AGENTHUNGUP plays sound 2, notifies if no client is bound and sets flow -10,
                // all only while the flow is 3, but it releases the wake lock in any flow.
                String status = e.getAttribute("status");

                MLog.info("Status: " + status);

                send(CommsActivity.makeMessage("ACK"));

                if ("AGENTANSWER".equals(status)) {

                    lastAgentAnswered = System.currentTimeMillis();

                    makeReturnCall();

                    WeQ4UModel.setFlowState(4);

                } else if ("AGENTHUNGUP".equals(status)) {

                    if (WeQ4UModel.getFlowState(this) == 3) {

                        sm.playSound(2);

                        if (mClients.size() == 0) {

                            doNotification(
                                    "The Call Centre has Hung Up!",
                                    "Sorry, the call centre has hung up on us. How rude! :-( Touch Here to start another call.");

                        }

                        WeQ4UModel.setFlowState(-10);
                    }

                    releaseWakeLock();
                }

                sendMessageToActivity(MSG_READ, e);

            } else if ("openrequest".equals(tag)) {

                // The status name is mapped to a flow code; an unknown name drops the whole
                // message without forwarding it.
                String status = e.getAttribute("status");

                int st = 0;

                try {

                    st = FlowState.getCodeNumber(status);

                } catch (StateNotFoundException ex) {

                    MLog.error("No state found for " + status, ex);

                    return;
                }

                MLog.info("Service processing openrequest " + st);

                // For code 3, the current time and the queuetime attribute are stored as when and
                // timeAdd; a queuetime that does not parse throws to the outer handler, and
                // nothing after this point runs.
                if (st == 3) {

                    String qt = e.getAttribute("queuetime");

                    Date d = new Date();

                    int queueTime = Integer.parseInt(qt);

                    setPreference("when", d.getTime() + "");

                    setPreference("timeAdd", queueTime + "");

                }

                sendMessageToActivity(MSG_READ, e);

                // -10 is kept only when the flow was 3, and from any other flow it becomes -12.
                // Code 11 ends the call without changing the flow; -3 ends the call and sets the
                // flow.
                if (st == -10) {

                    if (WeQ4UModel.getFlowState(this) == 3) {

                        WeQ4UModel.setFlowState(st);

                    } else {

                        WeQ4UModel.setFlowState(-12);

                    }

                } else if (st == 11) {

                    MLog.info("Setting done to true");
                    makingCall = false;

                } else if (st == -3) {

                    MLog.info("Setting done to true");
                    makingCall = false;

                    WeQ4UModel.setFlowState(st);

                } else {

                    WeQ4UModel.setFlowState(st);

                }

                // After the update, flow 3 marks a call in progress and keeps the screen awake;
                // any other flow releases the wake lock.
                if (WeQ4UModel.getFlowState(this) == 3) {

                    makingCall = true;

                    acquireWakeLock();

                } else {

                    releaseWakeLock();

                }

                if ("DONE".equals(status)) {

                    if (Settings.fakeOgury) {
                        // Testing only to prompt ogury ad after done.
                        process("<ogury oguryid=\"3\" />");
                    } else if (Settings.fakeGoogle) {
                        // Testing only to prompt google ad after done.
                        process("<google googleid=\"2\" />");
                    }

                }

            } else if ("preference".equals(tag)) {

                // Reads key, type and the element's text, then URL-decodes the text, keeping the
                // raw text if decoding fails. With type append the text is added to the current
                // value, which is DEFAULT_VALUE when the key was unset. The server is acknowledged
                // before the value is applied.
                String prefKey = e.getAttribute("key");

                String type = e.getAttribute("type");

                String value = e.getFirstChild().getNodeValue().toString();

                if (prefKey == null) return;

                MLog.info("Got preference XML " + prefKey + " " + type + " " + value);

                try {

                    value = java.net.URLDecoder.decode(value, "UTF-8");

                } catch (Exception x) {

                    MLog.error("Error while decoding " + value, x);

                }

                if ("append".equals(type)) {

                    value = getPreference(prefKey) + value;

                }

                send(CommsActivity.makeMessage("ACK"));

                if (!"hostport".equals(prefKey)) {

                    MLog.info("Setting " + prefKey + " to " + value);

                    setPreference(prefKey, value);

                    // Keys that begin with hereIAm also reschedule HereIAm.
                    if (prefKey.startsWith("hereIAm")) {

                        hereIAm.onHereIAmPreferenceChange(this);

                    }

                } else {

                    // Example: srv:8443 gives host srv and port 8443. The new address takes effect
                    // by turning relaunch on and calling clean, whose restart skips the startup
                    // waits because fromHostPort is 3.
                    int ix = value.indexOf(":");

                    String host = value.substring(0, ix);

                    String port = value.substring(ix + 1);

                    MLog.info("Got new hostport " + host + " " + port);

                    setPreference("host", host);

                    setPreference("port", port);

                    setRelaunchOnDisconnect(true);

                    fromHostPort = 3;

                    clean();
                }

                sendMessageToActivity(MSG_READ, e);

            } else if ("Bye".equals(tag)) {

                // A Bye from the server marks the goodbye, suppresses the disconnected notice,
                // turns relaunch off and stops the ping loop before clean closes the socket, so no
                // reconnect follows.
                MLog.info("Bye received");

                setWeSaidGoodbye(true);

                fromBye = true;

                setRelaunchOnDisconnect(false);

                MLog.info("Setting pingRunning to false");
                pingRunning = false;

                clean();

            } else if ("feedback".equals(tag)) {

                MLog.info("Feedback request received: " + xml);

                // The FeedbackRequest is built before anything is stored, so if its constructor
                // throws, nothing is stored or forwarded.
                FeedbackRequest f = new FeedbackRequest(xml);

                setPreference("feedbackRequest", xml);

                setPreference("feedbackReceived", "" + System.currentTimeMillis());

                FeedbackLauncherActivity.feedbackShown = -1;

                sendMessageToActivity(MSG_READ, e);

            } else {

                sendMessageToActivity(MSG_READ, e);
            }

        } catch (Exception ex) {

            MLog.error("Could not process input", ex);

        }
    }

    /**
     * Below Android Q the service dials directly; from Q on it only brings the app forward. One
     * second later, if WeQ4UActivity is still paused, it plays sound 1 and posts the alert
     * notification for the user to tap.
     */
    public void makeReturnCall() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) makeCall();

        bringToFront();

        mHandler.postDelayed(new Runnable() {
            public void run() {

                if (!WeQ4UActivity.paused) {

                    MLog.info("App has reopened.");

                } else { // tap the notification

                    MLog.info("App reopen failed.");

                    sm.playSound(1);

                    doNotification("WeQ4U has found you an agent!", "Quick! Tap here NOW to get connected!");

                }
            }
        }, 1000);
    }

    public void playBell() {

        sm.playSound(3);

    }


    /**
     * Replaces any held lock with a new full wake lock that turns the screen on when acquired and
     * keeps it on briefly after release. It is acquired with no timeout, so it stays held until
     * releaseWakeLock or wakeUp releases it, or until a later call here replaces it.
     */
    public void acquireWakeLock() {

        MLog.info("Getting Wake Lock");

        if (wl != null && wl.isHeld()) {

            wl.release();

        }

        MLog.info("Acquiring Wake Lock!");

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "weq4u:weq4uservice");

        wl.acquire();

    }

    private void releaseWakeLock() {

        // Does nothing when no lock is held.
        MLog.info("Releasing Wake Lock");

        if (wl != null && wl.isHeld()) {

            wl.release();

        }
    }

    /**
     * Works like acquireWakeLock, except that the new lock is released by a Timer thread after 5
     * seconds, so the screen wakes only briefly.
     */
    private void wakeUp() {

        MLog.info("Waking Up");

        try {

            if (wl != null && wl.isHeld()) {

                wl.release();

            }

        } catch (Exception e) {

            MLog.error("Could not release.", e);

        }

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "weq4u:weq4uservice");

        wl.acquire();

        // The timer releases this wake lock, not whichever one wl holds by then.
        final PowerManager.WakeLock wokenLock = wl;

        (new Timer()).schedule(new java.util.TimerTask() {

            public void run() {

                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                MLog.info("Releasing lock");

                try {

                    if (! wokenLock.isHeld()) {

                        MLog.info("Lock not held.");

                        return;

                    }

                    wokenLock.release();

                } catch (Exception e) {

                    MLog.error("Exception waking", e);

                }
            }
        }, 5000);

    }

    /**
     * Refuses a second call within 5 seconds of the last one. Otherwise it wakes the screen,
     * queues a calling message with the dial number, sets makingCall and stores the pending
     * history keys. 100 ms later, on a Timer thread, it plays sound 1, waits 2 seconds and starts
     * the call if CALL_PHONE is granted; without that permission the call is skipped without
     * notice.
     */
    public void makeCall() {

        MLog.info("Making Call", new Throwable());

        if (isCallQueued()) {

            MLog.info("Not making call - already queued.");
            return;
        }

        callQueued = System.currentTimeMillis();


        wakeUp();

        directWrite(CommsActivity.makeMessage("calling", "dialnumber", WeQ4UActivity.getDialNumber(this)));

        MLog.info("Really making call");

        onMakingCall();

        final Intent callIntent = new Intent(Intent.ACTION_CALL);

        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        callIntent.setData(Uri.parse("tel:" + WeQ4UActivity.getDialNumber(this)));

        Timer t = new Timer();

        MLog.info("Storing pendingHistoryRequest " + getPreference("lastNumber"));
        // The last number, the dialled number and the fromApp marker are written to preferences
        // before the call intent starts.
        setPreference("pendingHistoryRequest", getPreference("lastNumber"));

        MLog.info("Storing pendingHistoryDialled " + WeQ4UActivity.getDialNumber(this));
        setPreference("pendingHistoryDialled", WeQ4UActivity.getDialNumber(this));

        MLog.info("Storing pendingHistory fromApp");
        setPreference("pendingHistory", "fromApp");

        t.schedule(new TimerTask() {

            public void run() {

                sm.playSound(1);

                try {

                    Thread.sleep(2000);

                } catch (Exception e) {
                }

                if (ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {

                    startActivity(callIntent);

                }
            }
        }, 100);

    }

    static long lastCallStatusSet = -1;
    static long lastAgentAnswered = -1;

    /**
     * One of the THREAD_ values, written only through setRunning.
     */
    int runningState = 0;

    /**
     * Set by makeCall through onMakingCall, and by flow 3, until the phone goes idle or an
     * openrequest ends the call; while it is set, isDone is false and PingChecker forces a quick
     * reconnect.
     */
    public static boolean makingCall = false;

    /**
     * The delay before the next connection attempt, taken by openComms from its argument; the
     * relaunch in clean passes relaunchWait (5000 ms), or 0 when overrideWait is set.
     */
    long initialWait = 0;

    long defaultWait = 100;

    long relaunchWait = 5000;

    long relaunchDelay = 1000;

    /**
     * Synchronized with clean and realSend, so a start never interleaves with a teardown or a
     * write. It calls the superclass first, ignores the call on any object but the current
     * instance, re-announces connected if the link is already up, and starts a reader thread only
     * when none is launched or running. While a teardown is still ending it waits up to five
     * rounds of 100 ms, then starts regardless.
     */
    public synchronized void openComms(long msWaiting) {

        MLog.info("Entering openComms " + msWaiting + " " + this);

        super.openComms();

        if (instance != this) {

            MLog.info("Only one instance allowed - ignoring");

            return;

        }

        if (isConnected()) {

            MLog.info("Already connected.");
            onServerConnect();

        }

        if (runningState == THREAD_RUNNING) {

            MLog.info("Thread already running.");

            return;

        }

        if (runningState == THREAD_LAUNCHED) {

            MLog.info("Thread already launched.");

            return;

        }

        fromBye = false;

        MLog.info("Stack", new Throwable());

        overrideWait = false;

        initialWait = msWaiting;

        MLog.info("Current running state is " + runningState);

        MLog.info("Really opening comms");

        int attempts = 0;

        while (runningState == THREAD_ENDING && attempts < 5) {

            try {

                MLog.info("Thread is still ending.");

                Thread.sleep(100);

            } catch (Exception e) {
            }

            attempts++;
        }

        // The state is marked LAUNCHED before the thread starts, so a second openComms in the gap
        // before run sets RUNNING returns early.
        setRunning(THREAD_LAUNCHED);

        t = new Thread(this);

        t.start();

        MLog.info("Leaving openComms");
    }

    public synchronized void openComms() {

        openComms(0);

    }

    /**
     * Returns -1 when nothing has been stored; otherwise the millisecond time last stored, which
     * is updated on connect, on every received message and on every write.
     */
    public static long getLastSeen(android.content.Context context) {

        String lastSeen = PreferenceHelper.getPreference(context, "lastSeen");

        if ("DEFAULT_VALUE".equals(lastSeen)) {
            return -1;

        }

        return Long.parseLong(lastSeen);

    }

    public static void setLastSeen(android.content.Context context, long ls) {
        PreferenceHelper.setPreference(context, "lastSeen", "" + ls);

    }


    /**
     * Not done while a call is being placed or the flow is -2 or 2 to 6; every other flow,
     * including unknown ones, counts as done.
     */
    public static boolean isDone(android.content.Context context) {

        if (makingCall) return false;

        int state = WeQ4UModel.getFlowState(context);

        if (state == -2) return false;
        if (state == 2) return false;
        if (state == 3) return false;
        if (state == 4) return false;
        if (state == 5) return false;
        if (state == 6) return false;

        return true;

    }

    long lastPing;

    public void setServerStatus(String s) {

        MLog.info("Setting server status to " + s);

        // The stack trace is logged so the log shows which path set the status text.
        MLog.info("Sending server message " + s, new Throwable());

        sendMessageToActivity(MSG_SERVER, s);

    }

    public void showInfo(String msg) {

        sendMessageToActivity(MSG_INFO, msg);

    }

    public void showInfoFromPreference(String key) {

        // Only the preference key is sent; the client looks up the text itself.
        sendMessageToActivity(MSG_INFO_PREF, key);

    }

    /**
     * When the reader thread finishes and relaunch is off, the service stops itself, dropping its
     * foreground notification first when always-foreground is on or CommsActivity is not paused.
     */
    public void setRunning(int status) {

        MLog.info("Setting running to " + status + " " + isRelaunchOnDisconnect(), new Throwable());

        runningState = status;

        if (runningState == THREAD_FINISHED && ! isRelaunchOnDisconnect()) {

            if (Settings.serviceAlwaysForeground || !CommsActivity.paused) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    stopForeground(true);

                }
            }

            MLog.info("Stopping WeQ4UService");

            stopSelf();

        }
    }

    /**
     * Tears down only a running link: a second call while ENDING, or a call with no running
     * thread, does nothing. It marks ENDING, closes and drops the socket and writer, and when
     * relaunch is on starts a thread that waits 100 ms and calls openComms with no wait if
     * overrideWait is set, else with 5000 ms. The reader thread sets FINISHED itself when it
     * exits.
     */
    public synchronized void clean() {

        if (runningState == THREAD_ENDING) {

            MLog.info("Already cleaning.");
            return;

        }

        if (runningState != THREAD_RUNNING) {

            MLog.info("Thread not running - no cleaning.");
            return;

        }

        setRunning(THREAD_ENDING);

        connecting = INIT;

        Socket ss = null;

        try {

            ss = sock;

            if (ss != null && ss.isConnected()) {

                MLog.info("Closing socket");

                ss.close();

            }

        } catch (Exception ex) {

            MLog.info("Exception while closing socket: " + ex);

        }

        sock = null;
        pw = null;

        MLog.info("Relaunch on disconnect is " + isRelaunchOnDisconnect());

        if (isRelaunchOnDisconnect()) {

            Thread starter = new Thread(new Runnable() {
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    MLog.info("Starter sleeping.");
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                    MLog.info("Starter restarting comms.");

                    if (overrideWait) {
                        openComms(0);
                    } else {
                        openComms(relaunchWait);
                    }

                }
            });

            starter.start();

        }
    }

    /**
     * The reader thread's body always ends in FINISHED, even after an exception, which lets
     * setRunning stop the service when relaunch is off.
     */
    public void run() {

        setRunning(THREAD_RUNNING);

        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        try {
            runInner();
        } catch (Exception e) {
            MLog.error("Exception running comms thread", e);
        }
        setRunning(THREAD_FINISHED);

    }

    /**
     * Runs in two phases: connect (wait, check the network, open the socket, send Hello), then
     * read (process NUL-terminated lines until end of stream or an error). A failure in either
     * phase reports a status, runs onServerDisconnect and calls clean.
     */
    public void runInner() {

        MLog.info("OpenComms thread running");

        connecting = INIT;
        // Hello must be sent again on every new socket, so queued messages stay queued until it
        // has been sent.
        sentHello = false;

        try {

            if (Settings.delayConnect > 0) {

                SystemClock.sleep(Settings.delayConnect);

                MLog.info("Back from sleep.");

            }

            // Startup pacing: a 1 s pause if the last attempt was under 5 s ago, else 100 ms; then
            // a Retrying status if the last attempt was under 20 s ago or a wait was requested;
            // then the requested wait itself. Example: openComms(5000) shows Retrying in 5s... and
            // sleeps 5 s.
            if (fromHostPort == 0) {

                try {

                    MLog.info("Now " + System.currentTimeMillis() + " " + lastConnectionAttempt);

                    if (System.currentTimeMillis() - lastConnectionAttempt < 5000) {

                        MLog.info("Last connected less than 3 seconds ago (sleep to show message)");

                        Thread.sleep(1000);

                    } else {

                        MLog.info("Sleeping a bit.");

                        Thread.sleep(100);

                    }

                } catch (InterruptedException e) {

                    MLog.info("Interrupted during inital sleep");

                }

                long now = System.currentTimeMillis();

                MLog.info("Now3 " + System.currentTimeMillis() + " " + lastConnectionAttempt);

                if (now - lastConnectionAttempt < 20000 || initialWait > 0) {

                    MLog.info("Retry needed");

                    if (initialWait > 0) {

                        setServerStatus("Retrying in " + (initialWait / 1000) + "s...");

                    } else {

                        setServerStatus("Retrying.");

                    }
                }

                try {

                    if (initialWait > 0) {

                        MLog.info("Sleeping for " + initialWait);

                        Thread.sleep(initialWait);

                    } else {

                        MLog.info("InitialWait is zero.");

                    }
                } catch (InterruptedException e) {

                    MLog.info("Interrupted during real initial sleep");

                }

            }

            if (fromHostPort > 0)
                fromHostPort--;

            // A clean during the waits has moved the state off RUNNING, and throwing here ends
            // this attempt through the failure path.
            if (runningState != THREAD_RUNNING) {
                throw new IOException("Not running!");
            }

            if (isConnected()) {

                MLog.info("Already connected - returning.");

                return;
            }

            if (System.currentTimeMillis() - lastConnection < 5000) {

                try {

                    MLog.info("Sleeping another 3 seconds.");

                    Thread.sleep(3000);

                } catch (Exception e) {
                }

                lastConnection = System.currentTimeMillis();
            }

            lastConnectionAttempt = System.currentTimeMillis();

            if (!haveNetworkConnection()) {

                throw new IOException("No Network");

            }

            // Any socket left over from an earlier attempt is closed before a new one is made.
            Socket ss = sock;

            if (ss != null) {

                try {

                    ss.close();

                } catch (Exception ee) {

                    MLog.error("Error closing old socket ", ee);

                }

                ss = null;

                sock = null;
            }

            if (Settings.useSSL)
                ss = SecureConnection.createSocket(this);
            else ss = new Socket();

            // Reads block for at most 30 s and the connect for at most 5 s; sock is published
            // before connecting, so clean can close the socket while the connect is still in
            // progress.
            ss.setSoTimeout(30000);
            sock = ss;

            String host = WeQ4UActivity.getHost(this);
            int port = WeQ4UActivity.getPort(this);

            MLog.info("Connecting to " + host + ":" + port);

            try {
                ss.connect(new InetSocketAddress(host, port), 5000);
            } catch (UnknownHostException uhe) {

                // If the host name does not resolve, the last address that worked is tried on the
                // same port with a fresh socket.
                Socket newSS = null;

                MLog.error("Connect to " + host + " throws UnknownHostException.  Falling back to " + HardcodedIPHelper.getHardCodedIP(this));

                if (Settings.useSSL)
                    newSS = SecureConnection.createSocket(this);
                else newSS = new Socket();

                newSS.setSoTimeout(30000);

                newSS.connect(new InetSocketAddress(HardcodedIPHelper.getHardCodedIP(this), port), 5000);

                sock = newSS;

                ss = newSS;
            }


            MLog.info("Socket connected.");

            // CONNECTED is set before Hello so that realSend will write it; sentHello is set only
            // after the Hello send has been started, so safeSend and directWrite queue until then.
            connecting = CONNECTED;

            onServerConnect();

            // Stores the resolved address for the fallback above.
            HardcodedIPHelper.setHardCodedIP(this, sock.getInetAddress().getHostAddress());

            Date d = new Date();

            setLastSeen(WeQ4UService.this, d.getTime());

            setWeSaidGoodbye(false);

            send(CommsActivity.makeHello(getApplicationContext(), "Hello", getPreference("prefsVersion"), null));

            sentHello = true;

        } catch (Exception e) {

            // Network failures are logged briefly and anything else with a stack trace; both
            // report the failure and tear the link down, and an AssertionError below takes the
            // same path.
            if (e instanceof IOException || e instanceof SocketTimeoutException || e instanceof SocketException || e instanceof ConnectException) {

                MLog.info("Exception while opening comms: " + e.getClass().getName() + " " + e.getMessage());

            } else {

                MLog.error("Exception while opening comms: ", e);

            }

            setWeSaidGoodbye(false);

            setServerStatus("Could not reach Server :-(");

            onServerDisconnect();

            clean();

            return;

        } catch (AssertionError ae) {

            MLog.error("Assertion Error while opening comms: ", ae);

            setServerStatus("Could not reach Server :-(");

            onServerDisconnect();

            clean();

            return;

        }

        // The ping timer starts fresh on each connection, and a new PingChecker starts only if
        // none is running.
        lastPing = System.currentTimeMillis();

        if (!pingRunning) {

            MLog.info("Starting ping thread.");

            PingChecker pc = new PingChecker();

            new Thread(pc).start();

        }

        try {

            Socket ss = sock;

            if (ss == null) throw new IOException("Null socket!");

            MLog.info("Sending Connected.");

            setServerStatus("WeQ4U Server: Connected :-)");

            BufferedInputStream bis = new BufferedInputStream(ss.getInputStream());

            GeneralLineReader br = new GeneralLineReader(new InputStreamReader(bis));

            // Messages end with a NUL character, matching the terminator that realSend appends.
            br.setInputTerminator("\0");

            String line;

            while ((line = br.readLine()) != null) {

                // Stops reading once clean has moved the state off RUNNING, even if more lines are
                // buffered.
                if (runningState != THREAD_RUNNING) break;

                try {
                    // A failure in one message is logged and the loop carries on.
                    process(line);

                } catch (Exception x) {

                    MLog.error("Exception while processing " + line, x);

                }
            }

            MLog.info("Run loop exiting");

            setServerStatus("WeQ4U Server: Disconnected :-(");

            onServerDisconnect();

            clean();

        } catch (Exception e) {

            // Reports a lost connection only when the drop was not caused by clean.
            if (runningState == THREAD_RUNNING)
                setServerStatus("Connection lost :-(");

            if (e instanceof IOException || e instanceof SocketTimeoutException || e instanceof SocketException || e instanceof ConnectException) {

                MLog.info("Exception while reading from socket: " + e.getClass().getName() + " " + e.getMessage(), e);

            } else {

                MLog.error("Exception while reading from socket: ", e);

            }

            onServerDisconnect();

            clean();

        }
    }

    /**
     * Every 5 s it checks whether a Ping arrived in the last 15 s; if not, it reports a bad
     * connection, stops itself and calls clean. During a call (not done, and makingCall or flow 2,
     * 3, 4 or 6) it first turns relaunch on with no wait, so clean reconnects at once. Example:
     * with the last Ping at t=0, a check at 15000 ms passes and one at 20000 ms triggers.
     */
    class PingChecker implements Runnable {

        public void run() {

            pingRunning = true;

            MLog.info("Ping thread starting");

            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            while (pingRunning) {

                try {

                    Thread.sleep(5000);

                    MLog.info("Checking Ping");

                    int state = WeQ4UModel.getFlowState(WeQ4UService.this);

                    if (pingRunning &&
                            System.currentTimeMillis() - lastPing > 15000) {

                        MLog.info("Done is " + isDone(WeQ4UService.this));

                        if (!isDone(WeQ4UService.this) &&
                                (makingCall
                                        || state == 2
                                        || state == 3
                                        || state == 4
                                        || state == 6
                                )
                        ) {

                            overrideWait = true;

                            setRelaunchOnDisconnect(true);

                        }

                        setServerStatus("Bad Connection :-(");

                        pingRunning = false;

                        clean();

                    }

                } catch (Exception e) {
                }

            }

            MLog.info("Ping thread exiting");
        }
    }

    /**
     * Synchronized, so writes from concurrent send tasks never interleave on the socket. A message
     * that begins with the Bye tag and a space stops the ping loop and marks the goodbye before
     * the connection check, so both happen even if the write fails. It writes nothing unless
     * CONNECTED, and a socket found closed while CONNECTED triggers clean.
     */
    private synchronized boolean realSend(String s) {

        try {

            if (s.startsWith("<Bye ")) {
                MLog.info("Setting pingRunning to false");
                pingRunning = false;
                setWeSaidGoodbye(true);
                MLog.info("Sending bye ", new Throwable());
            }

            if (connecting != CONNECTED) {

                MLog.info("Not connected.");

                return false;
            }

            Socket ss = getConnectedOrNull();

            if (ss == null) {

                MLog.info("Not writing " + s + " - disconnected");

                clean();

                return false;
            }

            setLastSeen(WeQ4UService.this, System.currentTimeMillis());

            if (pw == null) {

                pw = new PrintWriter(ss.getOutputStream());

            }

            MLog.info("Writing " + s);

            // Each message is terminated with NUL, the separator the reader side uses, and flushed
            // at once.
            pw.write(s + "\0");

            pw.flush();

            return true;

        } catch (Exception e) {

            MLog.info("Exception while writing " + s, e);

            clean();

            return false;

        }
    }

    SendWaitingTask swt = null;

    /**
     * Hands the write to an AsyncTask so it runs off the calling thread; the outcome is only
     * logged. On the default serial executor these tasks run one after another in the order they
     * were sent.
     */
    private void send(String s) {

        try {

            MLog.info("Starting send task for " + s);

            swt = new SendWaitingTask();

            swt.execute(s);

        } catch (Exception e) {

            MLog.info("Exception executing send task", e);

        }
    }

    private class SendWaitingTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... strs) {

            MLog.info("Doing in background send " + strs[0]);

            boolean result = realSend(strs[0]);

            MLog.info("Done in background send " + strs[0]);

            return result;
        }

        /**
         * Runs on the main thread after each send, whether it succeeded or not, and sends the next
         * queued message if there is one; this chain is what drains the pending queue.
         */
        @Override
        protected void onPostExecute(Boolean result) {

            MLog.info("Send complete - result is " + result);

            boolean pendingFull = false;

            synchronized (synch) {

                if (pendingMessages != null && pendingMessages.size() > 0) {

                    pendingFull = true;

                }
            }

            if (pendingFull) {

                MLog.info("More messages are pending");

                sendPending();

            }
        }
    }

    /**
     * Reads from the weq4usettings file; a missing key returns the string DEFAULT_VALUE rather
     * than null, which callers such as getLastSeen test for.
     */
    public String getPreference(String key) {

        SharedPreferences sharedPref = getSharedPreferences(
                "weq4usettings", Context.MODE_PRIVATE);

        String defaultValue = "DEFAULT_VALUE";

        return sharedPref.getString(key, defaultValue);
    }

    public void setPreference(String key, String value) {

        MLog.info("Seting pref " + key + " to " + value);

        SharedPreferences sharedPref = getSharedPreferences(
                "weq4usettings", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(key, value);

        // commit writes synchronously, so the value is stored before the next step runs.
        editor.commit();

    }

    public static void onMakingCall() {

        makingCall = true;

        MLog.info("Setting done to false");

    }

    public static boolean isCallQueued() {

        // Example: callQueued at 10000 ms and now at 13000 ms gives 3000 < 5000, so a call is
        // queued; from 15000 ms on it is not. With callQueued at -1 the difference is huge, so
        // nothing is queued.
        return System.currentTimeMillis() - callQueued < 5000;

    }

    /**
     * Used before Android S; both listener classes pass the same call-state values to
     * handleCallStateChanged.
     */
    class ActivityPhoneListener extends PhoneStateListener {
        public void onCallStateChanged(int state, String incomingNumber) {

            WeQ4UService.this.handleCallStateChanged(state);

        }
    }

    class TelephonyPhoneListener extends TelephonyCallback implements TelephonyCallback.CallStateListener {

        public void onCallStateChanged(int state) {

            WeQ4UService.this.handleCallStateChanged(state);

        }
    }

}
