/*
 * Builds one Callable per job id, choosing the Korean loader when the tracked current country's
 * ISO3 name is KOR and the general loader otherwise. All tasks run at once on a fixed pool as
 * large as the task count. invokeAll blocks until every task ends, then each result or failure is
 * logged in job order without stopping the rest, and the pool is shut down in every case.
 */
package com.fenvovel.search.geocoding.db.task;

import com.fenvovel.search.geocoding.db.task.kor.TGDBWayKRLoaderTask;
import com.fenvovel.search.geocoding.db.tracker.ProcessTracker;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * Runs one way loader task per job id on its own thread and waits until all of them are done.
 */
public class ExecutorPool
{
    private static Logger logger = Logger.getLogger(ExecutorPool.class);

    public void executeWayLoaderTasks(List<BigDecimal> jobIds)
    {
        boolean isKR = "KOR".equalsIgnoreCase(ProcessTracker.getInstance().getCurrentCountry().getIso3Name());
        List<Callable<Integer>> tasks = new ArrayList<Callable<Integer>>();
        for (BigDecimal jobId : jobIds)
        {
            tasks.add(isKR ? new TGDBWayKRLoaderTask(jobId) : new TGDBWayLoaderTask(jobId));
        }

        // newFixedThreadPool rejects zero threads, so the floor of one keeps an empty job list
        // from throwing; invokeAll then returns no futures.
        ExecutorService executor = Executors.newFixedThreadPool(Math.max(1, tasks.size()));
        try
        {
            List<Future<Integer>> futures = executor.invokeAll(tasks);
            // invokeAll returns futures in task order, so index i pairs each result with
            // jobIds.get(i).
            for (int i = 0; i < futures.size(); i++)
            {
                try
                {
                    // get does not wait here, since invokeAll already waited for every task.
                    logger.info("Way loader task finished for job id " + jobIds.get(i) + ", "
                            + futures.get(i).get() + " compressed links");
                }
                catch (ExecutionException e)
                {
                    logger.error("Way loader task failed for job id " + jobIds.get(i) + ". "
                            + e.getCause().getMessage(), e.getCause());
                }
            }
        }
        catch (InterruptedException e)
        {
            logger.error("Interrupted while waiting for way loader tasks. " + e.getMessage(), e);
            // Restores the interrupt flag that catching cleared, so the caller can still see it.
            Thread.currentThread().interrupt();
        }
        finally
        {
            executor.shutdown();
        }
    }
}
