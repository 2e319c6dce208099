package com.JalsaVo.Fullalbum;

import android.widget.Toast;

final class Audio452767Closure19 implements Runnable {
    
    final Audio452767 owner;
    
    Audio452767Closure19(Audio452767 owner)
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
