/*
 * Parses the raw JSON text from APIRequest with Gson into the type held by the TypeToken and
 * passes it to the typed onSuccess. Any exception, whether from parsing or thrown by the
 * subclass's onSuccess(T), becomes onFailed with a VolleyError carrying its message.
 */
package com.network;

import android.util.Log;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public abstract class TypedAPIRequestListener<T> implements APIRequestListener {

    private TypeToken typeToken;

    public TypedAPIRequestListener(TypeToken tt){
        this.typeToken = tt;
    }


    @Override
    public void onSuccess(String jsonString){
        Log.d("NETWORK DEBUG", "RECEIVED FROM SERVER: "+ jsonString);
        try{
            Type type = typeToken.getType();
            T response =  new Gson().fromJson(jsonString, type);
            onSuccess(response);
        } catch (Exception ex){
            onFailed(new VolleyError(ex.getMessage()));
        }
    }

    public abstract void onSuccess(T response);
    public abstract void onFailed(VolleyError error);

}
