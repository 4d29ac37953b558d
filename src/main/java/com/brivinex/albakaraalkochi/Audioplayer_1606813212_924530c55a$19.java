package com.brivinex.albakaraalkochi;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audioplayer_1606813212_924530c55a$19
	implements Runnable
{
	final Audioplayer_1606813212_924530c55a this$0;


	Audioplayer_1606813212_924530c55a$19(Audioplayer_1606813212_924530c55a this$0)
	{
		this.this$0 = this$0;
	}


	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
