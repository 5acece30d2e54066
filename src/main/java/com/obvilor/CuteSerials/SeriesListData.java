package com.obvilor.CuteSerials;

import java.io.InputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The series list served at xmlConfigureUrl:
 * &lt;serieslist version="3"&gt;&lt;series name="..." link="market://details?id=..."/&gt;...&lt;/serieslist&gt;
 */
public class SeriesListData {
	/**
	 * Parallel lists: index i of both comes from the same series element.
	 */
	public final Vector<String> names = new Vector<String>();
	public final Vector<String> links = new Vector<String>();

	/**
	 * Returns the list's version as text, or null when the stream is null, does not parse or has
	 * no version.
	 */
	static public String getVersionNumFromXml(InputStream xml)
	{
		Element root = parseXml(xml);
		// hasAttribute tells a missing version apart, since getAttribute alone never returns null.
		return (root == null || !root.hasAttribute("version")) ? null : root.getAttribute("version");
	}

	/**
	 * Reads the series in list order; a stream that is null or does not parse gives an empty list.
	 */
	static public SeriesListData getSeriesListFromXml(InputStream xml)
	{
		SeriesListData data = new SeriesListData();
		Element root = parseXml(xml);
		if (root != null) {
			// Matches series elements at any depth, in document order.
			NodeList series = root.getElementsByTagName("series");
			for (int i = 0; i < series.getLength(); i++) {
				Element entry = (Element) series.item(i);
				data.names.add(entry.getAttribute("name"));
				data.links.add(entry.getAttribute("link"));
			}
		}
		return data;
	}

	static private Element parseXml(InputStream xml)
	{
		if (xml == null) {
			return null;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not expand entities from the downloaded document
			factory.setExpandEntityReferences(false);
			return factory.newDocumentBuilder().parse(xml).getDocumentElement();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
