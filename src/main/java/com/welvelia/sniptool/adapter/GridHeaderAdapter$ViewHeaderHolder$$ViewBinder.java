/*
 * Looks up R.id.title_tv in the header view through the ButterKnife finder, stores it in a
 * GridHeaderAdapter.ViewHeaderHolder's titleTV, and sets it back to null on unbind.
 */
package com.welvelia.sniptool.adapter;

import butterknife.ButterKnife;

import com.welvelia.sniptool.R;

public class GridHeaderAdapter$ViewHeaderHolder$$ViewBinder<T extends GridHeaderAdapter.ViewHeaderHolder> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        target.titleTV = finder.castView(finder.findRequiredView(source, R.id.title_tv, "field 'titleTV'"),
                R.id.title_tv, "field 'titleTV'");
    }

    @Override
    public void unbind(T target) {
        target.titleTV = null;
    }
}
