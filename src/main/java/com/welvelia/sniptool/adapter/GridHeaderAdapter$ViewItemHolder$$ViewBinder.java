/*
 * Fills a GridHeaderAdapter.ViewItemHolder's imageView and checkBox from the item view through the
 * ButterKnife finder, looking up R.id.image_view and R.id.checkbox, and nulls both on unbind.
 * findRequiredView treats a missing id as an error.
 */
package com.welvelia.sniptool.adapter;

import butterknife.ButterKnife;

import com.welvelia.sniptool.R;

public class GridHeaderAdapter$ViewItemHolder$$ViewBinder<T extends GridHeaderAdapter.ViewItemHolder> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        target.imageView = finder.castView(finder.findRequiredView(source, R.id.image_view,
                "field 'imageView'"), R.id.image_view, "field 'imageView'");
        target.checkBox = finder.castView(finder.findRequiredView(source, R.id.checkbox,
                "field 'checkBox'"), R.id.checkbox, "field 'checkBox'");
    }

    @Override
    public void unbind(T target) {
        target.imageView = null;
        target.checkBox = null;
    }
}
