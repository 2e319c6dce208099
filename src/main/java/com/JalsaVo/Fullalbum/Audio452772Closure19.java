package com.JalsaVo.Fullalbum;

import android.widget.Toast;

final class Audio452772Closure19
implements Runnable
{
  Audio452772Closure19(Audio452772 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3); // wait dialog
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }

  final Audio452772 owner;
}
