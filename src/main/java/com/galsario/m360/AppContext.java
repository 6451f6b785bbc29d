/*
 * Application entry point that configures process-wide file logging and crash reporting, then runs
 * a native check at startup. onCreate first writes INFO-level logs to a daily rolling file, then
 * starts ACRA from the class annotation. It then stores the native check result, which the static
 * getters expose to any Context in the app.
 */
package com.galsario.m360;

import android.app.Application;
import android.content.Context;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import com.galsario.m360.tx.pro.R;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.slf4j.LoggerFactory;

/**
 * ACRA reads this configuration when ACRA.init(this) runs in onCreate: crashes prompt a dialog,
 * and reports carry the listed fields, including logcat.
 */
@ReportsCrashes(
        customReportContent = {ReportField.APP_VERSION_NAME, ReportField.APP_VERSION_CODE, ReportField.ANDROID_VERSION,
                               ReportField.PHONE_MODEL, ReportField.CUSTOM_DATA, ReportField.STACK_TRACE,
                               ReportField.LOGCAT},
        mailTo = "crash-reports@mail.example",
        mode = ReportingInteractionMode.DIALOG,
        resToastText = R.string.crash_toast_text,
        resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
        resDialogIcon = R.drawable.ic_dialog_alert_holo_light,
        resDialogOkToast = R.string.crash_dialog_ok_toast,
        resDialogText = R.string.crash_dialog_text,
        resDialogTitle = R.string.crash_dialog_title
)
public class AppContext extends Application {

    // Public and mutable, but read only in onCreate, so changes made later do not move the log
    // file.
    public static String storageDir = "/mnt/sdcard";
    public static String logFileName = "m360.tx.log";

    public enum Distributor {
        GOOGLE, AMAZON, PCP
    }

    public enum CheckResult {
        IGNORE, VALID, INVALID
    }

    private Distributor distributor = Distributor.GOOGLE;
    private CheckResult checkResult = CheckResult.IGNORE;

    public static final Distributor getDistributor(Context context) {
        // Assumes the application object is this class; any other type throws ClassCastException
        // here.
        return ((AppContext)context.getApplicationContext()).distributor;
    }

    public static final CheckResult getCheckResult(Context context) {
        return ((AppContext)context.getApplicationContext()).checkResult;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Configure logback
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Appenders attached to ROOT receive output from every logger that does not turn off
        // additivity.
        Logger root = context.getLogger("ROOT");
        root.setLevel(Level.INFO);

        RollingFileAppender<ILoggingEvent> symFileAppender = new RollingFileAppender<>();

        symFileAppender.setContext(context);
        symFileAppender.setAppend(true);
        symFileAppender.setFile(storageDir + "/" + logFileName);

        // Rolls the log once per day to files named by date and keeps at most 6 archived files.
        // The policy needs its parent appender and must be started before the appender itself
        // starts.
        TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new TimeBasedRollingPolicy<>();
        rollingPolicy.setContext(context);
        rollingPolicy.setFileNamePattern(storageDir + "/m360.tx.%d{yyyy-MM-dd}.log");
        rollingPolicy.setMaxHistory(6);
        rollingPolicy.setParent(symFileAppender);
        rollingPolicy.start();

        symFileAppender.setRollingPolicy(rollingPolicy);

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        // The encoder must be started before the appender that uses it starts.
        encoder.setPattern("%date %level/%logger [%thread] %class{0}::%method %msg%n");
        encoder.start();

        symFileAppender.setEncoder(encoder);

        symFileAppender.start();
        root.addAppender(symFileAppender);

        ACRA.init(this);

        // Load shared library
        checkResult = CheckResult.values()[AppJNI.setContext(getBaseContext())];
        // Index 0 selects GOOGLE, the first constant.
        distributor = Distributor.values()[0];
        // A RuntimeException here aborts application startup.
        if (Distributor.AMAZON == distributor && CheckResult.IGNORE != checkResult) {
            throw new RuntimeException("Product check failed");
        }
    }
}
