/*
 * Writes each formatted trail as semicolon-separated text to its own file, inside a per-day
 * subfolder of a base folder; the base folder defaults to the system temp directory. The emit
 * overrides append ';' after every field, and each step also gets a bare millisecond column.
 * processOutput names the file after the time of day and adds a numeric suffix when that name is
 * taken. When configured to, it then removes day folders older than a set number of months.
 */
package ch.ipi.esv.util.performance.trail.analyzer;

import ch.ipi.esv.util.global.tuneables.Tunables;
import ch.ipi.esv.util.io.CharacterIOUtil;
import ch.ipi.esv.util.performance.trail.Trail;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.annotation.Nonnull;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the trail tree as semicolon separated values into a file
 * inside a folder per day.
 */
public class CSVTreeFormatter extends AbstractTreeFormatter {

    private static final Logger LOG = LoggerFactory.getLogger(CSVTreeFormatter.class);
    /**
     * Both tunables are read once when the class loads; by default nothing is deleted, and the
     * keep period is 2 months.
     */
    private static final boolean DELETE_OLD = Tunables.getBoolean(CSVTreeFormatter.class, "delete_old", false);
    private static final int NUM_MONTHS_KEEP = Tunables.getInteger(CSVTreeFormatter.class, "num_months_keep", 2);
    private final File trailFolder;

    public CSVTreeFormatter() {
        this(FileUtils.getTempDirectory());
    }

    public CSVTreeFormatter(File trailFolder) {
        Validate.notNull(trailFolder);
        this.trailFolder = trailFolder;
    }

    @Override
    protected void emitLevel(StringBuilder out, int level) {
        // Don't enclose with []
        out.append(level);
        fieldSeperator(out);
    }

    @Override
    protected void emitMilestone(StringBuilder out, String currentMilestone) {
        super.emitMilestone(out, currentMilestone);
        fieldSeperator(out);
    }

    @Override
    protected void emitStep(StringBuilder out, String previousMilestone, String currentMilestone, long delta) {
        super.emitStep(out, previousMilestone, currentMilestone, delta);
        fieldSeperator(out);
        // Additionally log this step in ms (double values)
        out.append(millisWithoutUnit(delta));
        fieldSeperator(out);
    }

    @Override
    protected void emitTotal(StringBuilder out, Trail trail) {
        super.emitTotal(out, trail);
        fieldSeperator(out);
    }

    @Override
    protected void emitSubTrailDuration(StringBuilder out, long duration) {
        super.emitSubTrailDuration(out, duration);
        fieldSeperator(out);
    }

    @Override
    protected void processOutput(String output) {
        Date now = new Date();
        String baseName = new SimpleDateFormat("HH_mm_ss").format(now);
        File folder = createFolder(trailFolder, now);
        File dest = new File(folder, baseName + ".csv");

        try {
            // createNewFile returns false if the name exists, so names are tried in turn:
            // "HH_mm_ss.csv", then "HH_mm_ss_1.csv", "HH_mm_ss_2.csv" and so on, until one is
            // created or an IOException occurs.
            for (int i = 1; !dest.createNewFile(); i++) {
                dest = new File(folder, baseName + "_" + i + ".csv");
            }
            CharacterIOUtil.writeUTF8File(dest, output);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (DELETE_OLD) {
            deleteOldFiles(trailFolder, DateUtils.addMonths(now, (-1 * NUM_MONTHS_KEEP)));
        }
    }

    private static void fieldSeperator(StringBuilder sb) {
        sb.append(';');
    }

    @Nonnull
    private static File createFolder(File parent, Date day) {
        String name = new SimpleDateFormat("yyyy_MM_dd").format(day);
        File folder = new File(parent, name);
        // A folder that already exists is reused; otherwise a failed mkdirs aborts the write with
        // an unchecked exception.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new RuntimeException("could not create trail folder");
        }
        return folder;
    }

    private static void deleteOldFiles(File parent, final Date deleteOlderThan) {
        String[] tooOld = parent.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                File file = new File(dir, name);
                // Only directories named like a day folder, such as "2024_01_31" in form, qualify,
                // so other entries in the base folder are never deleted.
                if (!name.matches("\\d{4}_\\d{2}_\\d{2}") || !file.isDirectory()) {
                    return false;
                }
                long lastModified = file.lastModified();
                if (lastModified < deleteOlderThan.getTime()) {
                    return true;
                }
                return false;
            }
        });
        // File.list returns null when the parent is not a directory or cannot be read, and then
        // nothing is deleted.
        if (tooOld != null) {
            for (String dirName : tooOld) {
                File directory = new File(parent, dirName);
                try {
                    FileUtils.deleteDirectory(directory);
                } catch (IOException e) {
                    // A folder that cannot be deleted is logged at debug level and skipped, so the
                    // trail file just written is kept.
                    LOG.debug("Could not delete path {}", directory);
                }
            }
        }
    }

}
