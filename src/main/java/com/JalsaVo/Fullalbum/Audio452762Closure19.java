package com.JalsaVo.Fullalbum;

import android.widget.Toast;

final class Audio452762Closure19 implements Runnable {
    
    final Audio452762 owner;
    
    Audio452762Closure19(Audio452762 owner)
    {
        this.owner = owner;
    }
    
    @Override
    public void run()
    {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
