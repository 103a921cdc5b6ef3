package at.alrifen.zipper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZipIgnoreWriter
{
    private static final Logger LOG = LoggerFactory.getLogger(ZipIgnoreWriter.class);
    private static final String HEADER = "#############################\n# " +
            "Use glob syntax\n" +
            "#############################\n";
    private static final String INFO = "# *         = match everything\n" +
            "# **        = 0 .. 1 Dir\n" +
            "# ?         = Single char\n" +
            "# [seq]     = any char in sequence\n" +
            "# [!seq]    = any char NOT in sequence\n" +
            "# etc.\n\n" +
            ".idea\n" +
            "target\n" +
            "logs\n" +
            "bin";

    public static void write(File file)
    {
        new ZipIgnoreWriter().writeZipIgnore(file);
    }

    public void writeZipIgnore(File file)
    {
        LOG.info("Creating .zipignore file={}", file);
        try (FileWriter myWriter = new FileWriter(file))
        {
            myWriter.write(HEADER + INFO);
        } catch (IOException e) {
            LOG.error("Error creating .zipignore file={}. {}", file, e.getMessage(), e);
        }
    }
}
