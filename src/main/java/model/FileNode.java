/*
 * Splits an absolute path into name parts with commons-io FilenameUtils; the folder and executable
 * flags start false for the tree-building code to set.
 */
package model;

import org.apache.commons.io.FilenameUtils;

public class FileNode{

    public String fullPath;
    public String fullFileName;
    public String fullParentPath;
    public String fileExt;
    public String baseFileName;
    public boolean isDir;
    public boolean isExe;

    public FileNode(String fullPath){
        this.fullPath = fullPath;
        this.fullFileName = FilenameUtils.getName(fullPath);
        // Prefix plus the path without its end separator gives the parent, e.g. /a/b/c.s gives
        // /a/b.
        this.fullParentPath = FilenameUtils.getPrefix(fullPath) + FilenameUtils.getPathNoEndSeparator(fullPath);
        this.fileExt = FilenameUtils.getExtension(fullPath);
        this.baseFileName = FilenameUtils.getBaseName(fullPath);
        this.isDir = false;
        this.isExe = false;
    }

    @Override
    public String toString() {

        return this.fullFileName;
    }
}
