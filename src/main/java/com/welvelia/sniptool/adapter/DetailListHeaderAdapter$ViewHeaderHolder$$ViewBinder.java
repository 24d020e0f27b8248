/*
 * Attaches the title TextView of a header row holder by its view id and clears it again on unbind.
 */
package com.welvelia.sniptool.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welvelia.sniptool.R;

public class DetailListHeaderAdapter$ViewHeaderHolder$$ViewBinder<T extends DetailListHeaderAdapter.ViewHeaderHolder>
  implements ButterKnife.ViewBinder<T>
{
  @Override
  public void bind(ButterKnife.Finder finder, T target, Object source)
  {
    // findRequiredView fails if the layout lacks title_tv, and castView checks that it is a
    // TextView.
    target.titleTV = ((TextView)finder.castView((View)finder.findRequiredView(source, R.id.title_tv, "field 'titleTV'"), R.id.title_tv, "field 'titleTV'"));
  }

  @Override
  public void unbind(T target)
  {
    target.titleTV = null;
  }
}
