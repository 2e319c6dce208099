/*
 * Runnable that removes dialog 3 from the owner and shows a long toast saying track info could not
 * be fetched.
 */
package com.JalsaVo.Fullalbum;

import android.widget.Toast;

final class Audio452762ShowInfoError implements Runnable {
    
    final Audio452762 owner;
    
    Audio452762ShowInfoError(Audio452762 owner)
    {
        this.owner = owner;
    }
    
    @Override
    public void run()
    {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
