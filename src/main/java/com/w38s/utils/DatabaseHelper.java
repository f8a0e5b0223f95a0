/*
 * Creates the app's SQLite database, the file w38s.db at version 1, with two tables. favorites
 * holds product, provider and voucher ids plus a last_order number that starts at 0.
 * shipping_address holds a recipient's name, phone, province, city, postal code and address.
 */
package com.w38s.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local database: saved favourites and saved shipping addresses.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "w38s.db";
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table favorites (id integer primary key autoincrement, product_id text, "
                + "provider_id integer, voucher_id integer, last_order integer default 0)");
        db.execSQL("create table shipping_address (id integer primary key autoincrement, name text, "
                + "phone text, province_id integer, province text, city_id integer, city text, "
                + "postal_code text, address text)");
    }

    /**
     * An upgrade leaves the existing tables as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
