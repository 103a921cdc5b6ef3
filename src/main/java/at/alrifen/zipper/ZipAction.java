package at.alrifen.zipper;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZipAction implements BiConsumer<Path, BasicFileAttributes>
{
    private final Logger LOG = LoggerFactory.getLogger(getClass());
    private static final String SLASH = "/";

    private ExecutorService executor;
    private FileSystem zipFileSystem;
    private int beginIndex;
    private String outputFile;
    private String targetDirectory;

    public ZipAction(ZipActionContext context)
    {
        this.executor = context.getExecutor();
        this.zipFileSystem = context.getZipFileSystem();
        this.outputFile = context.getOutputFile();
        this.beginIndex = context.getBeginIndex();
        targetDirectory = context.getTargetDirectory();
        if(targetDirectory!=null && !targetDirectory.isEmpty())
        {
            targetDirectory = SLASH+targetDirectory;
        }
        else
        {
            targetDirectory = "";
        }

    }

    public void close()
    {
        try
        {
            executor.shutdown();
            LOG.trace("waiting termination ...");
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
            LOG.trace("zipping done");
            // Zip FileSystem schließen, damit das Archiv auf die Platte geschrieben wird
            zipFileSystem.close();
        } catch (InterruptedException e) {
            LOG.error("{}", e.getMessage(), e);
        } catch (Exception e) {
            LOG.error("{}", e.getMessage(), e);
        }
    }

    @Override
    public void accept(Path inputFile, BasicFileAttributes attrs) {
        String inputFileName = inputFile.toString();
        if (outputFile.equals(inputFileName))
        {
            // Verhindert, dass das Zip Archiv selbst gezipt wird
            LOG.trace("prevent self zipping");
            return;
        }

        String zipFileName = inputFileName.substring(beginIndex);

        final String fileName = FilenameUtils.getName(zipFileName);

        String path = targetDirectory + SLASH + FilenameUtils.getPathNoEndSeparator(zipFileName);

        Path directory = zipFileSystem.getPath(path);

        if (Files.notExists(directory)) {
            try {
                Files.createDirectories(directory);
            } catch (Exception e) {
                LOG.error("{}", e.getMessage(), e);
                return;
            }
        }

        executor.execute(() -> {
            try {
                Path zipEntry = directory.resolve(fileName);
                Files.copy(inputFile, zipEntry, StandardCopyOption.REPLACE_EXISTING);
                System.out.println("compressing   "+zipEntry);
            } catch (IOException e1) {
                LOG.error("I/O-Fehler: {}", e1.getMessage(), e1);
            } catch (Exception e1) {
                LOG.error("Allgemeiner Fehler: {}", e1.getMessage(), e1);
            }

        });
    }
}
