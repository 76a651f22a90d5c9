package io.github.zalrovia.log;

/**
 * Chooses which StopWatch rendering the aspect logs when the outermost timed call ends.
 */
public enum LogStopWatchPrintEnum {

    /**
     * 输出完整扁平的任务执行信息, {@link io.github.zalrovia.util.StopWatch#prettyPrint()}
     */
    PRETTY,

    /**
     * {@link io.github.zalrovia.util.StopWatch#shortSummary()}
     */
    SHORT_SUMMARY,

    /**
     * {@link io.github.zalrovia.util.StopWatch#toString()}
     */
    TO_STRING

}
