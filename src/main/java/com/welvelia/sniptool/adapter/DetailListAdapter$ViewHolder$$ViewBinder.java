/*
 * Fills and clears the view fields of DetailListAdapter's ViewHolder for ButterKnife: bind looks
 * up each field's view in the row layout by id and assigns it, and unbind sets the same six fields
 * back to null.
 */
package com.welvelia.sniptool.adapter;

import android.view.View;

import butterknife.ButterKnife;

import com.welvelia.sniptool.R;

public class DetailListAdapter$ViewHolder$$ViewBinder<T extends DetailListAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.image_view, "field 'imageView'");
        target.imageView = finder.castView(view, R.id.image_view, "field 'imageView'");
        view = finder.findRequiredView(source, R.id.title_tv, "field 'titleTV'");
        target.titleTV = finder.castView(view, R.id.title_tv, "field 'titleTV'");
        view = finder.findRequiredView(source, R.id.select_layout, "field 'selectLayout'");
        target.selectLayout = finder.castView(view, R.id.select_layout, "field 'selectLayout'");
        view = finder.findRequiredView(source, R.id.checkbox, "field 'checkBox'");
        target.checkBox = finder.castView(view, R.id.checkbox, "field 'checkBox'");
        view = finder.findRequiredView(source, R.id.size_tv, "field 'sizeTV'");
        target.sizeTV = finder.castView(view, R.id.size_tv, "field 'sizeTV'");
        view = finder.findRequiredView(source, R.id.date_tv, "field 'dateTV'");
        target.dateTV = finder.castView(view, R.id.date_tv, "field 'dateTV'");
    }

    @Override
    public void unbind(T target) {
        target.imageView = null;
        target.titleTV = null;
        target.selectLayout = null;
        target.checkBox = null;
        target.sizeTV = null;
        target.dateTV = null;
    }
}
