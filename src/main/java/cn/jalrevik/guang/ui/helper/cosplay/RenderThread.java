/*
 * Single worker thread that runs posted Runnables in arrival order. post appends under a lock and
 * notifies. run drains the queue while holding the lock, then waits. quit clears the running flag
 * and notifies so the loop exits after its current pass.
 */
package cn.jalrevik.guang.ui.helper.cosplay;

import java.util.LinkedList;

/**
 * 封装gl线程
 */
public class RenderThread extends Thread {
    private boolean running = true;
    /**
     * Set to 1 while draining and to 0 before waiting. Nothing in this class reads it.
     */
    private int state = 0;
    private Object lock = new Object();
    private LinkedList<Runnable> pendingTasks = new LinkedList<>();
    private String threadName;
    public RenderThread(String name){
        super();
        threadName = name;
    }
    public void post(final Runnable runnable){
        try{
            synchronized (lock){
                pendingTasks.add(runnable);
                lock.notify();
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void run() {
        while(running){
            synchronized (lock){
                state = 1;
                // Tasks run while the lock is held, so a task that posts from this thread
                // re-enters the lock and its new task runs in the same drain.
                while(!pendingTasks.isEmpty()) {
                    pendingTasks.poll().run();
                }
                state = 0;
                try{
                    lock.wait();
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * After the wake-up the loop sees running as false and ends. Tasks posted after the last drain
     * are never run.
     */
    public void quit() {
        running = false;
        try{
            synchronized (lock){
                lock.notify();
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
