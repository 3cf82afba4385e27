/*
 * Shows a stack of up to three profile cards, with the head of the data source's list on the front
 * card, and lets the user drag or fling that card off either side of the screen. Every touch goes
 * to onTouchEvent, which runs a small state machine in dragState: small movements stay idle,
 * vertical movement is forwarded to the front card as a scroll, and horizontal movement drags the
 * card and reshapes the two cards behind it. A release past a quarter of the screen width, or a
 * fling, animates the card out, pops the data source, notifies the listener and rebinds all three
 * cards through resetViews; a shorter release runs restore, which animates everything back.
 * setDataSource must be called before any touch or swipe, and both indicator setters before any
 * drag, because those paths use the data source and the indicator views directly.
 */
package com.obrora.swipeview;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.casualhookup.android.R;
import com.zenmenia.Profile;
import com.utils.Enums;
import com.utils.animation.AnimatorListenerWrapper;
import com.obrora.ScrollableGalleryView;

import java.util.List;

/**
 * The three card views never change places in the layout. After a swipe the front card is moved
 * back to the centre and rebound to the new head of the list, and the cards behind are rebound to
 * the next entries.
 */
public class SwipeView extends FrameLayout {


    // ====================================== CONSTANTS ================================================== //

    private static final float SWIPE_THRESHOLD = 20f;
    /**
     * Vertical movement in pixels from the touch-down point beyond which an idle gesture becomes a
     * scroll forwarded to the front card. It is checked before SWIPE_THRESHOLD, so a diagonal move
     * past both becomes a scroll. SWIPE_THRESHOLD is the horizontal value that starts a drag, and
     * it is also the tolerance in both axes for treating a release as a click.
     */
    private static final float SCROLL_THRESHOLD = 20f;

    // ====================================== VARIABLES ================================================== //

    private final int DRAG_STATE_IDLE = 0;
    /**
     * Set only by startDragging, and only while the front card is visible. In this state both the
     * fling handler and the ACTION_UP branch can end the gesture.
     */
    private final int DRAG_STATE_DRAGGING = 1;
    /**
     * Blocks all touch handling and any further swipe or restore. After restore the state returns
     * to idle when the animation ends; after a swipe it stays set until the new front card reports
     * a loaded picture.
     */
    private final int DRAG_STATE_ANIMATING = 2;
    /**
     * Entered when the first decisive movement is vertical; the rest of the gesture is forwarded
     * to the front card until release.
     */
    private final int DRAG_STATE_SCROLLING = 3;

    /**
     * Front card, bound to list index 0; it is the only card that receives forwarded touch events
     * and moves horizontally.
     */
    private ProfileCardView firstCard;
    /**
     * Bound to list index 1; at rest it is scaled down one step, shifted down one step and half
     * transparent.
     */
    private ProfileCardView secondCard;
    /**
     * Bound to list index 2; at rest it is scaled down two steps and fully transparent, so it can
     * fade in while the front card is dragged.
     */
    private ProfileCardView thirdCard;
    /**
     * Only its fling callback acts; every other callback returns false or does nothing.
     */
    private GestureDetectorCompat gestureDetector;

    /**
     * Head of the list captured just before pop when a swipe finishes. revertLastSwipe clears it,
     * so each swipe can be reverted at most once.
     */
    Profile lastSwiped;
    /**
     * Direction of the last completed swipe, or null after swipeLeft(true), which stops
     * revertLastSwipe from acting.
     */
    Enums.SwipeType lastSwipe;

    private SwipeViewDataSource dataSource;
    private OnSwipeListener swipeListener;

    /**
     * Drag distances are divided by this value. A drag of this length gives the full rotation and
     * brings the second card fully forward.
     */
    private float halfScreenWidth;
    /**
     * Touch-down position, used as the origin for every drag and threshold calculation; set to -1
     * on release.
     */
    private float dragStartX, dragStartY;
    /**
     * Degrees of rotation per halfScreenWidth of drag, and the final angle of a card swiped out or
     * parked by revertLastSwipe.
     */
    private float rotation = 22f;
    /**
     * Scale reduction per stack depth: the second card rests at 0.925 and the third at 0.85.
     */
    private float cardScaleStep = 0.075f;
    /**
     * Downward offset per stack depth, as a fraction of card height; with a 1000 px card the
     * second card rests 50 px down and the third 100 px down.
     */
    private float cardTranslationYMultiplierStep = 0.05f;
    private int fullCardWidth;
    /**
     * Measured after layout, because getHeight returns 0 before then and every vertical offset
     * would collapse to 0.
     */
    private int fullCardHeight;
    /**
     * Taken from the like indicator only, but used for the resting offsets of both indicators; it
     * stays 0 until that measurement runs.
     */
    private int indicatorWidth;
    private int dragState = DRAG_STATE_IDLE;

    /**
     * Rests at -indicatorWidth and slides to 0 as the front card is dragged to the right.
     */
    private View likeIndicator;
    /**
     * Rests at +indicatorWidth and slides to 0 as the front card is dragged to the left.
     */
    private View skipIndicator;

    // ====================================== CONSTRUCTORS ================================================== //

    public SwipeView(Context context) {
        super(context);
        init();
    }

    public SwipeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SwipeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The four-argument FrameLayout constructor exists only from API 21.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public SwipeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    // ====================================== METHODS ================================================== //

    public void init() {

        // The layout is inflated without a parent and then added as a child, so the card lookups
        // below run against the inflated root.
        View root = inflate(getContext(), R.layout.swipe_view_layout, null);

        firstCard = root.findViewById(R.id.first_page);
        secondCard = root.findViewById(R.id.second_page);
        thirdCard = root.findViewById(R.id.third_page);

        addView(root);

        // Integer division happens before the float conversion: a 1081 px wide display gives 540.
        halfScreenWidth = getContext().getResources().getDisplayMetrics().widthPixels / 2;

        gestureDetector = new GestureDetectorCompat(getContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                boolean handled = false;

                // A fling ends a drag in the direction of the net movement from the down event to
                // the release, whatever the velocity. Flings while idle or scrolling are ignored.
                if (dragState == DRAG_STATE_DRAGGING) {
                    handled = true;
                    if (e2.getX() > e1.getX()) {
                        swipeRight();
                    } else {
                        swipeLeft();
                    }
                }

                return handled;
            }
        });
    }

    /**
     * The first bind is posted to the front card so that it runs after layout, when the card has
     * real measurements.
     */
    public void setDataSource(SwipeViewDataSource dataSource) {
        this.dataSource = dataSource;

        firstCard.post(new Runnable() {
            @Override
            public void run() {
                SwipeView.this.fullCardWidth = SwipeView.this.firstCard.getWidth();
                SwipeView.this.fullCardHeight = SwipeView.this.firstCard.getHeight();

                // Passing true means an initially empty list hides the cards without calling
                // onEmpty.
                resetViews(true);

            }
        });

    }

    public List<Profile> getDataSet() {
        return dataSource.getProfileList();
    }

    public ProfileCardView getFirstCard(){
        return firstCard;
    }

    public int getPictureIndex() {
        // Assumes the gallery's layout manager is a LinearLayoutManager; returns
        // RecyclerView.NO_POSITION (-1) when no item is visible.
        int index = ((LinearLayoutManager) firstCard.getPicturesGallery().getPicturesView().getLayoutManager()).findFirstVisibleItemPosition();
        return index;
    }

    /**
     * Rebinds the whole stack from the current list. A null or empty list hides all cards and goes
     * idle. Otherwise the front card is reset to the centre and bound at once, and the cards
     * behind are set up when its picture loads.
     */
    public void resetViews(boolean ignoreEmpty) {

        if (dataSource.getProfileList() == null || dataSource.getProfileList().isEmpty()) {

            // onEmpty fires only when ignoreEmpty is false, which is the case after a swipe or a
            // revert but not from setDataSource.
            if (swipeListener != null && !ignoreEmpty) {
                swipeListener.onEmpty();
            }

            firstCard.setVisibility(GONE);
            secondCard.setVisibility(GONE);
            thirdCard.setVisibility(GONE);
            dragState = DRAG_STATE_IDLE;

        } else {

            // Clears the translation and rotation left by a drag or a swipe animation, so the
            // rebound front card appears centred.
            firstCard.setTranslationX(0);
            firstCard.setTranslationY(0);
            firstCard.setRotation(0);
            firstCard.setVisibility(VISIBLE);
            fullCardWidth = firstCard.getWidth();
            fullCardHeight = firstCard.getHeight();

            // Touches stay blocked after a swipe until this listener fires, because the swipe
            // leaves dragState at ANIMATING and only this callback returns it to idle.
            firstCard.getPicturesGallery().setOnPictureLoadedListener(new ScrollableGalleryView.OnPictureLoadedListener() {
                @Override
                public void onPictureLoaded() {

                    // A front card still parked off-screen by revertLastSwipe keeps its state; a
                    // centred card releases the state to idle.
                    if (firstCard.getTranslationX() == 0) {
                        dragState = DRAG_STATE_IDLE;
                    }

                    // With one profile only the front card shows, with two the second card shows
                    // too, and with three or more all three show.
                    if (dataSource.getProfileList().size() <= 1) {
                        secondCard.setVisibility(GONE);
                        thirdCard.setVisibility(GONE);
                    } else {
                        secondCard.setScaleX(1f - cardScaleStep);
                        secondCard.setScaleY(1f - cardScaleStep);
                        secondCard.setTranslationY(fullCardHeight * cardTranslationYMultiplierStep);
                        secondCard.setAlpha(0.5f);
                        secondCard.setVisibility(VISIBLE);
                        secondCard.setup(dataSource.getProfileList().get(1));

                        if (dataSource.getProfileList().size() == 2) {
                            thirdCard.setVisibility(GONE);
                        } else {
                            thirdCard.setScaleX(1f - cardScaleStep * 2);
                            thirdCard.setScaleY(1f - cardScaleStep * 2);
                            thirdCard.setTranslationY(fullCardHeight * 2 * cardTranslationYMultiplierStep);
                            thirdCard.setAlpha(0f);
                            thirdCard.setVisibility(VISIBLE);
                            thirdCard.setup(dataSource.getProfileList().get(2));
                        }
                    }
                }
            });

             // Bound after the listener is registered, so a picture load started by setup reaches
             // the listener.
             firstCard.setup(dataSource.getProfileList().get(0));
        }
    }

    /**
     * Claims every event, so child views never receive touches directly; onTouchEvent forwards the
     * events the front card should see.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // While a swipe or restore animation runs, events are consumed and dropped.
        if (dragState != DRAG_STATE_ANIMATING) {

            // The detector is fed first, so a fling on ACTION_UP switches to ANIMATING before the
            // UP branch below, which then neither calls stopDragging nor resets the state to idle.
            gestureDetector.onTouchEvent(ev);

            // getAction is compared unmasked, so secondary-pointer events match none of these
            // branches.
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                dragStartX = ev.getX();
                dragStartY = ev.getY();

                // The down event is forwarded so the card can start its own scroll or click
                // handling.
                firstCard.onTouchEvent(ev);
            }

            if (ev.getAction() == MotionEvent.ACTION_MOVE) {

                if (dragState == DRAG_STATE_IDLE) {
                    // Down at (100,100) and a move to (105,130): vertical 30 > 20 makes the
                    // gesture a scroll. A move to (130,105) instead passes only the horizontal
                    // test and starts a drag.
                    if (Math.abs(ev.getY() - dragStartY) > SCROLL_THRESHOLD) {
                        firstCard.onTouchEvent(ev);
                        dragState = DRAG_STATE_SCROLLING;
                    } else if (Math.abs(ev.getX() - dragStartX) > SWIPE_THRESHOLD) {
                        startDragging();
                    }
                } else if (dragState == DRAG_STATE_DRAGGING) {
                    updateDrag(ev.getX(), ev.getY());
                } else if (dragState == DRAG_STATE_SCROLLING) {
                    firstCard.onTouchEvent(ev);
                }
            }

            if (ev.getAction() == MotionEvent.ACTION_UP) {

                if (dragState == DRAG_STATE_DRAGGING) {
                    // Only a drag decides between swipe and spring-back; a scroll or an idle touch
                    // just returns to idle.
                    stopDragging(ev.getX());
                } else if (dragState != DRAG_STATE_ANIMATING) {
                    dragState = DRAG_STATE_IDLE;
                }

                // A release within 20 px of the down point in both axes, with no drag in progress,
                // counts as a click. This includes a scroll that ends near its start, because the
                // state was reset to idle just above.
                if (dragState == DRAG_STATE_IDLE && Math.abs(dragStartX - ev.getX()) < SWIPE_THRESHOLD && Math.abs(dragStartY - ev.getY()) < SWIPE_THRESHOLD) {
                    performClick();
                }

                // Reset so a later event without a fresh down does not measure from a stale
                // origin.
                dragStartX = -1;
                dragStartY = -1;

                // The release is forwarded to the card in every case so it can finish its own
                // gesture.
                firstCard.onTouchEvent(ev);
            }

            // A cancelled drag commits nothing: the card springs back.
            if (ev.getAction() == MotionEvent.ACTION_CANCEL && dragState == DRAG_STATE_DRAGGING) {
                restore();
            }
        }

        return true;
    }

    /**
     * Moves the front card with the finger and interpolates the stack by the fraction of
     * halfScreenWidth dragged. Example with a 540 half-width, a 1000 px card and a 270 px drag:
     * rotation 11°, second card scale 0.9625, offset 25, alpha 0.75; third card scale 0.8875,
     * offset 75, alpha 0.25.
     */
    private void updateDrag(float eventX, float eventY) {

        float rotationAngle = (eventX - dragStartX) / halfScreenWidth * rotation;
        float secondCardZoomLevel = ((1f - cardScaleStep) + ((Math.abs(eventX - dragStartX) / halfScreenWidth) * cardScaleStep));

        float secondCardYOffset = fullCardHeight * cardTranslationYMultiplierStep * (1 - Math.abs(eventX - dragStartX) / halfScreenWidth);
        // Drags longer than halfScreenWidth would push the offset negative, so it stops at the
        // front position.
        if (secondCardYOffset < 0) {
            secondCardYOffset = 0;
        }

        float secondCardAlpha = 0.5f * (1f + (Math.abs(eventX - dragStartX) / halfScreenWidth));
        // Alpha, like the zoom below, is capped once the drag reaches halfScreenWidth; rotation is
        // not capped.
        if (secondCardAlpha > 1) {
            secondCardAlpha = 1;
        }

        if (secondCardZoomLevel > 1) {
            secondCardZoomLevel = 1;
        }

        // The card follows the finger in both axes, while only the horizontal distance affects
        // rotation and the stack.
        firstCard.setTranslationX(eventX - dragStartX);
        firstCard.setTranslationY(eventY - dragStartY);
        firstCard.setRotation(rotationAngle);

        // LEFT
        float translationX = eventX - dragStartX - indicatorWidth;

        // The like indicator is drag minus width, clamped to [-width, 0]: with a 200 px width it
        // is hidden at a drag of 0 and fully in at a drag of 200 px to the right; left drags keep
        // it hidden.
        if (translationX > 0) {
            translationX = 0;
        }
        if (translationX < -indicatorWidth) {
            translationX = -indicatorWidth;
        }

        likeIndicator.setTranslationX(translationX);

        // RIGHT
        translationX = indicatorWidth - dragStartX + eventX;

        // The skip indicator mirrors this: width plus drag, clamped to [0, width], so it comes
        // fully in at a drag of 200 px to the left.
        if (translationX < 0) {
            translationX = 0;
        }
        if (translationX > indicatorWidth) {
            translationX = indicatorWidth;
        }

        skipIndicator.setTranslationX(translationX);

        // SECOND CARD

        secondCard.setScaleX(secondCardZoomLevel);
        secondCard.setScaleY(secondCardZoomLevel);
        secondCard.setTranslationY(secondCardYOffset);
        secondCard.setAlpha(secondCardAlpha);

        // THIRD CARD
        thirdCard.setScaleX(secondCardZoomLevel - cardScaleStep);
        // The third card trails one step behind the second in scale, offset and alpha, so at a
        // full drag it reaches the second card's resting look.
        thirdCard.setScaleY(secondCardZoomLevel - cardScaleStep);
        thirdCard.setTranslationY(fullCardHeight * cardTranslationYMultiplierStep + secondCardYOffset);
        thirdCard.setAlpha(secondCardAlpha - 0.5f);

    }

    /**
     * With an empty list the cards are GONE, so no drag starts and the state stays idle.
     */
    private void startDragging() {

        Log.d("SWIPE_DEBUG", "START DRAGGING");
        if (firstCard.getVisibility() == VISIBLE) {
            dragState = DRAG_STATE_DRAGGING;
        }
    }

    /**
     * A release more than a quarter of the screen width from the down point swipes in that
     * direction (270 px on a 1080 px display); anything shorter, including no net movement,
     * springs back.
     */
    private void stopDragging(float eventX) {
        Log.d("SWIPE_DEBUG", "STOP DRAGGING");

        if (eventX > dragStartX) {
            if ((eventX - dragStartX) > (halfScreenWidth / 2f)) {
                swipeRight();
            } else {
                restore();
            }
        } else {
            if ((dragStartX - eventX) > (halfScreenWidth / 2f)) {
                swipeLeft();
            } else {
                restore();
            }
        }
    }

    public void swipeLeft() {
        // Recorded as a normal swipe, so it can be reverted.
        swipeLeft(false);
    }

    /**
     * Animates the front card off the left edge while the second card grows to the front slot and
     * the third moves to the second slot; the data changes only when the animation ends. A true
     * ignoreTutorial leaves lastSwipe null, so revertLastSwipe will not undo this swipe.
     */
    public void swipeLeft(final boolean ignoreTutorial) {

        // Ignored while another animation runs or when the list is empty.
        if (dragState != DRAG_STATE_ANIMATING && !dataSource.getProfileList().isEmpty()) {

            dragState = DRAG_STATE_ANIMATING;

            float startX = firstCard.getTranslationX();
            // A full screen width plus an extra resource dimension, so the rotated card clears the
            // left edge entirely.
            float targetValue = -2f * halfScreenWidth - getResources().getDimension(R.dimen.swipe_card_extra_offset);

            float nextCardScale = 1f;
            float nextCardTargetY = 0f;
            float nextNextCardScale = 1f - cardScaleStep;
            float nextNextCardTargetY = fullCardHeight * cardTranslationYMultiplierStep;

            ObjectAnimator xTranslateAnimator = ObjectAnimator.ofFloat(firstCard, "translationX", startX, targetValue);
            ObjectAnimator yTranslateAnimator = ObjectAnimator.ofFloat(firstCard, "translationY", firstCard.getTranslationY(), 0);
            ObjectAnimator rotateAnimator = ObjectAnimator.ofFloat(firstCard, "rotation", firstCard.getRotation(), -rotation);

            ObjectAnimator secondCardZoomAnimationX = ObjectAnimator.ofFloat(secondCard, "scaleX", secondCard.getScaleX(), nextCardScale);
            ObjectAnimator secondCardZoomAnimationY = ObjectAnimator.ofFloat(secondCard, "scaleY", secondCard.getScaleY(), nextCardScale);
            ObjectAnimator secondCardYTranslateAnimator = ObjectAnimator.ofFloat(secondCard, "translationY", secondCard.getTranslationY(), nextCardTargetY);
            ObjectAnimator secondCardAlphaAnimator = ObjectAnimator.ofFloat(secondCard, "alpha", secondCard.getAlpha(), 1f);
            ObjectAnimator thirdCardZoomLevelAnimationX = ObjectAnimator.ofFloat(thirdCard, "scaleX", thirdCard.getScaleX(), nextNextCardScale);
            ObjectAnimator thirdCardZoomLevelAnimationY = ObjectAnimator.ofFloat(thirdCard, "scaleY", thirdCard.getScaleY(), nextNextCardScale);
            ObjectAnimator thirdCardYTranslateAnimator = ObjectAnimator.ofFloat(thirdCard, "translationY", thirdCard.getTranslationY(), nextNextCardTargetY);
            ObjectAnimator thirdCardAlphaAnimator = ObjectAnimator.ofFloat(thirdCard, "alpha", thirdCard.getAlpha(), 0.5f);

            // Started on its own, outside the set, so the skip indicator slides fully in at the
            // same moment the card starts to leave.
            ObjectAnimator animateSkipIndicator = ObjectAnimator.ofFloat(skipIndicator, "translationX", skipIndicator.getTranslationX(), 0f);
            animateSkipIndicator.start();

            AnimatorSet animation = new AnimatorSet();
            animation.playTogether(xTranslateAnimator, yTranslateAnimator, rotateAnimator, secondCardZoomAnimationX,
                    secondCardZoomAnimationY, secondCardYTranslateAnimator,
                    secondCardAlphaAnimator, thirdCardZoomLevelAnimationX, thirdCardZoomLevelAnimationY,
                    thirdCardYTranslateAnimator, thirdCardAlphaAnimator);

            animation.addListener(new AnimatorListenerWrapper() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    animateHideLikeButton();
                    animateHideSkipButton();


                    // Captured before popUser removes the head, so revert gets back the profile
                    // that was just swiped.
                    if (dataSource.getProfileList() != null && !dataSource.getProfileList().isEmpty()) {
                        lastSwiped = dataSource.getProfileList().get(0);
                    }

                    lastSwipe = Enums.SwipeType.LEFT;

                    if (ignoreTutorial) {
                        lastSwipe = null;
                    }

                    // The data source is popped before the listener is notified and before
                    // resetViews rebinds the cards to the new head.
                    popUser();

                    if (swipeListener != null) {
                        swipeListener.onSwipedLeft();
                    }

                    // Passing false means onEmpty fires if the pop left the list empty.
                    resetViews(false);
                }
            });
            animation.setInterpolator(new LinearInterpolator());
            animation.setStartDelay(0);
            animation.start();
        }else{
            Log.d("","");
        }
    }

    /**
     * Mirror of swipeLeft toward the right edge, using the like indicator; the direction is always
     * recorded, so every right swipe can be reverted.
     */
    public void swipeRight() {

        if (dragState != DRAG_STATE_ANIMATING && !dataSource.getProfileList().isEmpty()) {
            dragState = DRAG_STATE_ANIMATING;

            float startX = firstCard.getTranslationX();
            float targetValue = 2f * halfScreenWidth + getResources().getDimension(R.dimen.swipe_card_extra_offset);

            float nextCardScale = 1f;
            float nextCardTargetY = 0f;
            float nextNextCardScale = 1f - cardScaleStep;
            float nextNextCardTargetY = fullCardHeight * cardTranslationYMultiplierStep;

            ObjectAnimator xTranslateAnimator = ObjectAnimator.ofFloat(firstCard, "translationX", startX, targetValue);
            ObjectAnimator yTranslateAnimator = ObjectAnimator.ofFloat(firstCard, "translationY", firstCard.getTranslationY(), 0);
            ObjectAnimator rotateAnimator = ObjectAnimator.ofFloat(firstCard, "rotation", firstCard.getRotation(), rotation);

            ObjectAnimator secondCardZoomAnimationX = ObjectAnimator.ofFloat(secondCard, "scaleX", secondCard.getScaleX(), nextCardScale);
            ObjectAnimator secondCardZoomAnimationY = ObjectAnimator.ofFloat(secondCard, "scaleY", secondCard.getScaleY(), nextCardScale);
            ObjectAnimator secondCardYTranslateAnimator = ObjectAnimator.ofFloat(secondCard, "translationY", secondCard.getTranslationY(), nextCardTargetY);
            ObjectAnimator secondCardAlphaAnimator = ObjectAnimator.ofFloat(secondCard, "alpha", secondCard.getAlpha(), 1f);
            ObjectAnimator thirdCardZoomLevelAnimationX = ObjectAnimator.ofFloat(thirdCard, "scaleX", thirdCard.getScaleX(), nextNextCardScale);
            ObjectAnimator thirdCardZoomLevelAnimationY = ObjectAnimator.ofFloat(thirdCard, "scaleY", thirdCard.getScaleY(), nextNextCardScale);
            ObjectAnimator thirdCardYTranslateAnimator = ObjectAnimator.ofFloat(thirdCard, "translationY", thirdCard.getTranslationY(), nextNextCardTargetY);
            ObjectAnimator thirdCardAlphaAnimator = ObjectAnimator.ofFloat(thirdCard, "alpha", thirdCard.getAlpha(), 0.5f);

            ObjectAnimator animateLikeIndicator = ObjectAnimator.ofFloat(likeIndicator, "translationX", likeIndicator.getTranslationX(), 0f);
            animateLikeIndicator.start();

            AnimatorSet animation = new AnimatorSet();
            animation.playTogether(xTranslateAnimator, yTranslateAnimator, rotateAnimator, secondCardZoomAnimationX,
                    secondCardZoomAnimationY, secondCardYTranslateAnimator,
                    secondCardAlphaAnimator, thirdCardZoomLevelAnimationX, thirdCardZoomLevelAnimationY,
                    thirdCardYTranslateAnimator, thirdCardAlphaAnimator);

            animation.addListener(new AnimatorListenerWrapper() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    animateHideLikeButton();
                    animateHideSkipButton();

                    if (dataSource.getProfileList() != null && !dataSource.getProfileList().isEmpty()) {
                        lastSwiped = dataSource.getProfileList().get(0);
                    }

                    lastSwipe = Enums.SwipeType.RIGHT;

                    popUser();

                    if (swipeListener != null) {
                        swipeListener.onSwipedRight();
                    }

                    resetViews(false);
                }
            });
            animation.setInterpolator(new LinearInterpolator());
            animation.setStartDelay(0);
            animation.start();
        }
    }

    /**
     * Animates the front card back to the centre and the cards behind to the same resting layout
     * that resetViews sets, then returns to idle. It does nothing while another animation runs.
     */
    private void restore() {

        if (dragState != DRAG_STATE_ANIMATING) {
            dragState = DRAG_STATE_ANIMATING;

            float nextCardScale = 1f - cardScaleStep;
            float nextCardTargetY = cardTranslationYMultiplierStep * fullCardHeight;
            float nextNextCardScale = 1f - cardScaleStep * 2;
            float nextNextCardTargetY = fullCardHeight * 2 * cardTranslationYMultiplierStep;

            ObjectAnimator xTranslateAnimator = ObjectAnimator.ofFloat(firstCard, "translationX", firstCard.getTranslationX(), 0);
            ObjectAnimator yTranslateAnimator = ObjectAnimator.ofFloat(firstCard, "translationY", firstCard.getTranslationY(), 0);
            ObjectAnimator rotateAnimator = ObjectAnimator.ofFloat(firstCard, "rotation", firstCard.getRotation(), 0f);

            ObjectAnimator secondCardZoomAnimationX = ObjectAnimator.ofFloat(secondCard, "scaleX", secondCard.getScaleX(), nextCardScale);
            ObjectAnimator secondCardZoomAnimationY = ObjectAnimator.ofFloat(secondCard, "scaleY", secondCard.getScaleY(), nextCardScale);
            ObjectAnimator secondCardYTranslateAnimator = ObjectAnimator.ofFloat(secondCard, "translationY", secondCard.getTranslationY(), nextCardTargetY);
            ObjectAnimator secondCardAlphaAnimator = ObjectAnimator.ofFloat(secondCard, "alpha", secondCard.getAlpha(), 0.5f);

            ObjectAnimator thirdCardZoomLevelAnimationX = ObjectAnimator.ofFloat(thirdCard, "scaleX", thirdCard.getScaleX(), nextNextCardScale);
            ObjectAnimator thirdCardZoomLevelAnimationY = ObjectAnimator.ofFloat(thirdCard, "scaleY", thirdCard.getScaleY(), nextNextCardScale);
            ObjectAnimator thirdCardYTranslateAnimator = ObjectAnimator.ofFloat(thirdCard, "translationY", thirdCard.getTranslationY(), nextNextCardTargetY);
            ObjectAnimator thirdCardAlphaAnimator = ObjectAnimator.ofFloat(thirdCard, "alpha", thirdCard.getAlpha(), 0f);

            // Both indicators return to their resting offsets along with the cards.
            animateHideLikeButton();
            animateHideSkipButton();

            AnimatorSet animation = new AnimatorSet();
            animation.playTogether(xTranslateAnimator, yTranslateAnimator, rotateAnimator, secondCardZoomAnimationX,
                    secondCardZoomAnimationY, secondCardYTranslateAnimator,
                    secondCardAlphaAnimator, thirdCardZoomLevelAnimationX, thirdCardZoomLevelAnimationY,
                    thirdCardYTranslateAnimator, thirdCardAlphaAnimator);

            animation.addListener(new AnimatorListenerWrapper() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    dragState = DRAG_STATE_IDLE;
                }
            });
            animation.start();
        }
    }

    public void revertLastSwipe() {
        // Needs both a captured profile and a direction; it does nothing after swipeLeft(true) or
        // after a revert.
        if (lastSwiped != null && lastSwipe != null) {
            // resetViews then rebinds all three cards from the list that revert leaves behind.
            dataSource.revert(lastSwiped);
            lastSwiped = null;
            resetViews(false);
            // The new front card is parked off-screen on the side it left, with that side's
            // indicator showing, so restore can animate it back in.
            if (lastSwipe.equals(Enums.SwipeType.LEFT)) {
                firstCard.setTranslationX(-2 * halfScreenWidth - 150);
                firstCard.setRotation(-rotation);
                skipIndicator.setTranslationX(0);
            } else if (lastSwipe.equals(Enums.SwipeType.RIGHT)) {
                firstCard.setTranslationX(2 * halfScreenWidth + 150);
                firstCard.setRotation(rotation);
                likeIndicator.setTranslationX(0);
            }
            // The cards behind are placed where a finished swipe leaves them, so restore animates
            // them back to their resting slots.
            secondCard.setScaleX(1);
            secondCard.setScaleY(1);
            secondCard.setTranslationY(0);
            secondCard.setAlpha(1);
            thirdCard.setScaleX(1 - cardScaleStep);
            thirdCard.setScaleY(1 - cardScaleStep);
            thirdCard.setTranslationY(fullCardHeight * cardTranslationYMultiplierStep);
            thirdCard.setAlpha(0.5f);
            // The card parked above waits only for restore(), not for the swiped card's picture
            // load, so the state is idle again. The Handler binds to the calling thread's looper,
            // so this must run on the UI thread. restore() does nothing if an animation is running
            // when it fires.
            dragState = DRAG_STATE_IDLE;
            Handler handler = new Handler();
            // After 200 ms restore animates the parked card and the stack back into place.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    restore();
                }
            }, 200);
        }
    }

    public Profile getLastSwiped() {
        return lastSwiped;
    }

    public Enums.SwipeType getLastSwipeType() {
        return lastSwipe;
    }

    private void animateHideLikeButton() {
        if (likeIndicator != null) {
            // Slides the like indicator back to its resting offset at -indicatorWidth.
            ObjectAnimator likeIndicatorTranslationX = ObjectAnimator.ofFloat(likeIndicator, "translationX", likeIndicator.getTranslationX(), -indicatorWidth);
            likeIndicatorTranslationX.start();
        }
    }

    private void animateHideSkipButton() {
        if (skipIndicator != null) {
            // Slides the skip indicator back to its resting offset at +indicatorWidth.
            ObjectAnimator skipIndicatorTranslationX = ObjectAnimator.ofFloat(skipIndicator, "translationX", skipIndicator.getTranslationX(), indicatorWidth);
            skipIndicatorTranslationX.start();
        }
    }

    private void popUser() {
        // Called once per completed swipe, after lastSwiped has been captured.
        dataSource.pop();
    }

    public void setLikeIndicator(final View likeIndicator) {
        this.likeIndicator = likeIndicator;
        // Width is read in a post so that it is measured after layout; until then indicatorWidth
        // is 0 and neither indicator moves during a drag.
        likeIndicator.post(new Runnable() {
            @Override
            public void run() {
                indicatorWidth = likeIndicator.getWidth();
            }
        });
    }

    public void setSkipIndicator(final View skipIndicator) {
        // Stored without being measured; its offsets use the like indicator's width.
        this.skipIndicator = skipIndicator;
    }

    // ====================================== GETTERS/SETTERS ================================================== //

    public void setSwipeListener(OnSwipeListener swipeListener) {
        this.swipeListener = swipeListener;
    }

    // ====================================== INTERFACES ================================================== //

    public interface SwipeViewDataSource {
        /**
         * Index 0 is the front card. The list is read again on each use, so changes from pop and
         * revert appear at the next resetViews.
         */
        List<Profile> getProfileList();

        void pop();

        /**
         * Called by revertLastSwipe with the profile captured when the swipe ended, before the
         * cards are rebound.
         */
        void revert(Profile profile);
    }

    public interface OnSwipeListener {
        /**
         * Called from resetViews(false) when the list is null or empty after a swipe or revert.
         */
        void onEmpty();

        /**
         * Called after pop and before resetViews rebinds the cards.
         */
        void onSwipedLeft();

        void onSwipedRight();
    }
}
