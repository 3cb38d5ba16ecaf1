/*
 * Client-side factory that binds to a remote recognition service and returns local recognizers,
 * index builders and searchers whose remote counterparts are created in the background.
 * installEngine counts references and starts a bind, and the ServiceConnection then stores the
 * remote factory and wakes threads waiting on this object's monitor. Each Future object queues a
 * task on a single-thread executor; the task waits for the connection, asks the remote factory for
 * its object and runs any registered initializer. On disconnect every living Future object is
 * reset and a thread retries binding once per second until the connection returns or uninstall
 * begins. This object's monitor guards the connection field, the living-object list and each
 * object's remote reference.
 */
package com.elnovex.recognizer.latest.impl.remote;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.elnovex.recognizer.latest.BackgroundRecognizer;
import com.elnovex.recognizer.latest.RecognizerFactory;
import com.elnovex.recognizer.latest.SimpleRecognizer;
import com.elnovex.recognizer.latest.impl.remote.search.IIndexBuilder;
import com.elnovex.recognizer.latest.impl.remote.search.ISearcher;
import com.elnovex.recognizer.latest.impl.remote.search.IndexBuilderImpl;
import com.elnovex.recognizer.latest.impl.remote.search.SearcherImpl;
import com.elnovex.recognizer.latest.search.IndexBuilder;
import com.elnovex.recognizer.latest.search.Searcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class RecognizerFactoryImpl implements RecognizerFactory {
    private static final boolean DEBUG    = false;
    private static final String  TAG      = "RemoteRecognizerFactory";
    /**
     * Shared instance: every caller of getInstance uses one reference count, one connection and
     * one executor.
     */
    private static RecognizerFactory instance = new RecognizerFactoryImpl(
            "elnovex.intent.action.GET_RECOGNIZER");

    public static RecognizerFactory getInstance() {
        return instance;
    }

    private Context               mContext;
    private IRecognizerFactory    mRecognizerFactory;
    private boolean               mInstalled;
    private boolean               mUninstalled;
    /**
     * Pause in milliseconds between bind attempts while reconnecting.
     */
    protected static final long   BIND_RETRY_INTERVAL = 1 * 1000;

    /**
     * Number of installEngine calls not yet matched by uninstallEngine; teardown runs only when it
     * falls to zero or below.
     */
    private final AtomicInteger   referenceCount      = new AtomicInteger();
    private final String          mGetServiceIntentAction;

    private ExecutorService       executorService;
    /**
     * Every FutureRemoteObject joins this list when constructed and leaves it on dispose, so a
     * reconnect can reset each one.
     */
    private final ArrayList<FutureRemoteObject> livingRemoteObjects = new ArrayList<FutureRemoteObject>();

    @SuppressWarnings("deprecation")
    private final ServiceConnection         mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (RecognizerFactoryImpl.this) {
                // Set under the monitor and followed by notifyAll, so tasks blocked in the
                // creation task resume and build their remote objects.
                mRecognizerFactory = IRecognizerFactory.Stub.asInterface(service);
                RecognizerFactoryImpl.this.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mRecognizerFactory = null;
            // With both fields cleared, waitForReady rejects callers and the retry loop can run;
            // no reconnect is attempted once uninstallEngine has set mUninstalled.
            mInstalled = false;
            
            if (!mUninstalled) {
                rebindRecognitionService();
            }
        }
    };
    
    public RecognizerFactoryImpl(String intentAction) {
        mGetServiceIntentAction = intentAction;
    }
    
    private void rebindRecognitionService() {
        // Resetting cancels each pending creation task and queues a new one that will wait for the
        // new connection.
        if (mRecognizerFactory == null) {
            synchronized (RecognizerFactoryImpl.this) {
                for (FutureRemoteObject remoteObject : livingRemoteObjects) {
                    remoteObject.reset();
                }
            }
    
            // Retries off the calling thread, one bind per second, until onServiceConnected sets
            // the factory or uninstall begins; for example, three failed attempts before success
            // take about three seconds.
            new Thread() {
                @Override
                public void run() {
                    while (!mUninstalled && mRecognizerFactory == null) {
    
                        bindRecognitionService();
                        
                        try {
                            Thread.sleep(BIND_RETRY_INTERVAL);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
        }
    }
    
    private final ThreadFactory recognizerThread = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "Recognition Client");
            // MIN_PRIORITY is 1, so client tasks run at priority 4, one below the normal priority
            // of 5.
            thread.setPriority(Thread.MIN_PRIORITY + 3);
            return thread;
        }
    };

    @Override
    public void installEngine(Context context) throws IOException {
        // Counted even when already installed, so each caller must pair every installEngine with
        // an uninstallEngine.
        referenceCount.incrementAndGet();
        if (!mInstalled) {
            mUninstalled = false;
            
            mContext = context.getApplicationContext();
            // Builds a new executor when an earlier uninstall has shut the previous one down.
            if (executorService == null || executorService.isShutdown()) {
                executorService = Executors.newSingleThreadExecutor(recognizerThread);
            }
            
            bindRecognitionService();
            // mInstalled shows only whether bindService accepted the request; the connection
            // itself arrives later through onServiceConnected on the main thread.
            if (!mInstalled) {
                Log.e(TAG, "Failed to connect to recognition service.");
            }
        }
    }
    
    private void bindRecognitionService() {
    	try {
            Intent getServiceIntent = new Intent(mGetServiceIntentAction);
            // Limits the intent to one package, so the action resolves only to that package's
            // service.
            getServiceIntent.setPackage("com.elnovex.recognizer.vo.service");
            mInstalled = mContext.bindService(getServiceIntent, mConnection,
                    Context.BIND_AUTO_CREATE);
    	} catch (Exception e) {
    		// Any exception here leaves mInstalled as it was before the attempt.
    		e.printStackTrace();
    	}
    }

    @Override
    public SimpleRecognizer createSimpleRecognizer() throws RemoteException {

        // Only logs; the object is still returned, and its background task waits for the
        // connection.
        checkConnection();

        return new SimpleRecognizerImpl(new FutureRecognizer());
    }

    @Override
    public BackgroundRecognizer createBackgroundRecognizer() throws RemoteException {
        checkConnection();
        return new BackgroundRecognizerImpl(new FutureRecognizer());
    }

    @Override
    public IndexBuilder createIndexBuilder() throws RemoteException {
        checkConnection();
        return new IndexBuilderImpl(new FutureIndexBuilder());
    }

    @Override
    public Searcher createSearcher() throws RemoteException {
        checkConnection();
        return new SearcherImpl(new FutureSearcher());
    }
    
    private void checkConnection() {
        if (!mInstalled) {
            Log.e(TAG, "Please make sure the engine's been properly installed.");
        }
    }

    @Override
    public void uninstallEngine(Context context) {
        int count = referenceCount.decrementAndGet();
        // Last reference gone: mark uninstalled, wake waiting creation tasks so the executor can
        // drain, shut the executor down, then drop the connection and unbind.
        if (count <= 0) {
            mInstalled = false;
            mUninstalled = true;
            synchronized (this) {
                notifyAll();
            }
            shutdownAndAwaitTermination(executorService);
            mRecognizerFactory = null;
            mContext.unbindService(mConnection);
        }
    }

    private static void shutdownAndAwaitTermination(ExecutorService pool) {
        pool.shutdown();
        try {
            // Each stage waits up to 60 seconds, so this call can block its caller for up to two
            // minutes before giving up.
            if (!pool.awaitTermination(60, TimeUnit.SECONDS)) {  
                pool.shutdownNow();
                if (!pool.awaitTermination(60, TimeUnit.SECONDS)) {  
                    System.err.println("Pool did not terminate");  
                }
            }
        } catch (InterruptedException e) {
            pool.shutdownNow();
            // Restores the interrupt flag for the caller after the pool has been forced down.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Compares thread ids with the main looper's thread; waitForReady uses it to refuse blocking
     * on the thread that must deliver onServiceConnected.
     */
    private static boolean isMainThread() {
        long currentThreadID = Thread.currentThread().getId();
        long mainThreadID = Looper.getMainLooper().getThread().getId();
        return (currentThreadID == mainThreadID);
    }

    public abstract class FutureRemoteObject {
        protected Object mRemoteObject;
        private Runnable mInitializer;
        private FutureTask<Object>   futureTask;

        public FutureRemoteObject() {
            // Under the factory monitor, so a concurrent reconnect cannot reset an object that is
            // only half registered.
            synchronized (RecognizerFactoryImpl.this) {
                setup();
                livingRemoteObjects.add(this);
            }
        }
        
        private void setup() {
            futureTask = new FutureTask<Object>( new Runnable() {
                
                @SuppressWarnings("synthetic-access")
                @Override
                public void run() {
                    try {
                        synchronized (RecognizerFactoryImpl.this) {
                            // Blocks until onServiceConnected or uninstallEngine calls notifyAll
                            // on the factory.
                            if (mRecognizerFactory == null && !mUninstalled) {
                                RecognizerFactoryImpl.this.wait();
                            }
                        }
                        // A task cancelled by dispose or reset while it waited skips creation.
                        if (!futureTask.isCancelled()) {
                            FutureRemoteObject.this.run();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw new RuntimeException(e);
                    }
    
                }
            }, null /*run method don't return.*/);
            
            executorService.submit(futureTask);
        }

        public void setInitializer(Runnable initializer) {
            boolean ready;
            synchronized (RecognizerFactoryImpl.this) {
                this.mInitializer = initializer;
                // When the remote object already exists the initializer runs now, outside the
                // monitor; otherwise initialize runs it once creation finishes.
                ready = isReady();
            }
            if (ready) {
                mInitializer.run();
            }
        }

        private void run() throws RemoteException {
            // Called outside the monitor, so a slow binder call does not block other threads that
            // need the monitor.
            Object remoteObject = createRemoteObject();
            if(remoteObject == null)
            {
            	Log.e(TAG, "RecognizerService create null");
            }

            synchronized (RecognizerFactoryImpl.this) {
                // If dispose or reset cancelled the task during creation, the new remote object is
                // released at once instead of being stored.
                if (futureTask.isCancelled()) {
                    disposeRemoteObject(remoteObject);
                } else {
                    mRemoteObject = remoteObject;
                    initialize();
                }
            }
        }

        private void initialize() {
            if (mInitializer != null) {
                mInitializer.run();
            }
        }
        
        protected abstract Object createRemoteObject() throws RemoteException;

        protected abstract void disposeRemoteObject(Object remoteObject) throws RemoteException;

        public Object getRemoteObject() throws Exception {
            waitForReady();
            return mRemoteObject;
        }

        public boolean isReady() {
            synchronized (RecognizerFactoryImpl.this) {
                return mRemoteObject != null;
            }
        }

        public void waitForReady() throws Exception {
        	if(!isReady())
        	{
	        	synchronized (RecognizerFactoryImpl.this) {
	        		// Fails fast instead of blocking when the engine is not installed, or when on
	        		// the main thread without a connection, because that thread would have to
	        		// deliver the very callback it waits for.
	        		if(!mInstalled || (isMainThread() && mRecognizerFactory == null)) {
	        			throw new ServiceNotReadyException("Recognition");
	        		}
	        	}
	            // Blocks until the creation task ends; an exception thrown by the task comes back
	            // wrapped in an ExecutionException.
	            futureTask.get();
        	}
        }

        public void dispose() {
            synchronized(RecognizerFactoryImpl.this) {
                // Removed first, so a later reconnect will not reset an object that is being
                // disposed.
                livingRemoteObjects.remove(this);
                if (mRemoteObject != null) {
                    try {
                        disposeRemoteObject(mRemoteObject);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                clear();
            }
        }
        
        private void clear() {
            futureTask.cancel(true);
            synchronized(RecognizerFactoryImpl.this) {
                if (mRemoteObject != null) {
                    mRemoteObject = null;
                }
            }
        }
        
        /**
         * Used on reconnect: drops the reference to the object from the lost service without
         * disposing it, then queues a new creation task; the initializer is kept, so properties
         * are applied again once the new object exists.
         */
        public void reset() {
            synchronized (RecognizerFactoryImpl.this) {
                clear();
                // re-setup
                setup();
            }
        }
    }

    public class FutureIndexBuilder  extends FutureRemoteObject {

		public FutureIndexBuilder() throws RemoteException {
		}

		@Override
		protected Object createRemoteObject() throws RemoteException {
			// Reached only from the creation task, after it has waited for the connection.
			return mRecognizerFactory.createIndexBuilder();
		}
		
		@Override
        public IIndexBuilder getRemoteObject() throws Exception {
            return (IIndexBuilder) super.getRemoteObject();
        }
		
		@Override
		protected void disposeRemoteObject(Object remoteObject) throws RemoteException {
		    ((IIndexBuilder) remoteObject).dispose();
		}
    }
    
    public class FutureSearcher extends FutureRemoteObject {
    	
    	public FutureSearcher() throws RemoteException {
			
		}

		@Override
		protected Object createRemoteObject() throws RemoteException {
			return mRecognizerFactory.createSearcher();
		}
		
		@Override
        public ISearcher getRemoteObject() throws Exception {
            return (ISearcher) super.getRemoteObject();
        }
		
		@Override
		protected void disposeRemoteObject(Object remoteObject) throws RemoteException {
		    ((ISearcher) remoteObject).dispose();
		}
    	
    }
    
    /**
     * Used by both the simple and the background recognizer.
     */
    class FutureRecognizer extends FutureRemoteObject {
        public FutureRecognizer() throws RemoteException {
        }

        @Override
        protected Object createRemoteObject() throws RemoteException {
            return mRecognizerFactory.createRecognizer();
        }
        
        @Override
        public IRecognizer getRemoteObject() throws Exception {
            return (IRecognizer) super.getRemoteObject();
        }
        
        
        @Override
        protected void disposeRemoteObject(Object remoteObject) throws RemoteException {
            ((IRecognizer) remoteObject).dispose();
        }
    }
}
