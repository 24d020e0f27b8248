/*
 * Binds and releases the header holder's title: bind finds the required title_tv view in the
 * source and casts it into titleTV, and unbind clears the field.
 */
package com.welvelia.sniptool.adapter;

import butterknife.ButterKnife;

import com.welvelia.sniptool.R;

public class ListHeaderAdapter$ViewHeaderHolder$$ViewBinder<T extends ListHeaderAdapter.ViewHeaderHolder> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        target.titleTV = finder.castView(finder.findRequiredView(source, R.id.title_tv, "field 'titleTV'"), R.id.title_tv, "field 'titleTV'");
    }

    @Override
    public void unbind(T target) {
        target.titleTV = null;
    }
}
