/*
 * Connects a screen to WeQ4UService over Messenger. setCommsHandler stores the handler, wraps it
 * in a Messenger, and starts and binds the service. Once connected, the screen registers itself so
 * that replies come back to that handler. Outgoing text goes through write, which uses the bound
 * Messenger when there is one and the service's static directWrite otherwise. Pause unbinds unless
 * stopServiceOnPause says to stay, resume binds again once a handler has been set, and destroy
 * always unbinds. The static helpers build the self-closing XML messages.
 */
package com.evdelix.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.evdelix.Settings;
import com.evdelix.WeQ4UActivity;
import com.evdelix.WeQ4UService;
import com.evdelix.preference.PreferenceHelper;
import com.evdelix.util.MLog;

import java.io.StringReader;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Talks to the server through WeQ4UService: starts and binds it, registers the handler for what
 * the server sends, and writes through it.
 */
public class CommsActivity extends PreferenceActivity {

	/**
	 * Set only by setCommsHandler. fakeMessage posts to it, and while it is null that call ends in
	 * the logged exception.
	 */
	public Handler handler = null;

	/**
	 * Non-null only between connecting and unbinding; sendToService treats null as not connected.
	 */
	Messenger mService = null;
	/**
	 * Wraps the handler and goes out as replyTo on every Message. It also tells onResume that a
	 * handler was ever set.
	 */
	Messenger mMessenger = null;
	boolean bound = false;

	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			MLog.info("Service bound.");
			mService = new Messenger(service);
			// Registering at once gives the service this screen's replyTo Messenger before
			// anything else is sent.
			sendToService(WeQ4UService.MSG_REGISTER_CLIENT, null);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			MLog.info("Service unbound.");
			mService = null;
		}
	};

	/**
	 * Builds {@code <tag name="value" ... />} from name and value pairs.
	 */
	public static String makeMessage(String tag, String... namesAndValues) {
		StringBuilder sb = new StringBuilder("<").append(tag).append(' ');
		// Steps through the arguments in pairs and stops once no whole pair is left, so an odd
		// trailing name is dropped. makeMessage("x", "a", "1") gives <x a="1" />, and no pairs
		// give <x />.
		for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
			sb.append(namesAndValues[i]).append("=\"").append(escapeXML(namesAndValues[i + 1])).append("\" ");
		}
		return sb.append("/>").toString();
	}

	/**
	 * The message that identifies this client to the server. version is the preferences version,
	 * or QUICKCHECK for a one-number check; number is sent only when given.
	 */
	public static String makeHello(Context context, String tag, String version, String number) {
		String[] attributes = {
				"clientID", PreferenceHelper.getClientID(context),
				"myNumber", WeQ4UActivity.getMyNumber(context),
				"appVersion", Settings.appVersion,
				"os", Settings.appOS + " " + Build.VERSION.RELEASE,
				"version", version,
				"manufacturer", Build.MANUFACTURER,
				"model", Build.MODEL,
				"number", number};
		// Copying all but the last two entries drops the number pair, so that pair must stay last.
		// Without the copy, a null number would go out as number="" through escapeXML.
		return makeMessage(tag, number == null ? Arrays.copyOf(attributes, attributes.length - 2) : attributes);
	}

	public static String escapeXML(String s) {
		if (s == null) {
			return "";
		}
		// & is replaced first. Done later, it would escape the & inside &lt; and the others again,
		// turning a<b into a&amp;lt;b instead of a&lt;b.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * Starts the service and binds to it; what the server sends reaches the handler.
	 */
	public void setCommsHandler(Handler commsHandler) {
		handler = commsHandler;
		mMessenger = new Messenger(commsHandler);
		bindComms();
	}

	private void bindComms() {
		// Because the service is started as well as bound, it keeps running once unbound. The
		// bound flag stops a second bind on the same connection.
		WeQ4UService.startServiceWithCheck(this, WeQ4UService.class);
		if (!bound) {
			bound = bindService(new Intent(this, WeQ4UService.class), mConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private boolean sendToService(int what, Object obj) {
		if (mService == null) {
			return false;
		}
		Message msg = Message.obtain(null, what, obj);
		msg.replyTo = mMessenger;
		try {
			mService.send(msg);
			return true;
		} catch (RemoteException e) {
			MLog.error("Could not reach service", e);
			return false;
		}
	}

	public void write(String s) {
		// A false return means unbound or unreachable, and then the text goes through the
		// service's static writer instead.
		if (!sendToService(WeQ4UService.MSG_WRITE, s)) {
			WeQ4UService.directWrite(s);
		}
	}

	public void resumeComms() {
		if (!sendToService(WeQ4UService.MSG_COMMS, "start")) {
			WeQ4UService.startServiceWithCheck(this, WeQ4UService.class);
		}
	}

	/**
	 * Whether leaving this screen lets the service go; subclasses keep it while they need it.
	 */
	public boolean stopServiceOnPause() {
		return true;
	}

	public void onServicePresent() {
		MLog.info("Service present.");
	}

	/**
	 * Hands the message to the handler as if the server had sent it.
	 */
	public void fakeMessage(String xml) {
		try {
			Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getDocumentElement();
			// Posts the root Element as MSG_READ. A malformed string, or a null handler, ends in
			// the catch and is only logged.
			handler.sendMessage(Message.obtain(handler, WeQ4UService.MSG_READ, e));
		} catch (Exception e) {
			MLog.error("Could not fake " + xml, e);
		}
	}

	private void unbindComms() {
		if (bound) {
			// Unregisters while mService is still valid. mService is cleared here because
			// onServiceDisconnected is not called for an explicit unbind.
			sendToService(WeQ4UService.MSG_UNREGISTER_CLIENT, null);
			unbindService(mConnection);
			bound = false;
			mService = null;
		}
	}

	@Override
	public void onPause() {
		if (stopServiceOnPause()) {
			unbindComms();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// mMessenger stays null until setCommsHandler runs, so a screen that never sets a handler
		// never binds here.
		if (mMessenger != null && !bound) {
			bindComms();
		}
	}

	@Override
	public void onDestroy() {
		unbindComms();
		super.onDestroy();
	}
}
