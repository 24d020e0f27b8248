/*
 * Connects the four view fields of ListAdapter.ViewHolder to views in a row by resource id, and
 * clears them again on unbind. bind looks up each id with findRequiredView and casts it to the
 * field's type.
 */
package com.welvelia.sniptool.adapter;

import android.view.View;

import butterknife.ButterKnife;

import com.welvelia.sniptool.R;

public class ListAdapter$ViewHolder$$ViewBinder<T extends ListAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    // The text names the field for the error raised when the id is missing.
    view = finder.findRequiredView(source, R.id.image_view, "field 'imageView'");
    target.imageView = finder.castView(view, R.id.image_view, "field 'imageView'");
    view = finder.findRequiredView(source, R.id.title_tv, "field 'titleTV'");
    target.titleTV = finder.castView(view, R.id.title_tv, "field 'titleTV'");
    view = finder.findRequiredView(source, R.id.select_layout, "field 'selectLayout'");
    target.selectLayout = finder.castView(view, R.id.select_layout, "field 'selectLayout'");
    view = finder.findRequiredView(source, R.id.checkbox, "field 'checkBox'");
    target.checkBox = finder.castView(view, R.id.checkbox, "field 'checkBox'");
  }

  /**
   * Each field is reset to null so the holder no longer refers to the views.
   */
  @Override public void unbind(T target) {
    target.imageView = null;
    target.titleTV = null;
    target.selectLayout = null;
    target.checkBox = null;
  }
}
