/*
 * Runs recurring or one-time tasks for an activity, keeping each task's next run time in private
 * SharedPreferences so schedules survive restarts. schedule() loads or creates a stored time and
 * queues a Task, start() begins a one-minute check loop on the Handler, and each check runs at
 * most one due task through the activity's TaskListener. After a task runs, a one-time task is
 * cancelled and a periodic one gets its next time written back. Long.MAX_VALUE stored under a
 * task's key marks it cancelled, so schedule() never queues it again.
 */
package com.syvorio.jigsawgenius;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;

public class CronScheduler implements Handler.Callback
{
    final static long ONE_HOUR = 60 * 60 * 1000;
    final static long EIGHTEEN_HOURS = 18 * ONE_HOUR;
    final static long ONE_DAY = 24 * ONE_HOUR;
    final static long ONE_WEEK = 7 * ONE_DAY;

    private final ArrayList tasks = new ArrayList();
    private Handler handler = null;
    private TaskListener listener;
    private SharedPreferences prefs;
    private boolean scheduled = false;
    private boolean active = false;

    /**
     * The activity must implement TaskListener or the cast throws ClassCastException. With
     * needLooper false no Handler exists, so nothing runs by itself and the caller must drive
     * runDueTasks or runAll.
     */
    CronScheduler( Activity context, boolean needLooper )
    {
        listener = ( TaskListener )context;
        if ( needLooper )
        {
            handler = new Handler( this );
        }

        // One preferences file per activity class, so two activities keep separate schedules even
        // for equal task ids.
        prefs = context.getSharedPreferences(
            context.getClass().getSimpleName() + ".cron", Context.MODE_PRIVATE );
    }

    private Task findTask( int taskId )
    {
        int i = 0;
        for ( ; i < tasks.size(); i++ )
        {
            if ( Task.idOf( (Task)tasks.get( i ) ) == taskId)
            {
                return (Task)tasks.get( i );
            }
        }

        return null;
    }

    /**
     * Walks backwards so removing an entry never shifts an index not yet visited.
     */
    private void removeCancelled()
    {
        int i = tasks.size();
        while ( i > 0 )
        {
            --i;
            if ( Task.isCancelled( (Task) tasks.get( i ) ) )
            {
                tasks.remove( i );
            }
        }
    }

    /**
     * Replaces any pending check with one a minute from now, so repeated calls never stack
     * messages.
     */
    private void scheduleCheck()
    {
        if ( handler != null )
        {
            handler.removeMessages( 1 );
            handler.sendEmptyMessageDelayed( 1, 60 * 1000 );
        }
    }

    boolean runAll()
    {
        return runDueTasks( -1 );
    }

    /**
     * Sorts by next time and runs only the earliest task that is due, matches the flags and is
     * accepted by the listener; a task the listener declines lets the scan go on to the next one.
     * Returns whether any task ran.
     */
    boolean runDueTasks( int flags )
    {
        boolean ranOne = false;
        int i = 0;
        long now = System.currentTimeMillis();

        removeCancelled();
        Collections.sort( tasks );

        while ( !ranOne && i < tasks.size() )
        {
            Task task;
            if ( ((task = (Task)tasks.get( i ))).isDueFor( now, flags ) &&
                listener != null && listener.onTaskDue( task, flags ) )
            {
                //On one-time task, mark task for delete
                if ( Task.intervalOf( task ) == -1 )
                {
                    // cancel() also stores Long.MAX_VALUE, so the one-time task is not queued on
                    // later launches.
                    cancel( Task.idOf( task ) );
                }
                //On periodic task, update next scheduled time
                else if ( !Task.isCancelled( task ) && Task.intervalOf( task ) != -2 )
                {
                    // The next time counts from now, not from the old due time: with interval
                    // ONE_DAY, a task due at T but run at T + 30 min is next due at T + 30 min +
                    // 24 h. Interval -2 skips this branch, leaving the time unchanged so the task
                    // stays due on every later check until cancelled.
                    Task.setNextTime( task, Task.intervalOf( task ) + now );
                    prefs.edit().putLong( task.getKey(), Task.nextTimeOf( task ) ).apply();
                }
                ranOne = true;
            }
            i++;
        }

        return ranOne;
    }

    CronScheduler schedule( int taskId, long delay, long interval )
    {
        return schedule( taskId, delay, interval, -1/*all*/ );
    }

    CronScheduler schedule( int taskId, long delay, long interval, int flags )
    {
        return schedule( taskId, delay, interval, flags, null );
    }

    /**
     * A time already stored for the id wins, so delay applies only the first time a task is ever
     * scheduled; delay -2 stores 0, making the task due at once. Example: delay ONE_HOUR at first
     * launch stores now + 3,600,000, and later launches reuse that value.
     */
    @SuppressWarnings( "UnusedReturnValue" )
    CronScheduler schedule( int taskId, long delay, long interval, int flags, Bundle extras )
    {
        long time = 0;
        String key = Task.keyFor( taskId );

        if ( prefs.contains( key ) )
        {
            time = prefs.getLong( key, 0 );
        }
        else
        {
            //Don't add time if NOW interval
            if ( delay != -2 )
            {
                time = delay + System.currentTimeMillis();
            }

            prefs.edit().putLong( key, time ).apply();
        }

        // Cancelled ids read back Long.MAX_VALUE and are not queued, so scheduled stays false
        // unless another task was added.
        if ( time < Long.MAX_VALUE )
        {
            tasks.add( new Task( taskId, time, interval, flags, extras ) );
            scheduled = true;
        }

        return this;
    }

    /**
     * Drops tasks, pending checks and references; prefs becomes null, so schedule, cancel and runs
     * that reschedule must not be called afterwards.
     */
    void release()
    {
        tasks.clear();
        if ( handler != null )
        {
            handler.removeCallbacksAndMessages( null );
        }
        handler = null;
        listener = null;
        prefs = null;
    }

    void stop()
    {
        active = false;
        if ( handler != null )
        {
            handler.removeMessages( 1 );
        }
    }

    /**
     * Ignores other message codes; after a run, the next check is 5 minutes away if a task ran and
     * 1 minute away if none did.
     */
    @Override
    public boolean handleMessage( Message msg )
    {
        if ( msg.what != 1 )
        {
            return false;
        }
        boolean ok = runAll();
        handler.removeMessages( 1 );
        handler.sendEmptyMessageDelayed( 1, ok ? 5 * 60 * 1000 : 60 * 1000 );

        return true;
    }

    /**
     * The check loop starts only when some schedule() call queued a task before this.
     */
    public void start()
    {
        active = true;
        if ( scheduled )
        {
            scheduleCheck();
        }
    }

    /**
     * Writes Long.MAX_VALUE even for an id not held in memory, so a later schedule() of that id
     * adds nothing.
     */
    void cancel( int taskId )
    {
        Task task;
        if ( (task = findTask( taskId )) != null )
            task.cancel();

        prefs.edit().putLong( Task.keyFor( taskId ), Long.MAX_VALUE ).apply();
    }

    interface TaskListener
    {
        boolean onTaskDue( final Task task, int flags );
    }

    /**
     * Holds one queued task and orders by next run time only; Collections.sort keeps tasks with
     * equal times in insertion order.
     */
    public static final class Task
        implements Comparable
    {
        private final int id;
        private long nextTime;
        private final long interval;
        private final int flags;
        private final Bundle extras;
        private boolean cancelled = false;

        Task( int id, long nextTime, long interval, int flags, Bundle extras )
        {
            this.id = id;
            this.nextTime = nextTime;
            this.interval = interval;
            this.flags = flags;
            this.extras = extras;
        }

        @Override
        public int compareTo( Object o )
        {
            return compareByTime( ( Task )o );
        }

        static String keyFor( int taskId )
        {
            return "tsk" + taskId;
        }

        static boolean isCancelled( Task task )
        {
            return task.cancelled;
        }

        static long nextTimeOf( Task task )
        {
            return task.nextTime;
        }

        static void setNextTime( Task task, long nextTime )
        {
            task.nextTime = nextTime;
        }

        static long intervalOf( Task task )
        {
            return task.interval;
        }

        static int idOf( Task task )
        {
            return task.id;
        }

        public int compareByTime( Task other )
        {
            return Long.compare( this.nextTime, other.nextTime );
        }

        public int getId()
        {
            return id;
        }

        public String getKey()
        {
            return keyFor( id );
        }

        public Bundle getExtras()
        {
            return extras;
        }

        void cancel()
        {
            cancelled = true;
        }

        /**
         * Due once time reaches nextTime and either side's flags is -1 or the two share a bit:
         * task flags 2 match call flags 6 since 2 & 6 = 2, but not call flags 4.
         */
        boolean isDueFor( long time, int flags )
        {
            return (time >= nextTime &&
                (-1 == this.flags || -1 == flags || ( this.flags & flags ) != 0 ));
        }
    }
}
