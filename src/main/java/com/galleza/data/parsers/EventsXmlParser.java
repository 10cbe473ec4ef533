/*
 * Reads an events XML document into Event objects grouped by name. parse finds the events root and
 * each group, readGroupItem collects that group's event elements, and readEventItem turns one
 * event into an Event. Each accepted Event goes both into the caller's flat list and into a
 * per-group list that is added to groups when the group closes.
 */
package com.galleza.data.parsers;

import android.util.Xml;

import androidx.core.util.Pair;

import com.galleza.data.Event;
import com.galleza.tasks.BaseTask;
import com.galleza.utils.IOUtils;
import com.galleza.utils.StringUtils;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import timber.log.Timber;

public class EventsXmlParser
{
	private final BaseTask<?> task;
	private final List<Event> items;
	/**
	 * Taken from the events root's first attribute; stays 0 if that tag is never reached.
	 */
	private long updatedOn = 0;
	public final ArrayList<Pair<String, ArrayList<Event>>> groups = new ArrayList<Pair<String, ArrayList<Event>>>();

	public EventsXmlParser( BaseTask<?> task, List<Event> items )
	{
		this.task = task;
		this.items = items;
	}

	public long getUpdatedOn()
	{
		return updatedOn;
	}

	/**
	 * Returns false for a null reader or any exception, such as a non-numeric timestamp; otherwise
	 * true. A group with a blank first attribute is skipped, and this loop ignores its event
	 * children.
	 */
	public boolean parse( Reader reader )
	{
		if(reader == null)
			return false;

		XmlPullParser parser = Xml.newPullParser();
		try
		{
			parser.setInput( reader );
			int event = parser.getEventType();

			while(event != XmlPullParser.END_DOCUMENT && !task.isCancelled())
			{
				if(event == XmlPullParser.START_TAG)
				{
					String tag = parser.getName();

					if(tag.equals( "group" ))
					{
						String group = parser.getAttributeValue( 0 );
						if(!StringUtils.isBlank( group ))
							readGroupItem( parser, group );
					}
					else if(tag.equals( "events" ))
						updatedOn = Long.parseLong( parser.getAttributeValue( 0 ) );
				}
				else if(event == XmlPullParser.END_TAG)
				{
					if(parser.getName().equals( "events" ))
						break;
				}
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
	 * At the closing event tag, returns an Event only when both image and url are non-blank;
	 * otherwise, or on end of document or cancellation, returns null.
	 */
	private Event readEventItem( XmlPullParser parser, String group )
		throws XmlPullParserException, IOException
	{
		int event = parser.getEventType();
		String image = "", url = "";

		while(event != XmlPullParser.END_DOCUMENT && !task.isCancelled())
		{
			if(event == XmlPullParser.START_TAG)
			{
				String tag = parser.getName();
				if(tag.equals( "image" ))
				{
					image = parser.nextText().trim();
				}
				else if(tag.equals( "url" ))
				{
					url = parser.nextText().trim();
				}
			}
			else if(event == XmlPullParser.END_TAG)
			{
				if(parser.getName().equals( "event" ))
				{
					if(!StringUtils.isBlank( image ) && !StringUtils.isBlank( url ))
					{
						return new Event( group, url, image );
					}
					return null;
				}
			}
			event = parser.next();
		}
		return null;
	}

	/**
	 * The pair is added to groups only at the closing group tag, so a group cut off by
	 * cancellation is not listed even though its events are already in items.
	 */
	private void readGroupItem( XmlPullParser parser, String group )
		throws XmlPullParserException, IOException
	{
		int event = parser.getEventType();
		ArrayList<Event> events = new ArrayList<Event>();

		while(event != XmlPullParser.END_DOCUMENT && !task.isCancelled())
		{
			if(event == XmlPullParser.START_TAG)
			{
				String tag = parser.getName();

				if(tag.equals( "event" ))
				{
					Event item = readEventItem( parser, group );
					if(item != null)
					{
						events.add( item );
						items.add( item );
					}
				}
			}
			else if(event == XmlPullParser.END_TAG)
			{
				if(parser.getName().equals( "group" ))
				{
					groups.add( new Pair<String, ArrayList<Event>>( group, events ) );
					return;
				}
			}
			event = parser.next();
		}
	}
}
