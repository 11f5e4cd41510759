/*
 * Static wrapper around one Quartz scheduler factory, built once from the quartz.properties
 * resource when the class loads. addJob registers a job class with a cron trigger under the same
 * name and starts the scheduler on first use; removeJob pauses, unschedules and deletes by that
 * name. Since the name is the key for both job and trigger, adding a name that is still scheduled
 * makes scheduleJob throw.
 */
package com.sensorsdata.logagent.job;

import com.sensorsdata.logagent.LogAgent;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuartzManager {
    private static final Logger log = LoggerFactory.getLogger(QuartzManager.class);
    private static SchedulerFactory sf;

    static {
        Properties properties = new Properties();
        // If the resource is missing the stream is null and load throws; the error is logged and
        // the empty properties are used.
        try (InputStream in = LogAgent.class.getClassLoader().getResourceAsStream("quartz.properties")) {
            properties.load(in);
        } catch (Exception e) {
            log.error("load restart_info failed", e);
        }

        try {
            sf = new StdSchedulerFactory(properties);
        } catch (SchedulerException e) {
            // Falls back to a factory with Quartz defaults when the loaded properties are
            // rejected.
            sf = new StdSchedulerFactory();
            log.error("init StdSchedulerFactory failed.", e);
        }
    }

    public static void addJob(String jobName, Job job, String time, Map<String, Object> jobParams) throws SchedulerException {
        Scheduler scheduler = sf.getScheduler();
        //任务以及参数
        JobDetail jobDetail = JobBuilder.newJob(job.getClass()).withIdentity(JobKey.jobKey(jobName)).build();
        if (jobParams != null) {
            jobDetail.getJobDataMap().putAll(jobParams);
        }
        //配置
        CronTrigger trigger = TriggerBuilder.newTrigger().forJob(jobName).withIdentity(TriggerKey.triggerKey(jobName))
                .withSchedule(CronScheduleBuilder.cronSchedule(time)).build();
        //注册
        scheduler.scheduleJob(jobDetail, trigger);
        // Started once; later calls reuse the same running scheduler from the factory.
        if (!scheduler.isStarted()) {
            scheduler.start();
        }
    }

    public static void removeJob(String jobName) throws SchedulerException {
        Scheduler scheduler = sf.getScheduler();
        scheduler.pauseTrigger(TriggerKey.triggerKey(jobName));
        scheduler.unscheduleJob(TriggerKey.triggerKey(jobName));
        scheduler.deleteJob(JobKey.jobKey(jobName));
    }

    private QuartzManager() {
        // private constructor
    }
}
