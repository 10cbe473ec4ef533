/*
 * Streams a course-list XML document into LectureListItem objects, one per CrsTurn element,
 * appending them to a caller-supplied list and filling a caller-supplied meta object from the meta
 * element. parse runs the pull-parser loop and hands off to readCrsTurnItem or readMetaItem at
 * their start tags. Each helper consumes events up to its own end tag, so the outer loop resumes
 * right after that element. Every loop stops early when the owning task reports cancellation.
 */
package com.galleza.data.parsers;

import android.util.Xml;

import com.galleza.data.LectureListItem;
import com.galleza.data.LectureListMeta;
import com.galleza.storage.pref.P;
import com.galleza.tasks.BaseTask;
import com.galleza.utils.DateUtils;
import com.galleza.utils.IOUtils;
import com.galleza.utils.StringUtils;

import java.io.IOException;
import java.io.Reader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import timber.log.Timber;

public class CrsListXmlParser
{
	private final BaseTask<?> task;
	/**
	 * Caller-owned list; parse only appends, so entries from an earlier call stay unless the
	 * caller clears it.
	 */
	private final ArrayList<LectureListItem> items;
	private final LectureListMeta meta;
	private final String userId;
	private final int lectureType;

	public final LectureListMeta getMeta()
	{
		return meta;
	}

	public CrsListXmlParser( BaseTask<?> task, String userId, int lectureType, ArrayList<LectureListItem> items, LectureListMeta meta )
	{
		this.task = task;
		this.meta = meta;
		this.items = items;
		this.userId = userId;
		this.lectureType = lectureType;
	}

	/**
	 * One formatter shared by all instances, used to render a locally stored play timestamp as
	 * LastStudyTime.
	 */
	private static final DateFormat dateTimeFormat = DateUtils.getAppDateFormat();

	/**
	 * Returns false for a null reader or when any exception escapes, such as a
	 * NumberFormatException from a malformed numeric element; items appended before the failure
	 * stay in the list. Returns true after the closing MyCrsList tag, at end of document, or on
	 * cancellation. updateStatus only controls whether CrsStatusMode is written to preferences.
	 */
	public boolean parse( Reader reader, boolean updateStatus )
	{
		if(reader == null)
			return false;

		XmlPullParser parser = Xml.newPullParser();
        try
        {
			parser.setInput( reader );
			int event = parser.getEventType();
			// Slot 0 holds the number of items parsed so far and slot 1 the total taken from
			// MyCrsList's first attribute, which stays 0 until that tag is seen.
			Integer[] publishParams = new Integer[2];
			publishParams[1] = 0;

			while(event != XmlPullParser.END_DOCUMENT && !task.isCancelled())
			{
				if(event == XmlPullParser.START_TAG)
				{
					String tag = parser.getName();

					if(tag.equals( "CrsTurn" ))
					{
						readCrsTurnItem( parser, updateStatus );
					}
					else if(tag.equals( "meta" ))
					{
						readMetaItem( parser );
					}
					else if(tag.equals( "MyCrsList" ))
					{
						publishParams[1] = Integer.parseInt( parser.getAttributeValue( 0 ) );
					}
				}
				else if(event == XmlPullParser.END_TAG && parser.getName().equals( "MyCrsList" ))
				{
					break;
				}

				// progress is published for every event until the list ends
				publishParams[0] = this.items.size();
				task.notifyProgress( publishParams );
				event = parser.next();
			}
		}
		catch(Exception e)
		{
			Timber.e( e );
			return false;
		}
		finally
		{
			IOUtils.safeClose( reader );
		}

		return true;
	}

	/**
	 * Expects the parser on the meta start tag and reads only profSelStatus, which must be an
	 * integer; it is skipped when meta is null.
	 */
	private void readMetaItem( XmlPullParser parser )
		throws XmlPullParserException, IOException
	{
		int event = parser.getEventType();

		while(event != XmlPullParser.END_DOCUMENT && !task.isCancelled())
		{
			if(event == XmlPullParser.START_TAG)
			{
				String tag = parser.getName();

				if(tag.equals( "profSelStatus" ))
				{
					if(meta != null)
					{
						int selectionStatus = Integer.parseInt( parser.nextText().trim() );
						meta.setProfessorSelectionStatus( selectionStatus );
					}
				}
			}
			else if(event == XmlPullParser.END_TAG)
			{
				if(parser.getName().equals( "meta" ))
					return;
			}
			event = parser.next();
		}
	}

	/**
	 * Builds one item stamped with this parser's userId and lectureType from the CrsTurn's
	 * children, ignoring unknown tags. The item is appended only at the closing CrsTurn, so a
	 * cancelled or truncated element adds nothing.
	 */
	private void readCrsTurnItem( XmlPullParser parser, boolean updateStatus )
		throws XmlPullParserException, IOException
	{
		int event = parser.getEventType();
		LectureListItem item = new LectureListItem();
		item.userId = userId;
		item.LectureType = lectureType;

		while(event != XmlPullParser.END_DOCUMENT && !task.isCancelled())
		{
			if(event == XmlPullParser.START_TAG)
			{
				String tag = parser.getName();

				if(tag.equals( "CrsName" ))
					item.CrsName = parser.nextText().trim();
				else if(tag.equals( "CrsTerm" ))
				{
					String term = parser.nextText().trim();
					item.CrsTerm = StringUtils.isNullOrHasNull( term ) ? "" : term.trim();
				}
                else if(tag.equals( "OpenCrsCode" ))
                    item.OpenCrsCode = parser.nextText().trim();
                else if(tag.equals( "ApplySeq" ))
                    item.ApplySeq = Integer.parseInt( parser.nextText().trim() );
				else if(tag.equals( "CrsCode" ))
				{
					item.CrsCode = parser.nextText().trim();
					// The group label is derived from the code's prefix as soon as the code is
					// read.
					item.CrsGroup = getGroup( item.CrsCode );
				}
				else if(tag.equals( "CrsProgress" ))
					item.CrsProgress = Integer.parseInt( parser.nextText().trim() );
				else if(tag.equals( "CrsInfoUrl" ))
					item.CrsInfoUrl = parser.nextText().trim();
				else if(tag.equals( "CrsLimitTime" ))
					item.CrsLimitTime = Integer.parseInt( parser.nextText().trim() );
				else if(tag.equals( "CrsStatus" ))
					item.CrsStatus = Integer.parseInt( parser.nextText().trim() );
				else if(tag.equals( "subject" ))
				{
					String name = parser.nextText();
					item.Subject = StringUtils.isNullOrHasNull( name ) ? "" : name.trim();
				}
				else if(tag.equals( "lastStudyTime" ))
				{
					// A play date stored locally takes precedence over the server's text, which is
					// then left unread. The lookup keys are CrsCode and OpenCrsCode as set so far,
					// so it only matches when those elements come earlier in the CrsTurn.
					long lastPlayedDate = P.lectureList( userId ).getVideoPlayedDate(
						item.CrsCode, item.OpenCrsCode );
					if(lastPlayedDate > 0)
					{
						item.LastStudyTime = dateTimeFormat.format( new Date( lastPlayedDate ) );
					}
					else
					{
						String time = parser.nextText();
						item.LastStudyTime = StringUtils.isNullOrHasNull( time ) ? "" : time.trim();
					}
				}
				else if(tag.equals( "numOfStudiedCourse" ))
					item.NumOfStudiedCourse = Integer.parseInt( parser.nextText().trim() );
				else if(tag.equals( "numOfCourse" ))
					item.NumOfCourse = Integer.parseInt( parser.nextText().trim() );
				else if(tag.equals( "courseTime" ))
				{
					String time = parser.nextText();
					item.CourseTime = StringUtils.isNullOrHasNull( time ) ? "" : time.trim();
				}
				else if(tag.equals( "profImagePath" ) || tag.equals( "profId" ))
					item.setProfId( parser.nextText().trim() );
				else if(tag.equals( "profName" ))
					item.ProfName = parser.nextText().trim();
				else if(tag.equals( "crsTypeName" ))
					item.CrsTypeName = parser.nextText().trim();
				else if(tag.equals( "CrsStatusMode" ))
				{
					if(updateStatus)
					{
						String statusValue = parser.nextText().trim();

						// Value 1 marks the course as a favorite and 2 as hidden; any other value,
						// for example 0, clears both flags. As with lastStudyTime, the keys come
						// from elements read earlier.
						final boolean isFavorite = statusValue.equals( "1" );
						final boolean isHidden = statusValue.equals( "2" );

						P.lectureList( userId ).putFavorite( item.CrsCode, item.OpenCrsCode, isFavorite );
						P.lectureList( userId ).putHidden( item.CrsCode, item.OpenCrsCode, isHidden );
					}
				}
				else if(tag.equals( "CrsTabMode" ))
					item.CrsTabMode = Integer.parseInt( parser.nextText().trim() );
				else if(tag.equals( "CrsTabName" ))
					item.CrsTabName = parser.nextText().trim();
			}
			else if(event == XmlPullParser.END_TAG)
			{
				if(parser.getName().equals( "CrsTurn" ))
				{
					items.add( item );
					return;
				}
			}
			event = parser.next();
		}
	}
	
	/**
	 * Tests prefixes in a fixed order and returns the first match's label, else the last label.
	 * Order matters because prefixes overlap: code 0203... matches isCop before isGov's broader 02
	 * test, while 0215... falls through to isGov.
	 */
	private String getGroup( String code )
	{
		if(isCop(code))
		{
			return "경찰";
		}
		if(isLand(code))
		{
			return "부동산";
		}
		if(isGov(code))
		{
			return "공무원";
		}
		if(isTeach(code))
		{
			return "임용";
		}
		if(isLang(code))
		{
			return "외국어";
		}
		return "기타";
	}
	
	private boolean isCop( String code )
	{
		return (code.startsWith( "0203" ) || code.startsWith( "0304" ));
	}
	private boolean isLand( String code )
	{
		return (code.startsWith( "0101" ) || code.startsWith( "0103" ) || code.startsWith( "0105" ) || code.startsWith( "0110" ));

	}

	private boolean isGov( String code )
	{
		return (code.startsWith( "02" ));

	}

	private boolean isTeach( String code )
	{
		return (code.startsWith( "06" ));
	}
	
	private boolean isLang( String code )
	{
		return (code.startsWith( "10" ));
	}
}
