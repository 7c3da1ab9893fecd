/*
 * Immutable record of an uploaded file's directory, stored name and content type, from which its
 * File can be rebuilt.
 */
package braranex.xervlet;

import java.io.File;

class UploadedFile {
  private String dir;
  private String filename;
  private String type;

  public String getContentType()
    { return type; }

  public String getFilesystemName()
    { return filename; }

  public File getFile() {
    // Returns null unless both the directory and the name are set.
    if (dir == null || filename == null) return null;
    else return new File(dir + File.separator + filename);
  }

  UploadedFile(String dir, String filename, String type) {
    this.dir = dir;
    this.filename = filename;
    this.type = type;
  }
}
