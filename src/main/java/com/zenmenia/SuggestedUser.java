/*
 * Serializable suggested-user model whose name, age and description start with placeholder text. A
 * static builder makes a list of twenty such users once and then hands back that same cached list,
 * with each user's pictures given as drawable resource ids found by name.
 */
package com.zenmenia;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SuggestedUser implements Serializable
{
    public boolean isUser = false;
    private String name = "Alice";
    private String age = "24";
    private String description = "description text goes here";
    public boolean isLiked = false;
    private List<Integer> imageIds;
    private List<String> imagePaths;
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<Integer> getImageIds() {
        return imageIds;
    }

    public void setImageIds(List<Integer> imageIds) {
        this.imageIds = imageIds;
    }

    /**
     * Static cache: once built, every later call returns this same list, whatever context it is
     * given.
     */
    public static ArrayList<SuggestedUser> placeholderData;
    public static ArrayList<SuggestedUser> buildPlaceholderData(Context context){
        ArrayList<SuggestedUser> retValue  = null;
        if(placeholderData != null){
            retValue = placeholderData;
        } else {
            SuggestedUser currentUser;
            retValue = new ArrayList<>();
            // Always builds exactly twenty users, numbered 1 to 20 for the image-name lookup.
            for (int i = 1; i <= 20; i++) {
                currentUser = new SuggestedUser();
                List<Integer> idList = new ArrayList<>();

                String imageName = "image" + i  + "_";
                for (int j = 0; j <= 3; j++) {
                    // For i = 3 this looks up drawables image3_0 through image3_3; getIdentifier
                    // returns 0 for a name that does not exist, so missing images are skipped and
                    // a user may end up with fewer than four ids, or none.
                    int drawableResourceId = context.getResources().getIdentifier(
                            imageName +j, "drawable", context.getPackageName());
                    if(drawableResourceId > 0){
                        idList.add(drawableResourceId);
                    }
                }
                currentUser.setImageIds(idList);
                retValue.add(currentUser);
            }
            placeholderData = retValue;
        }
        return retValue;
    }
}
