/*
 * Shows a paged list of blog posts, optionally filtered by a category passed in the launching
 * intent. onCreate wires up the list and two scroll listeners, then calls loadBlogs for page 1.
 * Each later page comes from loadNextPage, which increments the shared page counter before calling
 * loadBlogs. The page, totalPages and loading fields are shared between the listeners and the
 * request callbacks: loading blocks overlapping requests, totalPages from each response caps
 * paging, and a failed later page rolls page back so the same page is requested again.
 */
package com.w38s;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.paketkuotadata.apk.R;
import com.w38s.adapter.BlogAdapter;
import com.w38s.dialog2.ErrorDialogHelper;
import com.app.model.AppPreferences;
import com.app.model.Category;
import com.app.model.Post;
import com.w38s.utils.ApiClient;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlogActivity extends AppCompatActivity {
    Context context;
    AppPreferences prefs;
    ApiClient api;
    BlogAdapter adapter;
    RecyclerView recyclerView;
    NestedScrollView scrollView;
    ProgressBar progressBar;
    /**
     * Current page, 1-based; it is incremented before a request and decremented again when a
     * request beyond the first fails.
     */
    int page = 1;
    /**
     * Page count from the last successful response; it stays 0 until then, so neither scroll
     * listener can start paging before page 1 arrives.
     */
    int totalPages = 0;
    /**
     * Set by loadNextPage and cleared by both callbacks, so no second request starts while one is
     * still in flight.
     */
    boolean loading = false;
    /**
     * Slack in items: paging starts once the last visible position plus this value reaches the
     * item count.
     */
    int preloadThreshold = 1;
    int totalItemCount = 0;


    int lastVisibleItem = 0;

    /**
     * Sends the auth params plus the current page to the "get" endpoint and appends each parsed
     * post to the adapter, so the list grows page by page instead of being replaced.
     */
    private void loadBlogs() {

        Map<String, String> params = prefs.getAuthParams();
        // Categories are requested only until the adapter holds them, so after the first
        // successful response later pages skip this request.
        if (adapter.getCategories() == null) { // load categories if not available
            params.put("requests[0]", "blog_category");
        }

        params.put("requests[blog][page]", String.valueOf(page));
        // The category extra is passed through unchanged and restricts the results to that
        // category.
        if (getIntent().hasExtra("category")) {
            params.put("requests[blog][category]", getIntent().getStringExtra("category"));
        }
        api.request(prefs.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String err) {
                // On page 1 nothing else hides the full-screen progress layout, so it is hidden
                // here; on later pages the increment is undone, e.g. a failed page 3 sets page
                // back to 2 so the next trigger requests page 3 again.
                if (page == 1) {
                    findViewById(R.id.progressLayout).setVisibility(View.GONE);
                } else {
                    page -= 1;
                }
                ErrorDialogHelper.showErrorDialog(context, err, false);
                loading = false;
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String response) {
                // Only the first page uses the full-screen progress layout; later pages show the
                // bottom progress bar instead.
                if (page == 1) {
                    findViewById(R.id.progressLayout).setVisibility(View.GONE);
                }
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        if (json.has("blog_category")) {
                            ArrayList<Category> categories = new ArrayList<>();
                            JSONArray jCategory = json.getJSONObject("blog_category").getJSONArray("results");
                            for (int j = 0; j < jCategory.length(); j++) {
                                JSONObject c = jCategory.getJSONObject(j);
                                Category category = new Category();
                                category.setId(c.getInt("id"));
                                category.setName(c.getString("name"));
                                category.setSlug(c.getString("slug"));
                                category.setTotalPosts(c.getInt("total_posts"));
                                categories.add(category);
                            }
                            adapter.setCategories(categories);
                        }

                        JSONObject blogObject = json.getJSONObject("blog");

                        // Refreshed on every response, so the scroll listeners stop once page
                        // reaches this count.
                        totalPages = blogObject.getInt("pages");

                        JSONArray posts = blogObject.getJSONArray("results");
                        for (int i = 0; i < posts.length(); i++) {
                            JSONObject object = posts.getJSONObject(i);
                            Post post = new Post();
                            post.setId(object.getInt("id"));
                            post.setTitle(object.getString("title"));
                            post.setContent(object.getString("content"));
                            post.setSlug(object.getString("slug"));
                            post.setAuthor(object.getString("author"));
                            post.setThumbnail(object.getString("thumbnail"));
                            // Post categories are kept as strings; BlogSinglePostActivity matches
                            // them against category ids turned into strings.
                            JSONArray items = object.getJSONArray("category");
                            ArrayList<String> category = new ArrayList<>();
                            for (int j = 0; j < items.length(); j++) {
                                category.add(items.getString(j));
                            }
                            post.setCategories(category);
                            post.setTotalComments(object.getInt("total_comments"));
                            post.setDate(object.getString("date"));
                            adapter.addBlog(post);
                        }
                    } else {
                        // Page 1 is never rolled back, so page stays at least 1.
                        if (page > 1) {
                            page -= 1;
                        }
                        ErrorDialogHelper.showErrorDialog(context, json.getString("message"), false);
                    }
                } catch (JSONException e) {
                    if (page > 1) {
                        page -= 1;
                    }
                    ErrorDialogHelper.showErrorDialog(context, e.getMessage(), false);
                }
                // Runs after success, a false success flag and a parse error alike, so the next
                // scroll can trigger another request.
                loading = false;
                progressBar.setVisibility(View.GONE);
            }
        });

    }


    /**
     * Sets loading and shows the bottom bar at once so the listeners ignore further scroll events.
     * The posted runnable runs after the bar is laid out, so fullScroll can bring it into view
     * before the request starts.
     */
    private void loadNextPage() {
        loading = true;
        progressBar.setVisibility(View.VISIBLE);
        progressBar.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
                page += 1;
                loadBlogs();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blog_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        context = this;
        prefs = AppPreferences.getInstance(context);

        api = new ApiClient(this);

        SwipeRefreshLayout refreshLayout = findViewById(R.id.swipeRefreshLayout);
        // Refreshing restarts the activity so the list is loaded from the first page
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Relaunching with the same intent rebuilds the activity, which resets page,
                // totalPages and the adapter while keeping the category filter.
                startActivity(getIntent());
                finish();
            }
        });
        scrollView = findViewById(R.id.nestedScrollView);
        progressBar = findViewById(R.id.progressBar);

        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new BlogAdapter();
        recyclerView.setAdapter(adapter);

        // Load the next page once the scroll view reaches its bottom
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // scrollY equals the child's height minus the viewport height only at the very
                // bottom, e.g. content 2400 and view 1600 fire at scrollY 800.
                if (scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) {
                    totalItemCount = layoutManager.getItemCount();
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    // With a threshold of 1, 20 items and the last visible position 19 give 20 <=
                    // 20, so the next page loads.
                    if (page < totalPages && !loading && totalItemCount <= lastVisibleItem + preloadThreshold) {
                        loadNextPage();
                    }
                }
            }
        });

        // Keep loading while the list is still shorter than the screen
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // When the list is no taller than the scroll view, the bottom can never be reached
                // by scrolling, so the next page is requested without it.
                if (page < totalPages && !loading && recyclerView.getHeight() <= scrollView.getHeight()) {
                    loadNextPage();
                }
            }
        });

        // The first request does not set loading, but totalPages is still 0, so no listener can
        // start a second request yet.
        loadBlogs();

    }
}
