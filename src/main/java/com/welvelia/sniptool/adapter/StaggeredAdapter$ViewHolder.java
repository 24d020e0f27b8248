/*
 * Holds an image view and a checkbox, annotated with the image_view and checkbox ids that the
 * matching ViewBinder fills.
 */
package com.welvelia.sniptool.adapter;

import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;

import com.welvelia.sniptool.R;

class StaggeredAdapter$ViewHolder extends RecyclerView.ViewHolder {
    @Bind(R.id.image_view)
    ImageView imageView;

    @Bind(R.id.checkbox)
    AppCompatCheckBox checkBox;

    protected StaggeredAdapter$ViewHolder(View itemView) {
        super(itemView);
    }
}
