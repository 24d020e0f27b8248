/*
 * Binds and releases the file-row holder's four views. bind looks up each required id in the
 * source and casts it into the matching field, and unbind sets all four fields back to null, so
 * the holder keeps no view references after unbinding.
 */
package com.welvelia.sniptool.adapter;

import butterknife.ButterKnife;

import com.welvelia.sniptool.R;

public class ListHeaderAdapter$ViewItemHolder$$ViewBinder<T extends ListHeaderAdapter.ViewItemHolder> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        // The quoted field name is the description passed to findRequiredView and castView for the
        // message reported when the id is missing or the view has the wrong type.
        target.imageView = finder.castView(finder.findRequiredView(source, R.id.image_view, "field 'imageView'"), R.id.image_view, "field 'imageView'");
        target.titleTV = finder.castView(finder.findRequiredView(source, R.id.title_tv, "field 'titleTV'"), R.id.title_tv, "field 'titleTV'");
        target.selectLayout = finder.castView(finder.findRequiredView(source, R.id.select_layout, "field 'selectLayout'"), R.id.select_layout, "field 'selectLayout'");
        target.checkBox = finder.castView(finder.findRequiredView(source, R.id.checkbox, "field 'checkBox'"), R.id.checkbox, "field 'checkBox'");
    }

    @Override
    public void unbind(T target) {
        target.imageView = null;
        target.titleTV = null;
        target.selectLayout = null;
        target.checkBox = null;
    }
}
