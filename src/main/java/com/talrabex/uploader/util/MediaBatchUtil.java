/*
 * Static helpers that look up, filter and order MediaBatch objects and their elements. Name
 * matching compares a source file name either as stored or after replacing each character other
 * than letters, digits, dot and hyphen with an underscore, the rule cleanName also applies.
 * Lookups scan the whole element list without stopping early, so when several elements match, the
 * last one is returned.
 */
package com.talrabex.uploader.util;

import com.lunaimaging.inscribe.domain.MediaBatch;
import com.lunaimaging.inscribe.domain.MediaBatchElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.springframework.util.StringUtils;

public class MediaBatchUtil {


    /**
     * Retrieve the MediaBatchElement that matches the srcFileName
     * @param mb, the MediaBatch to search
     */
    public static MediaBatchElement getBatchElementByName(String srcFileName, MediaBatch mb){
        MediaBatchElement thisBatchElement = null;
        if (mb != null && mb.getBatchElements() != null){
            for (MediaBatchElement mbe : mb.getBatchElements()){
                // Either the stored name or its cleaned form may equal srcFileName, so the stored
                // name "my file.tif" matches the query "my_file.tif".
                if (mbe.getSrcFileName().equals(srcFileName) || mbe.getSrcFileName().replaceAll("[^a-zA-Z0-9.-]", "_").equals(srcFileName)){
                    thisBatchElement = mbe;
                }
            }
        }
        return thisBatchElement;
    }

    /**
     * Retrieve the MediaBatchElement that matches the batch element id
     */
    public static MediaBatchElement getBatchElementById(long id, MediaBatch mb){
        MediaBatchElement thisBatchElement = null;
        // Returns null when no element has this id, and the last match when ids repeat.
        if (mb.getBatchElements() != null){
            for (MediaBatchElement mbe : mb.getBatchElements()){
                if (mbe.getBatchElementId() == id){
                    thisBatchElement = mbe;
                }
            }
        }
        return thisBatchElement;
    }

    /**
     * Check if a MediaBatchElement that matches srcFileName is already part of the collection
     */
    public static boolean containsBatchElement(String srcFileName, MediaBatch mb){

        // True when getBatchElementByName finds a match under either the raw or the cleaned name.
        if (getBatchElementByName(srcFileName, mb) != null){
            return true;
        }
        return false;
    }

    public static ArrayList<MediaBatch> reverse(List<MediaBatch> authorityBatches) {
        // Fills a new list from the last index down, leaving the input list in its original order.
        ArrayList<MediaBatch> theReturn = new ArrayList<MediaBatch>(authorityBatches.size());
        for (int i = authorityBatches.size()-1; i>= 0; i--) {
            theReturn.add(authorityBatches.get(i));
        }
        return theReturn;
    }

    public static List<MediaBatchElement> getBookBatchElements(String bookName, MediaBatch mb){

        // Stays null when the batch has no element list, so callers get null rather than an empty
        // list.
        List<MediaBatchElement> bookBatchElements = null;
        boolean isPdfBook = FilenameUtils.isExtension(bookName.toLowerCase(), "pdf");

        if (mb.getBatchElements() != null){
            bookBatchElements = new ArrayList<MediaBatchElement>();

            for (MediaBatchElement mbe : mb.getBatchElements()){

                // For the book "Vol 1.pdf" the clean base name is "Vol_1", so an element named
                // "Vol 1" is taken. For "Vol 1.zip", "Vol 1.tif" is taken but "Vol 1.zip" itself
                // is not. Both branches require element status 0.
                if (isPdfBook){
                    // For a pdf book, take elements whose cleaned name equals the book's base name
                    if (cleanName(mbe.getSrcFileName()).equals(getCleanBaseName(bookName)) && mbe.getElementStatus() == 0){
                        bookBatchElements.add(mbe);
                    }
                }
                else{
                    // Otherwise take elements sharing the book's base name, excluding the book file itself
                    if (getCleanBaseName(mbe.getSrcFileName()).equals(getCleanBaseName(bookName)) &&
                            !cleanName(mbe.getSrcFileName()).equals(cleanName(bookName)) && mbe.getElementStatus() == 0){

                        bookBatchElements.add(mbe);
                    }
                }
            }
        }

        return bookBatchElements;
    }

    public static List<MediaBatch> sortDesc(List<MediaBatch> batches){

        Comparator<MediaBatch> idComparator = new Comparator<MediaBatch>()
        {
            @Override
            public int compare(MediaBatch c1, MediaBatch c2)
            {
                // Positive when c2 has the larger id, so larger ids sort first.
                long diff = c2.getBatchId() - c1.getBatchId();
                return (int)diff;
            }
        };

        if (batches != null){
            // Sorts the caller's list in place and returns that same reference. A null list is
            // returned unchanged.
            Collections.sort(batches, idComparator);
        }

        return batches;
    }

    private static String getCleanBaseName(String name){
        // Cleans before stripping the extension: "a b.tif" becomes "a_b.tif", then "a_b".
        return FilenameUtils.getBaseName(cleanName(name));
    }

    private static String cleanName(String name){
        // Null or empty input yields an empty string.
        return StringUtils.isEmpty(name) ? "" : name.replaceAll("[^a-zA-Z0-9.-]", "_");
    }
}
