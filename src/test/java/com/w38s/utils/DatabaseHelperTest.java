/*
 * Robolectric tests that open DatabaseHelper's database and check that the favorites and
 * shipping_address tables accept rows with the given columns and return them in the order the
 * queries ask for. setUp gets the database, and each test inserts rows directly and reads them
 * back through a Cursor.
 */
package com.w38s.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        // getReadableDatabase normally returns the same writable database as getWritableDatabase,
        // so the inserts in the tests work on it.
        db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
    }

    @Test
    public void favoritesTakeProductDetailsRowsAndListNewestFirst() {
        for (int voucherId : new int[]{7, 12}) {
            ContentValues values = new ContentValues();
            values.put("product_id", "pulsa");
            values.put("provider_id", 3);
            values.put("voucher_id", voucherId);
            // insert returns -1 when the row is rejected, for example by a missing column or a
            // failed constraint.
            assertNotEquals(-1, db.insert("favorites", null, values));
        }
        // Neither insert sets last_order, so for the expected order both rows must tie on it. id
        // desc then decides, and voucher 12, inserted second, comes first if ids grow with insert
        // order.
        Cursor c = db.rawQuery("select * from favorites order by last_order, id desc", null);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals(12, c.getInt(c.getColumnIndex("voucher_id")));
        c.moveToNext();
        assertEquals(7, c.getInt(c.getColumnIndex("voucher_id")));
        c.close();
    }

    @Test
    public void shippingAddressTakesOrderDialogRows() {
        ContentValues values = new ContentValues();
        values.put("name", "Budi");
        values.put("phone", "081234567890");
        values.put("province_id", 9);
        values.put("province", "Jawa Barat");
        values.put("city_id", 22);
        values.put("city", "Bandung");
        values.put("postal_code", "40111");
        values.put("address", "Jl. Merdeka No. 10");
        long id = db.insert("shipping_address", null, values);

        // With ids growing on insert, id desc puts the row just inserted first.
        Cursor c = db.rawQuery("select * from shipping_address order by id desc", null);
        c.moveToFirst();
        // db.insert returns the new rowid, so this check holds when id is the table's integer
        // primary key.
        assertEquals(id, c.getInt(c.getColumnIndex("id")));
        assertEquals("Budi", c.getString(c.getColumnIndex("name")));
        assertEquals(22, c.getInt(c.getColumnIndex("city_id")));
        assertEquals("40111", c.getString(c.getColumnIndex("postal_code")));
        assertEquals("Jl. Merdeka No. 10", c.getString(c.getColumnIndex("address")));
        c.close();
    }
}
