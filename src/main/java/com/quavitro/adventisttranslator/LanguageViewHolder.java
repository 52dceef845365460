/*
 * Holds a row's language label and flag image views, looked up by id once when the holder is made,
 * so binding can set them directly.
 */
package com.quavitro.adventisttranslator;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class LanguageViewHolder extends RecyclerView.ViewHolder{
    public TextView tv_language;
    public ImageView iv_flag;

    public LanguageViewHolder(View view){
        super(view);
        tv_language = view.findViewById(R.id.tv_language);
        iv_flag = view.findViewById(R.id.iv_flag);
    }
}
