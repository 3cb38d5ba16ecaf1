/*
 * Marks a raw contact as private or public in the Android contacts provider, and encodes tags into
 * SQL selection strings. setAccessAuthority either inserts a data row of MIME type
 * vnd.android.cursor.item/access that saves the raw contact's account, or deletes that row and
 * reads the saved account back. Any account returned is then written onto the raw contact by
 * updateContactAccount. Each path sends a broadcast carrying the contact's URI.
 * formatVendorSelection writes the '[tag]v1#v2[tag]selection' layout, parseVendorSelection reads
 * it back, and formatQuerySelection uses it to attach a query class to the selections built here.
 */
package com.elnovex.support;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class AccessManager {
    public static final String ACTION_INSERT_PRIVATE = "com.elnovex.private.INSERT";
    public static final String ACTION_REMOVE_PRIVATE  = "com.elnovex.private.REMOVE";
    
    /**
     * Event codes passed to sendBroadcast; each one picks ACTION_INSERT_PRIVATE or
     * ACTION_REMOVE_PRIVATE.
     */
    private static final int INSERT_PRIVATE = 0x0000;
    private static final int REMOVE_PRIVATE = 0x0001;
    
    /**
     * Query classes accepted by formatQuerySelection; the decimal number itself is what gets
     * written between the tags.
     */
    public static final int QUERY_PUBLIC    = 0x0000;
    public static final int QUERY_PRIVATE   = 0x0001;
    public static final int QUERY_ALL       = 0x0002;
    
    /**
     * Tag written both before and after the query class, as in '[query_class]2[query_class]'.
     */
    public static final String QUERY_CLASS  = "[query_class]";
    
    /*
     * Prefixes the selection with the query class tag. A query class outside
     * QUERY_PUBLIC..QUERY_ALL falls back to QUERY_PUBLIC.
     */
    public static String formatQuerySelection(String selection, int query_class) {
        if(query_class < 0 || query_class > 2) {
            query_class = 0;
        }
        
        // Example: selection 'a=?' with QUERY_PRIVATE becomes '[query_class]1[query_class]a=?'.
        return formatVendorSelection(selection, QUERY_CLASS, new String[] { String.valueOf(query_class) });
    }
    
    /**
     * Splits a selection built by formatVendorSelection. Element 0 is the remaining selection, or
     * null when nothing is left, and elements 1 onward are the '#'-separated values between the
     * first pair of vendor tags. Returns null for a null or empty selection or when the tag is
     * absent, and throws IllegalArgumentException when the closing tag is missing.
     */
    public static String[] parseVendorSelection(String selection, String vendor) {
        if (selection == null || selection.isEmpty()) {
            return null;
        }

        if (vendor == null || vendor.isEmpty())
            return new String[] { selection };

        int vStart = selection.indexOf(vendor);
        if (vStart == -1)
            return null;

        // The closing tag is searched only after the opening one, so a selection holding a single
        // tag counts as unpaired.
        int vEnd = selection.indexOf(vendor, vStart + vendor.length());
        if (vEnd == -1) {
            throw new IllegalArgumentException("Vendor tag should be paired!");
        }

        /*
         * The original selection is the text following the closing vendor tag,
         * with leading and trailing empty words and 'AND'/'OR' connectors removed.
         */
        String orignalSelection = "";
        int index = vEnd + vendor.length();
        // Splitting on single spaces yields empty words for runs of spaces; those are dropped
        // below, so spacing collapses to single spaces. Example:
        // '[query_class]2[query_class]raw_contact_id=? AND mimetype=?' gives vStart 0, vEnd 14 and
        // index 27, then the words 'raw_contact_id=?', 'AND' and 'mimetype=?'.
        String[] theWords = selection.substring(index).split(" ");
        int start = 0, end = theWords.length - 1;
        // Skips leading empty words and AND/OR connectors, so ' AND x=1' after the tag becomes
        // 'x=1'; connectors in the middle are kept.
        while (start < theWords.length) {
            if (!theWords[start].isEmpty() && !theWords[start].equals("AND")
                    && !theWords[start].equals("OR"))
                break;
            start++;
        }

        while (end >= 0) {
            if (!theWords[end].isEmpty() && !theWords[end].equals("AND") && !theWords[end].equals("OR"))
                break;
            end--;
        }

        while (start <= end) {
            if (!theWords[start].isEmpty()) {
                if (orignalSelection.length() > 0)
                    orignalSelection += " ";

                orignalSelection += theWords[start];
            }
            start++;
        }

        // the vendor values between the tags are separated by '#'
        String ret[] = null;
        String tmpSelection = selection.substring(vStart + vendor.length(), vEnd);
        // String.split drops trailing empty strings, so 'a#b#' gives two values, while an empty
        // section between the tags gives one empty value.
        String values[] = tmpSelection.split("#");
        
        // For the example above the result is {'raw_contact_id=? AND mimetype=?', '2'}.
        ret = new String[values.length + 1];
        if (orignalSelection != null && !orignalSelection.isEmpty())
            ret[0] = orignalSelection;
        else
            ret[0] = null;

        /*
         * copy the value into array.
         */
        System.arraycopy(values, 0, ret, 1, values.length);
        return ret;
    }

    /*
     * Builds '[vendor]v1#v2#...[vendor]' followed by the selection. Null or empty
     * values are written as "null". Without a vendor tag or values the selection
     * is returned unchanged.
     */
    public static String formatVendorSelection(String selection, String vendor, String[] values) {
        String rt = selection;
        String vendorSelection = "";
        if (vendor != null && !vendor.isEmpty() && values != null && values.length != 0) {
             for(String val : values) {
                if(vendorSelection.length() > 0) {
                    vendorSelection += "#";
                }
    
                vendorSelection += (val == null || val.isEmpty())? "null":val;
            }
        } else {
            return rt;
        }

        // Example: vendor '[v]', values {'1', null} and selection 'a=?' give '[v]1#null[v]a=?'; no
        // space separates the closing tag from the selection, and parsing returns the literal
        // string 'null'.
        vendorSelection = vendor + vendorSelection + vendor;
        if (selection == null || selection.isEmpty()) {
            rt = vendorSelection;
        } else {
            rt = vendorSelection + selection;
        }

        return rt;
    }

    /**
     * Marks the raw contact private when bPrivate is true, otherwise public. The raw contact's
     * account is rewritten only when the helper returns an account. After a successful insert that
     * account has an empty name and type; after a removal it is the saved account, and only if
     * that account still exists.
     */
    public static void setAccessAuthority(Context context, long rawContactID, boolean bPrivate) {
        InternalAccount account = null;
        
        if(bPrivate) {
            account = addAccessDataItem(context, rawContactID);
        } else {
            account = removeAccessDataItem(context, rawContactID);
        }
        
        if(account != null) {
            updateContactAccount(context, rawContactID, account);
        }
    }

    /**
     * Looks up the raw contact's account, saves it in a new access data row and, if the insert
     * returns a URI, broadcasts ACTION_INSERT_PRIVATE for its contact. Returns null when the raw
     * contact is not found, the insert fails, or an exception is caught and printed.
     */
    public static InternalAccount addAccessDataItem(Context context, long rawContactID) {
        Cursor cur = null;
        InternalAccount account = null;
        
        try {
            ContentResolver resolver = context.getContentResolver();

            Uri dataUri = Uri.parse("content://com.android.contacts/data");
            Uri rawUri = Uri.parse("content://com.android.contacts/raw_contacts");

            // check account Information
            String[] projection = new String[] {
                ContactsContract.Contacts._ID, ContactsContract.RawContacts.ACCOUNT_NAME,
                ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.RawContacts.CONTACT_ID,
            };
            String selection = ContactsContract.Contacts._ID + "=?";
            String[] selectionArgs = new String[] {
                String.valueOf(rawContactID)
            };

            // Contacts._ID is the '_id' column, which on raw_contacts holds the raw contact id
            // matched against rawContactID.
            cur = resolver.query(rawUri, projection, selection, selectionArgs, null);
            
            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                
                int actIndex = cur.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME);
                int socIndex = cur.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE);

                // data1 marks the item as private, data2/data3 keep the original account
                ContentValues values = new ContentValues();
                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactID);
                values.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/access");
                values.put(ContactsContract.Data.DATA1, 1);
                values.put(ContactsContract.Data.DATA2, cur.getString(actIndex));
                values.put(ContactsContract.Data.DATA3, cur.getString(socIndex));

                Uri uri = resolver.insert(dataUri, values);
                if (uri != null) {
                    // take the account local value.
                    account = new InternalAccount("", "");
                    // CONTACT_ID is part of the projection, so the contact id is read from the
                    // same cursor row.
                    long contactID = cur.getLong(cur.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID)); 
                    sendBroadcast(context, INSERT_PRIVATE, contactID);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        
        return account;
    }

    /**
     * Deletes the raw contact's access row and returns the account saved in it, or null when no
     * row matches or the saved account is not in the accounts table. The row is read before the
     * delete because deleting it removes DATA2 and DATA3.
     */
    private static InternalAccount removeAccessDataItem(Context context, long rawContactID) {
        Cursor cur = null;
        InternalAccount account = null;
        
        try {
            ContentResolver resolver = context.getContentResolver();
            // delete the data item
            Uri dataUri = ContactsContract.Data.CONTENT_URI;
            String selection = ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?";
            // The QUERY_ALL class tag is prefixed here, and the same tagged selection serves both
            // the query and the delete.
            selection = formatQuerySelection(selection, AccessManager.QUERY_ALL);
            
            String[] selectionArgs = new String[] {
                String.valueOf(rawContactID),
                "vnd.android.cursor.item/access"  
            };

            String[] projection = new String[] {
                "_id", ContactsContract.Data.DATA2, ContactsContract.Data.DATA3, "contact_id",
            };

            // check that the original account still exists
            String accountSelection = "EXISTS("
                    + "SELECT * FROM accounts WHERE "
                    + "accounts.account_name=data." + ContactsContract.Data.DATA2
                    + " AND accounts.account_type=data." + ContactsContract.Data.DATA3 + ")";

            // The EXISTS clause is added only to the query, so a row whose account is gone is
            // still deleted but yields no account, and the raw contact's account stays unchanged.
            cur = resolver.query(dataUri, projection, selection + " AND " + accountSelection, selectionArgs, null);
            
            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();

                String originalName = cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA2));
                String originalType = cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA3));
                
                account = new InternalAccount(originalName, originalType);
            }

            int number = resolver.delete(dataUri, selection, selectionArgs);

            // The contact id is read from any data row still left for the raw contact after the
            // delete; with none left it is -1, and the broadcast URI ends in /-1. The broadcast is
            // sent whatever the delete count.
            long contactID = getContactID(context, rawContactID); 
            System.out.println("sendBroadcast-" + number + "---" +  contactID);
            sendBroadcast(context, REMOVE_PRIVATE, contactID);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        
        return account;
    }

    /**
     * Writes the account name and type onto the raw contact row with that _id; exceptions are
     * printed and ignored.
     */
    private static void updateContactAccount(Context context, long rawContactID, InternalAccount account) {
        try {
            ContentResolver resolver = context.getContentResolver();

            Uri rawUri = Uri.parse("content://com.android.contacts/raw_contacts");

            ContentValues values = new ContentValues();
            values.put(ContactsContract.RawContacts.ACCOUNT_NAME, account.getName());
            values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, account.getType());
            resolver.update(rawUri, values, ContactsContract.RawContacts._ID + "=?",
                new String[] { String.valueOf(rawContactID) });
            
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the contact_id of the first data row of the raw contact, or -1 when there is none or
     * reading it fails. The query runs before the try, so an exception from it reaches the caller.
     */
    private static long getContactID(Context context, long rawContactID) {
        String selection = ContactsContract.Data.RAW_CONTACT_ID + "=?";
        selection = formatQuerySelection(selection, QUERY_ALL);

        String[] selectionArgs = new String[] {
            rawContactID + ""
        };

        ContentResolver resolver = context.getContentResolver();

        Cursor cur = resolver.query(ContactsContract.Data.CONTENT_URI,
             null, selection, selectionArgs, null);

        try {
            if (cur != null && cur.getCount() > 0) {
                cur.moveToNext();
                return cur.getLong(cur.getColumnIndex(ContactsContract.Data.CONTACT_ID));
            } else {
                return -1;
            }
        } catch (Exception e) {
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        
        return -1;
    }

    private static void sendBroadcast(Context context, int event, long cid) {
        Intent intent = new Intent();    
        switch(event) {
        case INSERT_PRIVATE:
            intent.setAction(ACTION_INSERT_PRIVATE);
            break;
        case REMOVE_PRIVATE:
            intent.setAction(ACTION_REMOVE_PRIVATE);
            break;
        default:
            return;
        }
        
        Uri uri = Uri.parse("content://com.android.contacts/contacts/" + cid);
        intent.setDataAndType(uri, "vnd.android.cursor.dir/contact");
        context.sendBroadcast(intent);
    }

    /**
     * Account name and type, fixed at construction and read only through the getters.
     */
    private static class InternalAccount {
        private String mName;
        private String mType;

        public InternalAccount(String name, String type) {
            mName = name;
            mType = type;
        }

        public String getName() {
            return mName;
        }

        public String getType() {
            return mType;
        }
    }
}
