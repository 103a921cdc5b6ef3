package at.alrifen.zipper;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileWalker extends SimpleFileVisitor<Path>
{
    private final Logger LOG = LoggerFactory.getLogger(getClass());

    public static final String GLOB = "glob:";

    private int filesExcluded;
    private int filesWalked;
    private int dirsExcluded;
    private int dirsWalked;
    private Path rootPath;
    private PathMatcher pathMatcher;
    private BiConsumer<Path, BasicFileAttributes> NO_ACTION = (path, basicFileAttributes) -> System.out.println(path);
    private BiConsumer<Path, BasicFileAttributes> action = NO_ACTION;

    private FileWalker()
    {
    }

    public static WalkerResult walk(Path root, BiConsumer<Path, BasicFileAttributes> fileAction, String globIgnorePattern)
    {
        return new FileWalker().start(root, fileAction, globIgnorePattern);
    }

    private WalkerResult start(Path root, BiConsumer<Path, BasicFileAttributes> fileAction, String globIgnorePattern)
    {
        rootPath = root.toAbsolutePath();
        action = fileAction!=null? fileAction : NO_ACTION;

        pathMatcher = createIgnorePattern(globIgnorePattern);

        try {
            LOG.debug("Start walkFileTree={}", rootPath);
            Files.walkFileTree(rootPath, this);
            return new WalkerResult(filesExcluded, filesWalked, dirsExcluded, dirsWalked);
        } catch (IOException e) {
            e.printStackTrace();
            LOG.error("Error walking tree={}. {}", root, e.getMessage(), e);
            return new WalkerResult(e);
        }
    }

    private PathMatcher createIgnorePattern(String pattern)
    {
        if (StringUtils.isEmpty(pattern))
        {
            return null;
        }
        return FileSystems.getDefault().getPathMatcher(GLOB + pattern);
    }

    private boolean ignoreFile(Path file)
    {
        if (ignorePath(file))
        {
            filesExcluded++;
            return true;
        }
        return false;
    }

    private boolean ignoreDir(Path dir)
    {
        if (ignorePath(dir))
        {
            dirsExcluded++;
            return true;
        }
        return false;
    }

    private boolean ignorePath(Path path)
    {
        if (pathMatcher == null)
        {
            return false;
        }
        if (path == null)
        {
            return true;
        }
        Path relativePath = rootPath.relativize(path.toAbsolutePath());
        return pathMatcher.matches(relativePath);
    }

    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
        dirsWalked++;
        if (ignoreDir(dir))
        {
            System.out.println("exclude <DIR> [" + dir + "]");
            return FileVisitResult.SKIP_SUBTREE;
        }
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        filesWalked++;
        if (ignoreFile(file))
        {
            System.out.println("exclude       [" + file + "]");
            return FileVisitResult.CONTINUE;
        }

        try {
            action.accept(file, attrs);
        } catch (Exception e) {
            LOG.error("Executing action on file={} failed. Error={}", file, e.getMessage(), e);
        }

        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
        LOG.error("Error reading file={} error={}", file, exc);
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
        if(exc!=null) {
            LOG.error("Error reading dir={} error={}", dir, exc);
        }
        return FileVisitResult.CONTINUE;
    }
}
