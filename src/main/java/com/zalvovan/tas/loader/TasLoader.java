/*
 * Loads a code package delivered by a separate manager app and forwards calls to it by reflection.
 * initialize uses an AtomicBoolean so that only one init can run. It checks that instrumentation
 * targeting the manager package exists and registers a permission-guarded receiver. It then
 * broadcasts a content request and waits up to 500 ms for ContentHandler, on its own thread, to
 * write the reply bytes to files/tas/expansion.jar. Finally it loads that jar with DexClassLoader,
 * caches two message methods and calls the package's static initialize. Each failure path resets
 * the flag so a later call can retry.
 */
package com.zalvovan.tas.loader;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.InstrumentationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.zalvovan.tas.OnMessageListener;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class TasLoader {
   private ContentHandler handler;
   /**
    * Set by compareAndSet when initialize starts and cleared on each failure, so it is true only
    * during an init or after a successful one.
    */
   private AtomicBoolean initialized = new AtomicBoolean(false);
   /**
    * Assigned inside initialize and kept even if a later step there fails, so
    * getDevicePhysicalScreenSize can still use it.
    */
   private DexClassLoader classLoader = null;
   private Method sendMessageMethod = null;
   private Method sendAsyncMessageMethod = null;

   public static TasLoader getInstance() {
      return TasLoader.InstanceHolder.instance;
   }

   private void requestTasContent(Context context) {
      if(context != null) {
         // setPackage together with the "tascontent" data URI limits delivery of this request to
         // the manager package.
         Intent intent = new Intent("com.zalvovan.tas.action.GET_TAS_CONTENT");
         intent.setPackage("com.zalvovan.tasmanager");
         intent.setData(Uri.fromParts("tascontent", "com.zalvovan.tasmanager", null));
         Log.d("TAS-SDK", "send request for content");
         context.sendBroadcast(intent);
      }
   }

   private void unregisterResolveReceiver(Context context) {
      if(context != null) {
         if(this.handler != null) {
            // Ends the thread started in registerResolveReceiver; quitSafely first lets messages
            // already due, such as a pending file write, run.
            this.handler.getLooper().quitSafely();
            this.handler = null;
         }

         // Runs on both the timeout path and the interrupt path; the catch covers a receiver that
         // was never registered.
         try {
            context.unregisterReceiver(this.resolveReceiver);
         } catch (IllegalArgumentException ignored) {
            // receiver was not registered
         }

      }
   }

   private TasLoader() {
   }

   private boolean isTasManagerInstalled(Context context) {
      boolean result = false;
      if(context == null) {
         return result;
      } else {
         PackageManager pm = context.getPackageManager();
         if(pm == null) {
            return result;
         } else {
            // queryInstrumentation(null, 0) lists all installed instrumentation; a match on the
            // target package counts as the manager being present.
            Iterator<InstrumentationInfo> iterator = pm.queryInstrumentation(null, 0).iterator();

            while(iterator.hasNext()) {
               InstrumentationInfo info = iterator.next();
               if(info.targetPackage.equals("com.zalvovan.tasmanager")) {
                  result = true;
                  break;
               }
            }

            return result;
         }
      }
   }

   public boolean initialize(Context context, OnMessageListener receiver) {
      // Only the first caller wins the swap. A concurrent or repeated call returns false at once,
      // without waiting for the first to finish.
      if(!this.initialized.compareAndSet(false, true)) {
         Log.i("TAS-SDK", "SDK has already proceed init process");
         return false;
      } else {
         // Only an Activity or Application is accepted; a service or any other context fails at
         // the else branch.
         if(context != null && (context instanceof Activity || context instanceof Application)) {
            if(receiver == null) {
               Log.i("TAS-SDK", "SDK initialized fail - OnMessageListener is not valid");
               this.initialized.set(false);
               return false;
            }

            if(!this.isTasManagerInstalled(context)) {
               Log.i("TAS-SDK", "SDK initialized fail - Not Supported Environment");
               this.initialized.set(false);
               return false;
            }

            File tasTempPath = new File(context.getFilesDir(), "tas");
            if(!tasTempPath.exists() && !tasTempPath.mkdir()) {
               Log.i("TAS-SDK", "SDK initialized fail - Failed to create dir on internal storage");
               this.initialized.set(false);
               return false;
            }

            File file = new File(tasTempPath, "expansion.jar");
            // Removing an old jar means a missing or empty reply cannot leave a stale file to be
            // loaded below.
            if(file.exists()) {
               file.delete();
            }

            // Count of one: ContentHandler counts it down after handling the first reply, whether
            // or not the write succeeded.
            CountDownLatch latch = new CountDownLatch(1);
            // The receiver is registered before the request goes out, so a fast reply cannot be
            // missed.
            this.registerResolveReceiver(context, latch, file);
            this.requestTasContent(context);

            try {
               // Blocks the calling thread for at most 500 ms; false means no reply was handled in
               // time.
               boolean succeeded = latch.await(500L, TimeUnit.MILLISECONDS);
               this.unregisterResolveReceiver(context);
               if(!succeeded) {
                  Log.i("TAS-SDK", "SDK initialized fail - Not Supported Environment");
                  this.initialized.set(false);
                  return false;
               }
            } catch (InterruptedException interruptedException) {
               this.unregisterResolveReceiver(context);
               Log.e("TAS-SDK", "Exception occurred while initializing : " + interruptedException.toString());
               this.initialized.set(false);
               return false;
            }

            boolean result;
            try {
               String filePath = file.getAbsolutePath();
               // An empty reply writes no file, so this check turns it into an ordinary failure
               // instead of a load error.
               if(!TextUtils.isEmpty(filePath) && file.exists() && file.canRead()) {
                  // The second argument is the optimized-code directory: the code cache dir from
                  // API 21 on, the cache dir before that.
                  if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                     this.classLoader = new DexClassLoader(filePath, context.getCodeCacheDir().getAbsolutePath(), null, context.getClassLoader());
                  } else {
                     this.classLoader = new DexClassLoader(filePath, context.getCacheDir().getAbsolutePath(), null, context.getClassLoader());
                  }

                  Class<?> expansionClass = this.classLoader.loadClass("com.zalvovan.tas.expansion.TasExpansion");

                  try {
                     Method setSdkVersionMethod = expansionClass.getDeclaredMethod("setSdkVersion", String.class);
                     // Invoked statically with a null target; errors other than
                     // NoSuchMethodException reach the outer catch.
                     setSdkVersionMethod.invoke(null, "v1.3.8");
                  } catch (NoSuchMethodException ignored) {
                     // setSdkVersion is optional in the expansion
                  }

                  // Both are cached before initialize runs, so they are ready as soon as it
                  // reports success.
                  this.sendMessageMethod = expansionClass.getDeclaredMethod("sendMessage", int.class, String.class);
                  this.sendAsyncMessageMethod = expansionClass.getDeclaredMethod("sendAsyncMessage", String.class);
                  Method method = expansionClass.getDeclaredMethod("initialize", Context.class, Object.class);
                  // A null Boolean would fail on unboxing, and the outer catch would turn that
                  // into a false result.
                  result = (Boolean) method.invoke(null, context, receiver);
               } else {
                  result = false;
               }
            } catch (Exception exception) {
               Log.e("TAS-SDK", "Exception occurred while initializing : " + exception.toString());
               result = false;
            }

            if(result) {
               Log.i("TAS-SDK", "SDK initialized success");
               return true;
            } else {
               Log.i("TAS-SDK", "SDK initialized fail");
               this.initialized.set(false);
               return false;
            }
         } else {
            Log.i("TAS-SDK", "SDK initialized fail - Context is not valid");
            this.initialized.set(false);
            return false;
         }
      }
   }

   public void sendAsyncMessage(String message) {
      try {
         // Before a successful initialize the method is null, so the invoke throws, and the catch
         // only logs.
         this.sendAsyncMessageMethod.invoke(null, message);
      } catch (Exception exception) {
         Log.i("TAS-SDK", "sendAsyncMessage exception");
      }

   }

   public void sendMessage(int type, String message) {
      try {
         // type is boxed to Integer for the reflective call; failures are only logged, just as in
         // sendAsyncMessage.
         this.sendMessageMethod.invoke(null, type, message);
      } catch (Exception exception) {
         Log.i("TAS-SDK", "sendMessage exception");
      }

   }

   public Point getDevicePhysicalScreenSize(Context context) {
      if(this.classLoader == null) {
         Log.d("TAS-SDK", "The dexClassLoader is not available.");
         return null;
      } else {
         try {
            // Looked up anew on each call; any reflection failure returns null.
            Class<?> helperClass = this.classLoader.loadClass("com.zalvovan.tas.expansion.TasExpansionHelper");
            Method getPhysicalScreenSize = helperClass.getDeclaredMethod("getPhysicalScreenSize", Context.class);
            return (Point)getPhysicalScreenSize.invoke(null, context);
         } catch (Exception exception) {
            Log.i("TAS-SDK", "getDevicePhysicalScreenSize exception");
            return null;
         }
      }
   }

   private void registerResolveReceiver(Context context, CountDownLatch latch, File file) {
      if(context != null && latch != null && file != null) {
         String actionName = "com.zalvovan.tas.action.RESOLVE_TAS_CONTENT";
         IntentFilter filter = new IntentFilter(actionName);
         filter.addDataScheme("tascontent");
         // For example, a package named com.example.app gives the name
         // "com.example.app_ContentHandlerThread".
         String handlerThreadName = context.getPackageName() + "_" + ContentHandler.class.getSimpleName() + "Thread";
         HandlerThread handlerThread = new HandlerThread(handlerThreadName);
         handlerThread.start();
         this.handler = new ContentHandler(handlerThread.getLooper(), latch, file);
         // Only senders holding this permission can deliver, and onReceive runs on the handler's
         // thread, not the main thread.
         context.registerReceiver(this.resolveReceiver, filter, "com.zalvovan.tas.permission.RESOLVE_TAS_CONTENT", this.handler);
      }
   }

   private BroadcastReceiver resolveReceiver = new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         Log.i("TAS-SDK", "Received - action= " + action);
         if(action.equals("com.zalvovan.tas.action.RESOLVE_TAS_CONTENT")) {
            byte[] data = intent.getByteArrayExtra("android.intent.extra.STREAM");
            // Copied to a local because unregisterResolveReceiver can null the field from another
            // thread.
            Handler contentHandler = handler;
            if(contentHandler != null) {
               Message msg = contentHandler.obtainMessage(0, data);
               contentHandler.sendMessage(msg);
            }
         }

      }
   };

   public String getSdkVersion() {
      return "v1.3.8";
   }

   class ContentHandler extends Handler {
      private CountDownLatch latch;
      private File file;

      public ContentHandler(Looper looper, CountDownLatch latch, File file) {
         super(looper);
         this.latch = latch;
         this.file = file;
      }

      public void handleMessage(Message msg) {
         // resolveReceiver posts only what 0, carrying the reply bytes as obj.
         if(msg.what == 0) {
            byte[] data = (byte[])msg.obj;
            if(data != null && data.length > 0) {
               try (FileOutputStream fos = new FileOutputStream(this.file)) {
                  fos.write(data);
               } catch (IOException ioException) {
                  // Clears only the handler's own reference; initialize decides success from the
                  // file on disk.
                  this.file = null;
               } catch (NullPointerException nullPointerException) {
                  this.file = null;
               }
            } else {
               this.file = null;
            }

            // Reached on every path for what 0, so initialize's wait ends as soon as a reply is
            // handled, even a failed one.
            this.latch.countDown();
         }

      }
   }

   /**
    * The holder class is initialized on first use by getInstance, and the JVM makes that one-time
    * creation thread-safe.
    */
   private static class InstanceHolder {
      static TasLoader instance = new TasLoader();
   }
}
