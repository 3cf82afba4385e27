/*
 * A card view that shows a profile as a picture gallery, a name-and-age label and a distance
 * label, all inflated from one layout, and passes every touch to the gallery. Each constructor
 * runs init, so the child views exist before setup is called.
 */
package com.obrora.swipeview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.casualhookup.android.R;
import com.zenmenia.Profile;
import com.obrora.ScrollableGalleryView;

public class ProfileCardView extends CardView {

    private ScrollableGalleryView picturesGallery;
    TextView nameAgeView;
    private View profileInfoLayout;
    TextView distance;

    public ProfileCardView(@NonNull Context context) {
        super(context);
        init();
    }

    public ProfileCardView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProfileCardView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The layout is inflated without a parent and attached by addView at the end of init.
        View v = inflate(getContext(), R.layout.swipe_draggable_view_layout, null);
        picturesGallery = v.findViewById(R.id.picture_gallery);
        nameAgeView = v.findViewById(R.id.name_age_view);
        distance = v.findViewById(R.id.description_view);
        profileInfoLayout = v.findViewById(R.id.profile_info_layout);
        setRadius(getResources().getDimension(R.dimen.card_corner_radius));
        addView(v);
    }

    public void setup(Profile profile) {
        picturesGallery.setup(profile);
        nameAgeView.setText(profile.getName() + ", " + profile.getAge());
        // The quantity string is picked by the distance count, so 1 can select a singular form and
        // 5 a plural form, and that same count is formatted into the text.
        distance.setText(String.format(getResources().getQuantityString(R.plurals.x_miles, profile.getDistance()), profile.getDistance()));
    }

    public ScrollableGalleryView getPicturesGallery() {
        return picturesGallery;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true claims the whole gesture whatever the gallery returns, so later move and
        // up events still reach this card.
        picturesGallery.onTouchEvent(event);
        return true;
    }

    public View getProfileInfoLayout() {
        return profileInfoLayout;
    }
}
