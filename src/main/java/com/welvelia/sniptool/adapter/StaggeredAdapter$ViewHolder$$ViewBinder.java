/*
 * Binds and releases the staggered holder's image view and checkbox. bind finds the required
 * image_view and checkbox ids in the source and casts them into the fields, and unbind nulls both
 * fields again.
 */
package com.welvelia.sniptool.adapter;

import butterknife.ButterKnife;

import com.welvelia.sniptool.R;

public class StaggeredAdapter$ViewHolder$$ViewBinder<T extends StaggeredAdapter$ViewHolder> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        target.imageView = finder.castView(finder.findRequiredView(source, R.id.image_view, "field 'imageView'"), R.id.image_view, "field 'imageView'");
        target.checkBox = finder.castView(finder.findRequiredView(source, R.id.checkbox, "field 'checkBox'"), R.id.checkbox, "field 'checkBox'");
    }

    @Override
    public void unbind(T target) {
        target.imageView = null;
        target.checkBox = null;
    }
}
