package com.talrabex.insight.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.talrabex.insight.server.mediacreation.MediaBatchProfileResolution;
import com.talrabex.uploader.util.MediaFileUtil;

/** Names and numbers that the upload, processing and book code rely on. */
public class InsightRulesTest {

	/** BookUploadController makes a PDF book's folder name with the strict form. */
	@Test
	public void cleanFilenameMakesAFolderNameOfAnyName() {
		// Both forms trim the outer spaces and replace ':' and '/'. Only the strict form also
		// turns inner spaces into underscores.
		assertEquals("My_Book__v1_2", InsightUtilities.cleanFilename(" My Book: v1/2 ", true));
		assertEquals("My Book_ v1_2", InsightUtilities.cleanFilename(" My Book: v1/2 ", false));
		// The slash is replaced, so the result holds no separator. Dots and hyphens are kept,
		// leading ".." included.
		assertEquals(".._Psalter-1.v2", InsightUtilities.cleanFilename("../Psalter-1.v2", true));
		assertNull(InsightUtilities.cleanFilename(null, true));
	}

	/** MediaProcessorRunnerManager takes 3 for a video; the book code sends 7 for book pages; icons need a name. */
	@Test
	public void mediaTypesMapBetweenNumbersAndNames() {
		// Name lookup ignores case: "video" and "BOOK" both match.
		assertEquals(3, ImageFile.getMediaTypeToInt("video"));
		assertEquals(7, ImageFile.getMediaTypeToInt("BOOK"));
		assertEquals("VIDEO", ImageFile.getMediaTypeToString(3));
		assertEquals("BOOK", ImageFile.getMediaTypeToString(7));
		assertEquals("MISC", ImageFile.getMediaTypeToString(6));
		// A null name falls back to the MISC media type.
		assertEquals(ImageFile.MEDIA_TYPE_MISC, ImageFile.getMediaTypeToInt(null));
	}

	/** UploaderClient tells VIDEO and BOOK resolutions by the format name; extensions map to formats. */
	@Test
	public void formatTypesMapBetweenNumbersNamesAndExtensions() {
		assertEquals("VIDEO", ImageFile.getFormatTypeToString(ImageFile.FORMAT_VIDEO));
		assertEquals("BOOK", ImageFile.getFormatTypeToString(ImageFile.FORMAT_BOOK));
		// An unknown format number gives "MISC".
		assertEquals("MISC", ImageFile.getFormatTypeToString(99));
		assertEquals(ImageFile.FORMAT_JPEG, ImageFile.getFormatTypeToInt("jpg"));
		// A leading dot on the extension is accepted.
		assertEquals(ImageFile.FORMAT_JP2, ImageFile.getFormatTypeToInt(".jp2"));
		assertEquals(ImageFile.FORMAT_MISC, ImageFile.getFormatTypeToInt("pdf"));
	}

	/** The directory of a resolution, as MediaFileUtil finds it from the size and extension. */
	@Test
	public void resolutionDirectoryIsSizeForJpegAndTheFormatNameOtherwise() {
		assertEquals("Size2", MediaFileUtil.getRelativeDirectoryPath(2, "jpg"));
		assertEquals("JP2K", MediaFileUtil.getRelativeDirectoryPath(2, "jp2"));
		// The size is ignored for formats other than JPEG.
		assertEquals("MISC", MediaFileUtil.getRelativeDirectoryPath(0, "pdf"));
		assertEquals("BOOK", new MediaBatchProfileResolution(0, ImageFile.FORMAT_BOOK).getRelativeDirectoryPath());
	}
}
