package com.brivinex.albakaraalkochi;

/**
 * Shows the info dialog with only the item's title and description. Artist, album, year and
 * comment are blanked.
 */
final class Audioplayer_1606813212_924530c55a$18
	implements Runnable
{
	final AudioItem item;
	final Audioplayer_1606813212_924530c55a this$0;


	Audioplayer_1606813212_924530c55a$18(Audioplayer_1606813212_924530c55a this$0, AudioItem audioitem)
	{
		this.this$0 = this$0;
		item = audioitem;
	}


	@Override
	public final void run()
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		Audioplayer_1606813212_924530c55a.access$4500(this$0);
		Audioplayer_1606813212_924530c55a.access$4700(this$0);
		this$0.infoTitle = item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoComment = "";
		this$0.infoDescription = item.description;
		Audioplayer_1606813212_924530c55a.access$4300(this$0);
		this$0.infoDialogShown = true;
		this$0.showDialog(2);
	}
}
