package com.nortetix.io;

import java.io.File;
import java.io.FileFilter;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Iterator that returns all the files in a folder and its sub-folders.
 * You may pass null for the filter if you want to return all files.
 */
public class RecursiveDirectoryScanner implements Iterator {
    /**
     * Stack of folders being scanned. The last entry is the folder currently being read.
     */
    private LinkedList folderContexts = new LinkedList();
    private FileFilter filter;
    private File nextItem;

    public RecursiveDirectoryScanner(File folder, FileFilter filter) {
        if (!folder.exists()) {
            throw new IllegalArgumentException("Folder " + folder + " does not exist");
        }
        this.filter = filter;
        folderContexts.addLast(new FolderContext(folder));
        // Prefetches one item, so hasNext only has to test nextItem for null.
        getNextItem();
    }

    public boolean hasNext() {
        return nextItem != null;
    }

    public Object next() {
        // Directories are returned themselves and their contents follow straight after
        // (depth-first, parent before children). A directory rejected by the filter is never
        // entered.
        File result = nextItem;
        getNextItem();
        return result;
    }

    public void remove() {
        throw new UnsupportedOperationException("You cannot remove files from this iterator");
    }

    private void getNextItem() {
        // The directory just returned is entered before its remaining siblings are read.
        if (nextItem != null && nextItem.isDirectory()) folderContexts.addLast(new FolderContext(nextItem));
        FolderContext context = (FolderContext) folderContexts.getLast();
        // Pops finished folders until one has items left. An empty stack ends iteration. Calling
        // next() again after that makes getLast throw NoSuchElementException.
        while (context.isFinished()) {
            folderContexts.removeLast();
            if (folderContexts.size() == 0) {
                nextItem = null;
                return;
            }
            context = (FolderContext) folderContexts.getLast();
        }
        nextItem = context.getNext();
    }

    /**
     * Contains the to-be-scanned files for a particular folder.
     * Files in a folders sub-folders are handled separate of their "parent"
     * folders.  However an instance of this handles finishing all the files in
     * that "current" folder before moving on to a sub-folder.
     */
    private class FolderContext {
        private File[] items;
        private int index;

        /**
         * Create a new folder context - this is then used to iterate through
         * all of the folder's children.
         */
        public FolderContext(File dir) {
            if (filter == null) {
                items = dir.listFiles();
            } else {
                items = dir.listFiles(filter);
            }
            if (items == null) items = new File[0];
            index = 0;
        }

        public boolean isFinished() {
            // True once every listed child has been handed out.
            return index == items.length;
        }

        public File getNext() {
            return items[index++];
        }
    }
}
