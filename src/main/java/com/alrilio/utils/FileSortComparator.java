/*
 * Prefixes each name with 'd' for a directory or 'f' otherwise and compares the strings, so 'd'
 * before 'f' puts directories first; names then compare case-sensitively by char code, so "Zoo"
 * sorts before "apple".
 */
package com.alrilio.utils;

import java.io.File;
import java.util.Comparator;

public class FileSortComparator implements Comparator<File> {
    private final char DIRECTORY = 'd';
    private final char FILE = 'f';
    
    // Directories sort before files, then by name
    @Override
    public int compare(File first, File second) {
        String firstKey;
        String secondKey;
        
        // isDirectory is checked on every compare, so a path that doesn't exist counts as a file.
        firstKey = first.isDirectory() ? (DIRECTORY + first.getName()) : (FILE + first.getName());
        secondKey = second.isDirectory() ? (DIRECTORY + second.getName()) : (FILE + second.getName());
        
        return firstKey.compareTo(secondKey);
    }
}
