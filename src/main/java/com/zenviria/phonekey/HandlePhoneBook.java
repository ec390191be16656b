/*
 * Reads, edits, adds and deletes phone contacts through the Android contacts provider. query
 * builds one map per contact holding its name, a phone number and its id, and keeps that list.
 * getid, delete and editDetail address contacts by their index in that list, so query must run
 * first and the list must still match what the caller shows. insertDetail creates a new raw
 * contact with the given name and a mobile number.
 */
package com.zenviria.phonekey;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.HashMap;

public class HandlePhoneBook {

    /**
     * Filled by query; the positions passed to getid, delete and editDetail index into this list.
     */
    private ArrayList<HashMap<String, String>> contactsArrayList;
    private HashMap contactMap;
    private Cursor contacts_name;
    private Cursor contacts_number;
    private Context context;
    public HandlePhoneBook(Context context)
    {
        this.context = context;
    }

    public  ArrayList<HashMap<String, String>> query(){

        contactsArrayList = new ArrayList<HashMap<String, String>>();
        //-1. 伸告一個 cursor
        contacts_name = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        //0. 利用迴圈將第一次 cursor 中電話簿總表 資料ID 取出
        while(contacts_name.moveToNext())
        {
            contactMap = new HashMap<String, String>();
            long _id = contacts_name.getLong(contacts_name.getColumnIndex(ContactsContract.Contacts._ID));

            //1. 再用第一次之資料ID做為查詢條件取出朋友電話號碼
            contacts_number = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + Long.toString(_id), null, null);
            String number = "";
            //2.將從 cursor 中取出的電話號碼儲存到 contact_number矩陣變數中
            while(contacts_number.moveToNext())
            {
                // When a contact has several numbers only the last one the cursor returns is kept,
                // and a contact with none gets "".
                number = contacts_number.getString(contacts_number.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            }
            contacts_number.close();//關閉第二次之 cursor

            String Name =  contacts_name.getString(contacts_name.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

            contactMap.put("NAME", Name);
            contactMap.put("NUMBER", number);
            contactMap.put("ID",Long.toString(_id));
            contactsArrayList.add(contactMap);
        }
        contacts_name.close();
        return contactsArrayList;
    }

    public String getid(int position){
        return contactsArrayList.get(position).get("ID");
    }

    public void delete(int position){

        // Appending the id to the contacts URI means the delete removes the whole aggregated
        // contact.
        String id=getid(position).trim();
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,id);
        context.getContentResolver().delete(uri,null,null);
    }

    /**
     * Runs two separate updates, one for the display name row and one for the phone row, each
     * matched by contact id and MIME type. If the contact has several phone rows, every one of
     * them gets the new number.
     */
    public void editDetail(int position,String name,String phone){
        String id=getid(position).trim();
        ContentValues values = new ContentValues();
        values.put(StructuredName.DISPLAY_NAME, name);
        context.getContentResolver().update(
                ContactsContract.Data.CONTENT_URI,
                values,
                ContactsContract.Data.CONTACT_ID + "=? and " +
                        ContactsContract.Data.MIMETYPE + "=?",
                new String[] { id, StructuredName.CONTENT_ITEM_TYPE });

        values.clear();
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
        context.getContentResolver().update(
                ContactsContract.Data.CONTENT_URI,
                values,
                ContactsContract.Data.CONTACT_ID + "=? and " +
                        ContactsContract.Data.MIMETYPE + "=?",
                new String[] {
                        id,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE });

    }

    public void insertDetail(String name,String phone){
        ContentValues values = new ContentValues();

        // 建立新的聯絡人姓名資料
        long rawContactId = ContentUris.parseId(context.getContentResolver().insert( RawContacts.CONTENT_URI , values));
        values.clear();
        values.put( Data.RAW_CONTACT_ID , rawContactId);
        values.put( Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE); values.put( StructuredName.GIVEN_NAME, name);
        context.getContentResolver().insert(Data.CONTENT_URI , values);

        // 建立聯絡人電話資料
        values.clear();
        values.put( Data.RAW_CONTACT_ID , rawContactId);
        values.put( Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put( Phone.NUMBER , phone);
        // The new number is always stored as the mobile type.
        values.put( Phone.TYPE, Phone.TYPE_MOBILE);
        context.getContentResolver().insert(Data.CONTENT_URI , values);
    }

}
