/*
 * Routes all order database work through one executor from PriorityThreadPoolExecutorFactory and
 * one writable SQLite connection that the worker owns. Reads wrap a Callable with a priority and
 * block the caller until the result comes back. Writes wrap a DbTask the same way and also block
 * until the task has run. Every task reads the shared db field when it runs. clearQueue swaps in a
 * new executor and a new connection after deleting the database file.
 */
package com.LanriTra;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.LanriTra.Dao.OrderDao;
import com.LanriTra.Models.Order;
import com.LanriTra.Tools.AppDelegate;
import com.LanriTra.Tools.CallablePriorityTask;
import com.LanriTra.Tools.DBHelper;
import com.LanriTra.Tools.DbRequestException;
import com.LanriTra.Tools.DbTask;
import com.LanriTra.Tools.PriorityThreadPoolExecutorFactory;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

public class DBWorker {

	/**
	 * Volatile, so a thread that sees a non-null instance also sees the fully built executor and
	 * connection.
	 */
	private volatile static DBWorker instance;
	private static final int QUEUE_TASK_LIMIT = 20;
	private static final String TAG = "DbWorker";
	private ThreadPoolExecutor executor;
	private SQLiteDatabase db;

	public static DBWorker getInstance() {

		DBWorker localInstance = instance;

		if (localInstance == null) {
			synchronized (DBWorker.class) {
				// Checked again inside the lock so that two threads that both saw null do not each
				// build a worker.
				if (instance == null) {
					instance = new DBWorker();
				}
			}
		}
		return instance;

	}

	public DBWorker() {
		Context context = AppDelegate.getContext();

		// A null context is only logged and construction goes on, so whatever DBHelper does with
		// null happens next.
		if (context == null) {
			Log.e(TAG, "Error, context is null");
		}

		executor = PriorityThreadPoolExecutorFactory.getPriorityExecutor(1);
		db = new DBHelper(context).getWritableDatabase();
	}

	public SQLiteDatabase getDb() {
		return db;
	}

	/**
	 * Throttles the caller rather than the executor. While more than 20 tasks are queued it sleeps
	 * in one-second steps. For example, with 21 queued it waits, and with 20 it submits.
	 */
	private void addTaskToQueue(DbTask task) {
		Log.d(TAG, "DB queue size " + executor.getQueue().size());
		while (executor.getQueue().size() > QUEUE_TASK_LIMIT) {

			try {
				Log.d(TAG, "DB SLEEP");
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// An interrupt is printed and the wait loop keeps going, so the thread stays
				// blocked until the queue drains.
				e.printStackTrace();
			}
		}

		try {
			executor.submit(task);
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		}
	}

	private void addSynchronousTaskToQueue(DbTask task) {
		Log.d(TAG, "DB queue size " + executor.getQueue().size());

		while (executor.getQueue().size() > QUEUE_TASK_LIMIT) {
			try {
				Log.d(TAG, "DB SLEEP");
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Executors.callable turns the Runnable task into a Callable that returns null. Wrapping
		// it with the task's own priority lets the priority executor order it among the requests.
		Callable<Object> callable = Executors.callable(task);
		CallablePriorityTask<Object> priorityTask = new CallablePriorityTask<Object>(
				callable, task.getPriority());

		Future<Object> future = executor.submit(priorityTask);

		try {
			// This waits until the task has run; an exception thrown inside the task is only
			// printed, so the caller returns normally either way. An interrupt is kept on the
			// thread.
			future.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Unlike the task path, there is no queue-size wait here. Both an interrupt and a failure
	 * inside the callable are reported as DbRequestException, so callers handle one exception
	 * type.
	 */
	private <T> T addSynchronousRequestToQueue(Callable<T> callable, int priority)
			throws DbRequestException {

		T result;
		CallablePriorityTask<T> priorityTask = new CallablePriorityTask<T>(
				callable, priority);

		Future<T> future = executor.submit(priorityTask);

		try {
			result = future.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
			throw new DbRequestException();
		} catch (ExecutionException e) {
			e.printStackTrace();
			throw new DbRequestException();
		}

		return result;
	}

	/**
	 * Pending tasks are dropped and the executor is stopped, and the connection closed, before the
	 * database file is deleted, so queued work does not run while the file is being removed. A new
	 * executor and database then serve the later requests.
	 */
	public void clearQueue(String userId) {
		executor.getQueue().clear();
		executor.shutdownNow();
		db.close();

		Context context = AppDelegate.getContext();
		context.deleteDatabase(DBHelper.getDbName());
		executor = PriorityThreadPoolExecutorFactory.getPriorityExecutor(1);
		db = new DBHelper(context).getWritableDatabase();
	}

	public ArrayList<Order> getAllOrders() {

		Callable<ArrayList<Order>> callable = new Callable<ArrayList<Order>>() {
			@Override
			public ArrayList<Order> call() throws Exception {
				// db is read from the worker's field when the task runs, not when it is created,
				// so a task queued after clearQueue uses the new connection.
				OrderDao orderDao = new OrderDao(db);
				return orderDao.getAllOrders();
			}
		};

		// Starts as an empty list, so a failed request returns an empty list and never null.
		ArrayList<Order> orders = new ArrayList<Order>();

		try {
			orders = addSynchronousRequestToQueue(callable, 1);
		} catch (DbRequestException e) {
			e.printStackTrace();
		}

		return orders;

	}

	public Order getOrderById(final String id) {
		Callable<Order> callable = new Callable<Order>() {
			@Override
			public Order call() throws Exception {
				OrderDao orderDao = new OrderDao(db);
				return orderDao.getOrderById(id);
			}
		};

		// Stays null if the request fails, so callers cannot tell a failure from whatever OrderDao
		// returns for an unknown id.
		Order order = null;

		try {
			order = addSynchronousRequestToQueue(callable, 1);
		} catch (DbRequestException e) {
			e.printStackTrace();
		}

		return order;

	}

	public void deleteOrderById(final String id) {

		final DbTask task = new DbTask(1) {
			@Override
			public void run() {
				OrderDao orderDao = new OrderDao(db);
				orderDao.deleteOrder(id);

			}
		};

		// Blocks until the delete has run, so a read made right after this call sees the row gone.
		addSynchronousTaskToQueue(task);

	}

	public void cancelOrderById(final Order order) {

		final DbTask task = new DbTask(1) {
			@Override
			public void run() {
				OrderDao orderDao = new OrderDao(db);
				// Stores the order exactly as the caller passed it through updateOrder, so the
				// cancelled state has to be set on the object beforehand.
				orderDao.updateOrder(order);

			}
		};

		addSynchronousTaskToQueue(task);

	}

	public void saveAllOrders(final ArrayList<Order> orders) {

		final DbTask task = new DbTask(1) {
			@Override
			public void run() {
				OrderDao orderDao = new OrderDao(db);
				// All updates run inside one task, one after another. An empty list writes
				// nothing.
				for (Order order : orders)
					orderDao.updateOrder(order);
			}
		};

		addSynchronousTaskToQueue(task);

	}

	public void createOrder(final Order order) {
		final DbTask task = new DbTask(1) {
			@Override
			public void run() {
				OrderDao orderDao = new OrderDao(db);
				orderDao.createOrder(order);

			}
		};

		// Blocks until the insert has run or failed. A failure is only printed.
		addSynchronousTaskToQueue(task);

	}

}
