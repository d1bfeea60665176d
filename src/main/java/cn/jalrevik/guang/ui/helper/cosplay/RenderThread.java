package cn.jalrevik.guang.ui.helper.cosplay;

/**
 * 封装gl线程
 */
public class RenderThread extends Thread {
    private boolean running = true;
    private int state = 0;
    private Object lock = new Object();
    private Runnable pendingTask;
    private String threadName;
    public RenderThread(String name){
        super();
        threadName = name;
    }
    public void post(final Runnable runnable){
        if(state != 0) return;
        pendingTask = runnable;
        try{
            synchronized (lock){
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
                if(pendingTask != null) {
                    pendingTask.run();
                    pendingTask = null;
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
