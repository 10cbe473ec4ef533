/*
 * Parses a remote-command XML string with the DOM API into a list of RemoteCommand objects, one
 * per cmd element, filled from that element's time, type, name and data attributes.
 */
package com.galleza.data.parsers;

import android.content.Context;

import com.galleza.data.RemoteCommand;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import timber.log.Timber;

public final class RemoteCommandXmlParser
{
	/**
	 * Returns null when parsing fails or no rc element exists below the root; otherwise returns
	 * the list, which may be empty. The context argument is not used.
	 */
	public static ArrayList<RemoteCommand> parse( Context context, String xml )
	{
		ArrayList<RemoteCommand> items = null;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences( false );
			DocumentBuilder builder = factory.newDocumentBuilder();
			// never resolve external entities
			builder.setEntityResolver( ( publicId, systemId ) -> new InputSource( new StringReader( "" ) ) );
			Document document = builder.parse( new ByteArrayInputStream( xml.getBytes( "UTF-8" ) ) );
			Element rcElement = document.getDocumentElement();

			Node rcNode = rcElement.getElementsByTagName( "rc" ).item( 0 );
			if(rcNode == null)
				return null;

			ArrayList<RemoteCommand> commands = new ArrayList<RemoteCommand>();

			Element cmdElement = rcElement;
			// Commands are gathered from every cmd element below the document root, not only from
			// those inside rc.
			NodeList cmdList = cmdElement.getElementsByTagName( "cmd" );
			for(int i = 0; i < cmdList.getLength(); i++)
			{
				Node cmdNode = cmdList.item( i );

				if(!cmdNode.getNodeName().equals( "cmd" ))
					continue;

				RemoteCommand command = new RemoteCommand();
				try
				{
					NamedNodeMap attributes = cmdNode.getAttributes();

					for(int j = 0; j < attributes.getLength(); j++)
					{
						Node attNode = attributes.item( j );

						String attName = attNode.getNodeName();
						String attValue = attNode.getNodeValue();

						Timber.v( "attribute(value) : %s(%s)", attName, attValue );

						// Unrecognised attributes are ignored, and missing ones keep
						// RemoteCommand's defaults.
						switch(attName)
						{
							case "time":
								command.time = Long.parseLong( attValue );
								break;
							case "type":
								command.type = attValue;
								break;
							case "name":
								command.name = attValue;
								break;
							case "data":
								command.data = attValue;
								break;
						}
					}

				}
				catch(Exception e)
				{
					// A failure such as a non-numeric time drops only this command; the others are
					// still returned.
					command = null;
				}

				if(command != null)
					commands.add( command );
			}

			items = commands;
		}
		catch(Exception e)
		{
			Timber.e( e );
		}

		return items;
	}
}
