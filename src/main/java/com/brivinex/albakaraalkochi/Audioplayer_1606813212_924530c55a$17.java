package com.brivinex.albakaraalkochi;

/**
 * Fills the info fields from the returned track info and shows dialog 2 after removing dialog 3.
 */
final class Audioplayer_1606813212_924530c55a$17
	implements TrackInfoCallback
{
	final AudioItem item;
	final Audioplayer_1606813212_924530c55a this$0;


	Audioplayer_1606813212_924530c55a$17(Audioplayer_1606813212_924530c55a this$0, AudioItem audioitem)
	{
		this.this$0 = this$0;
		item = audioitem;
	}


	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		Audioplayer_1606813212_924530c55a.access$4500(this$0);
		this$0.infoTitle = item.title;
		// With no track info, artist, album and year become empty strings instead of keeping
		// values from an earlier item.
		if(trackinfo != null)
		{
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
			this$0.infoYear = trackinfo.year;
		}
		else
		{
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoYear = "";
		}
		this$0.infoComment = "";
		this$0.infoDescription = item.description;
		Audioplayer_1606813212_924530c55a.access$4300(this$0);
		// The flag is set before showDialog(2), so it is already true when the dialog is created.
		this$0.infoDialogShown = true;
		Audioplayer_1606813212_924530c55a.access$4700(this$0);
		this$0.showDialog(2);
	}
}
