/*
 * Shows the photos of one Facebook album, passed in the intent, in a two-column grid, and returns
 * the tapped photo's source URL as the activity result. setupUi reads the album extra once, hands
 * its photo list to the adapter and sets the toolbar title. Each grid cell loads its image through
 * NetworkImageWrapper.
 */
package com.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.casualhookup.android.R;
import com.facebook.FacebookAlbum;
import com.facebook.FacebookPhoto;
import com.utils.NetworkImageWrapper;

import java.util.List;

/**
 * Class to display a grid of facebook photos and select one for profile pictures.
 *
 */
public class FacebookAlbumPhotosActivity extends BaseActivity
{



    TextView title;
    RecyclerView gallery;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook_album_photos);
        inflate();
        setupUi();
    }


    private void inflate()
    {
        title = findViewById(R.id.toolbar_title);
        gallery = findViewById(R.id.facebook_gallery);
    }

    private void setupUi()
    {

        gallery.setLayoutManager(new GridLayoutManager(getBaseContext(), 2));
        FacebookGalleryAdapter adapter = new FacebookGalleryAdapter();
        // The launching intent has to carry a FacebookAlbum under this key, and its photo list is
        // shown as given.
        FacebookAlbum album = (FacebookAlbum)getIntent().getSerializableExtra(".facebookAlbumExtra");
        adapter.setImages(album.photos);
        gallery.setAdapter(adapter);
        title.setText(album.name);
    }


    private class FacebookGalleryViewHolder extends RecyclerView.ViewHolder
    {
        ImageView image;
        public FacebookGalleryViewHolder(View itemView)
        {
            super(itemView);

            image = itemView.findViewById(R.id.image);
        }
    }

    private class FacebookGalleryAdapter extends RecyclerView.Adapter<FacebookGalleryViewHolder>
    {
        List<FacebookPhoto> images;

        public void setImages(List<FacebookPhoto> images) {
            this.images = images;
        }

        @Override
        public FacebookGalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(getBaseContext()).inflate(R.layout.picture_gallery_item_layout,parent,false);
            return new FacebookGalleryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(FacebookGalleryViewHolder holder, final int position)
        {
            // The listener is set again on every bind, so a recycled holder returns the URL of the
            // photo now at its position.
            NetworkImageWrapper.setImage(getBaseContext(),images.get(position).source,holder.image);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The URL goes back under .facebookUrlExtra with RESULT_OK, and finishing
                    // hands control to the caller's onActivityResult.
                    Intent intent = new Intent();
                    intent.putExtra(".facebookUrlExtra",images.get(position).source);
                    setResult(RESULT_OK,intent);
                    finish();
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty, so the grid can be bound before setImages is called.
            return images==null?0:images.size();
        }
    }


}
