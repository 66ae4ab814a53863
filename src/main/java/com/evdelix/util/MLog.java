/*
 * Logs through android.util.Log with a tag built from the calling class's simple name and method,
 * read from the stack. Info output appears only when Settings.isLogDebug is set. Both error
 * methods first send an error message through WeQ4UService.directWrite whatever that flag is, then
 * write to Log when it is set. getStackTrace flattens a throwable's frames into one string for
 * those reports.
 */
package com.evdelix.util;

import android.util.Log;

import com.evdelix.Settings;
import com.evdelix.WeQ4UService;
import com.evdelix.activity.CommsActivity;

@SuppressWarnings({"JavadocBlankLines", "ResultOfMethodCallIgnored"})
public class MLog {
    public static void info(String message) {
        if (!Settings.isLogDebug) {
            return;
        }
        // Element 3 of the stack is taken as the caller of MLog. For a call from
        // com.evdelix.util.ContactHelper.manageContact, the tag becomes
        // ContactHelper.manageContact. When another MLog method calls info, the tag names that
        // MLog method.
        int lastPeriodPos = Thread.currentThread().getStackTrace()[3].getClassName().lastIndexOf('.');
        String tag = Thread.currentThread().getStackTrace()[3].getClassName().substring(lastPeriodPos + 1) + "." + Thread.currentThread().getStackTrace()[3].getMethodName();
        Log.i(tag, message);
    }

    public static void error(String message) {
        StackTraceElement ste = Thread.currentThread().getStackTrace()[3];
        String methodName = ste.getMethodName();
        String className = ste.getClassName();
        int line = ste.getLineNumber();
        int lastPeriodPos = className.lastIndexOf('.');
        className = className.substring(lastPeriodPos + 1);
        // The caller's line number goes only into the remote report; the local Log tag leaves it
        // out.
        String stackmessage = className + "." + methodName + " line " + line;
        WeQ4UService.directWrite(CommsActivity.makeMessage("error","message",message,"stack", CommsActivity.escapeXML(stackmessage)));
        if (!Settings.isLogDebug) {
            return;
        }
        Log.e(className + "." + methodName, message);
    }

    public static void error(String message, Throwable e) {
        StackTraceElement ste = Thread.currentThread().getStackTrace()[3];
        String methodName = ste.getMethodName();
        String className = ste.getClassName();
        int line = ste.getLineNumber();
        int lastPeriodPos = className.lastIndexOf('.');
        className = className.substring(lastPeriodPos + 1);

        // The report stays ERROR if building the trace throws; that failure is noted through info
        // and the report is still sent.
        String stackReport = "ERROR";
        try {
            stackReport = getStackTrace(e);
            Throwable cause = e.getCause();
            // A cause that is the throwable itself is skipped, so at most one chained trace is
            // appended.
            if (cause != null && cause != e) {
                stackReport = stackReport + " CAUSED BY " + cause.getClass() + " " + cause.getMessage() + " " + getStackTrace(cause);
            }
        } catch (Exception remoteException) {
            MLog.info("Exception remote logging " + message);
        }
        WeQ4UService.directWrite(CommsActivity.makeMessage("error","message",message,"exception", e.getClass() + " " + e.getMessage(),"stack", stackReport));
        if (!Settings.isLogDebug) {
            return;
        }
        Log.e(className + "." + methodName, message, e);
    }

    public static void info(String message, Throwable e) {
        if (!Settings.isLogDebug) {
            return;
        }
        int lastPeriodPos = Thread.currentThread().getStackTrace()[3].getClassName().lastIndexOf('.');
        String tag = Thread.currentThread().getStackTrace()[3].getClassName().substring(lastPeriodPos + 1) + "." + Thread.currentThread().getStackTrace()[3].getMethodName();
        Log.i(tag, message, e);
    }

    public static String getStackTrace(Throwable e) {

        StackTraceElement[] stackTrace = e.getStackTrace();
        String result = "";

        int max = 0;
        for (StackTraceElement stackTraceElement : stackTrace) {
            max++;
            // The counter ends the loop after the hundredth frame, which bounds the report's
            // length.
            if (max>100) {
                break;
            }
            String className = stackTraceElement.getClassName();
            String methodName = stackTraceElement.getMethodName();
            int line = stackTraceElement.getLineNumber();
            int lastPeriodPos = className.lastIndexOf('.');
            className = className.substring(lastPeriodPos + 1);
            String info = className + "." + methodName + " " + line;
            result = result + info + ",";
        }
        return result;
    }
}
