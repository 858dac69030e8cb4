// Stand-in for the sibling module's kd.macc.cad.common.helper.ProgressHelper: the progress of a long
// running operation as the form polls it, held per progress id in process-wide memory.
package kd.macc.cad.common.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class ProgressHelper {
    private static final Log logger = LogFactory.getLog(ProgressHelper.class);
    private static final Map<String, Progress> PROGRESS = new ConcurrentHashMap<>();

    private ProgressHelper() {
    }

    /** Starts (or restarts) the progress at the given position of total, with the text. */
    public static void setProgress(String progressId, String text, int progress, int total, String unit) {
        Progress p = new Progress(text, progress, total, unit);
        PROGRESS.put(progressId, p);
        logger.info("progress {}: {}", progressId, p);
    }

    /** Moves the progress on by delta (0 changes the text only) and sets the text. */
    public static void setProgress(String progressId, String text, int delta, String unit) {
        Progress p = PROGRESS.compute(progressId, (k, old) -> old == null ? new Progress(text, delta, 100, unit)
            : new Progress(text, old.progress + delta, old.total, unit));
        logger.info("progress {}: {}", progressId, p);
    }

    private static final class Progress {
        private final String text;
        private final int progress;
        private final int total;
        private final String unit;

        private Progress(String text, int progress, int total, String unit) {
            this.text = text;
            this.progress = progress;
            this.total = total;
            this.unit = unit;
        }

        @Override
        public String toString() {
            return text + " " + progress + "/" + total + unit;
        }
    }
}
