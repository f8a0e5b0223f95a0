/*
 * Lists the saved shipping addresses from the local shipping_address table, newest id first, and
 * lets the user delete them one at a time by swiping or all at once from the toolbar. onCreate
 * opens the database once and fills the AddressAdapter from a cursor, and the swipe callback and
 * the delete-all dialog both reuse that same database handle. A swiped row leaves the list at
 * once, but its table row is removed only when its snackbar is dismissed without undo. The
 * empty-state view is shown whenever the table count is zero.
 */
package com.w38s;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.paketkuotadata.apk.R;
import com.app.model.ShippingAddress;
import com.w38s.utils.DatabaseHelper;
import com.w38s.utils.StyledToast;
import com.w38s.utils.SwipeBackgroundDrawer;

import java.util.ArrayList;

public class ShippingAddressActivity extends AppCompatActivity {
    Context context;
    /**
     * Stays null when the table is empty at start, because the list and the swipe handling are
     * then never set up.
     */
    AddressAdapter adapter;
    /**
     * Opened once in onCreate and shared by the list query, the swipe deletes and delete-all.
     */
    SQLiteDatabase database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shipping_address_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // initialize variables
        context = this;
        // The handle is not closed in this class because the delete callbacks run later and write
        // through it.
        database = (new DatabaseHelper(context)).getReadableDatabase();

        // check number of address rows in database
        long count = DatabaseUtils.queryNumEntries(database, "shipping_address");
        // With no rows only the empty view is made visible, so adapter stays null and the
        // RecyclerView gets no adapter or swipe helper.
        if (count == 0) {
            findViewById(R.id.empty).setVisibility(View.VISIBLE);
        } else {
            RecyclerView recyclerView = findViewById(R.id.recyclerView);

            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            adapter = new AddressAdapter();
            recyclerView.setAdapter(adapter);
            setupSwipeToDelete(recyclerView);

            // Rows come back newest first by descending id, and addItem appends, so the list keeps
            // that order.
            Cursor cursor = database.rawQuery("select * from shipping_address order by id desc", null);
            // The loop runs getCount times from the first row and moves one row per pass, so each
            // row is read exactly once.
            cursor.moveToFirst();
            int rows = cursor.getCount();

            for (int i = 0; i < rows; i++) {
                ShippingAddress shippingAddress = new ShippingAddress();
                shippingAddress.setId(cursor.getInt(cursor.getColumnIndex("id")));
                shippingAddress.setName(cursor.getString(cursor.getColumnIndex("name")));
                shippingAddress.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
                shippingAddress.setProvinceId(cursor.getInt(cursor.getColumnIndex("province_id")));
                shippingAddress.setProvince(cursor.getString(cursor.getColumnIndex("province")));
                shippingAddress.setCityId(cursor.getInt(cursor.getColumnIndex("city_id")));
                shippingAddress.setCity(cursor.getString(cursor.getColumnIndex("city")));
                shippingAddress.setPostalCode(cursor.getString(cursor.getColumnIndex("postal_code")));
                shippingAddress.setAddress(cursor.getString(cursor.getColumnIndex("address")));

                adapter.addItem(shippingAddress);
                cursor.moveToNext();
            }
            cursor.close();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Added in code rather than from a menu resource, and shown as a permanent toolbar icon
        // even when the list is empty.
        MenuItem deleteAll = menu.add(R.string.delete_all);
        deleteAll.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        deleteAll.setIcon(R.drawable.ic_delete_forever_white_24dp);
        deleteAll.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                confirmDeleteAll();
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Lets a row be swiped left or right to remove it, with an undo action; dragging to reorder is
     * turned off because onMove returns false.
     */
    private void setupSwipeToDelete(RecyclerView recyclerView) {
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // Position and item are captured before removal, so undo can put the same object
                // back at the same index and the dismiss callback knows which id to delete.
                final int position = viewHolder.getAdapterPosition();
                final ShippingAddress item = adapter.getItem(position);
                // Only the in-memory list changes here; the database row is still present until
                // the snackbar is dismissed.
                adapter.removeItem(position);
                Snackbar snackbar = Snackbar.make(viewHolder.itemView, R.string.shipping_address_deleted, Snackbar.LENGTH_LONG);
                snackbar.setAction(R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Undo dismisses the snackbar with the action event, which makes
                        // onDismissed skip the delete.
                        adapter.addItem(position, item);
                    }
                });
                snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        super.onDismissed(snackbar, event);

                        // Each snackbar deletes its own row on any dismissal (timeout, swipe-away
                        // or a newer snackbar, even before it was shown) except undo.
                        if (event != DISMISS_EVENT_ACTION) {
                            // Deletes by the captured id, so the row chosen does not depend on
                            // where the item now sits in the list.
                            database.delete("shipping_address", "id=?", new String[]{String.valueOf(item.getId())});

                            // check number of address rows in database
                            long count = DatabaseUtils.queryNumEntries(database, "shipping_address");
                            // The table count is used, so the empty view appears only once the
                            // last pending delete has reached the database.
                            if (count == 0) {
                                findViewById(R.id.empty).setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
                snackbar.setActionTextColor(Color.YELLOW);
                snackbar.show();
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Paints the danger-colored background and delete icon on the canvas first, then
                // super.onChildDraw moves the row by dX, so the background shows through the gap
                // left by the sliding row.
                SwipeBackgroundDrawer.Builder builder = new SwipeBackgroundDrawer.Builder(
                        context, c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive
                );

                builder.setBackgroundColor(ContextCompat.getColor(context, R.color.danger));
                builder.setIcon(R.drawable.ic_delete_forever_white_24dp);
                builder.build().draw();

                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Backs the list with an ArrayList of ShippingAddress; each method that changes the list then
     * sends a notify call so the RecyclerView redraws the affected rows.
     */
    class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.AddressViewHolder> {
        ArrayList<ShippingAddress> items = new ArrayList<>();

        class AddressViewHolder extends RecyclerView.ViewHolder {
            private TextView nameView;
            private TextView phoneView;
            private TextView addressView;

            AddressViewHolder(View itemView) {
                super(itemView);

                nameView = itemView.findViewById(R.id.shippingReceiver);
                phoneView = itemView.findViewById(R.id.shippingPhone);
                addressView = itemView.findViewById(R.id.shippingAddress);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(AddressViewHolder viewHolder, int position) {
            ShippingAddress item = items.get(position);
            viewHolder.nameView.setText(item.getName());
            viewHolder.phoneView.setText(item.getPhone());
            // Joins the parts as address, city, postal code and province; for example "12 Main
            // St", "Springfield", "12345" and "North" give "12 Main St, Springfield, 12345 North".
            String address = item.getAddress() + ", " + item.getCity() + ", " + item.getPostalCode() + " " + item.getProvince();
            viewHolder.addressView.setText(address);
        }

        @Override
        public AddressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shipping_address_list2, parent, false);
            return new AddressViewHolder(view);
        }

        public void addItem(ShippingAddress item) {
            items.add(item);
            notifyItemInserted(getItemCount());
        }

        /**
         * Used by undo to restore a swiped item at its former index.
         */
        public void addItem(int position, ShippingAddress item) {
            items.add(position, item);
            notifyItemInserted(position);
        }

        public ShippingAddress getItem(int position) {
            return items.get(position);
        }

        /**
         * After the removal notice, the rows from position onward are rebound so each picks up its
         * new position.
         */
        public void removeItem(int position) {
            items.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, items.size());
        }
    }

    /**
     * Asks for confirmation and then empties the whole table; choosing no just closes the dialog.
     */
    private void confirmDeleteAll() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(R.string.delete_all);
        builder.setMessage(getString(R.string.confirm_message_1));
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A null where clause and null arguments delete every row.
                database.delete("shipping_address", null, null);

                StyledToast.makeToast(
                        context, getString(R.string.shipping_address_deleted),
                        Toast.LENGTH_SHORT, StyledToast.TYPE_SUCCESS
                ).show();

                // Restarts this activity with the same intent, so onCreate runs the count again
                // and shows the empty view instead of the stale list.
                startActivity(getIntent());
                finish();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.show();
    }
}
