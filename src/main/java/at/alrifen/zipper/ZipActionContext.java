package at.alrifen.zipper;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZipActionContext
{
    private final Logger LOG = LoggerFactory.getLogger(getClass());

    private String outputFile;
    private int beginIndex;
    private FileSystem zipFileSystem;
    private ExecutorService executor;
    private String targetDirectory;

    public ZipActionContext(String inputDir, String outputFile, String targetDirectory) throws IOException
    {
        init(inputDir, outputFile, targetDirectory);
    }

    public static ZipActionContext build(String inputDir, String outputFile, String targetDirectory) throws IOException
    {
        return new ZipActionContext(inputDir, outputFile, targetDirectory);
    }

    private void init(String inputDir, String outputFile, String targetDirectory) throws IOException
    {
        this.outputFile = new File(outputFile).getAbsolutePath();
        beginIndex = inputDir.length() + 1;
        zipFileSystem = createFileSystem(outputFile);
        executor = Executors.newFixedThreadPool(4);
        this.targetDirectory = targetDirectory;
        LOG.debug("Init context inputDir={} outputFile={}", inputDir, this.outputFile);
    }

    private FileSystem createFileSystem(String outputFile) throws IOException
    {
        LOG.debug("Createing FS ...");
        Map<String, String> env = new HashMap<>();
        env.put("create", "true");
        outputFile = FilenameUtils.separatorsToUnix(outputFile);
        outputFile = URLEncoder.encode(outputFile, "UTF-8").replace("+", "%20");
        URI zipURI = URI.create(String.format("jar:file:///%s", outputFile));
        LOG.debug("URI FS={}", zipURI);
        return FileSystems.newFileSystem(zipURI, env);
    }

    public String getOutputFile()
    {
        return outputFile;
    }

    public int getBeginIndex()
    {
        return beginIndex;
    }

    public String getTargetDirectory()
    {
        return targetDirectory;
    }

    public FileSystem getZipFileSystem()
    {
        return zipFileSystem;
    }

    public ExecutorService getExecutor()
    {
        return executor;
    }
}
