/*
 * Maps channel names, which are language codes or "Root", to localized string resources, so a
 * channel can be shown by its display name; any name without a mapping comes back unchanged.
 */
package com.quavitro.adventisttranslator.language;

import android.content.Context;

import com.quavitro.adventisttranslator.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Set the string for language select name
 * Idiomas: Português, Ingles, Espanhol, Francês
 */
public class MappingLanguage {
    private Map<String, Integer> mMap;
    private final Context mContext;

    public MappingLanguage(Context context){
        mContext = context;
        mMap = new HashMap<String, Integer>();
        mMap.put("Root", R.string.waiting);
        mMap.put("pt-BR", R.string.pt_BR);
        mMap.put("en", R.string.en);
        mMap.put("es", R.string.es);
        mMap.put("fr", R.string.fr);
    }

    /**
     * An unknown key makes mMap.get return null, and unboxing that null throws; the catch swallows
     * it, so "de" is returned as "de".
     */
    public String getTranslation(String language){
        try{
            language = mContext.getString(mMap.get(language));
        } catch (Exception ignored){
        }

        return language;
    }
}
