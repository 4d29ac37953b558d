package com.brivinex.albakaraalkochi;

/**
 * Forwards player errors for this item to the activity, and records the component name for two
 * change codes.
 */
final class Audioplayer_1606813212_924530c55a$16
	implements Player.Listener
{
	final AudioItem item;
	final Audioplayer_1606813212_924530c55a this$0;


	Audioplayer_1606813212_924530c55a$16(Audioplayer_1606813212_924530c55a this$0, AudioItem audioitem)
	{
		this.this$0 = this$0;
		item = audioitem;
	}


	@Override
	public final void onError(PlayerError playererror)
	{
		Audioplayer_1606813212_924530c55a.access$2900(this$0, item, playererror);
	}


	@Override
	public final void onComponentChanged(String componentname, int i)
	{
		// Only codes -3 and -1 update lastComponentName. Every other code is ignored.
		if(i == -3 || i == -1)
		{
			this$0.lastComponentName = componentname;
		}
	}
}
