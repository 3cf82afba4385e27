/*
 * Lets the user pick a Facebook photo by album. On start it makes sure the current token carries
 * user_photos, logging in through FacebookHelper if it does not. It then has FacebookHelper load
 * the albums and builds the grid only once that batch completes. Tapping an album that has photos
 * opens FacebookAlbumPhotosActivity for a result, and a photo chosen there is passed back
 * unchanged as this activity's own result.
 */
package com.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.casualhookup.android.R;
import com.facebook.AccessToken;
import com.facebook.FacebookAlbum;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookHelper;
import com.facebook.GraphRequestBatch;
import com.facebook.login.LoginResult;
import com.utils.NetworkImageWrapper;

import java.util.Arrays;
import java.util.List;

/**
 * Class to display a grid of facebook albums; a photo picked from an album is passed back as result.
 *
 */
public class FacebookAlbumsActivity extends BaseActivity
{

    RecyclerView gallery;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook_albums);
        inflate();
        // No adapter is set here; the grid stays empty until the photo batch completes and setupUi
        // runs.
        startGettingFacebookPhotos();
    }


    private void inflate()
    {
        gallery = findViewById(R.id.facebook_gallery);
    }

    private void setupUi()
    {
        gallery.setLayoutManager(new GridLayoutManager(getBaseContext(), 2));
        FacebookGalleryAdapter adapter = new FacebookGalleryAdapter();
        // The album list lives in FacebookHelper and is filled by the batch started in
        // requestFBPictures, which is why setupUi runs only from that batch's callback.
        adapter.setAlbums(FacebookHelper.getInstance().getAlbumsList());

        gallery.setAdapter(adapter);
    }

    private void startGettingFacebookPhotos()
    {
        // Having no token, or a token without user_photos, leads to a fresh login that asks for
        // public_profile and user_photos.
        if(AccessToken.getCurrentAccessToken()!=null&&AccessToken.getCurrentAccessToken().getPermissions().contains("user_photos"))
        {
            requestFBPictures();
        }else {
            FacebookHelper.getInstance().login(FacebookAlbumsActivity.this, Arrays.asList("public_profile", "user_photos"), new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    Log.d("FACEBOOK LOGIN", "FB LOGIN SUCCESS: ");
                    requestFBPictures();
                }

                // Cancel and error are only logged, which leaves the screen with an empty grid.
                @Override
                public void onCancel()
                {
                    Log.d("FACEBOOK LOGIN", "FB LOGIN CANCEL: ");
                }

                @Override
                public void onError(FacebookException exception)
                {
                    Log.d("FACEBOOK LOGIN", "FB LOGIN ERROR: " + exception.getLocalizedMessage());
                }
            });
        }
    }

    private void requestFBPictures() {
        FacebookHelper.getInstance().getFacebookPhotos(new GraphRequestBatch.Callback()
        {
            @Override
            public void onBatchCompleted(GraphRequestBatch batch)
            {
                setupUi();
            }
        });
    }

    private class FacebookGalleryViewHolder extends RecyclerView.ViewHolder
    {
        ImageView coverPhoto;
        TextView albumName, photoNumber;
        public FacebookGalleryViewHolder(View itemView)
        {
            super(itemView);
            coverPhoto = itemView.findViewById(R.id.album_cover);
            albumName= itemView.findViewById(R.id.album_name);
            photoNumber= itemView.findViewById(R.id.album_photo_number);
        }
    }

    private class FacebookGalleryAdapter extends RecyclerView.Adapter<FacebookGalleryViewHolder>
    {
        List<FacebookAlbum> albums;

        public void setAlbums(List<FacebookAlbum> albums) {
            this.albums = albums;
        }

        @Override
        public FacebookGalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(getBaseContext()).inflate(R.layout.facebook_album_item_layout,parent,false);
            return new FacebookGalleryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(FacebookGalleryViewHolder holder, final int position)
        {
            // The cover image is loaded from a URL built from the album id, whether or not the
            // album's photos were loaded.
            NetworkImageWrapper.setImage(getBaseContext(), FacebookHelper.getInstance().getAlbumCoverUrl(albums.get(position).id), holder.coverPhoto);
            holder.albumName.setText(albums.get(position).name);
            // An album with a null photo list shows no count and cannot be tapped. Its listener is
            // cleared so that a recycled holder does not keep an earlier album's click.
            if(albums.get(position).photos!=null) {
                holder.photoNumber.setText(getResources().getString(R.string.x_items, albums.get(position).photos.size()));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getBaseContext(), FacebookAlbumPhotosActivity.class);
                        intent.putExtra(".facebookAlbumExtra", albums.get(position));
                        // Request code 1 marks the photo pick that onActivityResult forwards.
                        startActivityForResult(intent, 1);
                    }
                });
            } else {
                holder.photoNumber.setText("");
                holder.itemView.setOnClickListener(null);
            }
        }

        @Override
        public int getItemCount() {
            return albums==null?0:albums.size();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Every result also goes to the Facebook callback manager, which is how the login started
        // in startGettingFacebookPhotos reports back.
        FacebookHelper.getInstance().getCallbackManager().onActivityResult(requestCode, resultCode, data);
        // A picked photo (request 1 with RESULT_OK) is passed up with its intent, which holds the
        // URL extra, and this activity finishes; a cancel leaves the album grid open.
        if(requestCode==1)
        {
            if(resultCode==RESULT_OK)
            {
                setResult(resultCode, data);
                finish();
            }
        }
    }



}
