/*
 * Lists blog posts with their category names, thumbnail, title, date and comment count, and opens
 * a post screen when a row is tapped. Posts are appended through addBlog. Category names come from
 * the list given to setCategories, which also builds a parallel list of id strings; each post's
 * categories are looked up in that list by position. A thumbnail is either absent, a web URL
 * loaded by Picasso, or inline base64 image data decoded during the bind.
 */
package com.w38s.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.paketkuotadata.apk.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.w38s.BlogSinglePostActivity;
import com.app.model.Category;
import com.app.model.Post;

import java.util.ArrayList;

public class BlogAdapter extends RecyclerView.Adapter<BlogAdapter.BlogHolder> {
    private ArrayList<Post> blogs;
    /**
     * Kept parallel to categoryIds: the name at index i belongs to the id at the same index.
     */
    private ArrayList<Category> categories;
    /**
     * Null until setCategories runs, so setCategories must be called before any post with
     * categories is bound.
     */
    private ArrayList<String> categoryIds;

    public BlogAdapter() {
        this.blogs = new ArrayList<Post>();
    }

    @NonNull
    @Override
    public BlogHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.blog_list, parent, false);
        return new BlogHolder(view);
    }

    @Override
    public void onBindViewHolder(BlogAdapter.BlogHolder holder, int position) {
        Context context = holder.bodyLayout.getContext();

        final Post blog = blogs.get(position);

        // A post with no categories shows the "uncategorized" label instead of an empty line.
        if (blog.getCategories().size() == 0) {
            holder.categoryView.setText(context.getString(R.string.uncategorized));
        } else {
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < blog.getCategories().size(); i++) {
                // An id not found gives -1 and is skipped, and if none match, the label is left
                // empty. With categoryIds ["3","7"] and a post whose categories are "7" and "9",
                // only the name at index 1 is shown.
                int pos = categoryIds.indexOf(blog.getCategories().get(i));

                if (pos >= 0) {
                    // The separator goes only before the second and later names, giving "News,
                    // Tips".
                    if (sb.length() != 0) {
                        sb.append(", ");
                    }

                    sb.append(categories.get(pos).getName());
                }
            }

            holder.categoryView.setText(String.valueOf(sb));
        }

        // Both views are reset on each bind, since a recycled holder may still hide the image or
        // show the text panel from another post.
        holder.thumbView.setVisibility(View.VISIBLE);
        holder.imageTextLayout.setVisibility(View.GONE);

        // With no thumbnail, the title is drawn in the text panel in place of the image.
        if (blog.getThumbnail().isEmpty()) {
            holder.thumbView.setVisibility(View.GONE);
            holder.titleTextView.setText(blog.getTitle());
            holder.imageTextLayout.setVisibility(View.VISIBLE);
        } else if (Patterns.WEB_URL.matcher(blog.getThumbnail()).matches()) {
            // Shows image_default while loading and image_broken if the download fails.
            RequestCreator creator = Picasso.get().load(blog.getThumbnail());
            creator.placeholder(R.drawable.image_default);
            creator.error(R.drawable.image_broken);
            creator.into(holder.thumbView);
        } else {
            // The image is an inline base64 data URI
            String dataImage = blog.getThumbnail();
            // Only these two prefixes are removed; whatever remains is passed to Base64.decode as
            // it is.
            String imgString = dataImage.replace("data:image/png;base64,", "")
                    .replace("data:image/jpeg;base64,", "");
            byte[] imageBytes = Base64.decode(imgString, Base64.DEFAULT);
            // decodeByteArray returns null for bytes it can't decode, which leaves the view
            // without an image.
            Bitmap decodedByte = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            holder.thumbView.setImageBitmap(decodedByte);
        }

        holder.titleView.setText(blog.getTitle());
        holder.dateView.setText(blog.getDate());
        // The count_comments string holds a {COUNT} placeholder, so 4 comments turn a template
        // "{COUNT} comments" into "4 comments".
        String count = context.getString(R.string.count_comments).replace("{COUNT}", String.valueOf(blog.getTotalComments()));

        holder.totalCommentsView.setText(count);

        // The listener captures this post, so a tap opens the post most recently bound to this
        // row.
        holder.bodyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, BlogSinglePostActivity.class);
                // The post screen gets the id, title, author and date under these keys.
                intent.putExtra("id", blog.getId());
                intent.putExtra("title", blog.getTitle());
                intent.putExtra("author", blog.getAuthor());
                intent.putExtra("date", blog.getDate());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return blogs.size();
    }

    /**
     * Appends one post and reports only its insertion, so rows already shown are not rebound.
     */
    public void addBlog(Post blog) {
        blogs.add(blog);
        // The new post is the last one, at the size less one.
        notifyItemInserted(blogs.size() - 1);
    }

    public void setCategories(ArrayList<Category> categories) {
        // Rebuilt from scratch on each call, so a second call replaces the earlier lookup rather
        // than adding to it.
        this.categoryIds = new ArrayList<String>();

        for (int i = 0; i < categories.size(); i++) {
            // Ids are stored as strings, and indexOf in onBindViewHolder matches them against each
            // post's category ids by equals.
            categoryIds.add(String.valueOf(categories.get(i).getId()));
        }

        this.categories = categories;
    }

    /**
     * Holds one row's views; bodyLayout is both the tap target and the source of the context used
     * in binding.
     */
    class BlogHolder extends RecyclerView.ViewHolder {
        TextView categoryView;
        RelativeLayout bodyLayout;
        RelativeLayout imageTextLayout;
        TextView titleTextView;
        ImageView thumbView;
        TextView titleView;
        TextView dateView;
        TextView totalCommentsView;

        BlogHolder(@NonNull View itemView) {
            super(itemView);
            categoryView = itemView.findViewById(R.id.category);
            bodyLayout = itemView.findViewById(R.id.body);
            imageTextLayout = itemView.findViewById(R.id.imageText);
            titleTextView = itemView.findViewById(R.id.titleText);
            thumbView = itemView.findViewById(R.id.thumb);
            titleView = itemView.findViewById(R.id.title);
            dateView = itemView.findViewById(R.id.date);
            totalCommentsView = itemView.findViewById(R.id.total_comments);
        }
    }

    /**
     * Returns the list last given to setCategories, or null before the first call.
     */
    public ArrayList<Category> getCategories() {
        return categories;
    }
}
