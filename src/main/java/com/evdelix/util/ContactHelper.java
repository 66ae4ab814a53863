/*
 * Keeps a single phone contact per caller name in the device address book through the
 * ContentResolver. handleNewDialNumber checks a preference, and manageContact checks both contacts
 * permissions. manageContact then counts the numbers stored under the name with contactExists and
 * creates, deletes and recreates, or updates the contact. getFirstNumberFromURI and getContact
 * read a number back from a cursor. Errors in the create, delete and update paths are caught and
 * logged through MLog rather than thrown.
 */
package com.evdelix.util;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import com.evdelix.preference.PreferenceHelper;

import java.util.ArrayList;

@SuppressWarnings("JavadocBlankLines")
public class ContactHelper {

    /**
     * Queries the given URI with no projection, filter or sort order and returns the phone-number
     * column of the first row, or null when there are no rows. The finally block closes the cursor
     * on both paths.
     */
    @SuppressWarnings("Range")
    public static String getFirstNumberFromURI(Context context, Uri uri) {
        ContentResolver cr = context.getContentResolver();
        MLog.info("Test");
        Cursor cur = cr.query(uri,
                null, null,
                null, null);
        try {
            // Only the first row is read; any further rows are ignored.
            if (cur.moveToNext()) {
                int column = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                return cur.getString(column);
            }
            return null;
        } finally {
            cur.close();
        }
    }

    /*
    * Look up the phone numbers of the contact with the specified id. Return the first one if there is one.
    *
    */

    static String getContact(Context context, String contactId) {
        // Every matching number is collected before element 0 is picked. The result is therefore
        // the first number in the provider's order, since no sort order is requested.
        ArrayList resultList;
        resultList = new ArrayList();
        ContentResolver cr = context.getContentResolver();
        // The contact id is bound as a selection argument against Phone.CONTACT_ID.
        Cursor c = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { contactId },null);
        while(c.moveToNext()) {
            resultList.add(c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
        }
        c.close();
        if (resultList.size()>0) {
            return (String) resultList.get(0);
        }
        return null;
    }

    /**
     * Inserts a raw contact plus a phone row and a name row in one applyBatch. Returns true on
     * success and false after logging any exception.
     */
    static boolean createContact(Context context, String contactName, String contactNumber) {
        MLog.info("Creating contact " + contactName + " with " + contactNumber + " in contacts.");
        try {
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();

            // This is the index of the raw-contact insert in ops, which is 0 here. The phone and
            // name rows use it as a back reference, so they receive the new raw contact's id when
            // the batch runs.
            int rawContactInsertIndex = ops.size();

            // With both account fields null, the raw contact is not attached to any account.
            ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .build());

            /** for numbers */
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                            rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,contactNumber)
                    .build());

            /** for names */
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                            contactName)
                    .build());
            // The three inserts go out as one batch in this order, because both back references
            // point at the first operation.
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            MLog.info("Contact stored.");
            return true;
        } catch (Exception e) {
            MLog.error("Error creating contact", e);
        }
        return false;
    }

    /**
     * Deletes raw contacts whose display_name equals contactName exactly. A failure is logged, and
     * the completion message is still logged afterwards.
     */
    public static void deleteContact(Context context, String contactName) {
        String [] selArgs = {contactName};
        MLog.info("Deleting " + contactName);
        try {
            //noinspection RedundantArrayCreation
            context.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI, "display_name=?",
                            new String [] {contactName});
        } catch (Exception ignored) {
            MLog.error("Error deleting contact",ignored);
        }
        MLog.info("Done Delete " + contactName);
    }

    /**
     * For each aggregated contact whose display name equals contactName, runs one batch that sets
     * the number on that contact's phone rows. If two contacts share the name, two batches run,
     * one per contact id.
     */
    static void updateContact(Context context, String contactName, String contactNumber) {
        MLog.info("Updating " + contactName);
        try {
            ContentResolver contentResolver = context.getContentResolver();
            @SuppressWarnings("UnusedAssignment") Cursor cursor = null;
            String[] projection = new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID};
            // The name is bound as a selection argument, so only exact display-name matches come
            // back.
            cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, projection, ContactsContract.Contacts.DISPLAY_NAME + "" +" = ?", new String[]{contactName}, null);
            if (cursor.getCount()>0) {
                while (cursor.moveToNext()) {
                    @SuppressWarnings("deprecation")
                    String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    MLog.info("ID is " + contactId);

                // The MIMETYPE clause keeps the name row and other data kinds out of the update.
                // Every phone row of the contact receives the same new number.
                ArrayList<ContentProviderOperation> ops = new ArrayList<>();

                /** for numbers */
                ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                        .withSelection(ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?" + " AND " +
                                       ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'", new String[]{contactId})
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contactNumber)
                        .build());

                context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                }
        }
            cursor.close();
        } catch (Exception e) {
            MLog.error("Exception updating contact", e);
        }
        MLog.info("Done Update " + contactName);
    }

    /**
     * Returns the total number of phone rows under contacts whose display name equals contactName,
     * or 0 when the query gives no cursor or no match. Example: two contacts with that name
     * holding one and two numbers give 3.
     */
    static int contactExists(Context context, String contactName) {
        MLog.info("Checking existence " + contactName);
        int i = 0;
        @SuppressWarnings("UnusedAssignment") Cursor cursor = null;
        ContentResolver contentResolver = context.getContentResolver();
        String contactId = null;
        String[] projection = new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID};
        cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, projection, ContactsContract.Contacts.DISPLAY_NAME + "" +" = ?", new String[]{contactName}, null);
        if (cursor == null) {
            return i;
        }
        if (cursor.getCount() > 0)
        {
            while (cursor.moveToNext()) {
                @SuppressWarnings("deprecation")
                String idx = ContactsContract.Contacts._ID;
                contactId = cursor.getString(cursor.getColumnIndex(idx));
                @SuppressWarnings("deprecation")
                String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                MLog.info("Name is " + displayName);
                // The query already asks for equal names; this check repeats the match in Java
                // before any numbers are counted.
                if (displayName.equals(contactName)) {
                    Cursor phoneCursor;
                    // Each phone row found for this contact id adds one to the count.
                    phoneCursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
                    while (phoneCursor.moveToNext()) {
                        MLog.info("Number is " + phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                        i++;
                    }
                    phoneCursor.close();
                }
            }
        }
        cursor.close();
        MLog.info("End existence check");
        return i;
    }


    /**
     * Acts only when both READ_CONTACTS and WRITE_CONTACTS are granted; otherwise it only logs.
     * The count from contactExists chooses among create, delete-and-recreate, or update.
     */
    public static void manageContact(Context context, String contactName, String contactNumber) {
       if (ContextCompat.checkSelfPermission(context,Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
           ContextCompat.checkSelfPermission(context,Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
           MLog.info("Associating " + contactName + " with " + contactNumber);
           int i = contactExists(context, contactName);
           MLog.info("Count is " + i);
           if (i == 0) {
               // No number stored under this name yet, so create the contact.
               createContact(context, contactName, contactNumber);
           } else if (i > 1) {
               // Several numbers under this name: replace them with a single new contact.
               deleteContact(context, contactName);
               createContact(context, contactName, contactNumber);
           } else {
               // Exactly one stored number: it is overwritten in place instead of the contact
               // being recreated.
               updateContact(context, contactName, contactNumber);
           }
       } else {
           MLog.info("Contacts permission not granted.");
       }
    }

    /**
     * Entry point for a dialled number: unless the doWeQ4UContact preference is exactly Off, it
     * stores or refreshes the contact named after caller with the dialled number. Because the
     * literal is the receiver of equals, a null preference counts as enabled.
     */
    public static void handleNewDialNumber(Context context, String caller, String dialled) {
        if ("Off".equals(PreferenceHelper.getPreference(context, "doWeQ4UContact"))) {
            MLog.info("WeQ4U contact disabled.");
            return;
        }
        MLog.info("Handling new Dial Number " + dialled);
        manageContact(context, caller, dialled);
    }

}
