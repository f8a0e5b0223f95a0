/*
 * Shows a paged notification list filtered by type. fetchNotifications posts the type and page
 * through ApiClient and appends the returned items to the adapter. The scroll listener raises
 * currentPage and fetches again near the end, and swipe-to-refresh clears the adapter and starts
 * again from page 1. currentPage, totalPages and loading are shared between the listener and the
 * callbacks; each of the three call sites sets loading before it fetches, and both callbacks clear
 * it, so one page is in flight at a time. A tap goes through the adapter's listener to
 * openNotification, which shows the item and asks the server to mark it read.
 */
package com.w38s.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.paketkuotadata.apk.R;
import com.w38s.adapter.NotificationAdapter;
import com.w38s.dialog2.ErrorDialogHelper;
import com.app.model.AppPreferences;
import com.app.model.NotificationItem;
import com.w38s.utils.ApiClient;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the notifications of one type (2 = all, 0 = unread, 1 = already read) a page at a time;
 * opening one shows it in full and marks it read.
 */
public class NotificationsFragment extends Fragment {

    /**
     * The context given to the constructor is used for the session, the requests, the dialogs and
     * the layout manager.
     */
    private Context context;
    private int type;
    private AppPreferences session;
    private NotificationAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar progressBar;
    private TextView layoutInfo;
    private View rootView;
    /**
     * totalPages is 0 until the first answer arrives, so the scroll listener cannot page before
     * then.
     */
    private int currentPage, totalPages, visibleThreshold = 1;
    private boolean loading;

    public NotificationsFragment(Context context, int type) {
        this.context = context;
        this.type = type;
    }

    private void fetchNotifications() {
        // Each request starts from the session's auth params and adds the type and page to them.
        Map<String, String> params = session.getAuthParams();
        params.put("requests[notifications][type]", String.valueOf(type));
        params.put("requests[notifications][page]", String.valueOf(currentPage));

        new ApiClient(context).request(session.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // Every answer ends the current load, so both indicators are cleared and loading
                // is released first.
                loading = false;
                swipeRefresh.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        JSONObject notifications = json.getJSONObject("notifications");
                        // With pages 4, scrolling keeps fetching until currentPage reaches 4.
                        totalPages = notifications.getInt("pages");
                        JSONArray results = notifications.getJSONArray("results");
                        // Items go after those of earlier pages. A missing field throws midway,
                        // and items added before it stay in the list.
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject result = results.getJSONObject(i);
                            NotificationItem item = new NotificationItem();
                            item.setId(result.getInt("id"));
                            item.setTitle(result.getString("title"));
                            item.setMessage(result.getString("message"));
                            item.setDate(result.getString("date"));
                            // is_read is what openNotification checks to decide whether a
                            // mark-as-read request is needed.
                            item.setRead(result.getBoolean("is_read"));
                            item.setSecurity(result.getBoolean("is_security"));
                            adapter.addNotification(item);
                        }
                    } else {
                        ErrorDialogHelper.showErrorDialog(context, json.getString("message"), false);
                    }
                } catch (JSONException e) {
                    ErrorDialogHelper.showErrorDialog(context, e.getMessage(), false);
                }
                // Runs after a success, a refusal or a parse error alike, so the info text shows
                // whenever the adapter is empty, for example after a refresh whose answer could
                // not be read.
                layoutInfo.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(String message) {
                loading = false;
                swipeRefresh.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
                // The failed page is asked for again on the next scroll to the end.
                if (currentPage > 1) {
                    currentPage--;
                }
                ErrorDialogHelper.showErrorDialog(context, message, false);
            }
        });
    }

    /**
     * Shows the whole notification and, when it was unread, marks it read on the server and in the
     * list.
     */
    private void openNotification(final int position) {
        // The position is the one the adapter reported for the tap. The same position is used
        // below to update the row.
        final NotificationItem item = adapter.getNotification(position);

        // The dialog opens before any request is made. The close button's handler does nothing
        // beyond letting the button dismiss the dialog.
        new MaterialAlertDialogBuilder(context)
                .setTitle(item.getTitle())
                .setMessage(item.getMessage())
                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();

        // A notification that is already read needs no request.
        if (item.isRead()) {
            return;
        }

        Map<String, String> params = session.getAuthParams();
        params.put("id", String.valueOf(item.getId()));
        new ApiClient(context).request(session.buildApiUrl("notifications-mark-as-read"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    // Only an answer with success true changes the item; a false success leaves it
                    // unread and shows nothing.
                    if (new JSONObject(response).getBoolean("success")) {
                        item.setRead(true);
                        // Updates the item in place and passes the position so that the adapter
                        // can refresh that one row.
                        adapter.updateNotification(item, position);
                    }
                } catch (JSONException e) {
                    ErrorDialogHelper.showErrorDialog(context, e.getMessage(), false);
                }
            }

            @Override
            public void onError(String message) {
                ErrorDialogHelper.showErrorDialog(context, message, false);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The pager may ask for the view again; the list already loaded is kept.
        if (rootView != null) {
            return rootView;
        }

        rootView = inflater.inflate(R.layout.notifications_fragment, container, false);
        session = AppPreferences.getInstance(context);
        swipeRefresh = rootView.findViewById(R.id.swipeRefreshLayout);
        progressBar = rootView.findViewById(R.id.progressBar);
        layoutInfo = rootView.findViewById(R.id.layoutInfo);
        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);

        adapter = new NotificationAdapter();
        // Taps reach openNotification with the row position.
        adapter.setListener(new NotificationAdapter.OnNotificationClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                openNotification(position);
            }
        });

        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // load the next page once the list is scrolled near its end
                if (currentPage < totalPages && !loading
                        && layoutManager.getItemCount() <= layoutManager.findLastVisibleItemPosition() + visibleThreshold) {
                    // For example, with 10 items and the last visible row at position 9, 10 <= 9 +
                    // 1 holds and page 2 is fetched. loading then stops the following scroll
                    // events until a callback clears it.
                    loading = true;
                    currentPage++;
                    // Hidden again by either callback.
                    progressBar.setVisibility(View.VISIBLE);
                    fetchNotifications();
                }
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing the adapter before the fetch keeps the new page 1 from being appended
                // to the old rows. loading keeps the scroll listener from paging during the
                // reload.
                currentPage = 1;
                totalPages = 0;
                loading = true;
                adapter.clear();
                fetchNotifications();
            }
        });

        // loading starts out true, so scroll events during the first fetch start nothing.
        currentPage = 1;
        totalPages = 0;
        loading = true;
        // Only this first load shows the progress bar straight away. A refresh shows its own
        // spinner, and scroll loads set the bar themselves.
        progressBar.setVisibility(View.VISIBLE);
        fetchNotifications();

        return rootView;
    }
}
