/*
 * Result listener tied to one activity and one audio item: it passes stream metadata to
 * Audio272855.access$3300 along with both, and keeps only some error messages.
 */
package com.mivorio.dev341420.app748147;

final class
Audio272855$16
implements StreamInfoTask2.ResultListener
{
	final Audio272855 activity;
	final AudioItem	  item;

	Audio272855$16(Audio272855 audio272855, AudioItem audioitem)
	{
		activity = audio272855;
		item = audioitem;
	}

	@Override
	public final void onResult(StreamMetadata streammetadata)
	{
		Audio272855.access$3300(activity, item, streammetadata);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 store the message on the activity; all other codes are dropped.
		if (i == -3 || i == -1)
			activity.streamErrorMessage = s;
	}
}
