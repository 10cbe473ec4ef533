/*
 * Parses a lecture's section-list XML into SectionListItem objects, adds them to a caller-supplied
 * collection and merges in state kept on the device. parse first loads stored rows from the app
 * database, then loops over pull-parser events. Each SecTurn is handed to readSecTurnItem, which
 * passes AttachFiles on to readAttachFiles, and each helper returns at its own end tag. Video
 * positions are read from per-course preferences and may be written back.
 */
package com.galleza.data.parsers;

import android.util.Xml;

import com.galleza.App;
import com.galleza.data.LectureListItem;
import com.galleza.data.SectionFile;
import com.galleza.data.SectionListItem;
import com.galleza.data.SectionListItems;
import com.galleza.storage.pref.P;
import com.galleza.storage.pref.SectionList;
import com.galleza.tasks.BaseTask;
import com.galleza.utils.IOUtils;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import timber.log.Timber;

public class SectionListXmlParser
{
	private final BaseTask<?> task;
	private final LectureListItem mLectureListItem;
	private final SectionListItems mItems;
	/**
	 * Database rows used only to carry id, download status and file id over to parsed items with
	 * the same SecNo. initStoredItems appends, so each parse call adds another load.
	 */
	private final ArrayList<SectionListItem> mStoredItems;

	public SectionListXmlParser( BaseTask<?> task, LectureListItem listItem, SectionListItems items )
	{
		this.task = task;
		mLectureListItem = listItem;
		mItems = items;
		mStoredItems = new ArrayList<SectionListItem>();
	}

	private void initStoredItems()
	{
		final List<SectionListItem> items = App.db().sectionList().getSectionList(
			mLectureListItem.userId, "mltests", mLectureListItem, false );
		mStoredItems.addAll( items );
	}

	/**
	 * Returns true at the closing SectionList tag, or when the document ends or the task is
	 * cancelled without one. Returns false for a null reader, any exception, or a SecTurn that
	 * could not be completed.
	 */
	public boolean parse( Reader reader, boolean fromLectureList )
	{
		if(reader == null)
			return false;

		initStoredItems();

		XmlPullParser parser = Xml.newPullParser();
		boolean success = false;
		try
		{
			parser.setInput( reader );
			int event = parser.getEventType();
			// Slot 0 is the item count so far, slot 1 the total from SectionList's first attribute
			// and slot 2 the CrsProgress value; slots 1 and 2 stay 0 until seen.
			final Integer[] progressParams = new Integer[3];
			progressParams[1] = progressParams[2] = 0;

			while(event != XmlPullParser.END_DOCUMENT && !task.isCancelled())
			{
				switch(event)
				{
					case XmlPullParser.START_TAG:

						String tagName = parser.getName();

						if(tagName.equals( "SecTurn" ))
						{
							if(!readSecTurnItem( parser, fromLectureList ))
								return false;
						}
						else if(tagName.equals( "SectionList" ))
						{
							progressParams[1] = Integer.parseInt( parser.getAttributeValue( 0 ) );
						}
						else if(tagName.equals( "CrsProgress" ))
						{
							progressParams[2] = Integer.parseInt( parser.nextText().trim() );
						}
						else if(tagName.equals( "NoticeName" ))
						{
							mItems.setNoticeName( parser.nextText().trim() );
						}
						break;

					case XmlPullParser.END_TAG:
						tagName = parser.getName();

						if(tagName.equals( "SectionList" ))
						{
							return true;
						}
						break;

					// The first event is START_DOCUMENT, so the target collection is emptied
					// before any item is added.
					case XmlPullParser.START_DOCUMENT:
						mItems.clear();
						break;
				}
				progressParams[0] = mItems.size();

				task.notifyProgress( progressParams );
				event = parser.next();
			}

			success = true;
		}
		catch(Exception e)
		{
			Timber.e( e );
		}
		finally
		{
			IOUtils.safeClose( reader );
		}

		return success;
	}

	/**
	 * Expects the parser on a SecTurn start tag and adds the item only at its closing tag. If the
	 * document ends or the task is cancelled first, it returns false, which makes parse fail.
	 */
	private boolean readSecTurnItem( XmlPullParser parser, boolean fromLectureList )
		throws XmlPullParserException, IOException
	{
		int event = parser.getEventType();
		SectionListItem item = new SectionListItem();

		// Every occurrence of the escaped character is removed before parsing, so a first
		// attribute of 12 followed by that character yields SecNo 12.
		final String fixedSecNo = parser.getAttributeValue( 0 ).replaceAll( "\uac15", "" );
		item.lectureListItem = mLectureListItem;
		item.userId = mLectureListItem.userId;
		item.CrsCode = mLectureListItem.CrsCode;
		item.SecNo = Integer.parseInt( fixedSecNo );

		final SectionList sectionList = P.sectionList( mLectureListItem.userId,
			mLectureListItem.CrsCode );
		item.SecPosition = sectionList.getVideoPosition( item.SecNo );

		while(event != XmlPullParser.END_DOCUMENT && !task.isCancelled())
		{
			switch(event)
			{
				case XmlPullParser.START_TAG:

					String tagName = parser.getName();

					if(tagName.equals( "SecName" ))
						item.SecName = parser.nextText().trim();
					else if(tagName.equals( "SecTime" ))
						item.SecTime = Integer.parseInt( parser.nextText().trim() );
					else if(tagName.equals( "lastPlayedTime" ))
					{
						int seconds = Integer.parseInt( parser.nextText().trim() );
						// Seconds become milliseconds, for example 90 becomes 90000. The value is
						// saved and used only when called from the lecture list and it differs;
						// otherwise the locally saved position stays.
						int millis = seconds * 1000;

						if(fromLectureList && item.SecPosition != millis)
						{
							sectionList.setVideoPosition( item.SecNo, millis );
							item.SecPosition = millis;
						}
					}
					else if(tagName.equals( "SecUrlSD" ))
					{
						final String url = parser.nextText().trim();
						item.SecUrlSD = (url.length() > 0) ? url : null;
					}
					else if(tagName.equals( "SecUrlHD" ))
					{
						final String url = parser.nextText().trim();
						item.SecUrlHD = (url.length() > 0) ? url : null;
					}
					else if(tagName.equals( "SecLecPlan" ))
					{
						item.SecLecPlan = parser.nextText().trim().equals( "1" );
					}
					else if(tagName.equals( "SecProcType" ))
					{
						item.SecProcType = parser.nextText().trim();
					}
					else if(tagName.equals( "SecStudyTime" ))
					{
						item.SecStudyTime = Integer.parseInt( parser.nextText().trim() );
					}
					else if(tagName.equals( "SecStudyDuration" ))
					{
						item.SecStudyDurationServer = Integer.parseInt( parser.nextText().trim() );
						// The server duration also seeds the working duration. Stored state is
						// then copied from the first stored row with the same SecNo.
						item.SecStudyDuration = item.SecStudyDurationServer;
						for(int i=0; i < mStoredItems.size(); i++)
						{
							final SectionListItem stored = mStoredItems.get(i);
							if(item.SecNo == stored.SecNo)
							{
								item.id = stored.id;
								item.downloadStatus = stored.downloadStatus;
								item.fileId = stored.fileId;
								break;
							}
						}
					}
					else if(tagName.equals( "AttachFiles" ))
					{
						readAttachFiles( parser, item );
					}
					else if(tagName.equals( "subnoteWroteTime" ))
					{
						item.SubnoteWroteTime = parser.nextText();
					}
					break;

				case XmlPullParser.END_TAG:

					tagName = parser.getName();
					if(tagName.equals( "SecTurn" ))
					{
						item.LectureType = mLectureListItem.LectureType;

						mItems.addSectionListItem( item );
						return true;
					}
					break;
			}

			event = parser.next();
		}
		return false;
	}

	/**
	 * Appends one SectionFile per file child, with its id from the first attribute and its name
	 * from the trimmed text, until the closing AttachFiles tag.
	 */
	private void readAttachFiles( XmlPullParser parser, SectionListItem item )
		throws XmlPullParserException, IOException
	{
		int event = parser.getEventType();

		final ArrayList<SectionFile> files = item.Files;
		
		while(event != XmlPullParser.END_DOCUMENT && !task.isCancelled())
		{
			switch(event)
			{
				case XmlPullParser.START_TAG:
					String tagName = parser.getName();
					if(tagName.equals( "file" ))
					{
						final String fileId = parser.getAttributeValue( 0 );
						final String fileName = parser.nextText().trim();

						SectionFile file = new SectionFile( mLectureListItem, item, fileName, fileId );
						files.add( file );
					}
					break;

				case XmlPullParser.END_TAG:
					tagName = parser.getName();
					if(tagName.equals( "AttachFiles" ))
						return;
					break;
			}

			event = parser.next();
		}
	}
}
