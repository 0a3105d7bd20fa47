package egovframework.baseframework.base;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springmodules.validation.commons.DefaultBeanValidator;

public class ThreadExecutorBean implements InitializingBean, DisposableBean{
	private Logger LOGGER = LogManager.getLogger(ThreadExecutorBean.class);
	
	/**
	 * 기본 쓰레드 개수 (cpu 개수)
	 */
    static int poolSize;
    
    /**
     * Thread 개수의 최대값
     */
    static int maxPoolSize;
    
    /**
     * 기본 개수를 넘는 유휴 쓰레드가 종료되기 전 대기하는 시간(초)
     */
    static long keepAliveTime = 10;
    
    /**
     * 대기 큐 
     * 스레드 풀보다 더 많은 요청이 들어왔을 때, 그 작업 요청들을 처리되기 전 까지 담아둘 큐
     */
    final static ArrayBlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(5);
    
    private volatile static ThreadPoolExecutor instance = null;

    /**
     * Instance 반환
     * @methodName : getInstance
     * @description :- Instance 반환
     * @return
     */
    public static ThreadPoolExecutor getInstance(){
        // Double-checked lazy init; volatile makes a fully built executor visible to other
        // threads. Sizes are taken from the CPU count each time the fast check fails.
        if(instance == null){
        	
        	maxPoolSize = Runtime.getRuntime().availableProcessors(); 
        	poolSize = Runtime.getRuntime().availableProcessors(); 
    		
            synchronized(ThreadPoolExecutor.class){
                if(instance == null){
                    instance = new ThreadPoolExecutor(
                        poolSize, 
                        maxPoolSize,
                        keepAliveTime, 
                        TimeUnit.SECONDS, 
                        queue
                    );
                    // With core and max both equal to the CPU count, the pool never grows. Once
                    // all threads are busy and the 5-slot queue is full, the submitting thread
                    // runs the task itself instead of rejecting it.
                    instance.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
                }
            }
        }
        return instance;
    }
    
	@Resource(name="beanValidator")
	protected DefaultBeanValidator beanValidator;
	
	public void afterPropertiesSet() throws Exception{
	}

	public void destroy() throws Exception {
		//쓰레드 남아있을 경우 쓰레드 종료되길 기다림
		LOGGER.info("shutdown threadExecutorBeanClass");
		
		// Blocks bean destruction until queued and running tasks finish, polling every 2 seconds
		// with no upper limit; when no pool was made there is nothing to wait for.
		if (instance == null) return;
		instance.shutdown();
	    while(!instance.awaitTermination(2, TimeUnit.SECONDS));
	}
  	
}
