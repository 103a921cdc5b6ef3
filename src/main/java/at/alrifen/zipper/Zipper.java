package at.alrifen.zipper;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Zipper extends SimpleFileVisitor<Path> {

    private static final Logger LOG = LoggerFactory.getLogger(Zipper.class);

    public static final String ROOT = "";
    public static final String COMMA = ",";
    public static final String COMMENT = "#";
    public static final String ZIP_IGNORE = ".zipignore";
    public static final String ZIP_EXTENSION = ".zip";

    public static final String ARG_INPUT = "-input";
    public static final String ARG_OUTPUT = "-output";
    public static final String ARG_IGNORE_FILE = "-ignoreFile";
    public static final String ARG_ZIP_DIR = "-zipDir";
    public static final String ARG_OPEN_LOCATION = "-open";
    public static final String ARG_HELP = "-help";

    public static void main_test(String[] args) {
        File root = new File("").getAbsoluteFile();
        System.out.println("root="+root.getAbsolutePath());
        System.out.println("root name="+root.getName());
        System.out.println("root parent="+root.getParentFile());
        if(root.getParentFile()!=null)
        {
            System.out.println("root parent="+root.getParentFile().getAbsolutePath());
        }
    }

    public static void main (String[] args) throws IOException
    {
        Map<String, String> argsMap = new HashMap<>();
        argsMap.put(ARG_INPUT, ROOT);
        argsMap.put(ARG_OUTPUT, null);
        argsMap.put(ARG_ZIP_DIR, null);
        argsMap.put(ARG_IGNORE_FILE, ZIP_IGNORE);
        argsMap.put(ARG_OPEN_LOCATION, "false");

        if (args!=null && args.length==1 && ARG_HELP.equals(args[0]))
        {
            usage();
            return;
        }

        if(args!=null && ((args.length%2)!=0))
        {
            usage("Falsche Anzahl an Argumenten!");
            return;
        }

        if(argsMap.get(ARG_HELP)!=null)
        {
            usage();
            return;
        }

        try
        {
            if(args!=null)
            {
                for (int i=0; i<args.length; i++)
                {
                    if ((i % 2) != 0) {
                        LOG.debug("{} - {}",(i-1),args[i]);
                        argsMap.put(args[i-1], args[i]);
                    }
                }
            }
        }
        catch (Exception e)
        {
            usage(e.getMessage());
        }

        LOG.debug("ARGS={}", argsMap);

        Zipper zipper = new Zipper();
        zipper.start(argsMap.get(ARG_INPUT),
                        argsMap.get(ARG_OUTPUT),
                        argsMap.get(ARG_ZIP_DIR),
                        argsMap.get(ARG_IGNORE_FILE),
                        Boolean.parseBoolean(argsMap.getOrDefault(ARG_OPEN_LOCATION, "false")));
    }

    public static void usage(String ... message)
    {
        StringBuilder sb = new StringBuilder();
        if(message!=null && message.length>0)
        {
            for(String msg : message)
            {
                sb.append(msg).append("\n");
            }
        }

        sb.append("usage: java -jar zipper.jar [ARGUMENTE]").append("\n");
        sb.append("\n");
        sb.append("\t").append(ARG_INPUT).append("\t\t").append("Ordner, der gezippt werden soll. z.B.: main-ordner/inhalt").append("\n");
        sb.append("\t").append(ARG_OUTPUT).append("\t\t").append("Name des Ausgabe-Zip-Archivs. z.B.: dein-ordner/inhalt-main-ordner.zip").append("\n");
        sb.append("\t").append(ARG_ZIP_DIR).append("\t\t").append("Name des Ordners im Zip-Archivs").append("\n");
        sb.append("\t").append(ARG_IGNORE_FILE).append("\t").append("Externer Pfad zum .zipignore File").append("\n");
        sb.append("\t").append(ARG_OPEN_LOCATION).append("\t\t").append("[true, false] Soll der Ordner nach dem zippen ge\u00f6ffnet").append("\n");
        sb.append("\t").append(ARG_HELP).append("\t\t").append("Anzeige Hilfe");

        System.out.println(sb);
    }

    public void start(String root, String out, String zipdir, String ignore, boolean openLocation) throws IOException
    {
        Path rootPath = Paths.get(new File(root).getCanonicalPath()).toAbsolutePath();
        String output = out != null ? new File(out).getCanonicalPath() : out;
        String ignoreFile = new File(ignore).getCanonicalPath();
        String pattern = readIgnorePattern(ignoreFile);

        LOG.debug("Ignore pattern={}", pattern);

        if (output!=null)
        {
            File outputParent = new File(output).getCanonicalFile().getParentFile();
            if(outputParent!=null) outputParent.mkdirs();
        }
        Supplier<String>[] suppliers = new Supplier[1];
        ZipAction action = createZipAction(rootPath, output, zipdir, (supplier) ->
        {
            suppliers[0] = supplier;
        });

        LOG.debug("Zipping input directory={}", rootPath);
        LOG.debug("Zipping output file={}", output);
        WalkerResult result = FileWalker.walk(rootPath, action, pattern);
        action.close();
        System.out.println(result);
        if(openLocation && suppliers[0]!=null)
        {
            File targetZip = new File(suppliers[0].get());
            File targetPath = targetZip.getAbsoluteFile().getParentFile();
            if(Desktop.isDesktopSupported())
            {
                try
                {
                    Desktop.getDesktop().open(targetPath);
                } catch (IOException e) {
                    LOG.warn("Target location {} could not be opened. {}", targetPath, e.getMessage());
                }
            }
            else
            {
                LOG.warn("Desktop.getDesktop().open(...) not supported");
            }
        }
    }

    private Zipper () {
    }

    public String readIgnorePattern(String ignoreFile)
    {
        File file = new File(ignoreFile).getAbsoluteFile();
        if (!file.exists())
        {
            File zipIgnoreFile = new File(ZIP_IGNORE).getAbsoluteFile();
            if (!zipIgnoreFile.exists()) ZipIgnoreWriter.write(zipIgnoreFile);
            if (!file.exists()) return "";
        }

        StringBuilder globPatternBuilder = new StringBuilder();
        globPatternBuilder.append("*{");
        try (BufferedReader reader = new BufferedReader(new FileReader(file)))
        {
            String line = reader.readLine();
            boolean first = true;
            while (line != null)
            {
                line = line.trim();
                if(StringUtils.isEmpty(line) || line.startsWith(COMMENT))
                {
                    line = reader.readLine();
                    continue;
                }
                if(first)
                {
                    globPatternBuilder.append(line);
                }
                else
                {
                    globPatternBuilder.append(COMMA).append(line);
                }
                line = reader.readLine();
                first = false;
            }
            if (first) return "";
            globPatternBuilder.append("}");
        } catch (FileNotFoundException e) {
            LOG.error("File {} not found. {}", file, e.getMessage(), e);
            System.err.println("Datei "+file+" nicht gefunden!");
            return "";
        } catch (IOException e) {
            LOG.error("I/O error file={}. {}", file, e.getMessage(), e);
            System.err.println("Datei "+file+" konnte nicht gelesen werden!");
            return "";
        }
        return globPatternBuilder.toString();
    }

    private ZipAction createZipAction(Path rootPath, String target, String zipdir, Consumer<Supplier<String>> targetConsumer) throws IOException
    {
        String targetDirectory = FilenameUtils.getName(rootPath.toString());
        LOG.debug("zipdir={}", zipdir);
        if(target==null)
        {
            Path outputPath = rootPath.getParent();
            if(outputPath==null) outputPath = rootPath;
            String outBaseName = FilenameUtils.getBaseName(rootPath.toString());
            if(StringUtils.isEmpty(outBaseName))
            {
                outBaseName = new SimpleDateFormat("yyyy-MM-dd_HHmm-sss").format(new Date());
            }
            File parent = outputPath.toAbsolutePath().toFile();
            File output = new File(parent, outBaseName+ZIP_EXTENSION);
            targetDirectory = FilenameUtils.getBaseName(output.getName());
            LOG.debug("set targetDir={}", targetDirectory);

            int counter = 1;
            while (output.exists()) {
                output = new File(parent, outBaseName+"("+(counter++)+")" + ZIP_EXTENSION);
            }
            target = output.getAbsolutePath();
        }

        if (target!=null)
        {
            File output = new File(target).getCanonicalFile();
            if(output.isFile())
            {
                String outBaseName = FilenameUtils.getBaseName(output.getAbsolutePath());
                File parent = output.getParentFile();

                if(zipdir==null)
                {
                    targetDirectory = FilenameUtils.getBaseName(output.getName());
                }
                int counter = 1;
                while (output.exists()) {
                    output = new File(parent, outBaseName+"("+(counter++)+")" + ZIP_EXTENSION);
                }
            }
            target = output.getAbsolutePath();
        }

        File targetFile = new File(target);
        if (targetFile.isDirectory())
        {
            String outBaseName = FilenameUtils.getBaseName(rootPath.toString());
            if(StringUtils.isEmpty(outBaseName))
            {
                outBaseName = new SimpleDateFormat("yyyy-MM-dd_HHmm-sss").format(new Date());
            }
            File output = new File(targetFile, outBaseName+ZIP_EXTENSION);
            int counter = 1;
            while (output.exists()) {
                output = new File(targetFile, outBaseName+"("+(counter++)+")" + ZIP_EXTENSION);
            }
            target = output.getAbsolutePath();
        }

        if(zipdir!=null)
        {
            targetDirectory = zipdir;
        }

        String finalTarget = target;
        targetConsumer.accept(()-> finalTarget);

        ZipActionContext context = ZipActionContext.build(rootPath.toString(), target, targetDirectory);

        LOG.debug("Quellordner: {}", rootPath);
        LOG.debug("Zielarchiv: {}", target);
        LOG.debug("Baseordner im Ziparchiv: {}", targetDirectory);

        return new ZipAction(context);
    }
}
