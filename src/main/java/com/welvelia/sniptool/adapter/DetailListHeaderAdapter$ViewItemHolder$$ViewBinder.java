/*
 * Looks up the six views of a file row holder by id, casts each to its field type and assigns it,
 * then nulls all six on unbind. A layout missing any of these ids fails when the holder binds its
 * views in its constructor, not later when a row is filled.
 */
package com.welvelia.sniptool.adapter;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import butterknife.ButterKnife;

import com.welvelia.sniptool.R;

public class DetailListHeaderAdapter$ViewItemHolder$$ViewBinder<T extends DetailListHeaderAdapter.ViewItemHolder>
  implements ButterKnife.ViewBinder<T>
{
  @Override
  public void bind(ButterKnife.Finder finder, T target, Object source)
  {
    // Each lookup names its field in the message, so a missing view reports which field went
    // unbound.
    target.imageView = ((ImageView)finder.castView((View)finder.findRequiredView(source, R.id.image_view, "field 'imageView'"), R.id.image_view, "field 'imageView'"));
    target.titleTV = ((TextView)finder.castView((View)finder.findRequiredView(source, R.id.title_tv, "field 'titleTV'"), R.id.title_tv, "field 'titleTV'"));
    target.selectLayout = ((FrameLayout)finder.castView((View)finder.findRequiredView(source, R.id.select_layout, "field 'selectLayout'"), R.id.select_layout, "field 'selectLayout'"));
    target.checkBox = ((AppCompatCheckBox)finder.castView((View)finder.findRequiredView(source, R.id.checkbox, "field 'checkBox'"), R.id.checkbox, "field 'checkBox'"));
    target.sizeTV = ((TextView)finder.castView((View)finder.findRequiredView(source, R.id.size_tv, "field 'sizeTV'"), R.id.size_tv, "field 'sizeTV'"));
    target.dateTV = ((TextView)finder.castView((View)finder.findRequiredView(source, R.id.date_tv, "field 'dateTV'"), R.id.date_tv, "field 'dateTV'"));
  }

  @Override
  public void unbind(T target)
  {
    // Nulling the fields drops the holder's references to the row's views.
    target.imageView = null;
    target.titleTV = null;
    target.selectLayout = null;
    target.checkBox = null;
    target.sizeTV = null;
    target.dateTV = null;
  }
}
