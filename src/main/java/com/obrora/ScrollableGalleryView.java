/*
 * Shows a profile's pictures as pages in a RecyclerView, with a column of bullet views marking the
 * page in view. init inflates the layout and attaches a pager snap helper; setup then binds an
 * adapter built from the profile, scrolls to the starting page and adds a scroll listener that
 * keeps scrolledY and bulletSelection current and repaints the bullets. The frame takes every
 * touch itself: a vertical drag past the first or last page goes to a DragListener instead of
 * scrolling, and other gestures are passed on to the list. An OnPictureLoadedListener fires at
 * most once, so it must be set before setup to catch the case where the profile has no images.
 */
package com.obrora;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.casualhookup.android.R;
import com.zenmenia.Profile;
import com.zenmenia.ProfileImage;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.syvitra.GlobalDataManager;
import com.utils.ColorUtils;
import com.utils.NetworkImageWrapper;

import java.util.ArrayList;
import java.util.List;

public class ScrollableGalleryView extends FrameLayout {

    private RecyclerView picturesView;
    private DragListener dragListener;
    private OnPictureLoadedListener onPictureLoadedListener;
    private int bulletSelection = 0;
    /**
     * Scroll offset of the list in pixels; dividing it by this view's height gives the page index.
     */
    private int scrolledY = 0;
    /**
     * Gesture states for onTouchEvent; scrollState starts at 0, so a new view is idle.
     */
    private final int DRAG_STATE_IDLE = 0;
    private final int DRAG_STATE_DRAGGING = 1;
    private final int DRAG_STATE_SCROLLING = 3;
    int scrollState;
    /**
     * Y of the last ACTION_DOWN, in this view's own coordinates.
     */
    float startY;
    ViewGroup bulletLayout;
    PagerSnapHelper pagerSnapHelper;

    public ScrollableGalleryView(@NonNull Context context) {
        super(context);
        init();

    }

    public ScrollableGalleryView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScrollableGalleryView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The layout is inflated without a parent and then added, so it takes this frame's default
     * layout params; the snap helper settles each fling on a single page.
     */
    private void init(){
        View root = inflate(getContext(), R.layout.scrollable_gallery_view,null);

        picturesView = root.findViewById(R.id.user_pictures);
        bulletLayout = root.findViewById(R.id.bullet_layout);

        picturesView.setLayoutManager(new PagerLinearLayoutManager(getContext()));

        pagerSnapHelper = new PagerSnapHelper();
        pagerSnapHelper.attachToRecyclerView(picturesView);

        addView(root);
    }

    public void setup(Profile profile){
        setup(profile,0);
    }

    /**
     * bulletSelection is set before the adapter and scroll so the first bullet repaint already
     * marks the starting page.
     */
    public void setup(Profile profile, int startingPosition){
        if(startingPosition < 0) {startingPosition = 0;}
        bulletSelection = startingPosition;
        picturesView.setAdapter(new PhotosViewAdapter(profile));
        picturesView.scrollToPosition(startingPosition);
        picturesView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Once scrolling settles, the offset is rebuilt from the fully visible page, e.g.
                // height 800 and page 2 give 1600; a result of -1 means no page is fully visible,
                // and the old values are kept.
                if(newState == RecyclerView.SCROLL_STATE_IDLE ){
                    int selected = ((PagerLinearLayoutManager)picturesView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                    if(selected < 0){ return; }
                    scrolledY = ScrollableGalleryView.this.getHeight() * selected;
                    setupBullets();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // While a drag is being reported to the listener, offset changes from the list are
                // ignored.
                if(scrollState == DRAG_STATE_DRAGGING){ return; }

                scrolledY += dy;
                if(scrolledY < 0){
                    scrolledY = 0;
                }
                int maxScroll = ScrollableGalleryView.this.getWidth() * picturesView.getAdapter().getItemCount();
                if(scrolledY > maxScroll){
                    scrolledY = maxScroll;
                }
                // The list's own computed offset replaces the clamped running total, so scrolledY
                // cannot drift from the real position.
                scrolledY = recyclerView.computeVerticalScrollOffset();

                Log.d("SCROLL DEBUG",  "SCROLL IS: " + recyclerView.computeVerticalScrollOffset());
                // Adding half the height before integer division rounds to the nearest page: with
                // height 800, offset 1300 gives (1300+400)/800 = 2 and offset 1100 gives 1; a
                // height of 0 selects page 0 instead of dividing by zero.
                bulletSelection = (ScrollableGalleryView.this.getHeight() != 0) ? (scrolledY + (ScrollableGalleryView.this.getHeight() >> 1)) / ScrollableGalleryView.this.getHeight() : 0;
                setupBullets();

            }
        });
        // Bullets appear only when there are two or more pages; the repaint is posted so it runs
        // after the current pass on the UI thread.
        if(picturesView.getAdapter().getItemCount() > 1){
            addBullets();
            picturesView.post(new Runnable() {
                @Override
                public void run() {
                    setupBullets();
                }
            });
        } else {
            bulletLayout.removeAllViews();
        }
    }

    /**
     * The bullet at bulletSelection gets the red background and all others white; a selection
     * outside the bullet range leaves every bullet white.
     */
    private void setupBullets(){
        for(int i=0;i<bulletLayout.getChildCount();i++){
            View view = bulletLayout.getChildAt(i);
            view.setBackgroundResource((i==bulletSelection) ? R.drawable.bullet_red : R.drawable.bullet_white);
        }

    }

    /**
     * Samples a strip at the top of the shown bitmap as tall as the status bar dimension, capped
     * at the bitmap's height, e.g. a 72 px dimension on a 50 px bitmap reads 50 rows; heights are
     * bitmap pixels, not screen pixels.
     */
    public boolean isTopViewDark(){
        // Treated as dark when no picture is loaded yet
        boolean topIsDark = true;
        Bitmap bitmap = getTopVisibleBitmap();
        if(bitmap != null) {
            float yPosition = Math.min(getResources().getDimension(R.dimen.statusbar_height), bitmap.getHeight());
            // Sized to the sampled strip, so no unread (black) pixels reach the average.
            int pixels[] = new int[bitmap.getWidth() * (int) yPosition];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), (int) yPosition);
            topIsDark = !ColorUtils.isBright(pixels);
        }
        return topIsDark;
    }

    /**
     * Builds one square bullet per adapter item, with a bottom margin equal to its side; old
     * bullets are removed first so a repeated setup does not add a second set.
     */
    private void addBullets(){
        int size = picturesView.getAdapter().getItemCount();
        bulletLayout.removeAllViews();

        for(int i=0;i<size;i++){
            View view = new View(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.bullet_size),(int)getResources().getDimension(R.dimen.bullet_size));
            lp.bottomMargin = (int)getResources().getDimension(R.dimen.bullet_size);
            view.setLayoutParams(lp);
            view.setBackgroundResource(R.drawable.bullet_white);
            view.requestLayout();
            bulletLayout.addView(view);
        }
        bulletLayout.requestLayout();
    }

    public RecyclerView getPicturesView() {
        return picturesView;
    }

    // All touches are handled here and forwarded to the list when needed
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }



    /**
     * A position of -1 (nothing laid out) falls back to page 0; null is returned when that page
     * has no bound holder or its image view has no drawable yet.
     */
    public Bitmap getTopVisibleBitmap(){
        int firstVisiblePosition = ((PagerLinearLayoutManager)picturesView.getLayoutManager()).findFirstVisibleItemPosition();
        if(firstVisiblePosition < 0) {firstVisiblePosition = 0;}

        PhotosViewHolder topViewHolder = (PhotosViewHolder)picturesView.findViewHolderForAdapterPosition(firstVisiblePosition);
        return (topViewHolder == null) ? null : ((topViewHolder.picture.getDrawable() == null) ? null : ((BitmapDrawable)topViewHolder.picture.getDrawable()).getBitmap());
    }

    /**
     * Every event arrives here because interception always returns true. ACTION_DOWN is passed to
     * the list so it can begin tracking; the first move that changes Y fixes the gesture as a drag
     * or a scroll until the finger lifts.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        if(event.getAction() == MotionEvent.ACTION_DOWN){
            picturesView.onTouchEvent(event);
            startY = event.getY();
        } else if(event.getAction() == MotionEvent.ACTION_MOVE){
            if(scrollState == DRAG_STATE_IDLE){
                if(event.getY() != startY) {
                    int firstVisiblePosition = ((PagerLinearLayoutManager) picturesView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                    int lastVisiblePosition = ((PagerLinearLayoutManager) picturesView.getLayoutManager()).findLastCompletelyVisibleItemPosition();

                    int maxPosition = 0;
                    if (picturesView.getAdapter() != null) {
                        maxPosition = picturesView.getAdapter().getItemCount() - 1;
                    }

                    // A drag starts only at an end of the list: on the first page moving down, or
                    // on the last page moving up, e.g. with 3 pictures (maxPosition 2) an upward
                    // move on page 2; any other direction becomes a list scroll.
                    if ((firstVisiblePosition == 0 && event.getY() > startY) || (lastVisiblePosition == maxPosition && event.getY() < startY)) {
                        scrollState = DRAG_STATE_DRAGGING;
                        if(dragListener != null){
                            dragListener.onDraggingStarted();
                            // The start is shifted by this view's top, while the current Y is
                            // passed as received.
                            dragListener.onDragging(startY+getTop(),event.getY());
                        }
                    } else {
                        scrollState = DRAG_STATE_SCROLLING;
                    }
                }
            } else if(scrollState == DRAG_STATE_DRAGGING){

                if(dragListener != null){
                    dragListener.onDragging(startY+getTop(),event.getY());
                    scrolledY = bulletSelection * getWidth();
                }
            } else {
                picturesView.onTouchEvent(event);
            }

        } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Lifting or cancelling ends any drag, returns to idle and still passes the event on
            // so the list can finish its own gesture and snap.
            if (scrollState == DRAG_STATE_DRAGGING) {
                if (dragListener != null) {
                    dragListener.onDraggingStopped();
                }
            }
            scrollState = DRAG_STATE_IDLE;
            picturesView.onTouchEvent(event);
        } else  {
            picturesView.onTouchEvent(event);
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    public void setDragListener(DragListener dragListener){
        this.dragListener = dragListener;
    }
    /**
     * Receives drags that go past either end of the list; onDragging is called on each move, with
     * the start Y shifted by this view's top.
     */
    public interface DragListener{
        public void onDraggingStarted();
        public void onDragging(float startingY, float finishingY);
        public void onDraggingStopped();
    }

    public void setOnPictureLoadedListener(OnPictureLoadedListener onPictureLoadedListener) {
        this.onPictureLoadedListener = onPictureLoadedListener;
    }

    /**
     * Fires once, when the first picture loads, when any load fails, or at once when the profile
     * has no images.
     */
    public interface OnPictureLoadedListener{
        void onPictureLoaded();
    }

    private class PhotosViewHolder extends RecyclerView.ViewHolder{
        ImageView picture;
        public PhotosViewHolder(View itemView) {
            super(itemView);
            picture = itemView.findViewById(R.id.picture);
        }
    }

    /**
     * images keeps only entries whose status is 0 or more, and stays null when there is no profile
     * or no image list; gender picks the placeholder when nothing is left to show.
     */
    private class PhotosViewAdapter extends RecyclerView.Adapter<PhotosViewHolder>{

        private List<ProfileImage> images;
        String gender;

        public PhotosViewAdapter(Profile profile){
            if(profile != null && profile.getImages() != null) {
                images = new ArrayList<>();
                for(ProfileImage image : profile.getImages()){
                    if(image.getStatus() >= 0){
                        images.add(image);
                    }
                }
            }

            // When there is no profile or it lists no images, there is no load to wait for. The
            // listener fires now and is cleared, so it fires at most once. This checks the
            // unfiltered list.
            if((profile == null || profile.getImages() == null || profile.getImages().isEmpty()) && onPictureLoadedListener != null){
                onPictureLoadedListener.onPictureLoaded();
                onPictureLoadedListener = null;
            }
            gender = (profile == null) ? null : profile.getGender();
        }

        @Override
        public PhotosViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.scrolling_picture_layout,parent,false);
            return new PhotosViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final PhotosViewHolder holder,final int position) {
            // The Target is kept in the view's tag, which holds a strong reference to it during
            // the load, since Picasso keeps Targets only weakly. A recycled holder's earlier load
            // is cancelled first, so it cannot show its picture here later.
            if(holder.picture.getTag() != null) {
                GlobalDataManager.getInstance().getPicasso().cancelRequest((Target) holder.picture.getTag());
            }
            holder.picture.setTag(new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                    holder.picture.setImageBitmap(bitmap);

                    // Only the first page's success fires the listener, but a failure on any page
                    // does.
                    if(position == 0 && onPictureLoadedListener != null){
                        onPictureLoadedListener.onPictureLoaded();
                        onPictureLoadedListener = null;
                    }

                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    if(onPictureLoadedListener != null){
                        onPictureLoadedListener.onPictureLoaded();
                        onPictureLoadedListener = null;
                    }
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }


                });
            // With nothing to show, a gender of "male" in any letter case picks the male
            // placeholder; any other value, null included, picks the female one.
            if(images == null || images.isEmpty()) {
                if(gender!=null && gender.toLowerCase().equals("male")) {
                    NetworkImageWrapper.setImage(ScrollableGalleryView.this.getContext(), R.drawable.placeholder_fullpic_avatar, holder.picture);
                } else {
                    NetworkImageWrapper.setImage(ScrollableGalleryView.this.getContext(), R.drawable.placeholder_fullpic_female_avatar, holder.picture);
                }
            }else {
                // The load goes through the Target kept in the tag, so the result lands in this
                // holder's image view.
                NetworkImageWrapper.setImage(ScrollableGalleryView.this.getContext(), images.get(position).getUrl(), (Target)holder.picture.getTag());
            }
        }

        @Override
        public int getItemCount() {
            // An empty or missing list still reports one item so the placeholder page is shown.
            return (images == null || images.isEmpty()) ? 1 : images.size();
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        scrolledY = bulletSelection * h;
    }

    /**
     * Ignores fling velocity and returns the position of the view nearest the snap point, so a
     * fling settles on the page already under it; NO_POSITION comes back when the layout manager
     * gives no scroll vectors or there is no snap view.
     */
    private class SnapHelperOneByOne extends LinearSnapHelper {

        @Override
        public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {

            if (!(layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider)) {
                return RecyclerView.NO_POSITION;
            }

            final View currentView = findSnapView(layoutManager);

            if (currentView == null) {
                return RecyclerView.NO_POSITION;
            }

            int currentPosition = layoutManager.getPosition(currentView);

            if (currentPosition == RecyclerView.NO_POSITION) {
                return RecyclerView.NO_POSITION;
            }

            return currentPosition;
        }
    }
}
