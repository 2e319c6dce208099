/*
 * Closes the wait dialog and shows a long toast saying track info could not be retrieved.
 */
package com.JalsaVo.Fullalbum;

import android.widget.Toast;

final class Audio452772ShowInfoError
implements Runnable
{
  Audio452772ShowInfoError(Audio452772 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3); // wait dialog
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Audio452772 owner;
}
