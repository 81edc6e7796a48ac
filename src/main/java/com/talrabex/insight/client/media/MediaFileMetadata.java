/*
 * Sorts a file into one of the ImageFile media types by its lowercased extension and, on request,
 * reads two lists of its metadata: a summary and a full tag list. getMetadata empties both lists
 * and adds the file name, size and media type to the summary. For an image it adds the first
 * image's size, and for a PDF its page count and document information. Tags come from walking a
 * JPEG marker by marker to decode EXIF directories, IPTC records and XMP packets, and from parsing
 * a PDF catalog's XMP. The getters return the same list objects, so callers see whatever the last
 * getMetadata call left in them.
 */
package com.talrabex.insight.client.media;

import com.talrabex.insight.server.ImageFile;
import com.talrabex.insight.server.util.metadata.Tag;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The media type and metadata of a media file. The media type comes from the file extension.
 * getMetadata() reads a summary (file name, size, media type, image size or PDF document
 * information) and the full tag list: EXIF and IPTC tags of JPEG files, XMP of JPEG and PDF files.
 */
public class MediaFileMetadata
{
	protected final Log logger = LogFactory.getLog(getClass());

	public static final String FILE = "FILE";
	public static final String EXIF = "EXIF";
	public static final String IPTC = "IPTC";
	public static final String XMP = "XMP";

	private static final List<String> JP2_EXT = Arrays.asList("jp2", "j2k", "jpx", "jpf");
	private static final List<String> AUDIO_EXT = Arrays.asList("mp3", "wav", "aif", "aiff", "aac", "m4a", "flac", "ogg", "oga", "wma");
	private static final List<String> VIDEO_EXT = Arrays.asList("mp4", "m4v", "mov", "qt", "avi", "mpg", "mpeg", "mkv", "webm", "wmv", "flv", "3gp");
	private static final List<String> DOCUMENT_EXT = Arrays.asList("pdf", "doc", "docx", "rtf", "txt", "odt", "ppt", "pptx");

	private static final String RDF_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
	private static final byte[] EXIF_HEADER = "Exif\0\0".getBytes(StandardCharsets.ISO_8859_1);
	private static final byte[] XMP_HEADER = "http://ns.adobe.com/xap/1.0/\0".getBytes(StandardCharsets.ISO_8859_1);

	private static final Map<Integer, String> EXIF_NAMES = new HashMap<Integer, String>();
	private static final Map<Integer, String> IPTC_NAMES = new HashMap<Integer, String>();
	static
	{
		// Each table alternates a tag number and its name, and the loops below read them two at a
		// time, so every array must keep an even length with an Integer before each String.
		Object[] exif = { 0x010E, "ImageDescription", 0x010F, "Make", 0x0110, "Model", 0x0112, "Orientation", 0x0131, "Software",
			0x0132, "DateTime", 0x013B, "Artist", 0x8298, "Copyright", 0x8827, "ISOSpeedRatings", 0x9003, "DateTimeOriginal",
			0xA002, "PixelXDimension", 0xA003, "PixelYDimension" };
		Object[] iptc = { 5, "ObjectName", 25, "Keywords", 55, "DateCreated", 80, "By-line", 90, "City", 95, "Province-State",
			101, "Country-PrimaryLocationName", 105, "Headline", 110, "Credit", 115, "Source", 116, "CopyrightNotice", 120, "Caption-Abstract" };
		for (int i = 0; i < exif.length; i += 2)
		{
			EXIF_NAMES.put((Integer) exif[i], (String) exif[i + 1]);
		}
		for (int i = 0; i < iptc.length; i += 2)
		{
			IPTC_NAMES.put((Integer) iptc[i], (String) iptc[i + 1]);
		}
	}

	protected File file;
	protected String extension;
	protected int mediaType;
	protected List<Tag> metaDataSummary = new ArrayList<Tag>();
	protected List<Tag> metaDataTagList = new ArrayList<Tag>();

	public MediaFileMetadata(String filePath)
	{
		this.file = new File(filePath);
		this.extension = FilenameUtils.getExtension(filePath).toLowerCase();
		// JPEG 2000 extensions count as images whether or not an installed ImageIO reader lists
		// them; the image test runs first, so an extension found in two lists is an image.
		if (JP2_EXT.contains(extension) || Arrays.asList(ImageIO.getReaderFileSuffixes()).contains(extension))
		{
			mediaType = ImageFile.MEDIA_TYPE_IMAGE;
		}
		else if (AUDIO_EXT.contains(extension))
		{
			mediaType = ImageFile.MEDIA_TYPE_AUDIO;
		}
		else if (VIDEO_EXT.contains(extension))
		{
			mediaType = ImageFile.MEDIA_TYPE_VIDEO;
		}
		else if (DOCUMENT_EXT.contains(extension))
		{
			mediaType = ImageFile.MEDIA_TYPE_DOCUMENT;
		}
		else
		{
			mediaType = ImageFile.MEDIA_TYPE_MISC;
		}
	}

	/**
	 * Reads the file's metadata. A file that cannot be read yields what was read before the error.
	 *
	 * @return the full tag list
	 */
	public List<Tag> getMetadata()
	{
		// Clearing first keeps a second call from adding every tag twice.
		metaDataSummary.clear();
		metaDataTagList.clear();
		addSummary("File name", file.getName());
		addSummary("File size", String.valueOf(file.length()));
		addSummary("Media type", ImageFile.getMediaTypeToString(mediaType));
		try
		{
			// This and the segment parsing share one try, so an exception while measuring the
			// image means no JPEG segments or PDF data are read.
			if (mediaType == ImageFile.MEDIA_TYPE_IMAGE)
			{
				readImageSize();
			}
			// Only "jpg" and "jpeg" are parsed, whatever the media type; other image extensions
			// get the size alone.
			if (extension.equals("jpg") || extension.equals("jpeg"))
			{
				readJpegSegments();
			}
			else if (extension.equals("pdf"))
			{
				readPdf();
			}
		}
		catch (Exception e)
		{
			logger.warn("Could not read all metadata of " + file.getPath(), e);
		}
		return metaDataTagList;
	}

	public int getMediaType()
	{
		return mediaType;
	}

	public List<Tag> getMetaDataSummary()
	{
		return metaDataSummary;
	}

	public List<Tag> getMetaDataTagList()
	{
		return metaDataTagList;
	}

	private void addSummary(String name, Object value)
	{
		// Values are turned into strings and trimmed, and null or blank ones are dropped, so a PDF
		// with no title adds no Title entry.
		if (value != null && value.toString().trim().length() > 0)
		{
			metaDataSummary.add(new Tag(FILE, name, value.toString().trim()));
		}
	}

	private void addTag(String type, String name, String value)
	{
		if (value != null && value.trim().length() > 0)
		{
			metaDataTagList.add(new Tag(type, name, value.trim()));
		}
	}

	private void readImageSize() throws Exception
	{
		ImageInputStream iis = ImageIO.createImageInputStream(file);
		// ImageIO gives null when no stream provider handles the file, and then no size is added.
		if (iis == null)
		{
			return;
		}
		try
		{
			Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
			// Only the first reader is used, and only image 0 is measured; if no reader recognises
			// the content, Width and Height are left out.
			if (readers.hasNext())
			{
				ImageReader reader = readers.next();
				reader.setInput(iis);
				addSummary("Width", reader.getWidth(0));
				addSummary("Height", reader.getHeight(0));
				reader.dispose();
			}
		}
		finally
		{
			iis.close();
		}
	}

	/** Reads the APP1 (EXIF, XMP) and APP13 (IPTC) segments that come before the image data. */
	private void readJpegSegments() throws Exception
	{
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		try
		{
			// A file that does not begin with the JPEG start-of-image marker yields no tags.
			if (in.readUnsignedShort() != 0xFFD8)
			{
				return;
			}
			int marker = in.readUnsignedShort();
			// Stop at the start of scan (image data) or at anything that is not a marker
			while ((marker & 0xFF00) == 0xFF00 && marker != 0xFFDA && marker != 0xFFD9)
			{
				// The length field counts its own two bytes, so a length of 16 leaves 14 data
				// bytes.
				byte[] data = new byte[in.readUnsignedShort() - 2];
				in.readFully(data);
				if (marker == 0xFFE1 && startsWith(data, EXIF_HEADER))
				{
					// The TIFF header starts right after the 6-byte "Exif\0\0". "II" there means
					// little-endian, anything else big-endian. The IFD0 offset in its bytes 4 to 7
					// counts from the TIFF start, so an offset of 8 puts IFD0 at data index 14.
					int tiff = EXIF_HEADER.length;
					boolean le = data[tiff] == 'I';
					readExifIfd(data, tiff, tiff + number(data, tiff + 4, 4, le), le, true);
				}
				else if (marker == 0xFFE1 && startsWith(data, XMP_HEADER))
				{
					// The packet is whatever follows the namespace header and its terminating
					// zero.
					readXmp(new ByteArrayInputStream(data, XMP_HEADER.length, data.length - XMP_HEADER.length));
				}
				else if (marker == 0xFFED)
				{
					readIptc(data);
				}
				marker = in.readUnsignedShort();
			}
		}
		finally
		{
			in.close();
		}
	}

	/** Reads the named text and number entries of an EXIF directory, and of the Exif sub-directory of IFD0. */
	private void readExifIfd(byte[] b, int tiff, int ifd, boolean le, boolean isIfd0)
	{
		// A directory is a 2-byte entry count followed by 12-byte entries: tag (2), type (2),
		// count (4), and a value or offset (4).
		int count = number(b, ifd, 2, le);
		for (int i = 0; i < count; i++)
		{
			int e = ifd + 2 + i * 12;
			int tag = number(b, e, 2, le);
			int type = number(b, e + 2, 2, le);
			int n = number(b, e + 4, 4, le);
			// In IFD0, tag 0x8769 holds the offset of the Exif sub-directory from the TIFF start;
			// that directory is read with isIfd0 false, so a pointer inside it is not followed
			// again.
			if (tag == 0x8769 && isIfd0)
			{
				readExifIfd(b, tiff, tiff + number(b, e + 8, 4, le), le, false);
			}
			else if (EXIF_NAMES.containsKey(tag))
			{
				if (type == 2)
				{
					// ASCII values of up to 4 bytes sit in the entry itself, and longer ones at an
					// offset from the TIFF start. The count includes the closing NUL, which trim
					// in addTag strips.
					int at = (n <= 4) ? e + 8 : tiff + number(b, e + 8, 4, le);
					addTag(EXIF, EXIF_NAMES.get(tag), new String(b, at, n, StandardCharsets.ISO_8859_1));
				}
				else if (type == 3 || type == 4)
				{
					// SHORT and LONG entries give their first value only, read from the value
					// field, and other types are skipped; a big-endian SHORT sits in the field's
					// first two bytes, which is where this reads.
					addTag(EXIF, EXIF_NAMES.get(tag), String.valueOf(number(b, e + 8, type == 3 ? 2 : 4, le)));
				}
			}
		}
	}

	/** Reads the IPTC application records (1C 02 nn length value) of a Photoshop segment. */
	private void readIptc(byte[] b)
	{
		// Every byte is tried as a record start: 0x1C, record 2, dataset number, a 2-byte
		// big-endian length, then the value, so the 5 header bytes must fit.
		for (int i = 0; i + 5 <= b.length; i++)
		{
			if (b[i] == 0x1C && b[i + 1] == 2)
			{
				int length = number(b, i + 3, 2, false);
				String name = IPTC_NAMES.get(b[i + 2] & 0xFF);
				// Unknown dataset numbers and values that run past the end are skipped, but the
				// jump below still happens.
				if (name != null && i + 5 + length <= b.length)
				{
					addTag(IPTC, name, new String(b, i + 5, length, StandardCharsets.UTF_8));
				}
				// Together with the loop's i++, this moves 5 plus length bytes: a record at 10
				// with length 7 resumes the scan at 22.
				i += 4 + length;
			}
		}
	}

	/** Reads the properties of each rdf:Description of an XMP packet, as attributes or elements. */
	private void readXmp(InputStream in) throws Exception
	{
		// Namespace awareness is needed for the NS lookups and for the prefix tests below; with
		// the feature set, a packet carrying a DOCTYPE declaration fails to parse and throws.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		NodeList descriptions = factory.newDocumentBuilder().parse(in).getElementsByTagNameNS(RDF_NS, "Description");
		for (int i = 0; i < descriptions.getLength(); i++)
		{
			Element description = (Element) descriptions.item(i);
			NamedNodeMap attributes = description.getAttributes();
			for (int j = 0; j < attributes.getLength(); j++)
			{
				Node a = attributes.item(j);
				// Attributes become tags under their qualified name, such as "dc:format";
				// unprefixed attributes, namespace declarations and rdf attributes such as
				// rdf:about are left out.
				if (a.getPrefix() != null && !"xmlns".equals(a.getPrefix()) && !RDF_NS.equals(a.getNamespaceURI()))
				{
					addTag(XMP, a.getNodeName(), a.getNodeValue());
				}
			}
			for (Node c = description.getFirstChild(); c != null; c = c.getNextSibling())
			{
				if (c instanceof Element)
				{
					NodeList items = ((Element) c).getElementsByTagNameNS(RDF_NS, "li");
					// A property holding rdf:li items anywhere below it becomes one comma-joined
					// value, so keywords "a" and "b" give "a, b"; any other property takes its
					// whole text content.
					StringBuilder value = new StringBuilder(items.getLength() > 0 ? "" : c.getTextContent());
					for (int j = 0; j < items.getLength(); j++)
					{
						value.append(j > 0 ? ", " : "").append(items.item(j).getTextContent().trim());
					}
					addTag(XMP, c.getNodeName(), value.toString());
				}
			}
		}
	}

	private void readPdf() throws Exception
	{
		// Page count and document information go to the summary and the catalog's XMP stream to
		// the tag list; the document is closed even if reading fails.
		PDDocument document = PDDocument.load(file);
		try
		{
			addSummary("Pages", document.getNumberOfPages());
			PDDocumentInformation info = document.getDocumentInformation();
			addSummary("Title", info.getTitle());
			addSummary("Author", info.getAuthor());
			addSummary("Subject", info.getSubject());
			addSummary("Keywords", info.getKeywords());
			PDMetadata xmp = document.getDocumentCatalog().getMetadata();
			if (xmp != null)
			{
				readXmp(xmp.exportXMPMetadata());
			}
		}
		finally
		{
			document.close();
		}
	}

	private static boolean startsWith(byte[] data, byte[] prefix)
	{
		// Only the first prefix.length bytes are compared; shorter data never matches.
		return data.length >= prefix.length && Arrays.equals(Arrays.copyOf(data, prefix.length), prefix);
	}

	/** An unsigned number of size bytes at the offset, little- or big-endian. */
	private static int number(byte[] b, int at, int size, boolean littleEndian)
	{
		int value = 0;
		for (int i = 0; i < size; i++)
		{
			// Result byte i, counted from the least significant, comes from at+i when
			// little-endian and from at+size-1-i otherwise; bytes 12 34 give 0x1234 big-endian and
			// 0x3412 little-endian. With size 4, values from 0x80000000 up come out negative.
			value |= (b[at + (littleEndian ? i : size - 1 - i)] & 0xFF) << (8 * i);
		}
		return value;
	}
}
