/*
 * Looks up R.id.image_view and R.id.checkbox in the item view through the ButterKnife finder,
 * stores them in a GridAdapter.ViewHolder's imageView and checkBox fields, and sets both back to
 * null on unbind. findRequiredView treats a missing id as an error.
 */
package com.welvelia.sniptool.adapter;

import butterknife.ButterKnife;

import com.welvelia.sniptool.R;

public class GridAdapter$ViewHolder$$ViewBinder<T extends GridAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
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
