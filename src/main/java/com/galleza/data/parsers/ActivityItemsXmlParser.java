/*
 * Reads a per-user XML configuration file into a list of activity items. The String overload finds
 * the file through PathUtils from the user id and the ".conf" suffix, then hands it to the File
 * overload. That overload builds a DOM, walks every DTList element and fills one ActivityItem from
 * each element's children. Any exception is logged and makes the result null, so callers must tell
 * null (failure or no file) apart from an empty list (a document without DTList elements).
 */
package com.galleza.data.parsers;

import com.galleza.data.ActivityItem;
import com.galleza.utils.PathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import timber.log.Timber;

public class ActivityItemsXmlParser {

    public List<ActivityItem> parse(String userId) {
        File file = PathUtils.getExternalFile(userId, ".conf", false);
        // A null path lookup returns null at once, so the XML parser never runs.
        return file != null ? parse(file) : null;
    }

    public List<ActivityItem> parse(File file) {
        List<ActivityItem> list = null;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(file);
            Element root = doc.getDocumentElement();
            // getElementsByTagName searches all descendants in document order, not just direct
            // children of the root, so nested DTList elements are collected too.
            NodeList nodeList = root.getElementsByTagName("DTList");

            ActivityItem item;
            list = new ArrayList<ActivityItem>();

            for (int i = 0; i < nodeList.getLength(); i++) {

                Node nNode = nodeList.item(i);
                if (nNode.getNodeName().equals("DTList")) {
                	Timber.v("node.getNodeName() : %s , node.getNodeValue() : %s", nNode.getNodeName(), nNode.getNodeValue());
                    NodeList childNodeList = nNode.getChildNodes();
                    // A new item is created for each DTList and added even when no child matched a
                    // case, so its fields then keep their defaults.
                    item = new ActivityItem();
                    for (int k = 0; k < childNodeList.getLength(); k++) {
                        Node childNode = childNodeList.item(k);
                        // The element's first child is taken as its text; an empty element such as
                        // <DTTitle/> has none and is skipped by the null check below.
                        Node grandChildItem = childNode.getFirstChild();
                        String nodeName = childNode.getNodeName();
                        // Skip text nodes between the child elements
                        if (!nodeName.equals("#text") && grandChildItem != null) {
                        
                        	Timber.v("NodeTitle : %s, NodeValue : %s", nodeName, grandChildItem.getNodeValue());
                        	switch (nodeName) {
                            case "DTImg":
                                item.setImgUrl(grandChildItem.getNodeValue().trim());
                                break;
                            case "DTTitle":
                                item.setTitle(grandChildItem.getNodeValue().trim());
                                break;
                            case "DTUrl":
                                item.setUrl(grandChildItem.getNodeValue().trim());
                                break;
                            case "DTOpenTo":
                                // Only a substring test on the untrimmed text: any value
                                // containing "ExternalBrowser" sets the flag true, and every other
                                // value sets it false.
                                item.setExternalViewer(grandChildItem.getNodeValue().contains("ExternalBrowser"));
                                break;
                        }
						} 
                    }
                    list.add(item);
                }
            }
        } catch (Exception e) {
            Timber.e(e);
            // Partially built lists are discarded, so a caller gets either every DTList item or
            // null.
            list = null;
        }
        return list;
    }
}
