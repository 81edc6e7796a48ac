package com.talrabex.uploader.util;

import com.lunaimaging.inscribe.domain.MediaBatch;
import com.lunaimaging.inscribe.domain.MediaBatchElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class MediaBatchUtil
{
	public static boolean containsBatchElement(String srcFileName,
			MediaBatch mb)
	{
		if (getBatchElementByName(srcFileName, mb) != null)
			return true;
		return false;
	}

	/**
	 * Returns a new list with the batches in reverse order.
	 */
	public static ArrayList<MediaBatch> reverse(List<MediaBatch> authorityBatches)
	{
		// Takes the element references in reverse order; the input list is left unchanged.
		ArrayList<MediaBatch> theReturn = new ArrayList<MediaBatch>(authorityBatches.size());
		for(int i = authorityBatches.size()-1; i >= 0; i--)
		{
			theReturn.add(authorityBatches.get(i));
		}
		return theReturn;
	}
	
	/**
	 * This method will find a batch element, based on the file name
	 * 
	 * @param srcFileName
	 * @param mb
	 * @return  MediaBatchElement if found, a null otherwise
	 */
	public static MediaBatchElement getBatchElementByName(String srcFileName, MediaBatch mb)
	{
		MediaBatchElement thisBatchElement = null;
		
		// We need to check and see if this media batch already contains this element
		if (mb.getBatchElements() != null) {
			for (MediaBatchElement mbe : mb.getBatchElements()) {
				// Matches either the raw name or the name with every character outside letters,
				// digits, dot and hyphen replaced by underscore, e.g. "my file.tif" matches
				// "my_file.tif". No early exit, so the last match wins.
				if (mbe.getSrcFileName().equals(srcFileName) || 
					mbe.getSrcFileName().replaceAll("[^a-zA-Z0-9.-]", "_").equals(srcFileName)) 
					thisBatchElement = mbe;
			}
		}
			
		return thisBatchElement;
	}
	

	/**
	 * This method will find a batch element, based on the element id
	 * 
	 * @param id
	 * @param mb
	 * @return  MediaBatchElement if found, a null otherwise
	 */
	public static MediaBatchElement getBatchElementById(long id, MediaBatch mb)
	{
		MediaBatchElement thisBatchElement = null;
		
		// We need to check and see if this media batch already contains this element
		if (mb.getBatchElements() != null) {
			for (MediaBatchElement mbe : mb.getBatchElements()) {
				// Scans the whole list, so with duplicate ids the last matching element is
				// returned.
				if (mbe.getBatchElementId()== id) 
					thisBatchElement = mbe;
			}
		}
			
		return thisBatchElement;
	}
	

	/**
	 * This method will get all elements of a book (or pdf) media batch
	 * 
	 * @param parentFileName - either to pdf filename or the thumbnail of the book
	 * @param mb
	 * @return a collection of media batch elements
	 */
	public static List<MediaBatchElement> getBookBatchElements(String parentFileName,
		MediaBatch mb)
	{
		// Stays null, not empty, when the batch has no element list.
		List<MediaBatchElement> bookBatchElements = null;
		
		boolean isPdfBook = FilenameUtils.isExtension(parentFileName.toLowerCase(), "pdf");
		
		if (mb.getBatchElements() != null) {
			bookBatchElements = new ArrayList<MediaBatchElement>();
			for (MediaBatchElement mbe : mb.getBatchElements()) {
				// For a pdf, elements whose sanitized name equals the pdf base name (extension
				// dropped) are kept; otherwise every element except the parent thumbnail itself is
				// kept. Either way only elements with status 0 are included.
				if ((isPdfBook && mbe.getSrcFileName().replaceAll("[^a-zA-Z0-9.-]", "_").equals(FilenameUtils.getBaseName(parentFileName)) ||
					(!isPdfBook && !mbe.getSrcFileName().replaceAll("[^a-zA-Z0-9.-]", "_").equals(parentFileName.replaceAll("[^a-zA-Z0-9.-]", "_")))) &&
					(mbe.getElementStatus() == 0)) {
					bookBatchElements.add(mbe);
				}
			}
		}
			
		return bookBatchElements;
	}

	/**
     * This method will sort a list of batches in descending order, based on their ID. 
     * @param batches - unsorted list of batches 
     * @return  - a sorted list of batches
     */

	public static List<MediaBatch> sortDesc(List<MediaBatch> batches) {
	    

        
        // sorts the batches by id, highest first
        Comparator idComparator = new Comparator() {
            public int compare(Object c1, Object c2) {
                 // Casting the long difference to int can overflow and flip the sign when ids
                 // differ by more than the int range.
                 long diff = ((MediaBatch)c2).getBatchId() - ((MediaBatch)c1).getBatchId();
                 return (int) diff;
                   
            }
        };
        // Sorts the given list in place and returns that same list; null is returned unchanged.
        if (batches != null) { Collections.sort(batches, idComparator); }

        return batches;
	}
	
}
