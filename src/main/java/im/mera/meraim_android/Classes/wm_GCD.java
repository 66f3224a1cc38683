/*
 * Runs Runnables on named queues: "main" posts to the main looper, null starts a fresh thread, and
 * any other name gets its own lazily created single-thread executor, so blocks sharing a name run
 * in order.
 */
package im.mera.meraim_android.Classes;

import android.os.Handler;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class wm_GCD {
    private static HashMap<String, ExecutorService> pools = new HashMap<String, ExecutorService>();
    private static	Handler handler = new Handler(wm_Application.get_context().getMainLooper());

    public static String dispatch_get_main_queue()	{
        return "main";
    }
    synchronized public static void	dispatch_async(String queue_name, Runnable block)	{
        if (queue_name == null)	{
            (new Thread(block)).start();
        }else 	if ("main".equals(queue_name))	{
            handler.post(block);
        } else {
                // The method is synchronized, so this lookup and insert is atomic and one name
                // never gets two executors.
                ExecutorService pool = pools.get(queue_name);
                if (pool == null)	{
                    pool = Executors.newSingleThreadExecutor();
                    pools.put(queue_name, pool);
                }
                pool.execute(block);
        }
    }
}
