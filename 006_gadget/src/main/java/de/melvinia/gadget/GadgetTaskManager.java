/*
 * Runs gadget tasks on a fixed pool of worker threads with a bounded queue and keeps every
 * submitted task in a map by task id so callers can poll its state later. initialize must be
 * called before startTask; shutdown stops both executors. A separate single-thread scheduler drops
 * finished tasks from the map once they are older than two hours. Capacity methods report pool and
 * queue usage from the executor's live counts.
 */
package de.melvinia.gadget;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class GadgetTaskManager
{

	/**
	 * Registry of submitted tasks by id; a task stays here after finishing until cleanupOldTasks
	 * removes it.
	 */
	private final Map<String, GadgetTask> tasks = new ConcurrentHashMap<>();
	private ThreadPoolExecutor executor;
	private ScheduledExecutorService cleanupExecutor;
	private int poolSize;
	private int maxQueueSize = 100;

	
	public void initialize()
	{
		initialize(10);
	}
	

	public void initialize(int workerThreads)
	{
		initialize(workerThreads, 100);
	}
	
	
	/**
	 * Core and maximum pool size are equal, so the pool never grows beyond workerThreads and idle
	 * threads are not timed out.
	 */
	public void initialize(int workerThreads, int maxQueueSize)
	{
		if (workerThreads < 1)
		{
			throw new IllegalArgumentException("Worker threads must be at least 1");
		}
		
		System.out.println("Initializing TaskManager...");
		
		this.poolSize = workerThreads;
		this.maxQueueSize = maxQueueSize;
		
		// The queue holds at most maxQueueSize waiting tasks; when it is full and all threads are
		// busy, the executor rejects further submissions.
		this.executor = new ThreadPoolExecutor(
			workerThreads,
			workerThreads,
			0L, TimeUnit.MILLISECONDS,
			new LinkedBlockingQueue<>(maxQueueSize),
			new ThreadFactory()
			{
				private int counter = 0;
				
				
				public Thread newThread(Runnable r)
				{
					// Threads are named "GadgetTask-1", "GadgetTask-2" and so on in creation
					// order.
					Thread t = new Thread(r, "GadgetTask-" + (++counter));
					// Non-daemon threads keep the JVM alive until the pool is shut down.
					t.setDaemon(false);
					return t;
				}
			}
		);
		
		// cleanup-executor
		this.cleanupExecutor = Executors.newSingleThreadScheduledExecutor();
		// First cleanup runs 30 minutes after initialization, then every 30 minutes.
		this.cleanupExecutor.scheduleAtFixedRate(this::cleanupOldTasks, 30, 30, TimeUnit.MINUTES);
		
		System.out.println("TaskManager successfully initialized with " + workerThreads + " worker threads and queue size " + maxQueueSize);
	}

	
	public void shutdown()
	{
		System.out.println("Shutting down TaskManager...");
		
		if (cleanupExecutor != null)
		{
			cleanupExecutor.shutdown();
		}
		
		if (executor != null)
		{
			executor.shutdown();
			try
			{
				// Waits up to 30 seconds for running and queued tasks before interrupting them
				// with shutdownNow.
				if (!executor.awaitTermination(30, TimeUnit.SECONDS))
				{
					System.out.println("Tasks still running after 30s - forcing shutdown");
					executor.shutdownNow();
				}
			}
			catch (InterruptedException e)
			{
				executor.shutdownNow();
				// Restores the interrupt flag so the caller still sees that it was interrupted.
				Thread.currentThread().interrupt();
			}
		}
		
		System.out.println("TaskManager shut down. " + tasks.size() + " tasks were active.");
	}
	

	private void cleanupOldTasks()
	{
		int removedCount = 0;
		// Example: a task that ended two hours and ten minutes ago is before the cutoff and is
		// removed; one that ended ninety minutes ago stays.
		LocalDateTime cutoff = LocalDateTime.now().minusHours(2);

		Iterator<Map.Entry<String, GadgetTask>> iterator = tasks.entrySet().iterator();
		while (iterator.hasNext())
		{
			Map.Entry<String, GadgetTask> entry = iterator.next();
			GadgetTask task = entry.getValue();
			
			// Only COMPLETED and ERROR tasks with an end time qualify; CREATED, RUNNING and
			// CANCELLED tasks are kept however old.
			if ((task.getState() == GadgetTaskState.COMPLETED || task.getState() == GadgetTaskState.ERROR) &&
				task.getEndTime() != null && task.getEndTime().isBefore(cutoff))
			{
				// The iterator of a ConcurrentHashMap view supports remove and tolerates
				// concurrent puts from startTask.
				iterator.remove();
				removedCount++;
			}
		}
		
		if (removedCount > 0)
		{
			System.out.println("Cleanup: " + removedCount + " old tasks removed.");
		}
	}
	
	
	public <T extends GadgetTask> String startTask(T task)
	{
		if (executor == null || executor.isShutdown())
		{
			throw new IllegalStateException("TaskManager is not initialized or has been shut down");
		}
		
		if (!hasAvailableCapacity())
		{
			throw new IllegalStateException(
				"No worker threads available. All " + poolSize + " threads are busy and the queue is full (" + 
				executor.getQueue().size() + "/" + maxQueueSize + ")"
			);
		}
		
		// The task is registered before submission so its id can be looked up as soon as it is
		// returned.
		String taskId = task.getTaskId();
		tasks.put(taskId, task);

		
		// GadgetTaskRunnable.run already catches Exception, so this handler only sees other
		// throwables, such as Errors.
		CompletableFuture.runAsync(task, executor)
			.exceptionally(throwable -> {
				System.out.println("Unexpected error in task " + taskId + ": " + throwable.getMessage());
				return null;
			});
		
		return taskId;
	}
	
	
	public boolean hasAvailableCapacity()
	{
		if (executor == null || executor.isShutdown())
		{
			return false;
		}
		
		// Prüfe ob aktive Threads < Pool-Größe ODER Queue noch Platz hat
		return executor.getActiveCount() < poolSize || executor.getQueue().size() < maxQueueSize;
	}
	
	
	public Map<String, Object> getCapacityInfo()
	{
		Map<String, Object> info = new HashMap<>();
		
		if (executor == null || executor.isShutdown())
		{
			info.put("initialized", false);
			return info;
		}
		
		info.put("initialized", true);
		info.put("poolSize", poolSize);
		info.put("activeThreads", executor.getActiveCount());
		// Derived from a live count, so with 10 threads and 3 active it reports 7.
		info.put("availableThreads", poolSize - executor.getActiveCount());
		info.put("queueSize", executor.getQueue().size());
		info.put("maxQueueSize", maxQueueSize);
		// Example: maxQueueSize 100 with 25 queued gives 75.
		info.put("queueRemaining", maxQueueSize - executor.getQueue().size());
		info.put("hasCapacity", hasAvailableCapacity());
		info.put("totalTasksManaged", tasks.size());
		
		// Task-States zählen
		long runningTasks = tasks.values().stream()
			.filter(t -> t.getState() == GadgetTaskState.RUNNING)
			.count();
		long completedTasks = tasks.values().stream()
			.filter(t -> t.getState() == GadgetTaskState.COMPLETED)
			.count();
		long errorTasks = tasks.values().stream()
			.filter(t -> t.getState() == GadgetTaskState.ERROR)
			.count();
		
		info.put("runningTasks", runningTasks);
		info.put("completedTasks", completedTasks);
		info.put("errorTasks", errorTasks);
		
		return info;
	}
	
	
	public String getCapacityErrorMessage()
	{
		if (hasAvailableCapacity())
		{
			// Null means a task can be submitted; otherwise the message carries the current queue
			// fill.
			return null;
		}
		
		return String.format(
			"No capacity available: All %d worker threads are busy and the queue is full (%d/%d tasks in queue)",
			poolSize,
			executor.getQueue().size(),
			maxQueueSize
		);
	}
	
	
	@SuppressWarnings("unchecked")
	public <T extends GadgetTask> T getTask(String taskId, Class<T> taskClass)
	{
		GadgetTask task = tasks.get(taskId);
		// Returns null both for an unknown id and for a task of another type, so the caller cannot
		// tell the two apart.
		if (task != null && taskClass.isInstance(task))
		{
			return (T) taskClass.cast(task);
		}
		return null;
	}
	
	
	public GadgetTask getTask(String taskId)
	{
		return tasks.get(taskId);
	}
	
	
	public int getPoolSize()
	{
		return poolSize;
	}
	

	public int getMaxQueueSize()
	{
		return maxQueueSize;
	}
	
}
