/*
 * Orders files with directories before plain files, then by case-insensitive name.
 */
package com.dorvinex.common.util;

import java.io.File;
import java.util.Comparator;

public class FileComparator implements Comparator<File> {

  public FileComparator() {
    super();
  }

  public int compareDirsFirst(File file1, File file2) {
      if (file1.isDirectory() && file2.isFile())
      {
      return -1;
      }
      else
      if (file2.isDirectory() && file1.isFile())
      {
      return 1;
      }
      // Reached for two directories, two plain files, or entries that are neither, all of which
      // are ordered by lowercased name.
      return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
  }

  @Override
  public int compare(File file1, File file2) {
    return compareDirsFirst(file1, file2);
  }
}
