/*
 * Shows a single blog post fetched by numeric id or by slug from the launching intent. onCreate
 * shows any title, author and date passed in, chooses the lookup field and calls loadPost, which
 * requests the post together with the category list. On success showPost reveals the content,
 * renders the post HTML in a WebView and adds category buttons that open BlogActivity filtered by
 * that category. Each failure path shows a toast and leaves through onBackPressed, which plays the
 * reverse slide transition.
 */
package com.w38s;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.paketkuotadata.apk.R;
import com.app.model.AppPreferences;
import com.app.model.Category;
import com.app.model.Post;
import com.w38s.utils.ApiClient;
import com.w38s.utils.StyledToast;
import com.w38s.utils.WebAppBridge;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlogSinglePostActivity extends AppCompatActivity {
    Context context;
    Post post;
    /**
     * Set only when the response carries blog_category; showPost reads it without a null check.
     */
    ArrayList<Category> categories;
    /**
     * Category ids as strings, index-aligned with categories, so a post's string category entries
     * can be matched by indexOf.
     */
    ArrayList<String> categoryIds;

    /**
     * A field of "slug" sends the value as the slug key; any other field sends it as the id key.
     */
    private void loadPost(String value, String field) {

        AppPreferences prefs = AppPreferences.getInstance(this);
        ApiClient api = new ApiClient(this);

        Map<String, String> params = prefs.getAuthParams();
        // Categories are always requested here, because showPost needs their names and slugs to
        // build the buttons.
        params.put("requests[0]", "blog_category");
        params.put(field.equals("slug") ? "requests[blog][slug]" : "requests[blog][id]", value);

        api.request(prefs.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String err) {
                StyledToast.makeToast(context, err, Toast.LENGTH_SHORT, StyledToast.TYPE_ERROR).show();
                onBackPressed();
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {

                        if (json.has("blog_category")) {
                            JSONArray jCategory = json.getJSONObject("blog_category").getJSONArray("results");
                            categories = new ArrayList<>();
                            for (int j = 0; j < jCategory.length(); j++) {
                                JSONObject c = jCategory.getJSONObject(j);
                                Category category = new Category();
                                category.setId(c.getInt("id"));
                                category.setName(c.getString("name"));
                                category.setSlug(c.getString("slug"));
                                category.setTotalPosts(c.getInt("total_posts"));
                                categories.add(category);
                            }
                        }

                        JSONArray posts = json.getJSONObject("blog").getJSONArray("results");
                        // Exactly one result is required; zero or several results are treated as
                        // an error and the activity closes.
                        if (posts.length() == 1) {
                            JSONObject object = posts.getJSONObject(0);
                            post = new Post();
                            post.setId(object.getInt("id"));
                            post.setTitle(object.getString("title"));
                            post.setContent(object.getString("content"));
                            post.setSlug(object.getString("slug"));
                            post.setAuthor(object.getString("author"));
                            post.setThumbnail(object.getString("thumbnail"));
                            JSONArray items = object.getJSONArray("category");
                            ArrayList<String> category = new ArrayList<>();
                            for (int j = 0; j < items.length(); j++) {
                                category.add(items.getString(j));
                            }
                            post.setCategories(category);
                            post.setTotalComments(object.getInt("total_comments"));
                            post.setDate(object.getString("date"));
                            showPost();
                        } else {
                            StyledToast.makeToast(context, getResources().getString(R.string.error), Toast.LENGTH_SHORT, StyledToast.TYPE_ERROR).show();
                            onBackPressed();
                        }
                    } else {
                        StyledToast.makeToast(context, json.getString("message"), Toast.LENGTH_SHORT, StyledToast.TYPE_ERROR).show();
                        onBackPressed();
                    }
                } catch (JSONException e) {
                    StyledToast.makeToast(context, e.getMessage(), Toast.LENGTH_SHORT, StyledToast.TYPE_ERROR).show();
                    onBackPressed();
                }
            }
        });

    }

    /**
     * Must run only after post and categories are set by loadPost.
     */
    private void showPost() {
        final View blank = findViewById(R.id.blank);
        // Slides the placeholder down by its own height over 600 ms; the content becomes visible
        // only when the animation ends, and the placeholder is then removed from the layout.
        blank.animate().translationY(blank.getHeight()).setDuration(600).alpha(1f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                findViewById(R.id.content).setVisibility(View.VISIBLE);
                blank.setVisibility(View.GONE);
            }
        });

        // Category ids, used to look up the post's categories by index
        categoryIds = new ArrayList<>();
        // For example, categories with ids 4 and 7 give ["4", "7"], so a post category "7" is
        // found at index 1.
        for (int i = 0; i < categories.size(); i++) {
            categoryIds.add(String.valueOf(categories.get(i).getId()));
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(post.getTitle());
            // Replaces the toolbar placeholders from onCreate with the fetched author and date
            // substituted into the posted_by template.
            getSupportActionBar().setSubtitle(getResources().getString(R.string.posted_by).replace("{AUTHOR}", post.getAuthor()).replace("{DATE}", post.getDate()));
        }

        WebView webView = findViewById(R.id.webView);
        // JavaScript is enabled and a WebAppBridge is registered so scripts in the post content
        // can call its methods.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new WebAppBridge(this), "w38s");
        webView.getSettings().setUserAgentString("WebView");
        // Every navigation inside the WebView is handed to AppPreferences.openLink; returning true
        // stops the WebView from loading the URL itself.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                AppPreferences.getInstance(view.getContext()).openLink(url);
                return true;
            }
        });
        // Wraps the post content in a minimal HTML page with a fixed viewport and an external
        // stylesheet; the content is inserted as-is into the body.
        webView.loadData("<!DOCTYPE html><html><head>" +
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/>" +
                "<link rel=\"stylesheet\" href=\"https://stackpath.bootstrapcdn.com/bootstrap/3.4.1/css/bootstrap.min.css\" integrity=\"sha384-HSMxcRTRxnN+Bdg0JdbxYKrThecOKuH5zCYotlSAcp1+c8xmyTe9GYg1l9a69psu\" crossorigin=\"anonymous\">" +
                "</head><body>" + post.getContent() + "</body></html>", "text/html", "UTF-8");

        LinearLayout category = findViewById(R.id.category);

        // A post with no categories gets a single button that opens the list filtered by the
        // literal "uncategorized".
        if (post.getCategories().size() == 0) {
            MaterialButton button = (MaterialButton) View.inflate(context, R.layout.category, null);
            button.setText(R.string.uncategorized);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, BlogActivity.class);
                    intent.putExtra("category", "uncategorized");
                    startActivity(intent);
                    // Finishing means Back from the opened list does not return to this post.
                    finish();
                }
            });
            category.addView(button);
        } else {
            for (int i = 0; i < post.getCategories().size(); i++) {
                // indexOf yields -1 for entries that are not in the category list, and those
                // entries get no button.
                final int categoryIndex = categoryIds.indexOf(post.getCategories().get(i));
                if (categoryIndex >= 0) {
                    MaterialButton button = (MaterialButton) View.inflate(context, R.layout.category, null);
                    button.setText(categories.get(categoryIndex).getName());
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, BlogActivity.class);
                            // categoryIndex is final so the listener can capture it; the slug
                            // becomes the category filter that BlogActivity sends with its
                            // request.
                            intent.putExtra("category", categories.get(categoryIndex).getSlug());
                            startActivity(intent);
                            finish();
                        }
                    });
                    category.addView(button);
                }
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blog_single_post_activity);

        // Slides in on entry; onBackPressed plays the matching slide out.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Intent intent = getIntent();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Intent values act as placeholders until showPost overwrites them; without them the
            // toolbar shows dot3.
            if (intent.getStringExtra("title") != null) {
                getSupportActionBar().setTitle(intent.getStringExtra("title"));
            } else {
                getSupportActionBar().setTitle(R.string.dot3);
            }
            if (intent.getStringExtra("author") != null && intent.getStringExtra("date") != null) {
                getSupportActionBar().setSubtitle(getResources().getString(R.string.posted_by).replace("{AUTHOR}", intent.getStringExtra("author")).replace("{DATE}", intent.getStringExtra("date")));
            } else {
                getSupportActionBar().setSubtitle(R.string.dot3);
            }
        }

        context = this;

        String field = "id";
        String value = null;
        // A nonzero id takes priority over a slug; 0 is the default and counts as absent.
        if (intent.getIntExtra("id", 0) != 0) {
            value = String.valueOf(intent.getIntExtra("id", 0));
        } else if (intent.getStringExtra("slug") != null) {
            field = "slug";
            value = intent.getStringExtra("slug");
        } else {
            // Without an id or a slug, the return keeps loadPost from running with a null value
            // after the activity is closed.
            StyledToast.makeToast(context, getResources().getString(R.string.error), Toast.LENGTH_SHORT, StyledToast.TYPE_ERROR).show();
            onBackPressed();
            return;
        }

        loadPost(value, field);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the right-slide animation applies to this exit.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }
}
