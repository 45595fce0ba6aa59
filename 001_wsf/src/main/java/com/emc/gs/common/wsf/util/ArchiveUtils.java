package com.emc.gs.common.wsf.util;

import com.emc.gs.common.wsf.oscmd.OsCommandRunner;

import java.io.File;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

/**
 * Contains helper methods for unzipping/extracting archive files.
 *
 */
public class ArchiveUtils {

    
    private static final Logger LOGGER = Logger.getLogger(ArchiveUtils.class);
    
    protected static final String TGZ_EXTENSION = ".tar.gz";
    protected static final String GZIP_EXTENSION = "gz";
    protected static final String ZIP_EXTENSION = "zip";
    protected static final String TAR_EXTENSION = "tar";
    
    private ArchiveUtils() {
        
    }
        
    /**
     * Checks if the provided file is an archive.
     * @param file the file to check
     * @return true if the file is an archive, false otherwise
     */
    public static boolean isAnArchive(File file) {
        // The extension is the text after the last dot, so "logs.tar.gz" yields "gz" and counts as
        // an archive. A name with no dot gives no extension, and every comparison is then false.
        String extension = StringUtils.getFilenameExtension(file.getName());
        return ZIP_EXTENSION.equalsIgnoreCase(extension) 
                || GZIP_EXTENSION.equalsIgnoreCase(extension)
                || TAR_EXTENSION.equalsIgnoreCase(extension);
    }
        
    /**
     * Extracts an archive file to the destination directory.
     * @param archive the archive file to extract.
     * @param destinationDir the destination directory to extract the archive file to.
     * @throws Exception if an error happens
     */
    public static void extract(File archive, File destinationDir) throws Exception {
        // The ".tar.gz" test must stay ahead of the plain gz branch, since such files also have
        // extension "gz". That test is case-sensitive, unlike the others. Any other extension is
        // ignored without error.
        String extension = StringUtils.getFilenameExtension(archive.getName());
        if (ZIP_EXTENSION.equalsIgnoreCase(extension)) {
            // -o overwrites existing files without prompting and -qq suppresses output, so the
            // command never waits for input.
            String[] command = new String[]{
                    "unzip",
                    "-qq",
                    "-o",
                    archive.getAbsolutePath(),
                    "-d",
                    destinationDir.getAbsolutePath()
            };
            runExtractCommand(command);
        } else if (archive.getName().endsWith(TGZ_EXTENSION)) {
            String[] command = new String[]{
                    "tar",
                    "-zxf",
                    archive.getAbsolutePath(),
                    "-C",
                    destinationDir.getAbsolutePath()
            };
            runExtractCommand(command);
        } else if (GZIP_EXTENSION.equalsIgnoreCase(extension)) {
            // gunzip has no destination option, so its output goes to destinationDir under the
            // archive's name less ".gz"; the paths are passed as the shell's $0 and $1.
            String[] command = new String[]{
                    "sh",
                    "-c",
                    "gunzip -c \"$0\" > \"$1\"",
                    archive.getAbsolutePath(),
                    new File(destinationDir, archive.getName().substring(0, archive.getName().length() - 3)).getAbsolutePath()
            };
            runExtractCommand(command);
        } else if (TAR_EXTENSION.equalsIgnoreCase(extension)) {
            String[] command = new String[]{
                    "tar",
                    "-xf",
                    archive.getAbsolutePath(),
                    "-C",
                    destinationDir.getAbsolutePath()
            };
            runExtractCommand(command);
        }
    }
    
    /**
     * Runs an extract command and throws an exception if an error happens.
     * @param command the command to run
     * @throws Exception if there's an error.
     */
    private static void runExtractCommand(String ... command)  throws Exception {
        try {
            OsCommandRunner.runCommand(null, command);
        } catch (Exception e) {
            // The exception is logged with the full command and then rethrown unchanged to the
            // caller.
            LOGGER.error("Error un-zipping file using command: " + Arrays.deepToString(command), e);
            throw e;
        }
    }

    
}
